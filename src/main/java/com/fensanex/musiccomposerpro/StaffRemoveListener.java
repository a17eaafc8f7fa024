/*
 * Removes the selected row from both container and the activity's staff rows, along with its
 * partner when one exists. It then selects a neighbouring row and redraws. A toast refuses the
 * removal when countParts is at most 1.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.Toast;

final class StaffRemoveListener implements DialogInterface.OnClickListener 
{
	private EditActivity activity;

	StaffRemoveListener(EditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// At least one visible note must remain.
		if (activity.scoreHandler.countParts() <= 1)
			Toast.makeText(activity, R.string.must_have_at_least_one_note,
					Toast.LENGTH_LONG).show();
		else {
			LinearLayout container = (LinearLayout) activity.selectedView.getParent();
			int position = container
					.indexOfChild(activity.selectedView);
			// A row of kind 3 is removed together with its partner. staffClefs 1 means the
			// partner follows, and 2 means it precedes.
			if (NoteResources.instrumentStaffTypes[activity.scoreHandler.staffInstruments[position]] != 3) {
				container.removeView(activity.selectedView);
				// Selection moves to the row above, or to the new first row when the removed row
				// was first.
				if(position==0){
					activity.selectedView = container.getChildAt(0);
				} else {
					activity.selectedView = container.getChildAt(position-1);
				}
				activity.selectedView.invalidate();
				activity.removeStaffRow(position);
			} else {
				
				if(activity.scoreHandler.staffClefs[position]==1){
					// After the first removal, the partner moves into the same index, so that
					// index is removed twice, here and in removeStaffRow.
					container.removeViewAt(position);
					container.removeViewAt(position);
					if(position==0){
						activity.selectedView = container.getChildAt(0);
					} else {
						activity.selectedView = container.getChildAt(position-1);
					}
					activity.selectedView.invalidate();
					activity.removeStaffRow(position);
					activity.removeStaffRow(position);
				} else if(activity.scoreHandler.staffClefs[position]==2){
					// The later index is removed first so the earlier one still points at the
					// partner. The new selection is the row before the pair.
					container.removeViewAt(position);
					container.removeViewAt(position-1);
					if(position<=1){
						activity.selectedView = container.getChildAt(0);
					} else {
						activity.selectedView = container.getChildAt(position-2);
					}
					activity.selectedView.invalidate();
					activity.removeStaffRow(position);
					activity.removeStaffRow(position-1);
				}
			}
			activity.scoreHandler.markBracketGroups();
			activity.scoreView.invalidate();
		}
	}
}
