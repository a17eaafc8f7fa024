package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Click handler for the tutorial overlay, shown until it is dismissed once.
 */
final class TutorialDismissListener implements View.OnClickListener {
	/** {@link ScoreTouchHandler} */
	private ScoreTouchHandler editor;

	/**
	 * Create new {@link TutorialDismissListener}
	 * 
	 * @param h
	 *            {@link ScoreTouchHandler}
	 */
	TutorialDismissListener(ScoreTouchHandler h) {
		editor = h;
	}

	/**
	 * The false flag is committed, so the overlay does not appear on later visits.
	 */
	@Override
	public final void onClick(View button) {
		// remove the popup from parent
		editor.activity.contentRoot.removeView(editor.activity.helpOverlay);
		// prevent the popup to show on next time
		editor.activity.settings.edit().putBoolean("firsttime_editview",
				false).commit();
	}
}
