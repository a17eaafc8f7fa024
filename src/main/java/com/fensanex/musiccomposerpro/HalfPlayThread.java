/*
 * Background thread that builds MIDI from playPosition for one staff group, collects its events,
 * then posts message 2 to the activity's handler. Unlike the whole-score thread, a MidiException
 * also posts message 15 after dismissing dialog 6, posting toast message 6 and clearing playing.
 */
package com.fensanex.musiccomposerpro;

import android.os.Bundle;
import android.os.Message;

final class HalfPlayThread extends Thread {
	
	private EditHandler owner;

	HalfPlayThread(EditHandler owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.activity.midiExporter = new MidiExporter(owner.activity.scoreHandler);
		try {
			// staffIndex >> 1 drops the low bit that the layout button toggles, so lists 2 and 3
			// both pass 1.
			owner.activity.midiExporter.writeMidi(owner.activity.scoreHandler.playPosition, owner.activity.scoreHandler.staffIndex >> 1);
		} catch (MidiException e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 6;
			Bundle bndl = new Bundle();
			bndl.putString("msg_toast", e.getMessage());
			msg.setData(bndl);
			owner.activity.removeDialog(6);
			owner.activity.handler.sendMessage(msg);
			owner.activity.scoreHandler.playing = false;
			owner.activity.handler.sendEmptyMessage(15);
			return;
		}
		// collectEvents gets the same start column and staff group as writeMidi, both read again
		// from the current scoreHandler fields.
		owner.activity.midiExporter.collectEvents(owner.activity.scoreHandler.playPosition, owner.activity.scoreHandler.staffIndex >> 1);
		owner.activity.handler.sendEmptyMessage(2);
	}
}
