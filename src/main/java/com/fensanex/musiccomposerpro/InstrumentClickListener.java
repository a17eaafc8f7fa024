package com.fensanex.musiccomposerpro;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

final class InstrumentClickListener implements ExpandableListView.OnChildClickListener
{
  private InstrumentListActivity activity;

  InstrumentClickListener(InstrumentListActivity jArray)
  {
    this.activity = jArray;
  }

  @Override
  public final boolean onChildClick(ExpandableListView expandableListView, View view, int i, int i1,
      long l)
  {
    Intent intent = new Intent();
    // Group times 8 plus child matches the eight instruments per group in InstrumentAdapter.
    // Example: group 3, child 2 gives 26.
    intent.putExtra("instrument_type", (i << 3) + i1);
    activity.setResult(-1, intent);
    activity.finish();
    return true;
  }
}
