/*
 * Keeps the EditActivity passed to its constructor and, on each tap, switches on the view id to
 * call selectTrackButton with that activity's trackButtonN field, a byte code and an R.drawable
 * resource id. Only trackbar_button1 to trackbar_button12 are handled, each with its own case.
 */
package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Routes taps on the pitch buttons to EditActivity.selectTrackButton, passing the matching field, a
 * signed offset from -3 to +9 and a fixed int.
 */
final class PitchClickListener implements View.OnClickListener {
	/**
	 * The activity reference is fixed for the listener's life, but its trackButtonN fields are
	 * read at each tap, not here, so they may be assigned after construction.
	 */
	PitchClickListener(EditActivity activity) {
		this.activity = activity;
	}

	private EditActivity activity;

	@Override
	public final void onClick(View view) {
		// Offsets do not follow button order: trackbar_button1 sends -2, trackbar_button4 sends -3
		// and trackbar_button6 sends -1. Ids not listed are ignored.
		switch (view.getId()) {

		// Across the twelve cases the codes are -3 to -1 and 1 to 9, each used exactly once, so 0
		// is never sent.
		case R.id.trackbar_button1:
			activity.selectTrackButton(activity.trackButton1, (byte) -2, R.drawable.deco_accent);
			break;

		case R.id.trackbar_button2:
			activity.selectTrackButton(activity.trackButton2, (byte) +1, R.drawable.deco_staccatissimo);
			break;

		case R.id.trackbar_button3:
			activity.selectTrackButton(activity.trackButton3, (byte) +2, R.drawable.deco_staccato);
			break;

		case R.id.trackbar_button4:
			activity.selectTrackButton(activity.trackButton4, (byte) -3, R.drawable.deco_fermata);
			break;

		case R.id.trackbar_button5:
			activity.selectTrackButton(activity.trackButton5, (byte) +3, R.drawable.deco_tremolo1);
			break;

		case R.id.trackbar_button6:
			activity.selectTrackButton(activity.trackButton6, (byte) -1, R.drawable.deco_grace);
			break;

		case R.id.trackbar_button7:
			activity.selectTrackButton(activity.trackButton7, (byte) +4, R.drawable.deco_tremolo2);
			break;

		// Codes 6 and 5 are swapped against button order: trackbar_button8 sends 6 and
		// trackbar_button9 sends 5.
		case R.id.trackbar_button8:
			activity.selectTrackButton(activity.trackButton8, (byte) +6, R.drawable.deco_mordent);
			break;

		case R.id.trackbar_button9:
			activity.selectTrackButton(activity.trackButton9, (byte) +5, R.drawable.deco_trill);
			break;

		case R.id.trackbar_button10:
			activity.selectTrackButton(activity.trackButton10, (byte) +7, R.drawable.deco_inverted_mordent);
			break;

		case R.id.trackbar_button11:
			activity.selectTrackButton(activity.trackButton11, (byte) +8, R.drawable.deco_turn);
			break;

		case R.id.trackbar_button12:
			activity.selectTrackButton(activity.trackButton12, (byte) +9, R.drawable.deco_inverted_turn);
			break;
		}
	}
}
