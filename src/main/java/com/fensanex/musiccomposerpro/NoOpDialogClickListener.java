/*
 * Dialog click handler that does nothing and ignores the DeleteClickListener its constructor
 * receives.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
	NoOpDialogClickListener(DeleteClickListener deleteClickListener) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
