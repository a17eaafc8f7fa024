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
			activity.selectPageButton(activity.pageButton1, (byte) 3, 2130837542);
			break;

		case R.id.pagebar_button2:
			activity.selectPageButton(activity.pageButton2, (byte) 4, 2130837540);
			break;

		case R.id.pagebar_button3:
			activity.selectPageButton(activity.pageButton3, (byte) 5, 2130837538);
			break;

		case R.id.pagebar_button4:
			activity.selectPageButton(activity.pageButton4, (byte) 6, 2130837539);
			break;

		case R.id.pagebar_button5:
			activity.selectPageButton(activity.pageButton5, (byte) 1, 2130837549);
			break;

		case R.id.pagebar_button6:
			activity.selectPageButton(activity.pageButton6, (byte) 2, 2130837541);
			break;

		case R.id.pagebar_button7:
			activity.selectPageButton(activity.pageButton7, (byte) 9, 2130837547);
			break;

		case R.id.pagebar_button8:
			activity.selectPageButton(activity.pageButton8, (byte) 10, 2130837545);
			break;

		case R.id.pagebar_button9:
			activity.selectPageButton(activity.pageButton9, (byte) 11, 2130837543);
			break;

		case R.id.pagebar_button10:
			activity.selectPageButton(activity.pageButton10, (byte) 12, 2130837544);
			break;

		case R.id.pagebar_button11:
			activity.selectPageButton(activity.pageButton11, (byte) 7, 2130837548);
			break;

		case R.id.pagebar_button12:
			activity.selectPageButton(activity.pageButton12, (byte) 8, 2130837546);
			break;
		}
	}
}
