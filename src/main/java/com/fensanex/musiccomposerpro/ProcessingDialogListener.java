/*
 * On any dialog click, shows dialog 4 and starts a ProcessingThread, which reaches the activity
 * through this listener's package-visible field.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class ProcessingDialogListener implements DialogInterface.OnClickListener {

	EditActivity activity;

	ProcessingDialogListener(EditActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int id) {
		activity.showDialog(4);
		new ProcessingThread(this).start();
	}
}
