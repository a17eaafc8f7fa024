/*
 * A dialog click listener that hands the EditActivity it was built with to
 * EditActivity.startCheck, whatever dialog or button reported the click.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class CheckPositiveListener implements DialogInterface.OnClickListener {

	private EditActivity activity;

	CheckPositiveListener(EditActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dlg, int id) {
		// Runs the licence check again, as the menu's reload button does.
		EditActivity.startCheck(activity);
	}
}
