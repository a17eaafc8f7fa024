package com.fensanex.musiccomposerpro;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Turns the MidiWriter hex text into a .mid file and collects note events timed in milliseconds.
 */
public final class MidiExporter {
	private ScoreTouchHandler score; // to get access to score data
	private MidiWriter hexBuffer; // builds the MIDI data as hex text
	LinkedList events;

	public MidiExporter(ScoreTouchHandler touchHandler) {
		this.score = touchHandler;
		hexBuffer = new MidiWriter(score);
		events = new LinkedList();
	}

	// writes the score to PlayMusic.mid in the app's files
	final void writeMidi(int barNumber, int targetPart) throws MidiException {

		// updateGaps(true) is undone by updateGaps(false) on every way out, and every failure path
		// also redraws the score view.
		hexBuffer.updateGaps(true, targetPart);

		try {
			hexBuffer.writeTracks(barNumber, targetPart);
		} catch (NegativeArraySizeException e) {
			e.printStackTrace();
			hexBuffer.updateGaps(false, targetPart);
			score.activity.scoreView.postInvalidate();
			// The bar number is shown 1-based.
			throw new MidiException(hexBuffer, score.activity.getResources()
					.getString(R.string.MusicXMLWriterExitWrongParameterError,
							(hexBuffer.currentBar.rowIndex + 1) + ""));
		} catch (MidiException e) {
			hexBuffer.updateGaps(false, targetPart);
			score.activity.scoreView.postInvalidate();
			throw new MidiException(hexBuffer, e.getMessage());
		}
		hexBuffer.updateGaps(false, targetPart);
		String hexValue = hexBuffer.output.toString();
		// The output must be single-space-separated hex bytes. byteValue wraps 80..ff to
		// negatives, e.g. "90" becomes -112.
		String[] hexValueArray = hexValue.split(" ");
		byte[] byteValue = new byte[hexValueArray.length];

		for (int i = 0; i < hexValueArray.length; i++) {
			byteValue[i] = Integer.decode("0x" + hexValueArray[i]).byteValue();
		}
		FileOutputStream fos;
		// A file that can't be opened or written fails with the error's text, and the stream is
		// closed either way.
		try {
			fos = score.activity.openFileOutput("PlayMusic.mid",
					Context.MODE_PRIVATE);
			hexValue = "";
			try {
				for (int i = 0; i < byteValue.length; i++) {
					hexValue += String.valueOf(byteValue[i]) + " ";
				}
				fos.write(byteValue);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			score.activity.scoreView.postInvalidate();
			throw new MidiException(hexBuffer, e.getMessage());
		}
	}

	// writes all parts of the score to the given file
	final void writeMidiToFile(int barNumber, int targetPart, String absPath)
			throws MidiException {

		hexBuffer.updateGaps(true, -1);

		try {
			hexBuffer.writeTracks(barNumber, -1);
		} catch (NegativeArraySizeException e) {
			e.printStackTrace();
			hexBuffer.updateGaps(false, -1);
			score.activity.scoreView.postInvalidate();
			throw new MidiException(hexBuffer, score.activity.getResources()
					.getString(R.string.MusicXMLWriterExitWrongParameterError,
							(hexBuffer.currentBar.rowIndex + 1) + ""));
		} catch (MidiException e) {
			hexBuffer.updateGaps(false, -1);
			score.activity.scoreView.postInvalidate();
			throw new MidiException(hexBuffer, e.getMessage());
		}
		hexBuffer.updateGaps(false, -1);
		String hexValue = hexBuffer.output.toString();
		String[] hexValueArray = hexValue.split(" ");
		byte[] byteValue = new byte[hexValueArray.length];

		for (int i = 0; i < hexValueArray.length; i++) {
			byteValue[i] = Integer.decode("0x" + hexValueArray[i]).byteValue();
		}
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(absPath);
			hexValue = "";
			try {
				for (int i = 0; i < byteValue.length; i++) {
					hexValue += String.valueOf(byteValue[i]) + " ";
				}
				fos.write(byteValue);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			score.activity.scoreView.postInvalidate();
			throw new MidiException(hexBuffer, e.getMessage());
		}
	}

	/**
	 * Appends to events, which is never cleared, one Object[]{time, ScoreSymbol} per distinct
	 * start time per row, then converts every stored time to milliseconds.
	 */
	final void collectEvents(int startRow, int targetPart) {
		// temporary lists to hold the events
		LinkedList noteSet;
		boolean repeat; // indicates if there is a repeated time

		// ranges of rows to jump over
		Iterator it = hexBuffer.repeats.iterator();
		int[] nextRepeat;
		if (it.hasNext())
			nextRepeat = (int[]) (it.next());
		else
			nextRepeat = null;
		int row = -1;
		StaffRow prevRow = null;
		StaffRow curRow;
		float rowOffset = 0;

		while (startRow < score.columns.size()) {
			curRow = score.columns.get(startRow);

			// skip rows without notes; the previous row stays as it was
			if (targetPart == -1) {
				boolean empty = true;
				for (int i = 0; i < curRow.noteLists.length; i++) {
					if (!curRow.noteLists[i].isEmpty())
						empty = false;
				}
				if (empty) {
					startRow++;
					continue;
				}
			} else if (curRow.noteLists[targetPart * 2].isEmpty()
					&& curRow.noteLists[targetPart * 2 + 1].isEmpty()) {
				startRow++;
				continue;
			}

			row++;

			// collecting the events of this row
			noteSet = new LinkedList();

			int line = -1;
			int lineEnd = -1;

			// if all parts
			if (targetPart == -1) {
				line = 0;
				lineEnd = curRow.noteLists.length;

			}
			// if specific part
			if (targetPart != -1) {
				line = targetPart * 2;
				lineEnd = line + 2;// next aligned part
			}

			for (int i = line; i < lineEnd; i++) {
				// staffHidden is indexed per part (two lists each). A true value leaves the part
				// out.
				if (score.staffHidden[i / 2])
					continue; // skip this part

				// collecting events within the row
				for (ScoreSymbol note : (LinkedList<ScoreSymbol>) curRow.noteLists[i]) {
					// to see if a repeated time exists
					repeat = false;
					// Only the first note seen at a start time is kept, so other notes of a chord
					// are dropped.
					for (Object[] event : ((LinkedList<Object[]>) noteSet)) {
						// if a note with the same start time exists
						if (((ScoreSymbol) (event[1])).start == note.start) {
							repeat = true;
							break;
						}
					}

					// first creation of note or adding non-repeated time note
					if (!repeat) {
						noteSet.add(new Object[] { new Float(note.start), note });
					}
				}
			}

			// sort to get a list from lowest to highest for time
			LinkedList sortedEvents = new LinkedList();
			int min_idx = 0;

			// repeatedly take out the event with the earliest start
			while (!noteSet.isEmpty()) {
				// start with the first event's time
				float min = ((ScoreSymbol) (((Object[]) (noteSet.get(0)))[1])).start;

				// determine the minimum out of the list
				for (Object[] event : ((LinkedList<Object[]>) noteSet)) {
					// if it is lesser than or equal to min
					if (((ScoreSymbol) (event[1])).start <= min) {
						min = ((ScoreSymbol) (event[1])).start;
						min_idx = noteSet.indexOf(event);
					}
				}

				// min candidate has been found from this round
				// Object[] {float time, ScoreSymbol note}
				sortedEvents.add((Object[]) noteSet.remove(min_idx));
			}

			noteSet = sortedEvents;
			// The offset grows by each earlier kept row's filled duration at index line, which is 0 for all
			// parts.
			if (prevRow != null)
				rowOffset += prevRow.filledDurations[line];

			// setting the event beats to be increasing
			for (Object[] event : ((LinkedList<Object[]>) noteSet)) {
				// The first kept row keeps its start time unchanged, and later rows are shifted by
				// the accumulated durations.
				if (row > 0)
					event[0] = ((ScoreSymbol) (event[1])).start + rowOffset;
			}

			// adding events to the entire score
			events.addAll(noteSet);

			// jump to the end of the range starting here
			if (nextRepeat != null && nextRepeat[0] == startRow) {
				// Set to the end minus one so the increment below makes nextRepeat[1] the next row
				// read.
				startRow = nextRepeat[1] - 1;
				if (it.hasNext())
					nextRepeat = (int[]) (it.next());
				else
					nextRepeat = null;
			}
			startRow++;
			prevRow = curRow;
		}
		Object[] event;

		// from beats in length to ms in length
		for (int j = 0; j < events.size(); j++) {
			event = (Object[]) events.get(j);
			int msPerBeat;
			// milliseconds per beat
			msPerBeat = (int) ((60 / (float) score.tempo) * 1000);
			event[0] = (int) (((Float) event[0]) * msPerBeat);
		}
	}
}
