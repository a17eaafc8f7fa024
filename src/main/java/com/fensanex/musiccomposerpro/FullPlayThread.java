/*
 * Background thread that builds MIDI for the whole score starting at playPosition, passing -1
 * instead of a staff group. It then collects events and posts message 3 to the activity's handler,
 * or on a MidiException dismisses dialog 6 and posts message 6 with the error text.
 */
package com.fensanex.musiccomposerpro;

import android.os.Bundle;
import android.os.Message;

final class FullPlayThread extends Thread {
	
	private EditHandler owner;

	FullPlayThread(EditHandler owner) {
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.activity.midiExporter = new MidiExporter(owner.activity.scoreHandler);
		try {
			owner.activity.midiExporter.writeMidi(owner.activity.scoreHandler.playPosition, -1);
		} catch (MidiException e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 6;
			Bundle bndl = new Bundle();
			bndl.putString("msg_toast", e.getMessage());
			msg.setData(bndl);
			owner.activity.removeDialog(6);
			owner.activity.handler.sendMessage(msg);
			// On failure, playing is reset and the method returns, so collectEvents and message 3
			// never run.
			owner.activity.scoreHandler.playing = false;
			return;
		}
		owner.activity.midiExporter.collectEvents(owner.activity.scoreHandler.playPosition, -1);
		owner.activity.handler.sendEmptyMessage(3);
	}
}
