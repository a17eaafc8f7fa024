package com.fensanex.musiccomposerpro;

import android.os.Bundle;
import android.os.Message;

import java.io.IOException;

final class ScoreFinalizer extends Thread {
	ScoreFinalizer(EditActivity activity) {
		this.activity = activity;
	}
	private EditActivity activity;
	
	/**
	 * Dialog 4 is removed only after saveDocument returns, so it stays up for the whole write. A
	 * failed write leaves the score unsaved and shows its reason in message 6.
	 */
	public final void run() {
		MusicXmlWriter2 writer = new MusicXmlWriter2(activity.scoreHandler);
		writer.buildDocument();
		try {
			writer.saveDocument();
		} catch (IOException e) {
			e.printStackTrace();
			EditActivity.unsaved = true;
			Message msg = new Message();
			msg.what = 6;
			Bundle b = new Bundle();
			b.putString("msg_toast", e.getMessage());
			msg.setData(b);
			activity.handler.sendMessage(msg);
		}
		activity.removeDialog(4);
	}
}
