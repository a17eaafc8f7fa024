/*
 * Full-screen activity with three pages in a ViewAnimator, a dot indicator for each page, a key
 * selector, a tempo seek bar and a growing list of chosen instruments. Key changes move
 * keySelector.accidentalCount one step within -7..7 and relabel the major and minor buttons to
 * match. Picking an instrument appends a row to itemContainer and its byte to selectedNotes, up to
 * 15 rows. Every button click goes to one shared ToolbarClickListener. When the activity is
 * destroyed, backgrounds and child views under page_container are detached recursively.
 */
package com.fensanex.musiccomposerpro;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.ArrayList;

public class CreateActivity
		extends Activity
		implements Animation.AnimationListener, SeekBar.OnSeekBarChangeListener
{
	/**
	 * Child indexes 0, 1 and 2 of this animator map to indicators[0..2] in updateIndicators.
	 */
	ViewAnimator animator;

	/**
	 * Only slideInFromLeft and slideOutToLeft get this activity as their listener, so only those
	 * two trigger onAnimationEnd.
	 */
	Animation slideInFromLeft;
	Animation slideOutToLeft;
	Animation slideInFromRight;
	Animation slideOutToRight;

	private Button page1Button, page2Button, page3Button;

	/**
	 * One indicator image per animator page, so there are three.
	 */
	private ImageView[] indicators;

	ViewGroup parentLayout;
	EditText nameInput;

	EditText authorInput;
	EditText descriptionInput;

	EditText noteInput;

	EditText lyricInput;

	EditText tempoInput;
	TextView tempoLabel;

	private ExpandableListView expandableList;
	ScrollView scrollView;
	LinearLayout itemContainer;
	ViewGroup keyboardContainer;

	private ImageButton noteButton1, noteButton2, noteButton3, noteButton4, noteButton5,
			noteButton6, noteButton7, noteButton8, noteButton9, noteButton10, noteButton11;
	private ImageButton noteButton12, noteButton13, noteButton14;
	
	Button majorKeyButton;
	KeySelectView keySelector;
	Button minorKeyButton;
	boolean keyHighlighted;
	
	Button confirmButton;
	
	/**
	 * Raw list of Byte values in the order addNote added the matching rows to itemContainer.
	 */
	ArrayList selectedNotes;
	/**
	 * addNote increments this and adds no more rows once it reaches 15.
	 */
	int noteCount;

	boolean initialized;

	SeekBar tempoSeekBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws because content
		// has already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		

		// Initialize view
		setContentView(R.layout.edit_layout);
		page1Button = (Button) findViewById(R.id.upperButton);
		page2Button = (Button) findViewById(R.id.lowerButton);
		page3Button = (Button) findViewById(R.id.extraButton);

		indicators = new ImageView[3];
		indicators[0] = (ImageView) findViewById(R.id.indicator_1);
		indicators[1] = (ImageView) findViewById(R.id.indicator_2);
		indicators[2] = (ImageView) findViewById(R.id.indicator_3);
		// A single linear interpolator is shared, so all four slides move at constant speed.
		final LinearInterpolator interpolator = new LinearInterpolator();
		// RELATIVE_TO_SELF -1.0 to 0.0 starts the view one full width of itself to the left and
		// slides it into place, with no vertical movement.
		slideInFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideOutToLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideInFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideOutToRight = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideInFromLeft.setInterpolator(interpolator);
		slideOutToLeft.setInterpolator(interpolator);
		slideInFromRight.setInterpolator(interpolator);
		slideOutToRight.setInterpolator(interpolator);
		// Each slide lasts 200 ms.
		long duration = 200;
		slideInFromLeft.setDuration(duration);
		slideOutToLeft.setDuration(duration);
		slideInFromRight.setDuration(duration);
		slideOutToRight.setDuration(duration);
		slideInFromLeft.setAnimationListener(this);
		slideOutToLeft.setAnimationListener(this);
		animator = (ViewAnimator) findViewById(R.id.animator);
		// With this set, the first child shown also plays its in-animation, not just later page
		// changes.
		animator.setAnimateFirstView(true);
		
		findViewById(R.id.indicator_bar);
		keyboardContainer = (ViewGroup) findViewById(R.id.keyboard_container);
		parentLayout = (ViewGroup) findViewById(R.id.createinput_aligner);
		nameInput = (EditText) findViewById(R.id.name_input);
		authorInput = (EditText) findViewById(R.id.author_input);
		descriptionInput = (EditText) findViewById(R.id.description_input);
		noteInput = (EditText) findViewById(R.id.note_input);
		lyricInput = (EditText) findViewById(R.id.lyrics_input);
		tempoInput = (EditText) findViewById(R.id.tempo_input);
		keySelector = (KeySelectView) findViewById(R.id.keySelector);
		noteButton1 = (ImageButton) findViewById(R.id.noteButton1);
		noteButton2 = (ImageButton) findViewById(R.id.noteButton2);
		noteButton3 = (ImageButton) findViewById(R.id.noteButton3);
		noteButton4 = (ImageButton) findViewById(R.id.noteButton4);
		noteButton5 = (ImageButton) findViewById(R.id.noteButton5);
		noteButton6 = (ImageButton) findViewById(R.id.noteButton6);
		noteButton7 = (ImageButton) findViewById(R.id.noteButton7);
		noteButton8 = (ImageButton) findViewById(R.id.noteButton8);
		noteButton9 = (ImageButton) findViewById(R.id.noteButton9);
		noteButton10 = (ImageButton) findViewById(R.id.noteButton10);
		noteButton11 = (ImageButton) findViewById(R.id.noteButton11);
		noteButton12 = (ImageButton) findViewById(R.id.noteButton12);
		noteButton13 = (ImageButton) findViewById(R.id.noteButton13);
		noteButton14 = (ImageButton) findViewById(R.id.noteButton14);
		majorKeyButton = (Button) findViewById(R.id.A_major_button);
		minorKeyButton = (Button) findViewById(R.id.A_minor_button);
		// These starting labels match accidentalCount 0, the same text as case 0 in
		// updateKeyLabels.
		majorKeyButton.setText("C " + getResources().getString(R.string.key_major));
		minorKeyButton.setText("A " + getResources().getString(R.string.key_minor));
		keyHighlighted = true;
		majorKeyButton.setBackgroundResource(R.drawable.key_modeoff);
		confirmButton = (Button) findViewById(R.id.confirm_button);
		tempoSeekBar = (SeekBar) findViewById(R.id.tempoSeek);
		tempoSeekBar.setOnSeekBarChangeListener(this);
		tempoLabel = (TextView) findViewById(R.id.tempoText);
		// The label is the seek bar progress plus 60, so progress 0 shows 60 and progress 60 shows
		// 120. onProgressChanged uses the same offset.
		tempoLabel.setText(Integer.toString(60 + tempoSeekBar.getProgress()));
		selectedNotes = new ArrayList();

		expandableList = (ExpandableListView) findViewById(R.id.instrumentList);
		scrollView = (ScrollView) findViewById(R.id.notesScrollView);
		itemContainer = (LinearLayout) findViewById(R.id.selectedNotes);
		expandableList.setAdapter(new InstrumentAdapter(this));
		expandableList.setOnChildClickListener(new PositionClickListener(this));
		
		// One listener instance handles all 20 buttons: the 14 note buttons, the two key buttons,
		// confirm and the three page buttons.
		ToolbarClickListener listener = new ToolbarClickListener(this);
		noteButton1.setOnClickListener(listener);
		noteButton2.setOnClickListener(listener);
		noteButton3.setOnClickListener(listener);
		noteButton4.setOnClickListener(listener);
		noteButton5.setOnClickListener(listener);
		noteButton6.setOnClickListener(listener);
		noteButton7.setOnClickListener(listener);
		noteButton8.setOnClickListener(listener);
		noteButton9.setOnClickListener(listener);
		noteButton10.setOnClickListener(listener);
		noteButton11.setOnClickListener(listener);
		noteButton12.setOnClickListener(listener);
		noteButton13.setOnClickListener(listener);
		noteButton14.setOnClickListener(listener);
		majorKeyButton.setOnClickListener(listener);
		minorKeyButton.setOnClickListener(listener);
		confirmButton.setOnClickListener(listener);
		page1Button.setOnClickListener(listener);
		page2Button.setOnClickListener(listener);
		page3Button.setOnClickListener(listener);
		
		// Marks the page shown at start, before any animation has ended.
		updateIndicators();
	}
	
	/**
	 * Stops at 7. Otherwise it adds one to the count and relabels, so 0 becomes 1 and the buttons
	 * read G major and E minor.
	 */
	final void raiseKey() {
		if (keySelector.accidentalCount == 7)
			return;
		keySelector.accidentalCount++;
		updateKeyLabels(keySelector.accidentalCount);
	}
	
	/**
	 * Stops at -7. Otherwise it subtracts one and relabels, so 0 becomes -1 and the buttons read F
	 * major and D minor.
	 */
	final void lowerKey() {
		if (keySelector.accidentalCount == -7)
			return;
		keySelector.accidentalCount--;
		updateKeyLabels(keySelector.accidentalCount);
	}
	
	/**
	 * Maps a signature count to a major key and its relative minor, one fifth per step: positive
	 * counts are sharps and negative ones flats. A value outside -7..7 matches no case and leaves
	 * both labels unchanged.
	 */
	private void updateKeyLabels(byte accidentalCount) {
		String major = getResources().getString(R.string.key_major);
		String minor = getResources().getString(R.string.key_minor);

		switch (accidentalCount) {

			case 7:
				majorKeyButton.setText("C# " + major);
				minorKeyButton.setText("A# " + minor);
				break;
			case 6:
				majorKeyButton.setText("F# " + major);
				minorKeyButton.setText("D# " + minor);
				break;
			case 5:
				majorKeyButton.setText("B " + major);
				minorKeyButton.setText("G# " + minor);
				break;
			case 4:
				majorKeyButton.setText("E " + major);
				minorKeyButton.setText("C# " + minor);
				break;
			case 3:
				majorKeyButton.setText("A " + major);
				minorKeyButton.setText("F# " + minor);
				break;
			case 2:
				majorKeyButton.setText("D " + major);
				minorKeyButton.setText("B " + minor);
				break;
			case 1:
				majorKeyButton.setText("G " + major);
				minorKeyButton.setText("E " + minor);
				break;
			case 0:
				majorKeyButton.setText("C " + major);
				minorKeyButton.setText("A " + minor);
				break;
			case -1:
				majorKeyButton.setText("F " + major);
				minorKeyButton.setText("D " + minor);
				break;
			case -2:
				majorKeyButton.setText("Bb " + major);
				minorKeyButton.setText("G " + minor);
				break;
			case -3:
				majorKeyButton.setText("Eb " + major);
				minorKeyButton.setText("C " + minor);
				break;
			case -4:
				majorKeyButton.setText("Ab " + major);
				minorKeyButton.setText("F " + minor);
				break;
			case -5:
				majorKeyButton.setText("Db " + major);
				minorKeyButton.setText("Bb " + minor);
				break;
			case -6:
				majorKeyButton.setText("Gb " + major);
				minorKeyButton.setText("Eb " + minor);
				break;
			case -7:
				majorKeyButton.setText("Cb " + major);
				minorKeyButton.setText("Ab " + minor);
				break;
		}
	}

	/**
	 * The indicator whose index equals the animator's displayed child gets the default drawable,
	 * and the other two get the none drawable.
	 */
	private void updateIndicators() {
		for (int i = 0; i < 3; i++) {
			if (animator.getDisplayedChild() == i)
				indicators[i].setImageResource(R.drawable.exercise_indicator_default);
			else
				indicators[i].setImageResource(R.drawable.exercise_indicator_none);
		}
	}
	
	/**
	 * Ignored once noteCount reaches 15. note indexes both NoteResources.instrumentStaffTypes and
	 * instrumentNames, so it must be in range for both. Icon types outside 1..4 keep the layout's
	 * default icon.
	 */
	final void addNote(byte note) {
		if (noteCount < 15) {
			// The row is inflated with no parent. It is attached only by itemContainer.addView
			// below.
			View v = getLayoutInflater().inflate(R.layout.entered_note, null);
			ImageView delete = (ImageView) v.findViewById(R.id.deleteNote);
			ImageView icon = (ImageView) v.findViewById(R.id.note_icon);
			TextView label = (TextView) v.findViewById(R.id.note_label);
			// The delete listener receives this row's own view, so each row's delete icon is bound
			// to that row.
			delete.setOnClickListener(new RemoveNoteListener(this, v));
			switch (NoteResources.instrumentStaffTypes[note]) {
				case 1:
					icon.setImageResource(R.drawable.note_icon_long);
					break;
				case 2:
					icon.setImageResource(R.drawable.note_icon_filled);
					break;
				case 3:
					icon.setImageResource(R.drawable.note_icon_long_dot);
					break;
				case 4:
					icon.setImageResource(R.drawable.note_icon_misc);
					break;
			}
			// The count is raised before the row is attached, and only within the branch that
			// passed the 15-row check.
			noteCount++;
			label.setText(NoteResources.instrumentNames[note]);
			itemContainer.addView(v);
			selectedNotes.add(Byte.valueOf(note));
			
			// Posting defers the runnable to a later pass of the main looper. It then runs after
			// this method has returned and the new row is already in itemContainer.
			Handler handler = new Handler();
			handler.post(new ScrollToBottomRunnable(this));
		}
	}
	
	/**
	 * Fires only for the two leftward animations, and refreshes the indicators after the page has
	 * changed.
	 */
	public void onAnimationEnd(Animation anim) {
		updateIndicators();
	}

	public void onAnimationRepeat(Animation anim) {
		
	}
	
	public void onAnimationStart(Animation anim) {
		
	}

	/**
	 * Same progress plus 60 mapping as in onCreate.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		tempoLabel.setText(Integer.toString(60 + progress));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Depth-first: it clears each view's background and that drawable's callback, then its
	 * children, then empties the group. A null view ends that branch.
	 */
	private void recycleViews(final View view) {
		if (view == null)
			return;

		Drawable background = view.getBackground();

		if (background != null) {
			background.setCallback(null);
			view.setBackgroundDrawable(null);
		}

		if (view instanceof ViewGroup) {
			// Children are visited before removeAllViews so each one is still reachable by index.
			for (int i=0; i<((ViewGroup) view).getChildCount(); i++)
				recycleViews(((ViewGroup) view).getChildAt(i));
			// AdapterView does not support removeAllViews and throws
			// UnsupportedOperationException, so its children are cleaned but stay attached.
			if (!(view instanceof AdapterView))
				((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * super.onDestroy is called on both paths, as Android requires. Cleanup runs only when
	 * page_container exists in the layout.
	 */
	protected void onDestroy() {
		
		View view = findViewById(R.id.page_container);
		
		if (view == null) {
			super.onDestroy();
			return;
		}

		recycleViews(view);
		super.onDestroy();
	}
}
