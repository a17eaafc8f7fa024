package com.fensanex.musiccomposerpro;

final class ScoreFinalizer extends Thread {
	ScoreFinalizer(EditActivity c) {
		self = c;
	}
	private EditActivity self;
	
	/**
	 * Dialog 4 is removed only after saveDocument returns, so it stays up for the whole write.
	 */
	public final void run() {
		MusicXmlWriter2 writer = new MusicXmlWriter2(self.scoreHandler);
		writer.buildDocument();
		writer.saveDocument();
		self.removeDialog(4);
	}
}
