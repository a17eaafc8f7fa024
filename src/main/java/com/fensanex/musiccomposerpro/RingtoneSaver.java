/*
 * Exports the score as a MIDI file to outputDir/fileName on its own thread and reports back
 * through the activity's handler. On success it sends message 9, asks the score view to redraw,
 * then sends message 12 with "ringtonesDir_Path" and "ringtoneFullName". A MidiException removes
 * dialog 6, sends its text as toast message 6, clears playing and returns before message 12.
 */
package com.fensanex.musiccomposerpro;

import android.os.Bundle;
import android.os.Message;

import java.io.File;

final class RingtoneSaver extends Thread {
	RingtoneSaver(RingtoneAlarmDialogClickListener listener, File outputDir, String fileName) {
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
		listener.activity.handler.sendEmptyMessage(9);
		// postInvalidate is used because run executes off the UI thread.
		listener.activity.scoreView.postInvalidate();
		Message msg = new Message();
		msg.what=12;
		Bundle bundle = new Bundle();
		bundle.putString("ringtonesDir_Path", outputDir.getPath());
		bundle.putString("ringtoneFullName", fileName);
		msg.setData(bundle);
		listener.activity.handler.sendMessage(msg);
	}
}
