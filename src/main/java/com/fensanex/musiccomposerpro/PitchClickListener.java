package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Routes taps on the pitch buttons to EditActivity.applyPitch, passing the matching field, a
 * signed offset from -3 to +9 and a fixed int.
 */
final class PitchClickListener implements View.OnClickListener {
	PitchClickListener(EditActivity activity) {
		this.activity = activity;
	}

	private EditActivity activity;

	@Override
	public final void onClick(View view) {
		// Cases are not in numeric order. Each offset equals the number in its button id, and
		// minus ids give negative values. Ids not listed are ignored.
		switch (view.getId()) {

		case R.id.bt_pitch_minus2:
			activity.applyPitch(activity.pitchMinus2, (byte) -2, 2130837550);
			break;

		case R.id.bt_pitch1:
			activity.applyPitch(activity.pitch1, (byte) +1, 2130837556);
			break;

		case R.id.bt_pitch2:
			activity.applyPitch(activity.pitch2, (byte) +2, 2130837557);
			break;

		case R.id.bt_pitch_minus3:
			activity.applyPitch(activity.pitchMinus3, (byte) -3, 2130837551);
			break;

		case R.id.bt_pitch3:
			activity.applyPitch(activity.pitch3, (byte) +3, 2130837558);
			break;

		case R.id.bt_pitch_minus1:
			activity.applyPitch(activity.pitchMinus1, (byte) -1, 2130837552);
			break;

		case R.id.bt_pitch4:
			activity.applyPitch(activity.pitch4, (byte) +4, 2130837559);
			break;

		case R.id.bt_pitch6:
			activity.applyPitch(activity.pitch6, (byte) +6, 2130837555);
			break;

		case R.id.bt_pitch5:
			activity.applyPitch(activity.pitch5, (byte) +5, 2130837560);
			break;

		case R.id.bt_pitch7:
			activity.applyPitch(activity.pitch7, (byte) +7, 2130837553);
			break;

		case R.id.bt_pitch8:
			activity.applyPitch(activity.pitch8, (byte) +8, 2130837561);
			break;

		case R.id.bt_pitch9:
			activity.applyPitch(activity.pitch9, (byte) +9, 2130837554);
			break;
		}
	}
}
