/*
 * Shows the instruments layout with an InstrumentAdapter list and routes child clicks to an
 * InstrumentClickListener, which is given this activity.
 */
package com.fensanex.musiccomposerpro;

import android.app.ExpandableListActivity;
import android.os.Bundle;

/**
 * Lists the instruments for the editor's staff configuration; InstrumentClickListener returns
 * the chosen one as "instrument_type".
 */
public class InstrumentListActivity extends ExpandableListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instruments);
		setListAdapter(new InstrumentAdapter(this));
		getExpandableListView().setOnChildClickListener(new InstrumentClickListener(this));
	}
}
