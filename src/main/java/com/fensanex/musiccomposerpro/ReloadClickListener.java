/*
 * Dialog listener that calls checkLicense on the activity again, whichever button is pressed.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class ReloadClickListener implements DialogInterface.OnClickListener
{
	private MusicComposerActivity activity;

	ReloadClickListener(MusicComposerActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface paramDialogInterface, int paramInt)
	{
		activity.checkLicense();
	}

}
