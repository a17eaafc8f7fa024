package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Routes taps on the nine clef buttons to EditActivity.selectStaffButton, passing staffButtonN, a clef code equal
 * to N and a fixed int.
 */
final class ClefClickListener implements View.OnClickListener {
	ClefClickListener(EditActivity activity) {
		this.activity = activity;
	}

	private EditActivity activity;

	@Override
	public final void onClick(View view) {
		// The code rises with case order, from staffbar_button1 as 1 to staffbar_button9 as 9. Ids not
		// listed do nothing.
		switch (view.getId()) {
		case R.id.staffbar_button1:
			activity.selectStaffButton(activity.staffButton1, (byte) 1, 2130837566);
			break;

		case R.id.staffbar_button2:
			activity.selectStaffButton(activity.staffButton2, (byte) 2, 2130837563);
			break;

		case R.id.staffbar_button3:
			activity.selectStaffButton(activity.staffButton3, (byte) 3, 2130837564);
			break;

		case R.id.staffbar_button4:
			activity.selectStaffButton(activity.staffButton4, (byte) 4, 2130837565);
			break;

		case R.id.staffbar_button5:
			activity.selectStaffButton(activity.staffButton5, (byte) 5, 2130837567);
			break;

		case R.id.staffbar_button6:
			activity.selectStaffButton(activity.staffButton6, (byte) 6, 2130837568);
			break;

		case R.id.staffbar_button7:
			activity.selectStaffButton(activity.staffButton7, (byte) 7, 2130837569);
			break;

		case R.id.staffbar_button8:
			activity.selectStaffButton(activity.staffButton8, (byte) 8, 2130837570);
			break;

		case R.id.staffbar_button9:
			activity.selectStaffButton(activity.staffButton9, (byte) 9, 2130837571);
			break;
		}
	}
}
