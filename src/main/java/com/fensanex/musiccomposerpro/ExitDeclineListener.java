package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class ExitDeclineListener implements DialogInterface.OnClickListener {

	ExitDeclineListener(EditActivity activity) {
		super();
	}

	@Override
	public final void onClick(DialogInterface dlg, int id) {
		// "No" to leaving: only the prompt closes, and the editor stays open.
		dlg.dismiss();
	}
}
