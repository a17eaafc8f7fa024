/*
 * Dialog button handler that delegates to the activity's saveScore on any click, ignoring which
 * button was pressed.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class SaveDialogListener implements DialogInterface.OnClickListener {
	
	private EditActivity activity;

	SaveDialogListener(EditActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int id) {
		activity.saveScore();
	}
}
