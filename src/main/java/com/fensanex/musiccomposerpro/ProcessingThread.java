package com.fensanex.musiccomposerpro;

import android.os.Bundle;
import android.os.Message;

import java.io.IOException;

final class ProcessingThread extends Thread {

	private ProcessingDialogListener listener;

	ProcessingThread(ProcessingDialogListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public final void run() {
		// Runs off the UI thread; dialog 4 is removed and message 7 sent only after saveDocument
		// returns. A failed write sends message 6 with its reason instead, and the editor stays.
		MusicXmlWriter2 mxml=new MusicXmlWriter2(listener.activity.scoreHandler);
		mxml.buildDocument();
		try {
			mxml.saveDocument();
		} catch (IOException e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = 6;
			Bundle b = new Bundle();
			b.putString("msg_toast", e.getMessage());
			msg.setData(b);
			listener.activity.removeDialog(4);
			listener.activity.handler.sendMessage(msg);
			return;
		}
		listener.activity.removeDialog(4);
		listener.activity.handler.sendEmptyMessage(7);
	}
}
