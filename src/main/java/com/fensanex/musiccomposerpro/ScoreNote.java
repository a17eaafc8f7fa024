/*
 * Lays out and draws rest symbols on a staff view and on a separate score view. Each rest keeps
 * two sets of positions: y, offsetX and the dot and fermata values for the staff view, where
 * heights start at topLineY, and scoreY, scoreOffsetX and the lower values for the score view,
 * where heights start at 0. The constructors and initLayout pick a base height from the type,
 * shift it by three half-steps depending on the voice column and its neighbour in
 * measure.noteLists, and derive the dot heights and staffPosition from that height. setDotCount
 * changes duration only when the bar charged in measure.filledDurations still has room. Fermata
 * heights come only from updateDecorationY, so it must run after setFermata and after any change
 * to y before drawing. Notes sharing a tuplet refer to one BeamRenderer; only its first note draws
 * it, and clone must copy the first note before the others.
 */
package com.fensanex.musiccomposerpro;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A rest symbol. Symbol types 7 to 12 each pick a bitmap, a width and a beat length of 4, 2, 1,
 * 0.5, 0.25 or 0.125. Any other type keeps what the superclass set.
 */
public class ScoreNote extends ScoreSymbol implements Cloneable {
	/**
	 * Number of augmentation dots; draw paints one dot for 1 and a double dot for 2, and nothing
	 * for any other value. It is changed through setDotCount, which also adjusts duration.
	 */
	byte numDots;
	byte displayOctave;
	byte displayStep;
	/**
	 * Tuplet role byte, written by setTupletRole or setTuplet and returned unchanged by
	 * getTupletRole.
	 */
	byte tupletRole;
	/**
	 * Tuplet shared by all its notes, or null; while it is set, setDotCount refuses any change,
	 * and only the note at position 0 of its list draws it.
	 */
	BeamRenderer tuplet;
	/**
	 * When true, the three draw methods paint a fermata at the heights last computed by
	 * updateDecorationY.
	 */
	boolean hasFermata;
	/**
	 * Staff-view dot x; recomputed from x on each draw, so it follows the note when x moves.
	 */
	private float accidentalXUpper;
	/**
	 * Staff-view dot y; set only during layout, raiseRest and resetRestPosition, not while
	 * drawing.
	 */
	private float accidentalYUpper;
	/**
	 * Score-view dot x, recomputed from scoreX in drawSelected.
	 */
	private float accidentalXLower;
	/**
	 * Score-view dot y, measured from 0 like scoreY.
	 */
	private float accidentalYLower;
	/**
	 * Score-view fermata height, measured from 0; set only by updateDecorationY.
	 */
	float scoreFermataY;
	/**
	 * Staff-view fermata height; set only by updateDecorationY while hasFermata is true.
	 */
	private float fermataYUpper;

