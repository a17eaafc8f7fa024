/*
 * Receives the progress messages that LoadingThread posts and updates the activity's title text on
 * the thread that owns this Handler's looper. Message 5 ends loading.
 */
package com.fensanex.musiccomposerpro;

import android.os.Handler;
import android.os.Message;

final class LoadingHandler extends Handler
{
	private MusicComposerActivity activity;

	LoadingHandler(MusicComposerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void handleMessage(Message msg)
	{
		// Any what value outside 1 to 5 is ignored.
		switch(msg.what)
		{
			case 1:
			activity.titleText.setText("Localized by Sample Translator 2013");
			return;

			case 2:
			activity.titleText.setText("Initializing dimension...");
			return;

			case 3:
			activity.titleText.setText("Initializing paints...");
			return;

			case 4:
			activity.titleText.setText("Localized by Sample Translator 2013");
			return;

			// Message 5 is sent last, after the settings load, so the menu buttons appear only
			// once every init step has returned.
			case 5:
			activity.titleText.setText("");
			MusicComposerActivity.showMenuButtons(activity);
			activity.backEnabled = false;
			return;
		}

	}

}
