package com.fensanex.musiccomposerpro;

/**
 * Checked exception carrying a message.
 */
final class ScoreException extends Exception {
	/**
	 * The reader is not kept; only the message is stored.
	 */
	public ScoreException(MusicXmlReader reader, String msg) {
		super(msg);
	}
}
