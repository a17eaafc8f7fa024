package com.fensanex.musiccomposerpro;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Builds MusicXML measure elements into xml for staves startIndex..endIndex. setup must run first,
 * because writeMeasures reads measures, markers and the copied attributes.
 */
public final class MusicXmlWriter {
	StringBuilder xml = new StringBuilder();
	private ScoreTouchHandler score;
	/**
	 * markers and markerPositions are parallel lists. The barline at index k belongs to the
	 * zero-based measure markerPositions.get(k).
	 */
	private ArrayList markers = new ArrayList(); // barline markers
	private ArrayList markerPositions = new ArrayList();// recorded at measures
														// number
	/*-------------------------------------------*/
	private String mode;
	private byte[] keyFifths;
	private byte beats;
	private byte beatType;
	private byte[] clefs;
	private ArrayList measures;
	private int tempo;
	private int startIndex;
	private int endIndex;

	/**
	 * Derives barline markers from each row's barlineType and endingNumber, then copies key, time, clef
	 * and tempo settings. The marker lists are never cleared, so each call appends more. An
	 * endIndex below startIndex - 1 gives a negative array size and throws.
	 */
	public final void setup(int startIndex, int endIndex, ScoreTouchHandler score) {
		// copying ref to score
		this.score = score;
		// copying ref to the notes matrix

		measures = this.score.columns;

		ListIterator it = measures.listIterator();
		// 1: waiting for the first ending, 2: waiting for the second ending, 0: done
		int tieState = 1;
		while (it.hasNext()) {
			// since we might need to refer to the bar before it
			StaffRow row = (StaffRow) it.next();
			// Zero-based index of the row just returned by next().
			int measureNumber = it.previousIndex();
			if (it.previousIndex() == 0) {
				if (row.score.startsWithRepeat) {
					markers.add(new Barline());
					((Barline) markers.get(markers.size() - 1)).barStyle = 1;
					((Barline) markers.get(markers.size() - 1)).ending = 0;
					((Barline) markers.get(markers.size() - 1)).leftSide = true;
					markerPositions.add(measureNumber);
				}
			}

			// The left barline is filed under the next measure so it opens that one. On the last
			// row the position equals measures.size(), so it is never written.
			if (row.barlineType == 1) {
				markers.add(new Barline());
				((Barline) markers.get(markers.size() - 1)).barStyle = 1;
				((Barline) markers.get(markers.size() - 1)).ending = 0;
				((Barline) markers.get(markers.size() - 1)).leftSide = true;
				markerPositions.add(measureNumber + 1);
			}
			if (row.barlineType == 2) {
				markers.add(new Barline());
				((Barline) markers.get(markers.size() - 1)).barStyle = 2;
				((Barline) markers.get(markers.size() - 1)).ending = 0;
				((Barline) markers.get(markers.size() - 1)).leftSide = false;
				markerPositions.add(measureNumber);
			}
			// The right barline closes this measure, then a left barline opens the next one.
			if (row.barlineType == 4) // start stop right in the middle
			{
				markers.add(new Barline());
				((Barline) markers.get(markers.size() - 1)).barStyle = 2;
				((Barline) markers.get(markers.size() - 1)).ending = 0;
				((Barline) markers.get(markers.size() - 1)).leftSide = false;
				markerPositions.add(measureNumber);
				markers.add(new Barline());
				((Barline) markers.get(markers.size() - 1)).barStyle = 1;
				((Barline) markers.get(markers.size() - 1)).ending = 0;
				((Barline) markers.get(markers.size() - 1)).leftSide = true;
				markerPositions.add(measureNumber + 1);
			}

			// for first-ending rendering
			if (tieState == 1 && row.endingNumber == 1) {
				switch (row.barlineType) {
				case 0:
					markers.add(new Barline());
					((Barline) markers.get(markers.size() - 1)).barStyle = 0;
					((Barline) markers.get(markers.size() - 1)).ending = 11;
					((Barline) markers.get(markers.size() - 1)).leftSide = true;
					markerPositions.add(measureNumber);
					break;

				case 2:
					// The end repeat of this measure is already recorded above.
					markers.add(new Barline());
					((Barline) markers.get(markers.size() - 1)).barStyle = 0;
					((Barline) markers.get(markers.size() - 1)).ending = 11;
					((Barline) markers.get(markers.size() - 1)).leftSide = true;
					// Filed under the previous measure. On row 0 this is -1, which no measure
					// matches.
					markerPositions.add(measureNumber - 1);
					break;

				default:
					break;
				}
				tieState = 2;
			}

			// for second-ending rendering. mode =2 means that a first ending was already
			// created
			if (tieState == 2 && row.endingNumber == 2)
			// if the second ending starts here
			{
				// Reached only after a start was recorded. The right barline goes on the previous
				// measure and the left one on this measure.
				markers.add(new Barline());
				((Barline) markers.get(markers.size() - 1)).barStyle = 2;
				((Barline) markers.get(markers.size() - 1)).ending = 12;
				((Barline) markers.get(markers.size() - 1)).leftSide = false;
				markerPositions.add(measureNumber - 1);
				markers.add(new Barline());
				((Barline) markers.get(markers.size() - 1)).barStyle = 0;
				((Barline) markers.get(markers.size() - 1)).ending = 21;
				((Barline) markers.get(markers.size() - 1)).leftSide = true;
				markerPositions.add(measureNumber);

				// no further endings are handled
				tieState = 0;
			}
			// end of the measures
			if (it.nextIndex() == measures.size()) {
				// if ended in the second ending
				if (row.endingNumber == 2) {
					markers.add(new Barline());
					((Barline) markers.get(markers.size() - 1)).barStyle = 3;
					((Barline) markers.get(markers.size() - 1)).ending = 22;
					((Barline) markers.get(markers.size() - 1)).leftSide = false;
					markerPositions.add(measureNumber);
				}
				// if ordinary ending (an end repeat already closes the last measure)
				if (row.endingNumber == 0 && row.barlineType != 2) {
					markers.add(new Barline());
					((Barline) markers.get(markers.size() - 1)).barStyle = 3;
					((Barline) markers.get(markers.size() - 1)).ending = 0;
					((Barline) markers.get(markers.size() - 1)).leftSide = false;
					markerPositions.add(measureNumber);
				}
			}
		}

		/*------------attributes-------------*/
		// copying the key signature
		this.keyFifths = new byte[endIndex - startIndex + 1]; // multiple keys
																// for multiple
																// staves
		int index = 0;
		for (int i = startIndex; i < endIndex + 1; i++) {
			this.keyFifths[index] = this.score.staffKeys[i];
			index++;
		}
		this.mode = "major";
		// copying time signature
		this.beats = this.score.beats;
		this.beatType = this.score.beatUnit;
		// copying clefs
		this.clefs = this.score.staffClefs;
		// copying the tempo
		this.tempo = this.score.tempo;

		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	/**
	 * Appends one measure element per row. markerPositions is rescanned for every measure.
	 */
	public final void writeMeasures() {
		ListIterator measureIterator = measures.listIterator();
		while (measureIterator.hasNext()) {
			// markerIterator keeps on circling as each new measure is accessed
			ListIterator markerIterator = markerPositions.listIterator();
			StaffRow row = (StaffRow) measureIterator.next();
			int measureNumber = measureIterator.previousIndex();
			// raw exporter for holding and organizing all data
			MusicXmlExporter measureWriter = new MusicXmlExporter();
			measureWriter.initialize(startIndex, endIndex, row, score);
			measureWriter.updateScaleFactor();

			// open the measure
			// if it is the first measure then set the number to 1
			if (score.hasPickup == false) {
				xml.append("<measure number=\"" + (measureNumber + 1)
						+ "\" width=\"" + String.valueOf(row.scoreWidth) + "\">");
			} else if (measureNumber == 0) {
				xml.append("<measure implicit=\"yes\" number=\"" + measureNumber
						+ "\" width=\"" + String.valueOf(row.scoreWidth) + "\">");
			} else {
				xml.append("<measure number=\"" + measureNumber + "\" width=\""
						+ String.valueOf(row.scoreWidth) + "\">");
			}

			// Only the first measure carries print layout, attributes and the sound tempo.
			if (measureNumber == 0) {
				// append attributes
				xml.append("<print page-number=\"1\">"
						+ "<system-layout>"
						+ "<system-margins>"
						+ "<left-margin>120</left-margin>"
						+ "<right-margin>0</right-margin>"
						+ "</system-margins>" // no right margin
						+ "<top-system-distance>230</top-system-distance>"
						+ "</system-layout>" + "<measure-numbering>system</measure-numbering>"
						+ "</print>");
				xml.append("<attributes><divisions>"
						+ String.valueOf(measureWriter.scaleFactor)
						+ "</divisions>");
				// A single staff writes an unnumbered key. Several staves number keys 1..n in
				// staff order.
				if (keyFifths.length == 1) {
					// a single staff
					xml.append("<key><fifths>" + String.valueOf(keyFifths[0])
							+ "</fifths>" + "<mode>" + mode + "</mode></key>");
				} else {
					int index = 1;
					for (int i = startIndex; i < endIndex + 1; i++) {
						xml.append("<key number=\""
								+ index
								+ "\">"
								+ "<fifths>"
								+ String.valueOf(keyFifths[index - 1])
								+ "</fifths>"
								+ "<mode>"
								+ mode
								+ "</mode>"
								+ "</key>");
						index++;
					}
				}
				xml.append("<time>" + "<beats>" + String.valueOf(beats)
						+ "</beats>" + "<beat-type>"
						+ String.valueOf(beatType) + "</beat-type>" + "</time>");

				int currentStaff = 0;
				int numberOfStaves = endIndex - startIndex + 1;// according to
															   // clef-staff
															   // allocation
				if (numberOfStaves != 1) {
					xml.append("<staves>" + numberOfStaves + "</staves>");// for
																			// multiple
																			// staves
				}	
				for (int i = startIndex; i < endIndex + 1; i++) // multiple staff
				{
					currentStaff++;
					// gives the part/measure
					byte clef = clefs[startIndex + currentStaff - 1];
					if (clef == 1) {// treble clef
						if (numberOfStaves == 1) {
							xml.append("<clef>");
						} else {
							xml.append("<clef number=\"" + currentStaff + "\">");
						}
						xml.append("<sign>G</sign><line>2</line></clef>");
					}

					else if (clef == 2) {// bass clef
						if (numberOfStaves == 1) {
							xml.append("<clef>");
						} else {
							xml.append("<clef number=\"" + currentStaff + "\">");
						}
						xml.append("<sign>F</sign><line>4</line></clef>");

					} else if (clef == 4) {// Alto
						if (numberOfStaves == 1) {
							xml.append("<clef>");
						} else {

							xml.append("<clef number=\"" + currentStaff + "\">");
						}
						xml.append("<sign>C</sign><line>3</line></clef>");

					}
				
				}
				xml.append("</attributes>");
				xml.append("<sound tempo=\"" + String.valueOf(tempo) + "\"/>");
			}			
			
			// append internal barlines for left segment
			while (markerIterator.hasNext()) {
				if (((Integer) markerIterator.next()).intValue() == measureNumber) {
					Barline barline = (Barline) markers.get(markerIterator
							.previousIndex());
					if (barline.leftSide)
						xml.append(barline.toXml());
				}
			}
			xml.append(measureWriter.generateXml(startIndex, endIndex, row));

			// append internal barlines for right segment
			markerIterator = markerPositions.listIterator();
			while (markerIterator.hasNext()) {
				if (((Integer) markerIterator.next()).intValue() == measureNumber) {
					Barline barline = (Barline) markers.get(markerIterator
							.previousIndex());
					// if it's the right hand barline
					if (!barline.leftSide)
						// convert to xml string
						xml.append(barline.toXml());
				}
			}

			// close the measure
			xml.append("</measure>");
			xml.append("<!--=========================================================-->");
		}
	}

}
