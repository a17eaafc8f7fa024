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
		self.activity.midiExporter = new MidiExporter(self.activity.scoreHandler);
		try {
			// On failure this sends toast message 6, removes dialog 6, clears gestureLock and
			// returns before message 13.
			self.activity.midiExporter.writeMidiToFile(self.activity.scoreHandler.partNdx, -1, outputDir+"/"+fileName);
		} catch (MidiException e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what=6;
			Bundle bundle = new Bundle();
			bundle.putString("msg_toast", e.getMessage());
			msg.setData(bundle);
			self.activity.removeDialog(6);
			self.activity.handler.sendMessage(msg);
			self.activity.scoreHandler.gestureLock = false;
			return;
		}
		// Order on success: message 9, then the redraw, then message 13 carrying the directory and
		// name.
		self.activity.handler.sendEmptyMessage(9);
		self.activity.scoreView.postInvalidate();
		Message msg = new Message();
		msg.what=13;
		Bundle bundle = new Bundle();
		bundle.putString("ringtonesDir_Path", outputDir.getPath());
		bundle.putString("alarmFullName", fileName);
		msg.setData(bundle);
		self.activity.handler.sendMessage(msg);
	}
}
