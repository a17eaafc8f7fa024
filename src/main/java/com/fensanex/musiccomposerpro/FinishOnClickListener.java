/*
 * Closes the editor from a dialog: every click finishes the held activity, no matter which button
 * id arrives.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
	
	private EditActivity activity;

	FinishOnClickListener(EditActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int id) {
		activity.finish();
	}
}
