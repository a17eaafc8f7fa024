/*
 * Dialog button listener whose only action, for any button pressed, is finishing the editing
 * activity it holds.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class ExitOnClickListener implements DialogInterface.OnClickListener {

	private EditActivity activity;

	ExitOnClickListener(EditActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int id) {
		activity.finish();
	}
}
