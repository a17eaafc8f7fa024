/*
 * Forwards each tap on an expandable-list child to CreateActivity.addNote and reports the click as
 * handled.
 */
package com.fensanex.musiccomposerpro;

import android.view.View;
import android.widget.ExpandableListView;

final class PositionClickListener implements ExpandableListView.OnChildClickListener {
    private CreateActivity activity;

    PositionClickListener(CreateActivity activity) {
	this.activity = activity;
    }

    @Override
    public final boolean onChildClick(ExpandableListView parent, View view,
	    int groupPosition, int childPosition, long id) {
	// The group fills the upper bits and the child the low three: group 2, child 5 gives 21.
	activity.addNote((byte) ((groupPosition << 3) + childPosition));
	return true;
    }
}
