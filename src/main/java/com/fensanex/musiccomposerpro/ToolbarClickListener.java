/*
 * Routes every toolbar click in CreateActivity. Page buttons slide the animator between three
 * pages, and mode buttons flip keyHighlighted and swap backgrounds. Keyboard buttons set
 * keySelector's time signature or step its key. Confirm packs the form into an Intent for
 * EditActivity and closes the activity. All state lives on the activity, whose fields this
 * listener only reads and writes.
 */
package com.fensanex.musiccomposerpro;

import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;

/**
 * CreateActivity's one listener for the keyboard, key, confirm and action buttons, told apart by
 * the clicked view's id.
 */
final class ToolbarClickListener implements View.OnClickListener
{
	/** Keyboard buttons 1 to 14, in the order of KEYBOARD_TIMES plus the two key steps. */
	private static final int[] KEYBOARD_IDS = { R.id.noteButton1, R.id.noteButton2,
			R.id.noteButton3, R.id.noteButton4, R.id.noteButton5, R.id.noteButton6,
			R.id.noteButton7, R.id.noteButton8, R.id.noteButton9, R.id.noteButton10,
			R.id.noteButton11, R.id.noteButton12, R.id.noteButton13, R.id.noteButton14 };

	/**
	 * Buttons 1 to 12 set the time signature (upper, lower) to one of the twelve that
	 * MusicXmlReader accepts; button 13 raises the key and button 14 lowers it.
	 */
	private static final byte[][] KEYBOARD_TIMES = { { 2, 2 }, { 1, 4 }, { 2, 4 }, { 3, 4 },
			{ 4, 4 }, { 5, 4 }, { 3, 8 }, { 6, 8 }, { 7, 8 }, { 9, 8 }, { 11, 8 }, { 12, 8 } };

	private CreateActivity activity;

	ToolbarClickListener(CreateActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(View v)
	{
		// The switch handles the fixed buttons and returns; an id it does not match falls through
		// to the keyboard search below.
		switch(v.getId())
		{
			// The action buttons show page 1, 2 or 3.
			case R.id.upperButton:
			showPage(0);
			return;

			case R.id.lowerButton:
			showPage(1);
			return;

			case R.id.extraButton:
			showPage(2);
			return;

			// The chosen mode's button carries key_modeoff, the other the plain button background.
			case R.id.A_major_button:
			// keyHighlighted records the mode: true for major, false for minor.
			activity.keyHighlighted = true;
			activity.majorKeyButton.setBackgroundResource(R.drawable.key_modeoff);
			activity.minorKeyButton.setBackgroundResource(android.R.drawable.btn_default);
			return;

			case R.id.A_minor_button:
			activity.keyHighlighted = false;
			activity.minorKeyButton.setBackgroundResource(R.drawable.key_modeoff);
			activity.majorKeyButton.setBackgroundResource(android.R.drawable.btn_default);
			return;

			case R.id.confirm_button:
			Intent intent = new Intent(activity, EditActivity.class);
			intent.putExtra("createorload", true);
			intent.putExtra("title", activity.nameInput.getText().toString());
			intent.putExtra("composer", activity.authorInput.getText().toString());
			intent.putExtra("description", activity.descriptionInput.getText().toString());
			intent.putExtra("note", activity.noteInput.getText().toString());
			intent.putExtra("lyrics", activity.lyricInput.getText().toString());
			intent.putExtra("tempoMark", activity.tempoInput.getText().toString());
			// The seek bar is an offset from 60, so progress 30 sends tempo 90.
			intent.putExtra("tempo", 60 + activity.tempoSeekBar.getProgress());
			intent.putExtra("key", activity.keySelector.accidentalCount);
			intent.putExtra("beats", activity.keySelector.beats);
			intent.putExtra("beatType", activity.keySelector.beatType);
			// The Byte list, as EditActivity.setupStaffArrays takes it.
			intent.putExtra("instruments", activity.selectedNotes);
			activity.startActivity(intent);
			// Finishing closes the form once the editor is started.
			activity.finish();
			return;
		}

		// Linear search for the clicked id; its index picks the action, and an id not in the table
		// does nothing.
		for (int i = 0; i < KEYBOARD_IDS.length; i++)
		{
			if (v.getId() != KEYBOARD_IDS[i])
				continue;
			// Indexes 0 to 11 set a time; for example, button 4 is index 3, giving 3/4. Index 12
			// is button 13 and index 13 is button 14.
			if (i < KEYBOARD_TIMES.length)
			{
				activity.keySelector.beats = KEYBOARD_TIMES[i][0];
				activity.keySelector.beatType = KEYBOARD_TIMES[i][1];
			}
			else if (i == KEYBOARD_TIMES.length)
				activity.raiseKey();
			else
				activity.lowerKey();
			// keySelector is invalidated so it redraws with the new key or time.
			activity.keySelector.invalidate();
			return;
		}
	}

	/**
	 * Slides to the given page: a later page comes in from the right, an earlier one from the
	 * left. The animations that report to the activity refresh the indicators when they end.
	 */
	private void showPage(int page)
	{
		// Comparing with the shown page picks the direction. For example, going from page 0 to
		// page 2 slides in from the right and out to the left.
		int current = activity.animator.getDisplayedChild();
		// On the same page, nothing changes, so no animation is set.
		if (page == current)
			return;
		Animation in = page > current ? activity.slideInFromRight : activity.slideInFromLeft;
		Animation out = page > current ? activity.slideOutToLeft : activity.slideOutToRight;
		activity.animator.setInAnimation(in);
		activity.animator.setOutAnimation(out);
		activity.animator.setDisplayedChild(page);
	}
}
