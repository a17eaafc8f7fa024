/*
 * Routes taps on three menu buttons to CreateActivity, OpenActivity or SettingsActivity, chosen by
 * view id.
 */
package com.fensanex.musiccomposerpro;

import android.content.Intent;
import android.view.View;

final class MenuClickListener implements View.OnClickListener
{
	private MusicComposerActivity activity;

	MenuClickListener(MusicComposerActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(View v)
	{
		// A view with any other id starts nothing.
		switch(v.getId())
		{
			case R.id.button1:
			activity.startActivity(new Intent(activity, CreateActivity.class));
			return;

			case R.id.button2:
			activity.startActivity(new Intent(activity, OpenActivity.class));
			return;

			case R.id.button3:
			activity.startActivity(new Intent(activity, SettingsActivity.class));
			return;
		}

	}
}
