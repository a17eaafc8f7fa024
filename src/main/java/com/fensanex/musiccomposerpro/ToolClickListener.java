/*
 * Keeps the EditActivity passed to its constructor and, on each click, switches on the view id to
 * call selectNoteButton with that activity's noteButtonN field, the byte N and an R.drawable
 * resource id. Ids other than notebar_button1 to notebar_button10 fall through the switch without
 * any call.
 */
package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Routes taps on the ten tool buttons to EditActivity.selectNoteButton, passing the matching noteButtonN field,
 * a tool code equal to N and a fixed int.
 */
final class ToolClickListener implements View.OnClickListener {
	/**
	 * Only the reference is stored; the noteButtonN fields are read later, at each click.
	 */
	ToolClickListener(EditActivity activity) {
		this.activity = activity;
	}

	private EditActivity activity;

	@Override
	public final void onClick(View view) {
		// The selection call happens synchronously inside onClick, so whatever selectNoteButton
		// changes is already done when onClick returns.
		switch (view.getId()) {
		case R.id.notebar_button1:
			activity.selectNoteButton(activity.noteButton1, (byte) 1, R.drawable.tool_dot);
			break;

		case R.id.notebar_button2:
			activity.selectNoteButton(activity.noteButton2, (byte) 2, R.drawable.tool_double_dot);
			break;

		case R.id.notebar_button3:
			activity.selectNoteButton(activity.noteButton3, (byte) 3, R.drawable.tool_sharp);
			break;

		case R.id.notebar_button4:
			activity.selectNoteButton(activity.noteButton4, (byte) 4, R.drawable.tool_flat);
			break;

		case R.id.notebar_button5:
			activity.selectNoteButton(activity.noteButton5, (byte) 5, R.drawable.tool_natural);
			break;

		case R.id.notebar_button6:
			activity.selectNoteButton(activity.noteButton6, (byte) 6, R.drawable.tool_double_sharp);
			break;

		case R.id.notebar_button7:
			activity.selectNoteButton(activity.noteButton7, (byte) 7, R.drawable.tool_double_flat);
			break;

		case R.id.notebar_button8:
			activity.selectNoteButton(activity.noteButton8, (byte) 8, R.drawable.tool_slur);
			break;

		case R.id.notebar_button9:
			activity.selectNoteButton(activity.noteButton9, (byte) 9, R.drawable.tool_tie);
			break;

		case R.id.notebar_button10:
			activity.selectNoteButton(activity.noteButton10, (byte) 10, R.drawable.tool_tuplet);
			break;
		}
	}
}
