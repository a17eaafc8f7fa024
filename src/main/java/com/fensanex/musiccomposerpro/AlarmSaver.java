/*
 * Exports the score as a MIDI file to outputDir/fileName on its own thread and reports back
 * through the activity's handler. A new MidiExporter is built over the shared scoreHandler, stored
 * on the activity, and writes from exportStartBar. On success it sends message 9, asks the score
 * view to redraw, then sends message 13 carrying the directory path and the file name.
 */
package com.fensanex.musiccomposerpro;

import android.os.Bundle;
import android.os.Message;

import java.io.File;

final class AlarmSaver extends Thread {
	AlarmSaver(RingtoneAlarmDialogClickListener listener, File outputDir, String fileName) {
		this.listener = listener;
		this.outputDir = outputDir;
		this.fileName = fileName;
	}
	private RingtoneAlarmDialogClickListener listener;
	private final File outputDir;
	private final String fileName;
	
	public final void run() {
		listener.activity.midiExporter = new MidiExporter(listener.activity.scoreHandler);
		try {
			// On failure this sends toast message 6, removes dialog 6, clears playing and
			// returns before message 13.
			listener.activity.midiExporter.writeMidiToFile(listener.activity.scoreHandler.exportStartBar, -1, outputDir+"/"+fileName);
		} catch (MidiException e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what=6;
			Bundle bundle = new Bundle();
			bundle.putString("msg_toast", e.getMessage());
			msg.setData(bundle);
			listener.activity.removeDialog(6);
			listener.activity.handler.sendMessage(msg);
			listener.activity.scoreHandler.playing = false;
			return;
		}
		// postInvalidate is used because run executes off the UI thread, where a plain invalidate
		// is not allowed.
		listener.activity.handler.sendEmptyMessage(9);
		listener.activity.scoreView.postInvalidate();
		Message msg = new Message();
		msg.what=13;
		Bundle bundle = new Bundle();
		// The receiver of message 13 reads these two keys, "ringtonesDir_Path" and
		// "alarmFullName", so renaming either breaks it.
		bundle.putString("ringtonesDir_Path", outputDir.getPath());
		bundle.putString("alarmFullName", fileName);
		msg.setData(bundle);
		listener.activity.handler.sendMessage(msg);
	}
}
