package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class CheckFailedPositiveListener implements DialogInterface.OnClickListener {

	private EditActivity activity;

	CheckFailedPositiveListener(EditActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dlg, int id) {
		// Retries the licence check after it failed, as the menu's retry button does.
		EditActivity.startCheck(activity);
	}
}
