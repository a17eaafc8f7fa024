/*
 * Dialog button handler that closes the editor: any click finishes the activity, whatever button
 * id is reported.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class CloseOnClickListener implements DialogInterface.OnClickListener {
	
	private EditActivity activity;

	CloseOnClickListener(EditActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int id) {
		activity.finish();
	}
}
