/*
 * Returns the instrument chosen in the expandable list to whoever started InstrumentListActivity,
 * then closes that activity.
 */
package com.fensanex.musiccomposerpro;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

final class InstrumentClickListener implements ExpandableListView.OnChildClickListener
{
  private InstrumentListActivity activity;

  InstrumentClickListener(InstrumentListActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
      long id)
  {
    Intent intent = new Intent();
    // Shifting left by 3 multiplies by eight, matching the adapter's grouping: group 2, child 5
    // gives 21.
    intent.putExtra("instrument_type", (groupPosition << 3) + childPosition);
    activity.setResult(Activity.RESULT_OK, intent);
    activity.finish();
    return true;
  }
}
