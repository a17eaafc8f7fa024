/*
 * Dialog click handler that finishes the editing activity on any button, ignoring the dialog and
 * the button id.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class ExitConfirmListener implements DialogInterface.OnClickListener {

	private EditActivity activity;

	ExitConfirmListener(EditActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int id) {
		activity.finish();
	}
}
