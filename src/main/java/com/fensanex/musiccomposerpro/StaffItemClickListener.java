/*
 * Handles taps on a staff row. Tapping the preview moves the selection to its row and redraws both
 * the old and the new row so the frame moves. Tapping the visibility icon flips that row's
 * staffHidden entry and swaps its icon.
 */
package com.fensanex.musiccomposerpro;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class StaffItemClickListener implements View.OnClickListener {
	private EditActivity activity;

	StaffItemClickListener(EditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
		case R.id.staff_config_item:
			View previous = activity.selectedView;
			activity.selectedView = (View) view.getParent();
			previous.invalidate();
			activity.selectedView.invalidate();
			break;
		case R.id.instrument_visibility:
			LinearLayout container = (LinearLayout) activity.selectedView
					.getParent();
			// Index of the tapped icon's row in the selected row's container, used directly as the
			// staffHidden index.
			int position = container
					.indexOfChild((View) view.getParent());
			activity.scoreHandler.staffHidden[position] = !activity.scoreHandler.staffHidden[position];
			if (activity.scoreHandler.staffHidden[position])
				((ImageView) view).setImageResource(R.drawable.checked);
			else
				((ImageView) view).setImageResource(R.drawable.check);
			break;
		}
	}
}
