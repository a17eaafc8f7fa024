/*
 * Reloads saved settings, then metrics, then resources, off the main thread, and finally sends
 * message 5 to the activity's handler.
 */
package com.fensanex.musiccomposerpro;

final class ApplySettingsThread extends Thread {
	private SettingsActivity settings;
	ApplySettingsThread(SettingsActivity s){
		settings = s;
	}
	
	@Override
	public final void run() {
		NoteResources.loadSettings(settings);
		NoteResources.refreshMetrics();
		NoteResources.refreshResources();
		settings.handler.sendEmptyMessage(5);
	}
}
