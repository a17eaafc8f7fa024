package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Click handler for the tutorial overlay, shown until it is dismissed once.
 */
final class TutorialDismissListener implements View.OnClickListener {
	/** {@link ScoreTouchHandler} */
	private ScoreTouchHandler scoreHandler;

	/**
	 * Create new {@link TutorialDismissListener}
	 * 
	 * @param handler
	 *            {@link ScoreTouchHandler}
	 */
	TutorialDismissListener(ScoreTouchHandler handler) {
		scoreHandler = handler;
	}

	/**
	 * The false flag is committed, so the overlay does not appear on later visits.
	 */
	@Override
	public final void onClick(View v) {
		// remove the popup from parent
		scoreHandler.activity.contentRoot.removeView(scoreHandler.activity.helpOverlay);
		// prevent the popup to show on next time
		scoreHandler.activity.settings.edit().putBoolean("firsttime_editview",
				false).commit();
	}
}
