/*
 * Builds a standard MIDI file for a single chord as space-separated hex text and writes it to
 * PromptTone.mid in the app's private files. writeTone appends the file header and a fixed tempo
 * track to the builder hex. It then builds the second track from chordEvents, which turns each
 * note into on and off events through noteHex, and puts midiHeader's length-bearing chunk header
 * in front of it. The whole text is split on spaces and decoded byte by byte. hex is never
 * cleared, so a second call on the same instance appends to the earlier text.
 */
package com.fensanex.musiccomposerpro;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PromptToneWriter {
	ScoreTouchHandler score;
	private ScoreSymbol[] notes;
	private StringBuilder hex;

	public PromptToneWriter(ScoreSymbol[] notes, ScoreTouchHandler score) {
		this.score = score;
		this.notes = notes;
		hex = new StringBuilder();
	}

	/**
	 * Maps step (0 to 6) and alter to a semitone within the octave, moving the octave when a flat
	 * on step 0 or a sharp on step 6 crosses it, then returns (octave + 1) * 12 + semitone.
	 * Example: step 0, alter -1, octave 4 gives semitone 11 and octave 3, so the pitch is 4 * 12 +
	 * 11 = 59, hex "3b". Other symbol classes give pitch 12.
	 */
	private static String noteHex(ScoreSymbol note, char kind) {
		byte pitchClass;
		byte offset = 0;
		int octave = 0;
		if (note.getClass().equals(ScoreNote2.class)) {
			pitchClass = ((ScoreNote2) note).step;
			offset = ((ScoreNote2) note).alter;
			octave = ((ScoreNote2) note).octave;
		} else if (note.getClass().equals(SymbolItem.class)) {
			pitchClass = ((SymbolItem) note).step;
			offset = ((SymbolItem) note).alter;
			octave = ((SymbolItem) note).octave;
		} else if (note.getClass().equals(NoteItem.class)) {
			pitchClass = ((NoteItem) note).step;
			offset = ((NoteItem) note).alter;
			octave = ((NoteItem) note).octave;
		} else {
			pitchClass = 0;
		}
		switch (pitchClass) {
		case 0:
			if (offset >= 0)
				pitchClass += offset;
			else {
				pitchClass += offset + 12;
				octave--;
			}
			break;

		case 1:
			pitchClass = (byte) (offset + 2);
			break;
		case 2:
			pitchClass = (byte) (offset + 4);
			break;
		case 3:
			pitchClass = (byte) (offset + 5);
			break;
		case 4:
			pitchClass = (byte) (offset + 7);
			break;
		case 5:
			pitchClass = (byte) (offset + 9);
			break;
		case 6:
			if (offset <= 0)
				pitchClass = (byte) (offset + 11);
			else {
				pitchClass = (byte) (offset + 11 - 12);
				octave++;
			}
			break;
		default:
			break;
		}
		octave++; // for central C starting on the 5th octave

		// The cast binds only to octave. Pitches below 16 give one hex digit, e.g. "c",
		// which still decodes as one byte.
		int pitch = (byte) octave * 12 + pitchClass;
		String hexCode = "";
		// note on
		if (kind == 's') {
			hexCode = "90 " + Integer.toHexString(pitch) + " 50";
		}
		// note off
		if (kind == 'e') {
			hexCode = "80 " + Integer.toHexString(pitch) + " 00";
		}
		return hexCode;
	}

	/**
	 * Every note-on sits at delta 0, and the delta bytes 83 60 come once, before the first
	 * note-off. The remaining note-offs follow at delta 0, so the notes start together and stop
	 * together. An empty array throws at symbolArray[0].
	 */
	private String chordEvents(ScoreSymbol[] symbolArray) {
		String start = "";
		for (int i = 0; i < symbolArray.length; i++) {
			ScoreSymbol note = symbolArray[i];
			String hexCode = noteHex(note, 's');
			start += " 00 " + hexCode;
		}
		start += " 83 60 ";
		String stop = noteHex(symbolArray[0], 'e');
		stop = start + stop;
		for (int i = 1; i < symbolArray.length; i++) {
			ScoreSymbol note = symbolArray[i];
			String hexCode = noteHex(note, 'e');
			stop += " 00 " + hexCode;
		}
		return stop;
	}

	// track chunk header for a track of the given byte count
	private static StringBuilder midiHeader(int size) {
		StringBuilder header = new StringBuilder();
		header.append("4d 54 72 6b ");

		String sizeHex = Integer.toHexString(size);
		// Pads to eight hex digits, and the inserts at 14, 17 and 20 then split them into four
		// bytes, e.g. 45 becomes "00 00 00 2d".
		int zeros = 8 - sizeHex.length();
		// converting all numbers to fixed byte length
		for (int i = 0; i < zeros; i++) {
			sizeHex = "0" + sizeHex;
		}
		header.append(sizeHex);
		header.insert(14, " ");
		header.insert(17, " ");
		header.insert(20, " ");
		return header;
	}

	// writes the given notes as a chord to PromptTone.mid
	final void writeTone() {
		// file headers
		hex.append("4d 54 68 64" + " ");
		hex.append("00 00 00 06" + " ");
		hex.append("00 01" + " ");
		hex.append("00 02" + " ");
		hex.append("01 e0" + " ");// ticks per quarter note
		final String tempoTrack = "4d 54 72 6b " + "00 00 00 1b "
				+ "00 ff 03 04 b1 ea cc e2 " + "00 ff 58 04 04 02 18 08 "
				+ "00 ff 51 03 09 89 68 " + // set tempo
				"00 ff 2f 00 ";
		hex.append(tempoTrack);
		// events for the chord, followed by end of track
		String chordHex = this.chordEvents(notes) + " 00 ff 2f 00";

		int channel = 0;
		// There are two staves per part, so staffIndex 3 picks the instrument of part 1.
		int part = score.staffIndex / 2;
		String programHex = Integer.toHexString(score.staffInstruments[part]);
		String programChange = "00 c" + channel + " "
				+ programHex + " ";

		String trackHeader = "00 ff 03 07 54 72 61 63 6b 20 31" + " "
				+ "00 ff 04 1b 4d 69 63 72 6f 73 6f 66 74 20 47 53 20 b2 a8 b1 ed c8 ed bc fe ba cf b3 c9 c6 f7"
				+ " " + programChange + "00 b0 0a 40";

		// track 2 body
		String track2 = trackHeader + chordHex;

		// Tokens are separated by single spaces, so the token count is the track's byte count.
		track2 = midiHeader(track2.split(" ").length) + " " + track2;
		hex.append(track2);

		// converting the hex to byte
		String hexString = hex.toString();
		String[] hexValue = hexString.split(" ");
		byte[] byteValue = new byte[hexValue.length];

		for (int i = 0; i < hexValue.length; i++) {
			// byteValue keeps the low eight bits, so "90" becomes -112 and is written as 0x90.
			byteValue[i] = Integer.decode("0x" + hexValue[i]).byteValue();
		}
		FileOutputStream fos;

		try {
			fos = score.activity.openFileOutput("PromptTone.mid",
					Context.MODE_PRIVATE);

			try {
				fos.write(byteValue);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
}
