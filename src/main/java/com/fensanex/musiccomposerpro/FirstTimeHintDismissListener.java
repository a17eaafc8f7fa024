/*
 * Click handler for the first-time hint: it removes the hint view from the content root, then
 * commits firsttime_scoreview as false in settings.
 */
package com.fensanex.musiccomposerpro;

import android.view.View;

final class FirstTimeHintDismissListener implements View.OnClickListener {

	private EditActivity activity;

	FirstTimeHintDismissListener(EditActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		activity.contentRoot.removeView(activity.firstTimeHint);
		activity.settings.edit()
					.putBoolean("firsttime_scoreview", false)
					.commit();
	}
}
