/*
 * Callback whose three methods act on MusicComposerActivity only while it is not finishing. They
 * remove the dialogs with ids -3, -1 and -2 as each method requires, and either show the license
 * dialog or show a toast and finish the activity.
 */
package com.fensanex.musiccomposerpro;

import android.widget.Toast;

final class ExportStatusListener implements com.a.a.a.a.m
{
	private MusicComposerActivity activity;

	ExportStatusListener(MusicComposerActivity activity)
	{
		this.activity = activity;
	}

	ExportStatusListener(MusicComposerActivity activity, byte b)
	{
		this(activity);
	}

	public final void a()
	{
		if(!activity.isFinishing())
			activity.removeDialog(-3);
	}

	/**
	 * Closes all three dialogs before showing the license dialog. Only a code of exactly 291
	 * passes true; any other code passes false.
	 */
	public final void a(int paramInt)
	{
		if(!activity.isFinishing())
		{
			activity.removeDialog(-3);
			activity.removeDialog(-1);
			activity.removeDialog(-2);
			boolean bool = false;
			if(paramInt == 291)
				bool = true;
			MusicComposerActivity.showLicenseDialog(activity, bool);
		}
	}

	public final void b(int paramInt)
	{
		if(!activity.isFinishing())
		{
			// The code is formatted into the string resource. The duration argument 1 equals
			// Toast.LENGTH_LONG, and finish() runs after the toast is shown.
			String str = String.format(activity.getString(R.string.market_cropt_toast), new Object[] { Integer.valueOf(paramInt) });
			Toast.makeText(activity, str, 1).show();
			activity.removeDialog(-3);
			activity.finish();
		}
	}

}
