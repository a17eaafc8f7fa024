/*
 * Dialog listener that finishes the MusicComposerActivity it was built with, whatever button index
 * it receives.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener
{
	private MusicComposerActivity activity;

	ExitClickListener(MusicComposerActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		activity.finish();
	}

}
