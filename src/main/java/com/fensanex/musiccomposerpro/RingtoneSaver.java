package com.fensanex.musiccomposerpro;

import android.os.Bundle;
import android.os.Message;

import java.io.File;

/**
 * Runs the MIDI export off the UI thread, so screen work goes through postInvalidate and the
 * editor's handler rather than touching views directly.
 */
final class RingtoneSaver extends Thread {
	RingtoneSaver(RingtoneAlarmDialogClickListener c, File outName, String outName2) {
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
			// The file is written to outputDir/fileName, and that same pair is reported back in
			// the success message below.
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
		// Message 9 is sent first, then the redraw, then message 12 with the directory and name
		// under "ringtoneFullName".
		self.activity.handler.sendEmptyMessage(9);
		self.activity.scoreView.postInvalidate();
		Message msg = new Message();
		msg.what=12;
		Bundle bundle = new Bundle();
		bundle.putString("ringtonesDir_Path", outputDir.getPath());
		bundle.putString("ringtoneFullName", fileName);
		msg.setData(bundle);
		self.activity.handler.sendMessage(msg);
	}
}
