package com.fensanex.musiccomposerpro;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A note symbol. Symbol types 7 to 12 each pick a bitmap, a width and a beat length of 4, 2, 1,
 * 0.5, 0.25 or 0.125. Any other type keeps what the superclass set.
 */
public class ScoreNote extends ScoreSymbol implements Cloneable {
	byte accidentalType;
	byte flagCount;
	byte dotCount;
	byte beamIndex;
	BeamRenderer beam;
	boolean hasFermata;
	private float accidentalXUpper;
	private float accidentalYUpper;
	private float accidentalXLower;
	private float accidentalYLower;
	float fermataYLower;
	private float fermataYUpper;

	final void initLayout(byte type) {
		// The column index packs bar and beat as bar * 2 + beat. For example, bar 3, beat 1 gives
		// 7, which is odd, so the note is shifted down three steps below.
		index = (byte) ((bar << 1) + beat);

		switch (type) {
		case 7: {
			bitmapMain = NoteResources.wholeRest;
			bitmapAlt = NoteResources.wholeRestPart;
			bitmapExtra = NoteResources.wholeRestSelected;
			offsetX = NoteResources.noteWidth * 11;
			offsetY = NoteResources.selectedNoteWidth * 11;
			y = ((score.score.topLineY) + score.score.halfLineSpacing);
			height = ((score.score.halfStaffSpacing));

			// On an even index the note rises three steps only when the next column holds
			// something. An odd index always drops three steps. Index + 1 must be inside noteLists,
			// or the lookup throws.
			if (index % 2 == 0) {
				if (!score.noteLists[index + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			// The dot offset from y depends on the type. Type 12 never sets the dot positions, so
			// it keeps its earlier values.
			accidentalYUpper = y + score.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = height + score.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 8: {
			bitmapMain = NoteResources.halfRest;
			bitmapAlt = NoteResources.halfRestPart;
			bitmapExtra = NoteResources.halfRestSelected;
			offsetX = NoteResources.noteWidth * 6;
			offsetY = NoteResources.selectedNoteWidth * 6;
			y = ((score.score.topLineY) + (score.score.lineSpacing * 3));
			height = (score.score.staffSpacing * 3);

			if (index % 2 == 0) {
				if (!score.noteLists[index + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y - NoteResources.dotSize;
			accidentalYLower = height - NoteResources.selectedDotSize;
			break;
		}
		case 9: {
			bitmapMain = NoteResources.quarterRest;
			bitmapAlt = NoteResources.quarterRestPart;
			bitmapExtra = NoteResources.quarterRestSelected;
			offsetX = NoteResources.noteWidth * 4;
			offsetY = NoteResources.selectedNoteWidth * 4;
			y = ((score.score.topLineY) + (score.score.lineSpacing));
			height = ((score.score.staffSpacing));

			if (index % 2 == 0) {
				if (!score.noteLists[index + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + score.score.halfLineSpacing - NoteResources.dotSize;
			accidentalYLower = height + score.score.halfStaffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 10: {
			bitmapMain = NoteResources.eighthRest;
			bitmapAlt = NoteResources.eighthRestPart;
			bitmapExtra = NoteResources.eighthRestSelected;
			offsetX = NoteResources.noteWidth * 3;
			offsetY = NoteResources.selectedNoteWidth * 3;
			y = ((score.score.topLineY) + score.score.halfLineSpacing);
			height = ((score.score.halfStaffSpacing));

			if (index % 2 == 0) {
				if (!score.noteLists[index + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + score.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = height + score.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 11: {
			bitmapMain = NoteResources.sixteenthRest;
			bitmapAlt = NoteResources.sixteenthRestPart;
			bitmapExtra = NoteResources.sixteenthRestSelected;
			offsetX = NoteResources.noteWidth * 2.5f;
			offsetY = NoteResources.selectedNoteWidth * 2.5f;
			y = ((score.score.topLineY) + score.score.halfLineSpacing);
			height = ((score.score.halfStaffSpacing));

			if (index % 2 == 0) {
				if (!score.noteLists[index + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + score.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = height + score.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 12: {
			bitmapMain = NoteResources.thirtySecondRest;
			bitmapAlt = NoteResources.thirtySecondRestPart;
			bitmapExtra = NoteResources.thirtySecondRestSelected;
			offsetX = NoteResources.noteWidth * 2;
			offsetY = NoteResources.selectedNoteWidth * 2;
			y = score.score.topLineY;
			height = 0;

			if (index % 2 == 0) {
				if (!score.noteLists[index + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}
			break;
		}
		default:
			break;
		}

		// The line count below the staff top is round((y + lineSpacing - topLineY) / lineSpacing).
		// For example, with lineSpacing 20 and y = topLineY + 20 it gives 40 / 20 = 2. The byte cast
		// wraps any result outside -128..127.
		flags = (byte) Math.round(((y + score.score.lineSpacing) - score.score.topLineY) / score.score.lineSpacing);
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
		// Same layout as initLayout, plus the beat length. The parity test uses the index already
		// set by the superclass.
		super(parent, type);

		switch (type) {
		case 7: {
			bitmapMain = NoteResources.wholeRest;
			bitmapAlt = NoteResources.wholeRestPart;
			bitmapExtra = NoteResources.wholeRestSelected;
			offsetX = NoteResources.noteWidth * 11;
			offsetY = NoteResources.selectedNoteWidth * 11;
			duration = 4;
			y = ((score.score.topLineY) + score.score.halfLineSpacing);
			height = ((score.score.halfStaffSpacing));

			if (index % 2 == 0) {
				if (!score.noteLists[index + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + score.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = height + score.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 8: {
			bitmapMain = NoteResources.halfRest;
			bitmapAlt = NoteResources.halfRestPart;
			bitmapExtra = NoteResources.halfRestSelected;
			offsetX = NoteResources.noteWidth * 6;
			offsetY = NoteResources.selectedNoteWidth * 6;
			duration = 2;
			y = ((score.score.topLineY) + (score.score.lineSpacing * 3));
			height = ((score.score.staffSpacing * 3));

			if (index % 2 == 0) {
				if (!score.noteLists[index + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y - NoteResources.dotSize;
			accidentalYLower = height - NoteResources.selectedDotSize;
			break;
		}
		case 9: {
			bitmapMain = NoteResources.quarterRest;
			bitmapAlt = NoteResources.quarterRestPart;
			bitmapExtra = NoteResources.quarterRestSelected;
			offsetX = NoteResources.noteWidth * 4;
			offsetY = NoteResources.selectedNoteWidth * 4;
			duration = 1;
			y = ((score.score.topLineY) + (score.score.lineSpacing));
			height = ((score.score.staffSpacing));

			if (index % 2 == 0) {
				if (!score.noteLists[index + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + score.score.halfLineSpacing - NoteResources.dotSize;
			accidentalYLower = height + score.score.halfStaffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 10: {
			bitmapMain = NoteResources.eighthRest;
			bitmapAlt = NoteResources.eighthRestPart;
			bitmapExtra = NoteResources.eighthRestSelected;
			offsetX = NoteResources.noteWidth * 3;
			offsetY = NoteResources.selectedNoteWidth * 3;
			duration = (float) 0.5;
			y = ((score.score.topLineY) + score.score.halfLineSpacing);
			height = ((score.score.halfStaffSpacing));

			if (index % 2 == 0) {
				if (!score.noteLists[index + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + score.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = height + score.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 11: {
			bitmapMain = NoteResources.sixteenthRest;
			bitmapAlt = NoteResources.sixteenthRestPart;
			bitmapExtra = NoteResources.sixteenthRestSelected;
			offsetX = NoteResources.noteWidth * 2.5f;
			offsetY = NoteResources.selectedNoteWidth * 2.5f;
			duration = (float) 0.25;
			y = ((score.score.topLineY) + score.score.halfLineSpacing);
			height = ((score.score.halfStaffSpacing));

			if (index % 2 == 0) {
				if (!score.noteLists[index + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + score.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = height + score.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 12: {
			bitmapMain = NoteResources.thirtySecondRest;
			bitmapAlt = NoteResources.thirtySecondRestPart;
			bitmapExtra = NoteResources.thirtySecondRestSelected;
			offsetX = NoteResources.noteWidth * 2;
			offsetY = NoteResources.selectedNoteWidth * 2;
			duration = (float) 0.125;
			y = score.score.topLineY;
			height = 0;

			if (index % 2 == 0) {
				if (!score.noteLists[index + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}
			break;
		}
		default:
			break;
		}

		flags = (byte) Math.round(((y + score.score.lineSpacing) - score.score.topLineY) / score.score.lineSpacing);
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

		switch (noteValue) {
		case 7: {
			bitmapMain = NoteResources.wholeRest;
			bitmapAlt = NoteResources.wholeRestPart;
			bitmapExtra = NoteResources.wholeRestSelected;
			offsetX = NoteResources.noteWidth * 11;
			offsetY = NoteResources.selectedNoteWidth * 11;
			duration = 4;
			y = ((score.score.topLineY) + score.score.halfLineSpacing);
			height = ((score.score.halfStaffSpacing));

			if (column % 2 == 0) {
				if (!score.noteLists[column + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + score.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = height + score.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 8: {
			bitmapMain = NoteResources.halfRest;
			bitmapAlt = NoteResources.halfRestPart;
			bitmapExtra = NoteResources.halfRestSelected;
			offsetX = NoteResources.noteWidth * 6;
			offsetY = NoteResources.selectedNoteWidth * 6;
			duration = 2;
			y = ((score.score.topLineY) + (score.score.lineSpacing * 3));
			height = ((score.score.staffSpacing * 3));

			if (column % 2 == 0) {
				if (!score.noteLists[column + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y - NoteResources.dotSize;
			accidentalYLower = height - NoteResources.selectedDotSize;
			break;
		}
		case 9: {
			bitmapMain = NoteResources.quarterRest;
			bitmapAlt = NoteResources.quarterRestPart;
			bitmapExtra = NoteResources.quarterRestSelected;
			offsetX = NoteResources.noteWidth * 4;
			offsetY = NoteResources.selectedNoteWidth * 4;
			duration = 1;
			y = ((score.score.topLineY) + (score.score.lineSpacing));
			height = ((score.score.staffSpacing));

			if (column % 2 == 0) {
				if (!score.noteLists[column + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + score.score.halfLineSpacing - NoteResources.dotSize;
			accidentalYLower = height + score.score.halfStaffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 10: {
			bitmapMain = NoteResources.eighthRest;
			bitmapAlt = NoteResources.eighthRestPart;
			bitmapExtra = NoteResources.eighthRestSelected;
			offsetX = NoteResources.noteWidth * 3;
			offsetY = NoteResources.selectedNoteWidth * 3;
			duration = (float) 0.5;
			y = ((score.score.topLineY) + score.score.halfLineSpacing);
			height = ((score.score.halfStaffSpacing));

			if (column % 2 == 0) {
				if (!score.noteLists[column + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + score.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = height + score.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 11: {
			bitmapMain = NoteResources.sixteenthRest;
			bitmapAlt = NoteResources.sixteenthRestPart;
			bitmapExtra = NoteResources.sixteenthRestSelected;
			offsetX = NoteResources.noteWidth * 2.5f;
			offsetY = NoteResources.selectedNoteWidth * 2.5f;
			duration = (float) 0.25;
			y = ((score.score.topLineY) + score.score.halfLineSpacing);
			height = ((score.score.halfStaffSpacing));

			if (column % 2 == 0) {
				if (!score.noteLists[column + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}

			accidentalYUpper = y + score.score.lineSpacing - NoteResources.dotSize;
			accidentalYLower = height + score.score.staffSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 12: {
			bitmapMain = NoteResources.thirtySecondRest;
			bitmapAlt = NoteResources.thirtySecondRestPart;
			bitmapExtra = NoteResources.thirtySecondRestSelected;
			offsetX = NoteResources.noteWidth * 2;
			offsetY = NoteResources.selectedNoteWidth * 2;
			duration = (float) 0.125;
			y = score.score.topLineY;
			height = 0;

			if (column % 2 == 0) {
				if (!score.noteLists[column + 1].isEmpty()) {
					y -= score.score.halfLineSpacing * 3;
					height -= score.score.halfStaffSpacing * 3;
				}
			} else {
				y += score.score.halfLineSpacing * 3;
				height += score.score.halfStaffSpacing * 3;
			}
			break;
		}
		default:
			break;
		}

		flags = (byte) Math.round(((y + score.score.lineSpacing) - score.score.topLineY) / score.score.lineSpacing);
	}

	@Override
	final void setTie(byte direction) {
		// The stem direction is ignored. This only recomputes the fermata positions from the current y.
		showLyric();
	}

	@Override
	final void clearNotations() {
		// Restores the undotted beat length for the type. The stored dot type and the bar totals
		// are not touched here.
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
		// The dot x is recomputed on every draw because x can change between draws. For example,
		// with noteWidth 10 and dotSize 4 the dot sits at x + 11.
		canvas.drawBitmap(bitmapMain, x + viewX, y,
				paint);
		if (accidentalType == 1) {
			accidentalXUpper = (x + NoteResources.noteWidth * 1.5f - NoteResources.dotSize);
			canvas.drawBitmap(NoteResources.dot, accidentalXUpper
					+ viewX, accidentalYUpper, paint);
		} else if (accidentalType == 2) {
			accidentalXUpper = (x + NoteResources.noteWidth * 1.5f - NoteResources.dotSize);
			canvas.drawBitmap(NoteResources.doubleDot, accidentalXUpper
					+ viewX, accidentalYUpper, paint);
		}

		// draw fermata if exists
		if (hasFermata) {
			canvas.drawBitmap(NoteResources.fermata, (x + NoteResources.noteWidth / 2 - NoteResources.fermataWidth
					/ 2)
					+ viewX, fermataYUpper, paint);
		}

		// draw beam if exists
		if (beam == null || beam.notes.isEmpty()
				|| beam.notes.get(0) != this)
			return;
		// Only the first note of a beam gets this far, so each beam is drawn once. The highlight
		// paint is used when index equals staffIndex.
		Paint beamPaint = index == this.score.score.staffIndex ? NoteResources.currentBeamPaint
				: NoteResources.beamPaint;
		beam.drawBeam(canvas, paint, beamPaint);
	}

	@Override
	final void draw(Canvas canvas, float viewX, Paint paint,
			Paint stemPaint, Paint ledgerPaint, int part) {
		// The part value picks one layer: 1 for the head, 2 for the dots, 7 for the fermata. The
		// beam layer, 6, is handled after the switch. Other values draw nothing.
		switch (part) {
		case 1:
			canvas.drawBitmap(bitmapAlt, x + viewX, y,
					paint);
			break;
		case 2:
			if (accidentalType == 1) {
				accidentalXUpper = (x + NoteResources.noteWidth * 1.5f - NoteResources.dotSize);
				canvas.drawBitmap(NoteResources.dotPart, accidentalXUpper
						+ viewX, accidentalYUpper, paint);
			} else if (accidentalType == 2) {
				accidentalXUpper = (x + NoteResources.noteWidth * 1.5f - NoteResources.dotSize);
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

		// draw beam if exists
		if (beam == null || beam.notes.isEmpty()
				|| beam.notes.get(0) != this)
			return;
		if (part == 6) {
			beam.drawBeamDown(canvas, paint, NoteResources.partBeamPaint);
		}
	}

	@Override
	final void drawSelected(Canvas canvas, float viewX, Paint paint,
			Paint stemPaint, Paint ledgerPaint) {
		// The selected view uses its own coordinates. height starts from 0, not from topLineY.
		canvas.drawBitmap(bitmapExtra, width + viewX, height,
				paint);
		if (accidentalType == 1) {
			accidentalXLower = (width + NoteResources.selectedNoteWidth * 1.5f - NoteResources.selectedDotSize);
			canvas.drawBitmap(NoteResources.dotSelected, accidentalXLower
					+ viewX, accidentalYLower, paint);
		} else if (accidentalType == 2) {
			accidentalXLower = (width + NoteResources.selectedNoteWidth * 1.5f - NoteResources.selectedDotSize);
			canvas.drawBitmap(NoteResources.doubleDotSelected, accidentalXLower
					+ viewX, accidentalYLower, paint);
		}
		// draw fermata if exists
		if (hasFermata)
			canvas.drawBitmap(NoteResources.fermataSelected, (width + NoteResources.selectedNoteWidth / 2 - NoteResources.selectedFermataWidth
					/ 2)
					+ viewX, fermataYLower, paint);
		// draw beam if exists
		if (beam == null || beam.notes.isEmpty()
				|| beam.notes.get(0) != this)
			return;
		beam.drawBeamAlt(canvas, paint, NoteResources.currentBeamPaint);
	}

	@Override
	final byte getMarking() {
		// Returns the dot count that draw uses: 0 for none, 1 for a single dot, 2 for a double
		// dot.
		return accidentalType;
	}

	@Override
	final void setMarking(byte dots) {
		// Because && binds tighter than ||, this rejects a double dot on types 11 and 12 and any
		// dot on type 12.
		if (noteValue >= 11 && dots == 2 || noteValue == 12
				&& dots > 0) {
			return;
		}

		// A note inside a beam keeps its current dots.
		if (beam != null)
			return;

		// The previous beat length, restored when the bar cannot take the longer value.
		float oldDuration = duration;

		// Adding a single dot to an undotted quarter gives 1 * 1.5 = 1.5. Switching from a double
		// dot, or removing the dots, recomputes from getDuration() instead of scaling the already
		// dotted value. Asking for the dot count already set leaves duration unchanged.
		if (dots == 0) {
			if (accidentalType != 0)
				duration = getDuration();
		} else if (dots == 1) {
			if (accidentalType == 0)
				duration *= 1.5f;
			else if (accidentalType == 2)
				duration = getDuration() * 1.5f;
		} else if (dots == 2) {
			if (accidentalType == 0)
				duration *= 1.75f;
			else if (accidentalType == 1) {
				duration = getDuration() * 1.75f;
			}
		}

		// apply only if the bar still has room for the longer value
		if (score.columnWidths[score.score.staffIndex] + duration - oldDuration <= score.score.measureLength) {
			// Only the difference is added. For example, with capacity 4 and the bar at 3.5, a
			// quarter gaining one dot adds 0.5 and reaches exactly 4, which is accepted. The bar
			// checked is staffIndex, not this note's own bar.
			score.columnWidths[score.score.staffIndex] += duration - oldDuration;
			accidentalType = dots;
		} else
			duration = oldDuration;
	}

	@Override
	final boolean isGrace() {
		// The grace flag and the fermata flag are the same field, so setting one sets the other.
		return hasFermata;
	}

	@Override
	final void setGrace(boolean grace) {
		hasFermata = grace;
	}

	@Override
	final void showLyric() {
		// Positions are computed only while the flag is on. Call this again after y changes.
		if (hasFermata) {
			// Y grows downward. When the head is below the staff top, the fermata sits one line
			// spacing above the staff; otherwise it sits one line spacing above the head.
			if (y > score.score.topLineY) {
				fermataYUpper = score.score.topLineY - score.score.lineSpacing - NoteResources.fermataHeight;
				fermataYLower = -score.score.staffSpacing - NoteResources.selectedFermataHeight;

			} else {
				fermataYUpper = y - score.score.lineSpacing - NoteResources.fermataHeight;
				fermataYLower = height - score.score.staffSpacing - NoteResources.selectedFermataHeight;
			}
		}
	}

	@Override
	final byte getBeamLevel() {
		return beamIndex;
	}

	@Override
	final void setBeamLevel(byte level) {
		beamIndex = level;
	}

	@Override
	final BeamRenderer getNotations() {
		return beam;
	}

	@Override
	final void addNotation(byte level, BeamRenderer notation) {
		// Level and beam are always set together so getBeamLevel matches the beam held.
		beamIndex = level;
		beam = notation;
	}

	@Override
	final void deselect() {
		// Each type goes to its base position raised by three steps, the same as an even column
		// with an occupied neighbour. The fermata is not moved here; showLyric does that.
		switch (noteValue) {
		case 7: {
			y = ((score.score.topLineY) + score.score.halfLineSpacing) - score.score.halfLineSpacing * 3;
			height = ((score.score.halfStaffSpacing)) - score.score.halfStaffSpacing * 3;
			break;
		}
		case 8: {
			y = ((score.score.topLineY) + (score.score.lineSpacing * 3)) - score.score.halfLineSpacing * 3;
			height = ((score.score.staffSpacing * 3)) - score.score.halfStaffSpacing * 3;
			break;
		}
		case 9: {
			y = ((score.score.topLineY) + (score.score.lineSpacing)) - score.score.halfLineSpacing * 3;
			height = ((score.score.staffSpacing)) - score.score.halfStaffSpacing * 3;
			break;
		}
		case 10: {
			y = ((score.score.topLineY) + score.score.halfLineSpacing) - score.score.halfLineSpacing * 3;
			height = ((score.score.halfStaffSpacing)) - score.score.halfStaffSpacing * 3;
			break;
		}
		case 11: {
			y = ((score.score.topLineY) + score.score.halfLineSpacing) - score.score.halfLineSpacing * 3;
			height = ((score.score.halfStaffSpacing)) - score.score.halfStaffSpacing * 3;
			break;
		}
		case 12: {
			y = score.score.topLineY - score.score.halfLineSpacing * 3;
			height = -3 * score.score.halfStaffSpacing;
			break;
		}
		default:
			break;
		}

		accidentalYUpper = y + score.score.lineSpacing - NoteResources.dotSize;
		accidentalYLower = height + score.score.staffSpacing - NoteResources.selectedDotSize;
		// Recomputed because y has moved. The formula is the same as in initLayout.
		flags = (byte) Math.round(((y + score.score.lineSpacing) - score.score.topLineY) / score.score.lineSpacing);
	}

	@Override
	final void invertStem() {
		// Each type returns to its base position with no three-step shift. The dot and line count
		// follow, but the fermata does not.
		switch (noteValue) {
		case 7: {
			y = ((score.score.topLineY) + score.score.halfLineSpacing);
			height = ((score.score.halfStaffSpacing));
			break;
		}
		case 8: {
			y = ((score.score.topLineY) + (score.score.lineSpacing * 3));
			height = ((score.score.staffSpacing * 3));
			break;
		}
		case 9: {
			y = ((score.score.topLineY) + (score.score.lineSpacing));
			height = ((score.score.staffSpacing));
			break;
		}
		case 10: {
			y = ((score.score.topLineY) + score.score.halfLineSpacing);
			height = ((score.score.halfStaffSpacing));
			break;
		}
		case 11: {
			y = ((score.score.topLineY) + score.score.halfLineSpacing);
			height = ((score.score.halfStaffSpacing));
			break;
		}
		case 12: {
			y = score.score.topLineY;
			height = 0;
			break;
		}
		default:
			break;
		}

		accidentalYUpper = y + score.score.lineSpacing - NoteResources.dotSize;
		accidentalYLower = height + score.score.staffSpacing - NoteResources.selectedDotSize;
		flags = (byte) Math.round(((y + score.score.lineSpacing) - score.score.topLineY) / score.score.lineSpacing);
	}

	@Override
	public Object clone() {
		// A beam is shared by all its notes. The first note clones it and leaves the copy in
		// UndoHistory.currentSelection, where later notes of the same beam pick it up. Notes must therefore
		// be cloned with the beam's first note before the others, or a later note reads a stale or
		// null beam.
		ScoreNote symbol = (ScoreNote) super.clone();
		// if it's first item of beam then clone it
		if (beam != null) {
			if (beam.notes.get(0) == this) {
				symbol.beam = ((BeamRenderer) beam.clone());
				UndoHistory.currentSelection = symbol.beam;
			} else {
				symbol.beam = UndoHistory.currentSelection;
			}
			// Puts the clone at this note's position in the cloned beam's list, so the copy refers
			// to cloned notes.
			symbol.beam.notes.set(beam.notes
					.indexOf(this), symbol);
		}
		return symbol;
	}
}
