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
			activity.selectStaffButton(activity.staffButton1, (byte) 1, R.drawable.dyn_mf);
			break;

		case R.id.staffbar_button2:
			activity.selectStaffButton(activity.staffButton2, (byte) 2, R.drawable.dyn_f);
			break;

		case R.id.staffbar_button3:
			activity.selectStaffButton(activity.staffButton3, (byte) 3, R.drawable.dyn_ff);
			break;

		case R.id.staffbar_button4:
			activity.selectStaffButton(activity.staffButton4, (byte) 4, R.drawable.dyn_fff);
			break;

		case R.id.staffbar_button5:
			activity.selectStaffButton(activity.staffButton5, (byte) 5, R.drawable.dyn_mp);
			break;

		case R.id.staffbar_button6:
			activity.selectStaffButton(activity.staffButton6, (byte) 6, R.drawable.dyn_p);
			break;

		case R.id.staffbar_button7:
			activity.selectStaffButton(activity.staffButton7, (byte) 7, R.drawable.dyn_pp);
			break;

		case R.id.staffbar_button8:
			activity.selectStaffButton(activity.staffButton8, (byte) 8, R.drawable.dyn_ppp);
			break;

		case R.id.staffbar_button9:
			activity.selectStaffButton(activity.staffButton9, (byte) 9, R.drawable.dyn_hairpin);
			break;
		}
	}
}
