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
		self.editor.midiExporter = new MidiExporter(self.editor.score);
		try {
			// The file is written to outputDir/fileName, and that same pair is reported back in
			// the success message below.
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
		// Message 9 is sent first, then the redraw, then message 12 with the directory and name
		// under "ringtoneFullName".
		self.editor.handler.sendEmptyMessage(9);
		self.editor.scoreView.postInvalidate();
		Message msg = new Message();
		msg.what=12;
		Bundle bundle = new Bundle();
		bundle.putString("ringtonesDir_Path", outputDir.getPath());
		bundle.putString("ringtoneFullName", fileName);
		msg.setData(bundle);
		self.editor.handler.sendMessage(msg);
	}
}
