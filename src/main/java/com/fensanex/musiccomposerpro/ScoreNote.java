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
	byte ledgerCount;
	byte beamIndex;
	BeamRenderer beam;
	boolean hasFermata;
	private float accidentalXUpper;
	private float accidentalYUpper;
	private float accidentalXLower;
	private float accidentalYLower;
	float fermataYLower;
	private float fermataYUpper;

	final void initLayout(byte previous) {
		// The column index packs bar and beat as bar * 2 + beat. For example, bar 3, beat 1 gives
		// 7, which is odd, so the note is shifted down three steps below.
		index = (byte) ((bar << 1) + beat);

		switch (previous) {
		case 7: {
			bitmap = NoteResources.wholeNote;
			partBitmap = NoteResources.wholeNotePart;
			selectedBitmap = NoteResources.wholeNoteSelected;
			width = NoteResources.noteWidth * 11;
			selectedWidth = NoteResources.selectedNoteWidth * 11;
			y = ((score.staff.baseY) + score.staff.stepHeight);
			selectedY = ((score.staff.selectedStepHeight));

			// On an even index the note rises three steps only when the next column holds
			// something. An odd index always drops three steps. Index + 1 must be inside columns,
			// or the lookup throws.
			if (index % 2 == 0) {
				if (!score.columns[index + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			// The dot offset from y depends on the type. Type 12 never sets the dot positions, so
			// it keeps its earlier values.
			accidentalYUpper = y + score.staff.lineSpacing - NoteResources.dotSize;
			accidentalYLower = selectedY + score.staff.selectedLineSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 8: {
			bitmap = NoteResources.halfNote;
			partBitmap = NoteResources.halfNotePart;
			selectedBitmap = NoteResources.halfNoteSelected;
			width = NoteResources.noteWidth * 6;
			selectedWidth = NoteResources.selectedNoteWidth * 6;
			y = ((score.staff.baseY) + (score.staff.lineSpacing * 3));
			selectedY = (score.staff.selectedLineSpacing * 3);

			if (index % 2 == 0) {
				if (!score.columns[index + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			accidentalYUpper = y - NoteResources.dotSize;
			accidentalYLower = selectedY - NoteResources.selectedDotSize;
			break;
		}
		case 9: {
			bitmap = NoteResources.quarterNote;
			partBitmap = NoteResources.quarterNotePart;
			selectedBitmap = NoteResources.quarterNoteSelected;
			width = NoteResources.noteWidth * 4;
			selectedWidth = NoteResources.selectedNoteWidth * 4;
			y = ((score.staff.baseY) + (score.staff.lineSpacing));
			selectedY = ((score.staff.selectedLineSpacing));

			if (index % 2 == 0) {
				if (!score.columns[index + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			accidentalYUpper = y + score.staff.stepHeight - NoteResources.dotSize;
			accidentalYLower = selectedY + score.staff.selectedStepHeight - NoteResources.selectedDotSize;
			break;
		}
		case 10: {
			bitmap = NoteResources.eighthNote;
			partBitmap = NoteResources.eighthNotePart;
			selectedBitmap = NoteResources.eighthNoteSelected;
			width = NoteResources.noteWidth * 3;
			selectedWidth = NoteResources.selectedNoteWidth * 3;
			y = ((score.staff.baseY) + score.staff.stepHeight);
			selectedY = ((score.staff.selectedStepHeight));

			if (index % 2 == 0) {
				if (!score.columns[index + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			accidentalYUpper = y + score.staff.lineSpacing - NoteResources.dotSize;
			accidentalYLower = selectedY + score.staff.selectedLineSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 11: {
			bitmap = NoteResources.sixteenthNote;
			partBitmap = NoteResources.sixteenthNotePart;
			selectedBitmap = NoteResources.sixteenthNoteSelected;
			width = NoteResources.noteWidth * 2.5f;
			selectedWidth = NoteResources.selectedNoteWidth * 2.5f;
			y = ((score.staff.baseY) + score.staff.stepHeight);
			selectedY = ((score.staff.selectedStepHeight));

			if (index % 2 == 0) {
				if (!score.columns[index + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			accidentalYUpper = y + score.staff.lineSpacing - NoteResources.dotSize;
			accidentalYLower = selectedY + score.staff.selectedLineSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 12: {
			bitmap = NoteResources.thirtySecondNote;
			partBitmap = NoteResources.thirtySecondNotePart;
			selectedBitmap = NoteResources.thirtySecondNoteSelected;
			width = NoteResources.noteWidth * 2;
			selectedWidth = NoteResources.selectedNoteWidth * 2;
			y = score.staff.baseY;
			selectedY = 0;

			if (index % 2 == 0) {
				if (!score.columns[index + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}
			break;
		}
		default:
			break;
		}

		// The line count below the staff top is round((y + lineSpacing - baseY) / lineSpacing).
		// For example, with lineSpacing 20 and y = baseY + 20 it gives 40 / 20 = 2. The byte cast
		// wraps any result outside -128..127.
		flags = (byte) Math.round(((y + score.staff.lineSpacing) - score.staff.baseY) / score.staff.lineSpacing);
	}

	/**
	 * Constructor to create new {@link ScoreNote}
	 * 
	 * @param parent
	 *            owning {@link StaffRow}
	 * @param previousIndex
	 *            symbol type of the note
	 */
	ScoreNote(StaffRow parent, byte previousIndex) {
		// Same layout as initLayout, plus the beat length. The parity test uses the index already
		// set by the superclass.
		super(parent, previousIndex);

		switch (previousIndex) {
		case 7: {
			bitmap = NoteResources.wholeNote;
			partBitmap = NoteResources.wholeNotePart;
			selectedBitmap = NoteResources.wholeNoteSelected;
			width = NoteResources.noteWidth * 11;
			selectedWidth = NoteResources.selectedNoteWidth * 11;
			beats = 4;
			y = ((score.staff.baseY) + score.staff.stepHeight);
			selectedY = ((score.staff.selectedStepHeight));

			if (index % 2 == 0) {
				if (!score.columns[index + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			accidentalYUpper = y + score.staff.lineSpacing - NoteResources.dotSize;
			accidentalYLower = selectedY + score.staff.selectedLineSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 8: {
			bitmap = NoteResources.halfNote;
			partBitmap = NoteResources.halfNotePart;
			selectedBitmap = NoteResources.halfNoteSelected;
			width = NoteResources.noteWidth * 6;
			selectedWidth = NoteResources.selectedNoteWidth * 6;
			beats = 2;
			y = ((score.staff.baseY) + (score.staff.lineSpacing * 3));
			selectedY = ((score.staff.selectedLineSpacing * 3));

			if (index % 2 == 0) {
				if (!score.columns[index + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			accidentalYUpper = y - NoteResources.dotSize;
			accidentalYLower = selectedY - NoteResources.selectedDotSize;
			break;
		}
		case 9: {
			bitmap = NoteResources.quarterNote;
			partBitmap = NoteResources.quarterNotePart;
			selectedBitmap = NoteResources.quarterNoteSelected;
			width = NoteResources.noteWidth * 4;
			selectedWidth = NoteResources.selectedNoteWidth * 4;
			beats = 1;
			y = ((score.staff.baseY) + (score.staff.lineSpacing));
			selectedY = ((score.staff.selectedLineSpacing));

			if (index % 2 == 0) {
				if (!score.columns[index + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			accidentalYUpper = y + score.staff.stepHeight - NoteResources.dotSize;
			accidentalYLower = selectedY + score.staff.selectedStepHeight - NoteResources.selectedDotSize;
			break;
		}
		case 10: {
			bitmap = NoteResources.eighthNote;
			partBitmap = NoteResources.eighthNotePart;
			selectedBitmap = NoteResources.eighthNoteSelected;
			width = NoteResources.noteWidth * 3;
			selectedWidth = NoteResources.selectedNoteWidth * 3;
			beats = (float) 0.5;
			y = ((score.staff.baseY) + score.staff.stepHeight);
			selectedY = ((score.staff.selectedStepHeight));

			if (index % 2 == 0) {
				if (!score.columns[index + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			accidentalYUpper = y + score.staff.lineSpacing - NoteResources.dotSize;
			accidentalYLower = selectedY + score.staff.selectedLineSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 11: {
			bitmap = NoteResources.sixteenthNote;
			partBitmap = NoteResources.sixteenthNotePart;
			selectedBitmap = NoteResources.sixteenthNoteSelected;
			width = NoteResources.noteWidth * 2.5f;
			selectedWidth = NoteResources.selectedNoteWidth * 2.5f;
			beats = (float) 0.25;
			y = ((score.staff.baseY) + score.staff.stepHeight);
			selectedY = ((score.staff.selectedStepHeight));

			if (index % 2 == 0) {
				if (!score.columns[index + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			accidentalYUpper = y + score.staff.lineSpacing - NoteResources.dotSize;
			accidentalYLower = selectedY + score.staff.selectedLineSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 12: {
			bitmap = NoteResources.thirtySecondNote;
			partBitmap = NoteResources.thirtySecondNotePart;
			selectedBitmap = NoteResources.thirtySecondNoteSelected;
			width = NoteResources.noteWidth * 2;
			selectedWidth = NoteResources.selectedNoteWidth * 2;
			beats = (float) 0.125;
			y = score.staff.baseY;
			selectedY = 0;

			if (index % 2 == 0) {
				if (!score.columns[index + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}
			break;
		}
		default:
			break;
		}

		flags = (byte) Math.round(((y + score.staff.lineSpacing) - score.staff.baseY) / score.staff.lineSpacing);
	}

	/**
	 * Constructor to create {@link ScoreNote} at a given column
	 * 
	 * @param bar
	 *            owning {@link StaffRow}
	 * @param length
	 *            symbol type of the note
	 * @param beat
	 *            column index
	 */
	ScoreNote(StaffRow bar, byte length, int beat) {
		// Here the parity test and the neighbour lookup use the beat argument, not index, so beat
		// + 1 must be a valid column.
		super(bar, length, beat);

		switch (symbolType) {
		case 7: {
			bitmap = NoteResources.wholeNote;
			partBitmap = NoteResources.wholeNotePart;
			selectedBitmap = NoteResources.wholeNoteSelected;
			width = NoteResources.noteWidth * 11;
			selectedWidth = NoteResources.selectedNoteWidth * 11;
			beats = 4;
			y = ((score.staff.baseY) + score.staff.stepHeight);
			selectedY = ((score.staff.selectedStepHeight));

			if (beat % 2 == 0) {
				if (!score.columns[beat + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			accidentalYUpper = y + score.staff.lineSpacing - NoteResources.dotSize;
			accidentalYLower = selectedY + score.staff.selectedLineSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 8: {
			bitmap = NoteResources.halfNote;
			partBitmap = NoteResources.halfNotePart;
			selectedBitmap = NoteResources.halfNoteSelected;
			width = NoteResources.noteWidth * 6;
			selectedWidth = NoteResources.selectedNoteWidth * 6;
			beats = 2;
			y = ((score.staff.baseY) + (score.staff.lineSpacing * 3));
			selectedY = ((score.staff.selectedLineSpacing * 3));

			if (beat % 2 == 0) {
				if (!score.columns[beat + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			accidentalYUpper = y - NoteResources.dotSize;
			accidentalYLower = selectedY - NoteResources.selectedDotSize;
			break;
		}
		case 9: {
			bitmap = NoteResources.quarterNote;
			partBitmap = NoteResources.quarterNotePart;
			selectedBitmap = NoteResources.quarterNoteSelected;
			width = NoteResources.noteWidth * 4;
			selectedWidth = NoteResources.selectedNoteWidth * 4;
			beats = 1;
			y = ((score.staff.baseY) + (score.staff.lineSpacing));
			selectedY = ((score.staff.selectedLineSpacing));

			if (beat % 2 == 0) {
				if (!score.columns[beat + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			accidentalYUpper = y + score.staff.stepHeight - NoteResources.dotSize;
			accidentalYLower = selectedY + score.staff.selectedStepHeight - NoteResources.selectedDotSize;
			break;
		}
		case 10: {
			bitmap = NoteResources.eighthNote;
			partBitmap = NoteResources.eighthNotePart;
			selectedBitmap = NoteResources.eighthNoteSelected;
			width = NoteResources.noteWidth * 3;
			selectedWidth = NoteResources.selectedNoteWidth * 3;
			beats = (float) 0.5;
			y = ((score.staff.baseY) + score.staff.stepHeight);
			selectedY = ((score.staff.selectedStepHeight));

			if (beat % 2 == 0) {
				if (!score.columns[beat + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			accidentalYUpper = y + score.staff.lineSpacing - NoteResources.dotSize;
			accidentalYLower = selectedY + score.staff.selectedLineSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 11: {
			bitmap = NoteResources.sixteenthNote;
			partBitmap = NoteResources.sixteenthNotePart;
			selectedBitmap = NoteResources.sixteenthNoteSelected;
			width = NoteResources.noteWidth * 2.5f;
			selectedWidth = NoteResources.selectedNoteWidth * 2.5f;
			beats = (float) 0.25;
			y = ((score.staff.baseY) + score.staff.stepHeight);
			selectedY = ((score.staff.selectedStepHeight));

			if (beat % 2 == 0) {
				if (!score.columns[beat + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}

			accidentalYUpper = y + score.staff.lineSpacing - NoteResources.dotSize;
			accidentalYLower = selectedY + score.staff.selectedLineSpacing - NoteResources.selectedDotSize;
			break;
		}
		case 12: {
			bitmap = NoteResources.thirtySecondNote;
			partBitmap = NoteResources.thirtySecondNotePart;
			selectedBitmap = NoteResources.thirtySecondNoteSelected;
			width = NoteResources.noteWidth * 2;
			selectedWidth = NoteResources.selectedNoteWidth * 2;
			beats = (float) 0.125;
			y = score.staff.baseY;
			selectedY = 0;

			if (beat % 2 == 0) {
				if (!score.columns[beat + 1].isEmpty()) {
					y -= score.staff.stepHeight * 3;
					selectedY -= score.staff.selectedStepHeight * 3;
				}
			} else {
				y += score.staff.stepHeight * 3;
				selectedY += score.staff.selectedStepHeight * 3;
			}
			break;
		}
		default:
			break;
		}

		flags = (byte) Math.round(((y + score.staff.lineSpacing) - score.staff.baseY) / score.staff.lineSpacing);
	}

	@Override
	final void setTie(byte type) {
		// The tie type is ignored. This only recomputes the fermata positions from the current y.
		showLyric();
	}

	@Override
	final void clearNotations() {
		// Restores the undotted beat length for the type. The stored dot type and the bar totals
		// are not touched here.
		switch (symbolType) {
		case 7: {
			beats = 4;
			break;
		}
		case 8: {
			beats = 2;
			break;
		}
		case 9: {
			beats = 1;
			break;
		}
		case 10: {
			beats = (float) 0.5;
			break;
		}
		case 11: {
			beats = (float) 0.25;
			break;
		}
		case 12: {
			beats = (float) 0.125;
			break;
		}
		default:
			break;
		}
	}

	@Override
	final void draw(Canvas canvas, float paddingLeft, Paint score, Paint tie,
			Paint symbol) {
		// The dot x is recomputed on every draw because x can change between draws. For example,
		// with noteWidth 10 and dotSize 4 the dot sits at x + 11.
		canvas.drawBitmap(bitmap, x + paddingLeft, y,
				score);
		if (accidentalType == 1) {
			accidentalXUpper = (x + NoteResources.noteWidth * 1.5f - NoteResources.dotSize);
			canvas.drawBitmap(NoteResources.dot, accidentalXUpper
					+ paddingLeft, accidentalYUpper, score);
		} else if (accidentalType == 2) {
			accidentalXUpper = (x + NoteResources.noteWidth * 1.5f - NoteResources.dotSize);
			canvas.drawBitmap(NoteResources.doubleDot, accidentalXUpper
					+ paddingLeft, accidentalYUpper, score);
		}

		// draw fermata if exists
		if (hasFermata) {
			canvas.drawBitmap(NoteResources.fermata, (x + NoteResources.noteWidth / 2 - NoteResources.fermataWidth
					/ 2)
					+ paddingLeft, fermataYUpper, score);
		}

		// draw beam if exists
		if (beam == null || beam.notes.isEmpty()
				|| beam.notes.get(0) != this)
			return;
		// Only the first note of a beam gets this far, so each beam is drawn once. The highlight
		// paint is used when index equals currentBar.
		Paint scoreLine = index == score.staff.currentBar ? NoteResources.currentBeamPaint
				: NoteResources.beamPaint;
		beam.draw(canvas, score, scoreLine);
	}

	@Override
	final void drawPart(Canvas canvas, float paddingLeft, Paint score,
			Paint tie, Paint symbol, int part) {
		// The part value picks one layer: 1 for the head, 2 for the dots, 7 for the fermata. The
		// beam layer, 6, is handled after the switch. Other values draw nothing.
		switch (part) {
		case 1:
			canvas.drawBitmap(partBitmap, x + paddingLeft, y,
					score);
			break;
		case 2:
			if (accidentalType == 1) {
				accidentalXUpper = (x + NoteResources.noteWidth * 1.5f - NoteResources.dotSize);
				canvas.drawBitmap(NoteResources.dotPart, accidentalXUpper
						+ paddingLeft, accidentalYUpper, score);
			} else if (accidentalType == 2) {
				accidentalXUpper = (x + NoteResources.noteWidth * 1.5f - NoteResources.dotSize);
				canvas.drawBitmap(NoteResources.doubleDotPart, accidentalXUpper
						+ paddingLeft, accidentalYUpper, score);
			}
			break;
		case 7:
			// draw fermata if exists
			if (hasFermata) {
				canvas.drawBitmap(NoteResources.fermataPart, (x + NoteResources.noteWidth / 2
						- NoteResources.fermataWidth / 2)
						+ paddingLeft, fermataYUpper, score);
			}
			break;
		}

		// draw beam if exists
		if (beam == null || beam.notes.isEmpty()
				|| beam.notes.get(0) != this)
			return;
		if (part == 6) {
			beam.drawPart(canvas, score, NoteResources.partBeamPaint);
		}
	}

	@Override
	final void drawSelected(Canvas canvas, float paddingLeft, Paint score,
			Paint tie, Paint symbol) {
		// The selected view uses its own coordinates. selectedY starts from 0, not from baseY.
		canvas.drawBitmap(selectedBitmap, selectedX + paddingLeft, selectedY,
				score);
		if (accidentalType == 1) {
			accidentalXLower = (selectedX + NoteResources.selectedNoteWidth * 1.5f - NoteResources.selectedDotSize);
			canvas.drawBitmap(NoteResources.dotSelected, accidentalXLower
					+ paddingLeft, accidentalYLower, score);
		} else if (accidentalType == 2) {
			accidentalXLower = (selectedX + NoteResources.selectedNoteWidth * 1.5f - NoteResources.selectedDotSize);
			canvas.drawBitmap(NoteResources.doubleDotSelected, accidentalXLower
					+ paddingLeft, accidentalYLower, score);
		}
		// draw fermata if exists
		if (hasFermata)
			canvas.drawBitmap(NoteResources.fermataSelected, (selectedX + NoteResources.selectedNoteWidth / 2 - NoteResources.selectedFermataWidth
					/ 2)
					+ paddingLeft, fermataYLower, score);
		// draw beam if exists
		if (beam == null || beam.notes.isEmpty()
				|| beam.notes.get(0) != this)
			return;
		beam.drawSelected(canvas, score, NoteResources.currentBeamPaint);
	}

	@Override
	final byte getTuplet() {
		// Returns the dot count that draw uses: 0 for none, 1 for a single dot, 2 for a double
		// dot.
		return accidentalType;
	}

	@Override
	final void setTuplet(byte type) {
		// Because && binds tighter than ||, this rejects a double dot on types 11 and 12 and any
		// dot on type 12.
		if (symbolType >= 11 && type == 2 || symbolType == 12
				&& type > 0) {
			return;
		}

		// A note inside a beam keeps its current dots.
		if (beam != null)
			return;

		// The previous beat length, restored when the bar cannot take the longer value.
		float oldWidth = beats;

		// Adding a single dot to an undotted quarter gives 1 * 1.5 = 1.5. Switching from a double
		// dot recomputes from getDuration() instead of scaling the already dotted value. Asking
		// for the dot count already set leaves beats unchanged.
		if (type == 1) {
			if (accidentalType == 0)
				beats *= 1.5f;
			else if (accidentalType == 2)
				beats = getDuration() * 1.5f;
		} else if (type == 2) {
			if (accidentalType == 0)
				beats *= 1.75f;
			else if (accidentalType == 1) {
				beats = getDuration() * 1.75f;
			}
		}

		// apply only if the bar still has room for the longer value
		if (score.barLengths[score.staff.currentBar] + beats - oldWidth <= score.staff.barCapacity) {
			// Only the difference is added. For example, with capacity 4 and the bar at 3.5, a
			// quarter gaining one dot adds 0.5 and reaches exactly 4, which is accepted. The bar
			// checked is currentBar, not this note's own bar.
			score.barLengths[score.staff.currentBar] += beats - oldWidth;
			accidentalType = type;
		} else
			beats = oldWidth;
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
			if (y > score.staff.baseY) {
				fermataYUpper = score.staff.baseY - score.staff.lineSpacing - NoteResources.fermataHeight;
				fermataYLower = -score.staff.selectedLineSpacing - NoteResources.selectedFermataHeight;

			} else {
				fermataYUpper = y - score.staff.lineSpacing - NoteResources.fermataHeight;
				fermataYLower = selectedY - score.staff.selectedLineSpacing - NoteResources.selectedFermataHeight;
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
		switch (symbolType) {
		case 7: {
			y = ((score.staff.baseY) + score.staff.stepHeight) - score.staff.stepHeight * 3;
			selectedY = ((score.staff.selectedStepHeight)) - score.staff.selectedStepHeight * 3;
			break;
		}
		case 8: {
			y = ((score.staff.baseY) + (score.staff.lineSpacing * 3)) - score.staff.stepHeight * 3;
			selectedY = ((score.staff.selectedLineSpacing * 3)) - score.staff.selectedStepHeight * 3;
			break;
		}
		case 9: {
			y = ((score.staff.baseY) + (score.staff.lineSpacing)) - score.staff.stepHeight * 3;
			selectedY = ((score.staff.selectedLineSpacing)) - score.staff.selectedStepHeight * 3;
			break;
		}
		case 10: {
			y = ((score.staff.baseY) + score.staff.stepHeight) - score.staff.stepHeight * 3;
			selectedY = ((score.staff.selectedStepHeight)) - score.staff.selectedStepHeight * 3;
			break;
		}
		case 11: {
			y = ((score.staff.baseY) + score.staff.stepHeight) - score.staff.stepHeight * 3;
			selectedY = ((score.staff.selectedStepHeight)) - score.staff.selectedStepHeight * 3;
			break;
		}
		case 12: {
			y = score.staff.baseY - score.staff.stepHeight * 3;
			selectedY = -3 * score.staff.selectedStepHeight;
			break;
		}
		default:
			break;
		}

		accidentalYUpper = y + score.staff.lineSpacing - NoteResources.dotSize;
		accidentalYLower = selectedY + score.staff.selectedLineSpacing - NoteResources.dotSize;
		// Recomputed because y has moved. The formula is the same as in initLayout.
		flags = (byte) Math.round(((y + score.staff.lineSpacing) - score.staff.baseY) / score.staff.lineSpacing);
	}

	@Override
	final void invertStem() {
		// Each type returns to its base position with no three-step shift. The dot and line count
		// follow, but the fermata does not.
		switch (symbolType) {
		case 7: {
			y = ((score.staff.baseY) + score.staff.stepHeight);
			selectedY = ((score.staff.selectedStepHeight));
			break;
		}
		case 8: {
			y = ((score.staff.baseY) + (score.staff.lineSpacing * 3));
			selectedY = ((score.staff.selectedLineSpacing * 3));
			break;
		}
		case 9: {
			y = ((score.staff.baseY) + (score.staff.lineSpacing));
			selectedY = ((score.staff.selectedLineSpacing));
			break;
		}
		case 10: {
			y = ((score.staff.baseY) + score.staff.stepHeight);
			selectedY = ((score.staff.selectedStepHeight));
			break;
		}
		case 11: {
			y = ((score.staff.baseY) + score.staff.stepHeight);
			selectedY = ((score.staff.selectedStepHeight));
			break;
		}
		case 12: {
			y = score.staff.baseY;
			selectedY = 0;
			break;
		}
		default:
			break;
		}

		accidentalYUpper = y + score.staff.lineSpacing - NoteResources.dotSize;
		accidentalYLower = selectedY + score.staff.selectedLineSpacing - NoteResources.dotSize;
		flags = (byte) Math.round(((y + score.staff.lineSpacing) - score.staff.baseY) / score.staff.lineSpacing);
	}

	@Override
	public Object clone() {
		// A beam is shared by all its notes. The first note clones it and leaves the copy in
		// parent.clonedBeam, where later notes of the same beam pick it up. Notes must therefore
		// be cloned with the beam's first note before the others, or a later note reads a stale or
		// null beam.
		ScoreNote symbol = (ScoreNote) super.clone();
		// if it's first item of beam then clone it
		if (beam != null) {
			if (beam.notes.get(0) == this) {
				symbol.beam = ((BeamRenderer) beam.clone());
				parent.clonedBeam = symbol.beam;
			} else {
				symbol.beam = parent.clonedBeam;
			}
			// Puts the clone at this note's position in the cloned beam's list, so the copy refers
			// to cloned notes.
			symbol.beam.notes.set(beam.notes
					.indexOf(this), symbol);
		}
		return symbol;
	}
}
