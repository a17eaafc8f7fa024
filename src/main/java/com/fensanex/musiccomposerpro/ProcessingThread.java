package com.fensanex.musiccomposerpro;

final class ProcessingThread extends Thread {

	private ProcessingDialogListener listener;

	ProcessingThread(ProcessingDialogListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public final void run() {
		// Runs off the UI thread; dialog 4 is removed and message 7 sent only after saveDocument
		// returns.
		MusicXmlWriter2 mxml=new MusicXmlWriter2(listener.activity.scoreHandler);
		mxml.buildDocument();
		mxml.saveDocument();
		listener.activity.removeDialog(4);
		listener.activity.handler.sendEmptyMessage(7);
	}
}
