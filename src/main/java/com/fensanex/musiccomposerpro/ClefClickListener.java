package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Routes taps on the nine clef buttons to EditActivity.applyClef, passing clefN, a clef code equal
 * to N and a fixed int.
 */
final class ClefClickListener implements View.OnClickListener {
	ClefClickListener(EditActivity activity) {
		this.activity = activity;
	}

	private EditActivity activity;

	@Override
	public final void onClick(View view) {
		// The code rises with case order, from ct_treble as 1 to ct_treble_2clefs8 as 9. Ids not
		// listed do nothing.
		switch (view.getId()) {
		case R.id.ct_treble:
			activity.applyClef(activity.clef1, (byte) 1, 2130837566);
			break;

		case R.id.ct_tenor_t:
			activity.applyClef(activity.clef2, (byte) 2, 2130837563);
			break;

		case R.id.ct_bass_t:
			activity.applyClef(activity.clef3, (byte) 3, 2130837564);
			break;

		case R.id.ct_treble_bass:
			activity.applyClef(activity.clef4, (byte) 4, 2130837565);
			break;

		case R.id.ct_treble8:
			activity.applyClef(activity.clef5, (byte) 5, 2130837567);
			break;

		case R.id.ct_treble_tenor:
			activity.applyClef(activity.clef6, (byte) 6, 2130837568);
			break;

		case R.id.ct_treble_2clefs:
			activity.applyClef(activity.clef7, (byte) 7, 2130837569);
			break;

		case R.id.ct_treble8_bass:
			activity.applyClef(activity.clef8, (byte) 8, 2130837570);
			break;

		case R.id.ct_treble_2clefs8:
			activity.applyClef(activity.clef9, (byte) 9, 2130837571);
			break;
		}
	}
}
