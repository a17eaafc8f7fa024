package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Routes taps on the twelve note-type buttons to EditActivity.selectPageButton, passing the matching
 * pageButtonN field, a type code and a fixed int.
 */
final class NoteTypeClickListener implements View.OnClickListener {
	NoteTypeClickListener(EditActivity activity) {
		this.activity = activity;
	}

	private EditActivity activity;

	@Override
	public final void onClick(View view) {
		// Type codes do not follow button order: pagebar_button5 sends 1, pagebar_button11 sends 7 and
		// pagebar_button7 sends 9. Match by code, not position. Ids not listed do nothing.
		switch (view.getId()) {

		case R.id.pagebar_button1:
			activity.selectPageButton(activity.pageButton1, (byte) 3, R.drawable.note_quarter);
			break;

		case R.id.pagebar_button2:
			activity.selectPageButton(activity.pageButton2, (byte) 4, R.drawable.note_8th);
			break;

		case R.id.pagebar_button3:
			activity.selectPageButton(activity.pageButton3, (byte) 5, R.drawable.note_16th);
			break;

		case R.id.pagebar_button4:
			activity.selectPageButton(activity.pageButton4, (byte) 6, R.drawable.note_32nd);
			break;

		case R.id.pagebar_button5:
			activity.selectPageButton(activity.pageButton5, (byte) 1, R.drawable.note_whole);
			break;

		case R.id.pagebar_button6:
			activity.selectPageButton(activity.pageButton6, (byte) 2, R.drawable.note_half);
			break;

		case R.id.pagebar_button7:
			activity.selectPageButton(activity.pageButton7, (byte) 9, R.drawable.rest_quarter);
			break;

		case R.id.pagebar_button8:
			activity.selectPageButton(activity.pageButton8, (byte) 10, R.drawable.rest_8th);
			break;

		case R.id.pagebar_button9:
			activity.selectPageButton(activity.pageButton9, (byte) 11, R.drawable.rest_16th);
			break;

		case R.id.pagebar_button10:
			activity.selectPageButton(activity.pageButton10, (byte) 12, R.drawable.rest_32nd);
			break;

		case R.id.pagebar_button11:
			activity.selectPageButton(activity.pageButton11, (byte) 7, R.drawable.rest_whole);
			break;

		case R.id.pagebar_button12:
			activity.selectPageButton(activity.pageButton12, (byte) 8, R.drawable.rest_half);
			break;
		}
	}
}
