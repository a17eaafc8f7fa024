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

	/**
	 * Opens the screen matching the clicked button; other view ids do nothing.
	 */
	public final void onClick(View paramView)
	{
		switch(paramView.getId())
		{
			case R.id.button1:
			Intent localIntent1 = new Intent(activity, CreateActivity.class);
			activity.startActivity(localIntent1);
			return;

			case R.id.button2:
			Intent localIntent2 = new Intent(activity, OpenActivity.class);
			activity.startActivity(localIntent2);
			return;

			case R.id.button3:
			Intent localIntent3 = new Intent(activity, SettingsActivity.class);
			activity.startActivity(localIntent3);
			return;
		}

	}
}
