package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Routes taps on the ten tool buttons to EditActivity.selectNoteButton, passing the matching noteButtonN field,
 * a tool code equal to N and a fixed int.
 */
final class ToolClickListener implements View.OnClickListener {
	ToolClickListener(EditActivity activity) {
		this.activity = activity;
	}

	private EditActivity activity;

	@Override
	public final void onClick(View view) {
		// Ids not listed fall through, and nothing happens.
		switch (view.getId()) {
		case R.id.notebar_button1:
			activity.selectNoteButton(activity.noteButton1, (byte) 1, 2130837518);
			break;

		case R.id.notebar_button2:
			activity.selectNoteButton(activity.noteButton2, (byte) 2, 2130837519);
			break;

		case R.id.notebar_button3:
			activity.selectNoteButton(activity.noteButton3, (byte) 3, 2130837583);
			break;

		case R.id.notebar_button4:
			activity.selectNoteButton(activity.noteButton4, (byte) 4, 2130837581);
			break;

		case R.id.notebar_button5:
			activity.selectNoteButton(activity.noteButton5, (byte) 5, 2130837582);
			break;

		case R.id.notebar_button6:
			activity.selectNoteButton(activity.noteButton6, (byte) 6, 2130837580);
			break;

		case R.id.notebar_button7:
			activity.selectNoteButton(activity.noteButton7, (byte) 7, 2130837579);
			break;

		case R.id.notebar_button8:
			activity.selectNoteButton(activity.noteButton8, (byte) 8, 2130837584);
			break;

		case R.id.notebar_button9:
			activity.selectNoteButton(activity.noteButton9, (byte) 9, 2130837586);
			break;

		case R.id.notebar_button10:
			activity.selectNoteButton(activity.noteButton10, (byte) 10, 2130837587);
			break;
		}
	}
}
