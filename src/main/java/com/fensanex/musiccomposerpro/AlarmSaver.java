package com.fensanex.musiccomposerpro;

import android.os.Bundle;
import android.os.Message;

import java.io.File;

/**
 * Same as RingtoneSaver except that success sends message 13 and puts the name under
 * "alarmFullName".
 */
final class AlarmSaver extends Thread {
	AlarmSaver(RingtoneAlarmDialogClickListener c, File outName, String outName2) {
		self = c;
		outputDir = outName;
		fileName = outName2;
	}
	private RingtoneAlarmDialogClickListener self;
	private final File outputDir;
	private final String fileName;
	
	public final void run() {
		self.editor.midiExporter = new MidiExporter(self.editor.score);
		try {
			// On failure this sends toast message 6, removes dialog 6, clears exporting and
			// returns before message 13.
			self.editor.midiExporter.writeMidiToFile(self.editor.score.tracks, -1, outputDir+"/"+fileName);
		} catch (MidiException e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what=6;
			Bundle bundle = new Bundle();
			bundle.putString("msg_toast", e.getMessage());
			msg.setData(bundle);
			self.editor.removeDialog(6);
			self.editor.handler.sendMessage(msg);
			self.editor.score.exporting = false;
			return;
		}
		// Order on success: message 9, then the redraw, then message 13 carrying the directory and
		// name.
		self.editor.handler.sendEmptyMessage(9);
		self.editor.scoreView.postInvalidate();
		Message msg = new Message();
		msg.what=13;
		Bundle bundle = new Bundle();
		bundle.putString("ringtonesDir_Path", outputDir.getPath());
		bundle.putString("alarmFullName", fileName);
		msg.setData(bundle);
		self.editor.handler.sendMessage(msg);
	}
}