	/**
	 * Redoes the layout of an existing rest for the given type, but leaves duration alone, unlike
	 * the constructors. It reads measure.noteLists, so the neighbour column must already hold its
	 * notes when this runs.
	 */
	final void initLayout(byte type) {
		// The column index packs voice and voiceLayer as voice * 2 + voiceLayer. For example,
		// voice 3, voiceLayer 1 gives 7, which is odd, so the note is shifted down three steps below.
		index = (byte) ((voice << 1) + voiceLayer);

		// Switches on the type argument, not on noteValue, so a caller can lay out a rest under a
		// type other than its stored one.
		switch (type) {
		case 7: {
			bitmapMain = NoteResources.wholeRest;
			bitmapAlt = NoteResources.wholeRestPart;
			bitmapExtra = NoteResources.wholeRestSelected;
			offsetX = NoteResources.noteWidth * 11;
			scoreOffsetX = NoteResources.selectedNoteWidth * 11;
			// Whole rest: half a line below the top line; scoreY uses the same half step from 0,
			// so both views move together.
			y = measure.score.topLineY + measure.score.halfLineSpacing;
			scoreY = measure.score.halfStaffSpacing;

			// On an even index the note rises three steps only when the next column holds
			// something. An odd index always drops three steps. Index + 1 must be inside noteLists,
			// or the lookup throws.
			if (index % 2 == 0) {
				if (!measure.noteLists[index + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			// Whole-rest dot one line below y, raised by dotSize; with lineSpacing 20 and dotSize
			// 4 it sits 16 below y.
			accidentalYUpper = y + measure.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = scoreY + measure.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 8: {
			bitmapMain = NoteResources.halfRest;
			bitmapAlt = NoteResources.halfRestPart;
			bitmapExtra = NoteResources.halfRestSelected;
			offsetX = NoteResources.noteWidth * 6;
			scoreOffsetX = NoteResources.selectedNoteWidth * 6;
			// Half rest: three lines below the top line. With lineSpacing 20 that is topLineY +
			// 60, and an odd column adds 30, giving topLineY + 90.
			y = measure.score.topLineY + (measure.score.lineSpacing * 3);
			scoreY = measure.score.staffSpacing * 3;

			if (index % 2 == 0) {
				if (!measure.noteLists[index + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			// The half-rest dot sits above y by dotSize, not a line below it as for the whole
			// rest.
			accidentalYUpper = y - NoteResources.dotSize;
			accidentalYLower = scoreY - NoteResources.selectedDotSize;
			break;
		}
		case 9: {
			bitmapMain = NoteResources.quarterRest;
			bitmapAlt = NoteResources.quarterRestPart;
			bitmapExtra = NoteResources.quarterRestSelected;
			offsetX = NoteResources.noteWidth * 4;
			scoreOffsetX = NoteResources.selectedNoteWidth * 4;
			y = measure.score.topLineY + measure.score.lineSpacing;
			scoreY = measure.score.staffSpacing;

			if (index % 2 == 0) {
				if (!measure.noteLists[index + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			// Quarter-rest dot: half a line below y, raised by dotSize.
			accidentalYUpper = y + measure.score.halfLineSpacing - NoteResources.dotSize;
			accidentalYLower = scoreY + measure.score.halfStaffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 10: {
			bitmapMain = NoteResources.eighthRest;
			bitmapAlt = NoteResources.eighthRestPart;
			bitmapExtra = NoteResources.eighthRestSelected;
			offsetX = NoteResources.noteWidth * 3;
			scoreOffsetX = NoteResources.selectedNoteWidth * 3;
			y = measure.score.topLineY + measure.score.halfLineSpacing;
			scoreY = measure.score.halfStaffSpacing;

			if (index % 2 == 0) {
				if (!measure.noteLists[index + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + measure.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = scoreY + measure.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 11: {
			bitmapMain = NoteResources.sixteenthRest;
			bitmapAlt = NoteResources.sixteenthRestPart;
			bitmapExtra = NoteResources.sixteenthRestSelected;
			// Sixteenth rest: offset of 2.5 note widths, the only fractional multiplier among
			// these types.
			offsetX = NoteResources.noteWidth * 2.5f;
			scoreOffsetX = NoteResources.selectedNoteWidth * 2.5f;
			y = measure.score.topLineY + measure.score.halfLineSpacing;
			scoreY = measure.score.halfStaffSpacing;

			if (index % 2 == 0) {
				if (!measure.noteLists[index + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + measure.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = scoreY + measure.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 12: {
			bitmapMain = NoteResources.thirtySecondRest;
			bitmapAlt = NoteResources.thirtySecondRestPart;
			bitmapExtra = NoteResources.thirtySecondRestSelected;
			offsetX = NoteResources.noteWidth * 2;
			scoreOffsetX = NoteResources.selectedNoteWidth * 2;
			// Thirty-second rest starts on the top line. An even column with an occupied neighbour
			// raises it 1.5 lines above the staff; for example, with lineSpacing 20 y becomes
			// topLineY - 30.
			y = measure.score.topLineY;
			scoreY = 0;

			if (index % 2 == 0) {
				if (!measure.noteLists[index + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}
			// Type 12 leaves both dot heights as they were; setDotCount refuses every dot on type
			// 12.
			break;
		}
		// Any other type keeps its bitmaps and heights, but index and staffPosition below are
		// still recomputed from the current y.
		default:
			break;
		}

		// The line count below the staff top is round((y + lineSpacing - topLineY) / lineSpacing).
		// For example, with lineSpacing 20 and y = topLineY + 20 it gives 40 / 20 = 2. The byte cast
		// wraps any result outside -128..127.
		staffPosition = (byte) Math.round(((y + measure.score.lineSpacing) - measure.score.topLineY) / measure.score.lineSpacing);
	}

	/**
	 * Constructor to create new {@link ScoreNote}
	 * 
	 * @param parent
	 *            owning {@link StaffRow}
	 * @param type
	 *            symbol type of the note
	 */
	ScoreNote(StaffRow parent, byte type) {
		// The code below reads measure and index right after this call, so the superclass
		// constructor has to set both.
		super(parent, type);

		// Switches on the type argument and, unlike initLayout, also assigns the undotted beat
		// length.
		switch (type) {
		case 7: {
			bitmapMain = NoteResources.wholeRest;
			bitmapAlt = NoteResources.wholeRestPart;
			bitmapExtra = NoteResources.wholeRestSelected;
			offsetX = NoteResources.noteWidth * 11;
			scoreOffsetX = NoteResources.selectedNoteWidth * 11;
			duration = 4;
			y = measure.score.topLineY + measure.score.halfLineSpacing;
			scoreY = measure.score.halfStaffSpacing;

			// Uses index as left by the superclass; unlike initLayout, this constructor does not
			// rebuild it from voice and voiceLayer.
			if (index % 2 == 0) {
				if (!measure.noteLists[index + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + measure.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = scoreY + measure.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 8: {
			bitmapMain = NoteResources.halfRest;
			bitmapAlt = NoteResources.halfRestPart;
			bitmapExtra = NoteResources.halfRestSelected;
			offsetX = NoteResources.noteWidth * 6;
			scoreOffsetX = NoteResources.selectedNoteWidth * 6;
			duration = 2;
			y = measure.score.topLineY + (measure.score.lineSpacing * 3);
			scoreY = measure.score.staffSpacing * 3;

			if (index % 2 == 0) {
				if (!measure.noteLists[index + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y - NoteResources.dotSize;
			accidentalYLower = scoreY - NoteResources.selectedDotSize;
			break;
		}
		case 9: {
			bitmapMain = NoteResources.quarterRest;
			bitmapAlt = NoteResources.quarterRestPart;
			bitmapExtra = NoteResources.quarterRestSelected;
			offsetX = NoteResources.noteWidth * 4;
			scoreOffsetX = NoteResources.selectedNoteWidth * 4;
			duration = 1;
			y = measure.score.topLineY + measure.score.lineSpacing;
			scoreY = measure.score.staffSpacing;

			if (index % 2 == 0) {
				if (!measure.noteLists[index + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + measure.score.halfLineSpacing - NoteResources.dotSize;
			accidentalYLower = scoreY + measure.score.halfStaffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 10: {
			bitmapMain = NoteResources.eighthRest;
			bitmapAlt = NoteResources.eighthRestPart;
			bitmapExtra = NoteResources.eighthRestSelected;
			offsetX = NoteResources.noteWidth * 3;
			scoreOffsetX = NoteResources.selectedNoteWidth * 3;
			duration = (float) 0.5;
			y = measure.score.topLineY + measure.score.halfLineSpacing;
			scoreY = measure.score.halfStaffSpacing;

			if (index % 2 == 0) {
				if (!measure.noteLists[index + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + measure.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = scoreY + measure.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 11: {
			bitmapMain = NoteResources.sixteenthRest;
			bitmapAlt = NoteResources.sixteenthRestPart;
			bitmapExtra = NoteResources.sixteenthRestSelected;
			offsetX = NoteResources.noteWidth * 2.5f;
			scoreOffsetX = NoteResources.selectedNoteWidth * 2.5f;
			duration = (float) 0.25;
			y = measure.score.topLineY + measure.score.halfLineSpacing;
			scoreY = measure.score.halfStaffSpacing;

			if (index % 2 == 0) {
				if (!measure.noteLists[index + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + measure.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = scoreY + measure.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 12: {
			bitmapMain = NoteResources.thirtySecondRest;
			bitmapAlt = NoteResources.thirtySecondRestPart;
			bitmapExtra = NoteResources.thirtySecondRestSelected;
			offsetX = NoteResources.noteWidth * 2;
			scoreOffsetX = NoteResources.selectedNoteWidth * 2;
			duration = (float) 0.125;
			y = measure.score.topLineY;
			// The dot heights are not assigned for type 12, so a new thirty-second rest keeps the
			// float default 0 for both.
			scoreY = 0;

			if (index % 2 == 0) {
				if (!measure.noteLists[index + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}
			break;
		}
		default:
			break;
		}

		// For a half rest in an odd column, y - topLineY is 4.5 lines; adding one line gives 5.5,
		// which Math.round turns into 6.
		staffPosition = (byte) Math.round(((y + measure.score.lineSpacing) - measure.score.topLineY) / measure.score.lineSpacing);
	}

	/**
	 * Constructor to create {@link ScoreNote} at a given column
	 * 
	 * @param parent
	 *            owning {@link StaffRow}
	 * @param type
	 *            symbol type of the note
	 * @param column
	 *            column index
	 */
	ScoreNote(StaffRow parent, byte type, int column) {
		// Here the parity test and the neighbour lookup use the column argument, not index, so column
		// + 1 must be a valid column.
		super(parent, type, column);

		// Switches on noteValue as it stands after super(...), not on the type argument.
		switch (noteValue) {
		case 7: {
			bitmapMain = NoteResources.wholeRest;
			bitmapAlt = NoteResources.wholeRestPart;
			bitmapExtra = NoteResources.wholeRestSelected;
			offsetX = NoteResources.noteWidth * 11;
			scoreOffsetX = NoteResources.selectedNoteWidth * 11;
			duration = 4;
			y = measure.score.topLineY + measure.score.halfLineSpacing;
			scoreY = measure.score.halfStaffSpacing;

			// For example, column 4 is even and checks column 5; an odd column such as 5 always
			// moves down.
			if (column % 2 == 0) {
				if (!measure.noteLists[column + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + measure.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = scoreY + measure.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 8: {
			bitmapMain = NoteResources.halfRest;
			bitmapAlt = NoteResources.halfRestPart;
			bitmapExtra = NoteResources.halfRestSelected;
			offsetX = NoteResources.noteWidth * 6;
			scoreOffsetX = NoteResources.selectedNoteWidth * 6;
			duration = 2;
			y = measure.score.topLineY + (measure.score.lineSpacing * 3);
			scoreY = measure.score.staffSpacing * 3;

			if (column % 2 == 0) {
				if (!measure.noteLists[column + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y - NoteResources.dotSize;
			accidentalYLower = scoreY - NoteResources.selectedDotSize;
			break;
		}
		case 9: {
			bitmapMain = NoteResources.quarterRest;
			bitmapAlt = NoteResources.quarterRestPart;
			bitmapExtra = NoteResources.quarterRestSelected;
			offsetX = NoteResources.noteWidth * 4;
			scoreOffsetX = NoteResources.selectedNoteWidth * 4;
			duration = 1;
			y = measure.score.topLineY + measure.score.lineSpacing;
			scoreY = measure.score.staffSpacing;

			if (column % 2 == 0) {
				if (!measure.noteLists[column + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + measure.score.halfLineSpacing - NoteResources.dotSize;
			accidentalYLower = scoreY + measure.score.halfStaffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 10: {
			bitmapMain = NoteResources.eighthRest;
			bitmapAlt = NoteResources.eighthRestPart;
			bitmapExtra = NoteResources.eighthRestSelected;
			offsetX = NoteResources.noteWidth * 3;
			scoreOffsetX = NoteResources.selectedNoteWidth * 3;
			duration = (float) 0.5;
			y = measure.score.topLineY + measure.score.halfLineSpacing;
			scoreY = measure.score.halfStaffSpacing;

			if (column % 2 == 0) {
				if (!measure.noteLists[column + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + measure.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = scoreY + measure.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 11: {
			bitmapMain = NoteResources.sixteenthRest;
			bitmapAlt = NoteResources.sixteenthRestPart;
			bitmapExtra = NoteResources.sixteenthRestSelected;
			offsetX = NoteResources.noteWidth * 2.5f;
			scoreOffsetX = NoteResources.selectedNoteWidth * 2.5f;
			duration = (float) 0.25;
			y = measure.score.topLineY + measure.score.halfLineSpacing;
			scoreY = measure.score.halfStaffSpacing;

			if (column % 2 == 0) {
				if (!measure.noteLists[column + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + measure.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = scoreY + measure.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 12: {
			bitmapMain = NoteResources.thirtySecondRest;
			bitmapAlt = NoteResources.thirtySecondRestPart;
			bitmapExtra = NoteResources.thirtySecondRestSelected;
			offsetX = NoteResources.noteWidth * 2;
			scoreOffsetX = NoteResources.selectedNoteWidth * 2;
			duration = (float) 0.125;
			y = measure.score.topLineY;
			scoreY = 0;

			if (column % 2 == 0) {
				if (!measure.noteLists[column + 1].isEmpty()) {
					y -= measure.score.halfLineSpacing * 3;
					scoreY -= measure.score.halfStaffSpacing * 3;
				}
			} else {
				y += measure.score.halfLineSpacing * 3;
				scoreY += measure.score.halfStaffSpacing * 3;
			}
			break;
		}
		default:
			break;
		}

		// Same line count as the other constructors, taken after the column shift.
		staffPosition = (byte) Math.round(((y + measure.score.lineSpacing) - measure.score.topLineY) / measure.score.lineSpacing);
	}

	@Override
	final void updateStemDirection(byte direction) {
		// The stem direction is ignored. This only recomputes the fermata positions from the current y.
		updateDecorationY();
	}

	@Override
	final void resetDuration() {
		// Puts back the undotted beat length for the rest type; numDots is not touched, and other
		// types keep their duration.
		switch (noteValue) {
		case 7: {
			duration = 4;
			break;
		}
		case 8: {
			duration = 2;
			break;
		}
		case 9: {
			duration = 1;
			break;
		}
		case 10: {
			duration = (float) 0.5;
			break;
		}
		case 11: {
			duration = (float) 0.25;
			break;
		}
		case 12: {
			duration = (float) 0.125;
			break;
		}
		default:
			break;
		}
	}

	@Override
	final void draw(Canvas canvas, float viewX, Paint paint, Paint stemPaint,
			Paint ledgerPaint) {
		// Only x is moved by the view scroll; y is used as is.
		canvas.drawBitmap(bitmapMain, x + viewX, y,
				paint);
		if (numDots == 1) {
			// With noteWidth 20 and dotSize 4 the dot starts at x + 26, one and a half note widths
			// right of x, less the dot size.
			accidentalXUpper = x + NoteResources.noteWidth * 1.5f - NoteResources.dotSize;
			canvas.drawBitmap(NoteResources.dot, accidentalXUpper
					+ viewX, accidentalYUpper, paint);
		} else if (numDots == 2) {
			accidentalXUpper = x + NoteResources.noteWidth * 1.5f - NoteResources.dotSize;
			canvas.drawBitmap(NoteResources.doubleDot, accidentalXUpper
					+ viewX, accidentalYUpper, paint);
		}

		// draw fermata if exists
		if (hasFermata) {
			// Centred on the note: with noteWidth 20 and fermataWidth 30 the fermata starts at x -
			// 5.
			canvas.drawBitmap(NoteResources.fermata, (x + NoteResources.noteWidth / 2 - NoteResources.fermataWidth
					/ 2)
					+ viewX, fermataYUpper, paint);
		}

		// draw tuplet if exists
		if (tuplet == null || tuplet.notes.isEmpty()
				|| tuplet.notes.get(0) != this)
			return;
		// Only the first note of a tuplet gets this far, so each tuplet is drawn once. The highlight
		// paint is used when index equals staffIndex.
		Paint beamPaint = index == this.measure.score.staffIndex ? NoteResources.currentBeamPaint
				: NoteResources.beamPaint;
		// The beam paint is chosen per call, so a tuplet on the current staff switches paint as
		// soon as staffIndex changes.
		tuplet.drawTuplet(canvas, paint, beamPaint);
	}

	@Override
	final void draw(Canvas canvas, float viewX, Paint paint,
			Paint stemPaint, Paint ledgerPaint, int part) {
		// Part 1 draws the body, part 2 the dots and part 7 the fermata; any other part value
		// draws no bitmap in this switch.
		switch (part) {
		case 1:
			canvas.drawBitmap(bitmapAlt, x + viewX, y,
					paint);
			break;
		case 2:
			if (numDots == 1) {
				accidentalXUpper = x + NoteResources.noteWidth * 1.5f - NoteResources.dotSize;
				canvas.drawBitmap(NoteResources.dotPart, accidentalXUpper
						+ viewX, accidentalYUpper, paint);
			} else if (numDots == 2) {
				accidentalXUpper = x + NoteResources.noteWidth * 1.5f - NoteResources.dotSize;
				canvas.drawBitmap(NoteResources.doubleDotPart, accidentalXUpper
						+ viewX, accidentalYUpper, paint);
			}
			break;
		case 7:
			// draw fermata if exists
			if (hasFermata) {
				canvas.drawBitmap(NoteResources.fermataPart, (x + NoteResources.noteWidth / 2
						- NoteResources.fermataWidth / 2)
						+ viewX, fermataYUpper, paint);
			}
			break;
		}

		// draw tuplet if exists
		if (tuplet == null || tuplet.notes.isEmpty()
				|| tuplet.notes.get(0) != this)
			return;
		// Only part 6 draws the tuplet, in highlighted form, and again only from the tuplet's
		// first note.
		if (part == 6) {
			tuplet.drawTupletHighlighted(canvas, paint, NoteResources.partBeamPaint);
		}
	}

	@Override
	final void drawSelected(Canvas canvas, float viewX, Paint paint,
			Paint stemPaint, Paint ledgerPaint) {
		// The score view uses its own coordinates. scoreY starts from 0, not from topLineY.
		canvas.drawBitmap(bitmapExtra, scoreX + viewX, scoreY,
				paint);
		// Score-view dots use the selected sizes and accidentalYLower, both measured in score
		// coordinates.
		if (numDots == 1) {
			accidentalXLower = scoreX + NoteResources.selectedNoteWidth * 1.5f - NoteResources.selectedDotSize;
			canvas.drawBitmap(NoteResources.dotSelected, accidentalXLower
					+ viewX, accidentalYLower, paint);
		} else if (numDots == 2) {
			accidentalXLower = scoreX + NoteResources.selectedNoteWidth * 1.5f - NoteResources.selectedDotSize;
			canvas.drawBitmap(NoteResources.doubleDotSelected, accidentalXLower
					+ viewX, accidentalYLower, paint);
		}
		// draw fermata if exists
		if (hasFermata)
			canvas.drawBitmap(NoteResources.fermataSelected, (scoreX + NoteResources.selectedNoteWidth / 2 - NoteResources.selectedFermataWidth
					/ 2)
					+ viewX, scoreFermataY, paint);
		// draw tuplet if exists
		if (tuplet == null || tuplet.notes.isEmpty()
				|| tuplet.notes.get(0) != this)
			return;
		// The score view always draws the tuplet with currentBeamPaint, whatever staffIndex is.
		tuplet.drawScoreTuplet(canvas, paint, NoteResources.currentBeamPaint);
	}

	@Override
	final byte getDotCount() {
		// Returns the stored count, which may differ from what the duration reflects if numDots
		// was written directly.
		return numDots;
	}

	@Override
	final void setDotCount(byte dots) {
		// && binds tighter than ||: type 11 or higher refuses two dots, and type 12 refuses any
		// dot. Type 11 with one dot passes, and zero dots passes for every type.
		if (noteValue >= 11 && dots == 2 || noteValue == 12
				&& dots > 0) {
			return;
		}

		// A note inside a tuplet keeps its current dots.
		if (tuplet != null)
			return;

		// Kept both to charge the bar only the change and to restore duration if the bar is full.
		float oldDuration = duration;

		// Adding a single dot to an undotted quarter gives 1 * 1.5 = 1.5. Switching from a double
		// dot, or removing the dots, recomputes from getDuration() instead of scaling the already
		// dotted value. Asking for the dot count already set leaves duration unchanged.
		if (dots == 0) {
			if (numDots != 0)
				duration = getDuration();
		} else if (dots == 1) {
			if (numDots == 0)
				duration *= 1.5f;
			else if (numDots == 2)
				duration = getDuration() * 1.5f;
		} else if (dots == 2) {
			// A double dot multiplies by 1.75; an undotted eighth of 0.5 becomes 0.875.
			if (numDots == 0)
				duration *= 1.75f;
			else if (numDots == 1) {
				duration = getDuration() * 1.75f;
			}
		}

		// apply only if the bar still has room for the longer value
		if (measure.filledDurations[measure.score.staffIndex] + duration - oldDuration <= measure.score.measureLength) {
			// Only the difference is added. For example, with capacity 4 and the bar at 3.5, a
			// quarter gaining one dot adds 0.5 and reaches exactly 4, which is accepted. The bar
			// checked is staffIndex, not this note's own bar.
			measure.filledDurations[measure.score.staffIndex] += duration - oldDuration;
			// numDots changes only when the bar accepts the new length; otherwise the else branch
			// restores duration. A dots value other than 0, 1 or 2 leaves duration as it is but is
			// still stored.
			numDots = dots;
		} else
			duration = oldDuration;
	}

	@Override
	final boolean hasFermata() {
		// The fermata flag, set by setFermata.
		return hasFermata;
	}

	@Override
	final void setFermata(boolean grace) {
		// Only the flag changes; the fermata heights stay stale until updateDecorationY runs.
		hasFermata = grace;
	}

	@Override
	final void updateDecorationY() {
		// With no fermata both heights keep their old values.
		if (hasFermata) {
			// A y below the top line pins the fermata one line above the staff; with lineSpacing
			// 20 and fermataHeight 15 it starts at topLineY - 35.
			if (y > measure.score.topLineY) {
				fermataYUpper = measure.score.topLineY - measure.score.lineSpacing - NoteResources.fermataHeight;
				scoreFermataY = -measure.score.staffSpacing - NoteResources.selectedFermataHeight;

			} else {
				// A rest at or above the top line carries its fermata one line above its own y, so
				// a raised rest lifts the fermata with it.
				fermataYUpper = y - measure.score.lineSpacing - NoteResources.fermataHeight;
				scoreFermataY = scoreY - measure.score.staffSpacing - NoteResources.selectedFermataHeight;
			}
		}
	}

	@Override
	final byte getTupletRole() {
		// Returns the role stored by setTupletRole or setTuplet.
		return tupletRole;
	}

	@Override
	final void setTupletRole(byte level) {
		// Changes only the role; the tuplet reference stays as it is.
		tupletRole = level;
	}

	@Override
	final BeamRenderer getTuplet() {
		return tuplet;
	}

	@Override
	final void setTuplet(byte level, BeamRenderer notation) {
		// Role and tuplet are always set together so getTupletRole matches the tuplet held.
		tupletRole = level;
		// Passing null here leaves the note outside any tuplet, so the draw methods skip tuplet
		// drawing.
		tuplet = notation;
	}

	@Override
	final void raiseRest() {
		// Each type goes to its base position raised by three steps, the same as an even column
		// with an occupied neighbour. The fermata is not moved here; updateDecorationY does that.
		switch (noteValue) {
		case 7: {
			// For example, a whole rest goes from topLineY + 0.5 lines to topLineY - 1 line.
			y = (measure.score.topLineY + measure.score.halfLineSpacing) - measure.score.halfLineSpacing * 3;
			scoreY = measure.score.halfStaffSpacing - measure.score.halfStaffSpacing * 3;
			break;
		}
		case 8: {
			y = (measure.score.topLineY + (measure.score.lineSpacing * 3)) - measure.score.halfLineSpacing * 3;
			scoreY = (measure.score.staffSpacing * 3) - measure.score.halfStaffSpacing * 3;
			break;
		}
		case 9: {
			y = (measure.score.topLineY + measure.score.lineSpacing) - measure.score.halfLineSpacing * 3;
			scoreY = measure.score.staffSpacing - measure.score.halfStaffSpacing * 3;
			break;
		}
		case 10: {
			y = (measure.score.topLineY + measure.score.halfLineSpacing) - measure.score.halfLineSpacing * 3;
			scoreY = measure.score.halfStaffSpacing - measure.score.halfStaffSpacing * 3;
			break;
		}
		case 11: {
			y = (measure.score.topLineY + measure.score.halfLineSpacing) - measure.score.halfLineSpacing * 3;
			scoreY = measure.score.halfStaffSpacing - measure.score.halfStaffSpacing * 3;
			break;
		}
		case 12: {
			y = measure.score.topLineY - measure.score.halfLineSpacing * 3;
			// Same as topLineY minus 1.5 lines in the staff view, expressed from 0 for the score
			// view.
			scoreY = -3 * measure.score.halfStaffSpacing;
			break;
		}
		default:
			break;
		}

		// Both dot heights follow the new y here, one line below it less the dot size, for every
		// type.
		accidentalYUpper = y + measure.score.lineSpacing - NoteResources.dotSize;
		accidentalYLower = scoreY + measure.score.staffSpacing - NoteResources.selectedDotSize;
		// A raised thirty-second rest gives -1.5 + 1 = -0.5 lines, and Math.round(-0.5f) is 0.
		staffPosition = (byte) Math.round(((y + measure.score.lineSpacing) - measure.score.topLineY) / measure.score.lineSpacing);
	}

	@Override
	final void resetRestPosition() {
		// Restores the base heights with no column shift, so an odd-column rest loses its downward
		// move too; the fermata heights are not updated.
		switch (noteValue) {
		case 7: {
			y = measure.score.topLineY + measure.score.halfLineSpacing;
			scoreY = measure.score.halfStaffSpacing;
			break;
		}
		case 8: {
			y = measure.score.topLineY + (measure.score.lineSpacing * 3);
			scoreY = measure.score.staffSpacing * 3;
			break;
		}
		case 9: {
			y = measure.score.topLineY + measure.score.lineSpacing;
			scoreY = measure.score.staffSpacing;
			break;
		}
		case 10: {
			y = measure.score.topLineY + measure.score.halfLineSpacing;
			scoreY = measure.score.halfStaffSpacing;
			break;
		}
		case 11: {
			y = measure.score.topLineY + measure.score.halfLineSpacing;
			scoreY = measure.score.halfStaffSpacing;
			break;
		}
		case 12: {
			y = measure.score.topLineY;
			scoreY = 0;
			break;
		}
		default:
			break;
		}

		// The dot heights are rebuilt from the restored y, one line below it, for every type.
		accidentalYUpper = y + measure.score.lineSpacing - NoteResources.dotSize;
		accidentalYLower = scoreY + measure.score.staffSpacing - NoteResources.selectedDotSize;
		staffPosition = (byte) Math.round(((y + measure.score.lineSpacing) - measure.score.topLineY) / measure.score.lineSpacing);
	}

	@Override
	public Object clone() {
		// A tuplet is shared by all its notes. The first note clones it and leaves the copy in
		// UndoHistory.lastClonedBeam, where later notes of the same tuplet pick it up. Notes must therefore
		// be cloned with the tuplet's first note before the others, or a later note reads a stale or
		// null tuplet.
		ScoreNote symbol = (ScoreNote) super.clone();
		// if it's first item of tuplet then clone it
		if (tuplet != null) {
			// Only the note at position 0 clones the tuplet; every later note reuses that copy.
			if (tuplet.notes.get(0) == this) {
				symbol.tuplet = (BeamRenderer) tuplet.clone();
				// Stored statically so the following notes of the same tuplet can find the copy.
				UndoHistory.lastClonedBeam = symbol.tuplet;
			} else {
				// Takes whatever copy was stored last, which belongs to this tuplet only if its
				// first note was cloned just before.
				symbol.tuplet = UndoHistory.lastClonedBeam;
			}
			// Puts the clone at this note's position in the cloned tuplet's list, so the copy refers
			// to cloned notes.
			symbol.tuplet.notes.set(tuplet.notes
					.indexOf(this), symbol);
		}
		// A note without a tuplet returns the copy as it came from super.clone().
		return symbol;
	}
}
