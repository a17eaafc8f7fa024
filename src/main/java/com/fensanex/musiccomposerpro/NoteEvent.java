package com.fensanex.musiccomposerpro;

/**
 * Holds one controller event: the index of the measure it belongs to, its
 * position inside that measure and the message text to be written.
 */
final class NoteEvent {
	/**
	 * Stays 0 unless set. collectSortedEvents filters only pending events by it.
	 */
	int measure;
	String message;
	float position;

	NoteEvent(TrackEventBuilder builder) {}
}
