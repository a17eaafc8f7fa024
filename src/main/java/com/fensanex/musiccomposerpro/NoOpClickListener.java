/*
 * Dialog listener that does nothing on click; the activity passed to its constructor is not
 * stored.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener
{
	NoOpClickListener(OpenActivity activity)
	{
	}

	public final void onClick(DialogInterface dialog, int which)
	{
	}

}
