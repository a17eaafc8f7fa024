/*
 * Runs the NoteResources initialization on its own thread. Between steps it posts messages 1 to 5
 * to the activity's handler, so the UI thread can show progress.
 */
package com.fensanex.musiccomposerpro;


final class LoadingThread extends Thread
{

	private MusicComposerActivity activity;

	LoadingThread(MusicComposerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.handler.sendEmptyMessage(1);
		NoteResources.initScreen(activity);
		activity.handler.sendEmptyMessage(2);
		NoteResources.initDimensions();
		activity.handler.sendEmptyMessage(3);
		NoteResources.initPaints();
		NoteResources.initTextPaints();
		activity.handler.sendEmptyMessage(4);
		NoteResources.loadSettings(activity);
		// Must stay after loadSettings, because the handler shows the menu buttons when it
		// receives 5.
		activity.handler.sendEmptyMessage(5);
	}
}
