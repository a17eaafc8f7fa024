/*
 * Models one note of an Android Canvas score editor: its pitch, rhythm, stem, flags, beams, chord
 * link, slurs, ties, tuplet and side attachments, drawn in two coordinate layouts. The
 * constructors and applyValue pick head and flag bitmaps, offsets and beam counts from a duration
 * code 1 to 6. setHeadY, setPartHeadY and positionFromPitch move between y, staffPosition and
 * step/octave, and every stem setter recomputes the stem ends and then the mark heights through
 * updateDecorationY. layout must run after x, scoreX and staffPosition change, because draw and
 * drawSelected only read the ledger tables it builds. Drawing shares state with other notes
 * through measure.mirrorNotes and ScoreTouchHandler.pendingDrawables, and clone does so through
 * UndoHistory's pending copy lists and lastClonedBeam.
 */
package com.fensanex.musiccomposerpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A note symbol kept in two layouts. draw uses x, y and stemEndY with the staff-space and
 * line-spacing metrics. drawSelected uses scoreX, scoreY and scoreStemEndY with the Y metrics. Slurs and
 * the tuplet refer back to their notes, and the copying constructor and clone re-point those
 * references.
 */
public class ScoreNote2 extends ScoreSymbol implements Cloneable {
	/**
	 * Another note of the same chord. When set, flags, stems and marks follow its stem end and
	 * head instead of this note's own. setChordTop casts any ScoreSymbol to this type.
	 */
	ScoreNote2 chordTop;
	/**
	 * Vertical stem end in the first layout. It lies above the head (smaller y) for direction 1
	 * and below it for direction 2, and is set by setBeamSide, updateStemDirection,
	 * setStemDirection or setStemEndY.
	 */
	float stemEndY;
	/**
	 * Second-layout counterpart of stemEndY, measured from zero rather than from topLineY, like
	 * scoreY.
	 */
	float scoreStemEndY;
	/**
	 * Rows of {left x, right x, y} built by layout; null when the head needs no ledger lines.
	 */
	float[][] ledgerLines;
	/**
	 * Same rows for the second layout. The x ends are derived from scoreX and the y values start
	 * from zero.
	 */
	float[][] scoreLedgerLines;
	/**
	 * Flag bitmaps for codes 4 to 6. draw uses the plain pair, the part-based draw uses the Mini
	 * pair and drawSelected uses the score pair. The duration constructor leaves all of them null
	 * for codes 1 to 3.
	 */
	Bitmap flagUp;
	Bitmap scoreFlagUp;
	Bitmap flagDown;
	Bitmap scoreFlagDown;
	Bitmap flagUpMini;
	Bitmap flagDownMini;
	/**
	 * Subtracted from stemEndY to get the top edge at which a down flag is drawn;
	 * scoreDownFlagHeight does the same in the second layout.
	 */
	int downFlagHeight;
	int scoreDownFlagHeight;

	/**
	 * Number of beam levels: 1, 2 or 3 for codes 4, 5 and 6, and 0 otherwise. beamStates is
	 * created with exactly this length.
	 */
	byte beamCount;
	byte[] beamStates;

	/**
	 * When both flags are set, drawing and updateDecorationY use only the accent.
	 */
	boolean hasAccent;
	boolean hasFermata;

	/**
	 * Top y of the accent or fermata bitmap, written by updateDecorationY; scoreMarkY is the
	 * second-layout value.
	 */
	float markY;
	float scoreMarkY;

	/**
	 * Exposed as isAccidentalShown. When set, left-side attachments move further left by the
	 * double-sharp offset.
	 */
	private boolean shifted;
	/**
	 * When set, no flag is drawn, but the stem still is.
	 */
	boolean beamed;
	/**
	 * False puts the head one staff space off its usual spot: right for direction 1, left
	 * otherwise. Every constructor starts it as true.
	 */
	boolean normalSide;
	/**
	 * Exposed through hasSeconds and setHasSeconds. Drawing copies it into measure.mirrorNotes,
	 * and it widens attachment offsets.
	 */
	boolean mirrored;

	/**
	 * step (0 to 6) and octave are computed by pitchFromPosition. alter is only stored. accidental
	 * codes 1 to 5 select the drawn sign. dots is 0, 1 or 2.
	 */
	byte step;
	byte octave;
	byte alter;
	byte accidental;
	byte dots;

	/**
	 * stemDirection 1 is the up stem on the head's right and 2 the down stem on its left. A
	 * negative chordState marks a chord member that draws no stem or flag of its own.
	 */
	byte stemDirection;
	byte chordState;
	/**
	 * tieState and tupletRole are only stored, copied and returned here.
	 */
	byte tieState;
	byte tupletRole;

	/**
	 * 0 means no attachments, 1 means attachments left of the head and 2 means right of it;
	 * addAttachment keeps this in step with attachments.
	 */
	byte attachmentMode;
	/**
	 * Two slots, null while attachmentMode is 0. The newest attachment sits in slot 1 for mode 1
	 * and in slot 0 for mode 2.
	 */
	NoteItem[] attachments;
	/**
	 * Slurs touching this note. notes[0] of a slur is its start note and notes[1] its end note.
	 */
	ArrayList<Slur> slurs;
	/**
	 * Slot 0 holds a tie whose notes[0] is this note, and slot 1 holds one whose notes[1] is this
	 * note.
	 */
	Slur[] endTies;

	/**
	 * Shared by all notes of the tuplet. The order of its notes list decides which note draws and
	 * clones it.
	 */
	BeamRenderer tuplet;

	/**
	 * Leaves the fields declared here, other than normalSide, at their Java defaults.
	 */
	ScoreNote2() {
		normalSide = true;
	}

	/**
	 * Takes over a SymbolItem's state. Arrays, lists, slurs and the tuplet are assigned by reference
	 * and then re-pointed to this note.
	 */
	ScoreNote2(SymbolItem source) {
		normalSide = true;
		// attachmentMode, attachments and shifted are not copied and start at their defaults;
		// everything else below is taken as is.
		measure = source.measure;
		bitmapMain = source.bitmapMain;
		bitmapAlt = source.bitmapAlt;
		bitmapExtra = source.bitmapExtra;
		noteValue = source.noteValue;
		staffPosition = source.staffPosition;
		x = source.x;
		y = source.y;
		scoreX = source.scoreX;
		scoreY = source.scoreY;
		index = source.index;
		voiceLayer = source.voiceLayer;
		voice = source.voice;
		start = source.start;
		duration = source.duration;
		offsetX = source.offsetX;
		scoreOffsetX = source.scoreOffsetX;

		slurs = source.slurs;
		endTies = source.endTies;

		tieState = source.tieState;

		flagUp = source.flagUp;
		scoreFlagUp = source.scoreFlagUp;
		flagDown = source.flagDown;
		scoreFlagDown = source.scoreFlagDown;
		flagUpMini = source.flagUpMini;
		flagDownMini = source.flagDownMini;

		downFlagHeight = source.downFlagHeight;
		scoreDownFlagHeight = source.scoreDownFlagHeight;

		chordState = source.chordState;
		chordTop = source.chordTop;

		step = source.step;
		octave = source.octave;
		alter = source.alter;

		accidental = source.accidental;
		dots = source.dots;

		beamCount = source.beamCount;
		beamStates = source.beamStates;
		tupletRole = source.tupletRole;
		tuplet = source.tuplet;

		hasAccent = source.hasAccent;
		hasFermata = source.hasFermata;

		markY = source.markY;
		scoreMarkY = source.scoreMarkY;

		stemDirection = source.stemDirection;

		stemEndY = source.stemEndY;
		scoreStemEndY = source.scoreStemEndY;

		ledgerLines = source.ledgerLines;

		scoreLedgerLines = source.scoreLedgerLines;

		normalSide = source.normalSide;

		mirrored = source.mirrored;
		beamed = source.beamed;

		// re-point the shared slurs and tuplet from the source item to this note
		if (endTies != null) {
			// Only the end of each tie that pointed at the source is replaced, matching the slot
			// rule of endTies.
			if (endTies[0] != null) {
				endTies[0].notes[0] = this;
			}
			if (endTies[1] != null) {
				endTies[1].notes[1] = this;
			}
		}

		if (slurs != null) {
			for (Slur slurItem : slurs) {
				// Any slur whose notes[0] is not the source gets this note written to notes[1].
				if (slurItem.notes[0] == source) {
					slurItem.notes[0] = this;
				} else {
					slurItem.notes[1] = this;
				}
			}
		}

		if (tuplet != null) {
			// The source item must be in the tuplet's list; otherwise indexOf gives -1 and set
			// throws.
			tuplet.notes.set(tuplet.notes.indexOf(source), this);
		}
	}

	/**
	 * Duration codes 1 to 6 halve the length at each step: code k gives 4 / 2^(k-1), so code 5
	 * gives 0.25. Codes 4 to 6 add flag bitmaps and 1 to 3 beam states. Other codes set nothing
	 * here.
	 */
	ScoreNote2(StaffRow staffLine, byte duration) {
		super(staffLine, duration);
		normalSide = true;

		// Offsets shrink with the value: 11 staff spaces for code 1 down to 2 for code 6, with
		// scoreOffsetX the same multiple of staffSpaceY. Codes 1 to 3 leave beamCount at 0 and
		// beamStates null.
		switch (duration) {
		case 1:
			bitmapMain = NoteResources.wholeNoteHead;
			bitmapAlt = NoteResources.wholeNoteHeadAlt;
			bitmapExtra = NoteResources.wholeNoteHeadExtra;

			offsetX = 11 * NoteResources.staffSpace;
			scoreOffsetX = 11 * NoteResources.staffSpaceY;

			// this.duration is needed because the parameter named duration hides the field.
			this.duration = 4f;
			break;

		case 2:
			bitmapMain = NoteResources.halfNoteHead;
			bitmapAlt = NoteResources.halfNoteHeadAlt;
			bitmapExtra = NoteResources.halfNoteHeadExtra;

			offsetX = 6 * NoteResources.staffSpace;
			scoreOffsetX = 6 * NoteResources.staffSpaceY;

			this.duration = 2f;
			break;

		case 3:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = 4 * NoteResources.staffSpace;
			scoreOffsetX = 4 * NoteResources.staffSpaceY;

			this.duration = 1f;
			break;

		case 4:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = 3 * NoteResources.staffSpace;
			scoreOffsetX = 3 * NoteResources.staffSpaceY;

			this.duration = 0.5f;

			flagUp = NoteResources.flagUp8;
			flagUpMini = NoteResources.flagUpMini8;
			scoreFlagUp = NoteResources.flagUpAlt8;

			flagDown = NoteResources.flagDown8;
			flagDownMini = NoteResources.flagDownMini8;
			scoreFlagDown = NoteResources.flagDownAlt8;

			downFlagHeight = NoteResources.flagDownOffset8;
			scoreDownFlagHeight = NoteResources.flagDownOffsetY8;

			beamCount = 1;
			// A new byte array starts zeroed, so every beam state begins at 0.
			beamStates = new byte[beamCount];
			break;

		case 5:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = NoteResources.staffSpace * 2.5f;
			scoreOffsetX = NoteResources.staffSpaceY * 2.5f;

			this.duration = 0.25f;

			flagUp = NoteResources.flagUp16;
			flagUpMini = NoteResources.flagUpMini16;
			scoreFlagUp = NoteResources.flagUpAlt16;

			flagDown = NoteResources.flagDown16;
			flagDownMini = NoteResources.flagDownMini16;
			scoreFlagDown = NoteResources.flagDownAlt16;

			downFlagHeight = NoteResources.flagDownOffset16;
			scoreDownFlagHeight = NoteResources.flagDownOffsetY16;

			beamCount = 2;
			beamStates = new byte[beamCount];
			break;

		case 6:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = 2 * NoteResources.staffSpace;
			scoreOffsetX = 2 * NoteResources.staffSpaceY;

			this.duration = 0.125f;

			flagUp = NoteResources.flagUp32;
			flagUpMini = NoteResources.flagUpMini32;
			scoreFlagUp = NoteResources.flagUpAlt32;

			flagDown = NoteResources.flagDown32;
			flagDownMini = NoteResources.flagDownMini32;
			scoreFlagDown = NoteResources.flagDownAlt32;

			downFlagHeight = NoteResources.flagDownOffset32;
			scoreDownFlagHeight = NoteResources.flagDownOffsetY32;

			beamCount = 3;
			beamStates = new byte[beamCount];
			break;
		}
	}

	/**
	 * Sets the same assets as the duration constructor but leaves length alone; resetDuration
	 * restores it from noteValue. Codes 4 to 6 replace beamStates with a new zeroed array.
	 */
	final void applyValue(byte value) {
		// Unlike the constructor, codes 1 to 3 here do not clear flag bitmaps, beamCount or
		// beamStates set earlier for codes 4 to 6.
		switch (value) {
		case 1:
			bitmapMain = NoteResources.wholeNoteHead;
			bitmapAlt = NoteResources.wholeNoteHeadAlt;
			bitmapExtra = NoteResources.wholeNoteHeadExtra;

			offsetX = 11 * NoteResources.staffSpace;
			scoreOffsetX = 11 * NoteResources.staffSpaceY;

			break;

		case 2:
			bitmapMain = NoteResources.halfNoteHead;
			bitmapAlt = NoteResources.halfNoteHeadAlt;
			bitmapExtra = NoteResources.halfNoteHeadExtra;

			offsetX = 6 * NoteResources.staffSpace;
			scoreOffsetX = 6 * NoteResources.staffSpaceY;

			break;

		case 3:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = 4 * NoteResources.staffSpace;
			scoreOffsetX = 4 * NoteResources.staffSpaceY;

			break;

		case 4:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = 3 * NoteResources.staffSpace;
			scoreOffsetX = 3 * NoteResources.staffSpaceY;

			flagUp = NoteResources.flagUp8;
			flagUpMini = NoteResources.flagUpMini8;
			scoreFlagUp = NoteResources.flagUpAlt8;

			flagDown = NoteResources.flagDown8;
			flagDownMini = NoteResources.flagDownMini8;
			scoreFlagDown = NoteResources.flagDownAlt8;

			downFlagHeight = NoteResources.flagDownOffset8;
			scoreDownFlagHeight = NoteResources.flagDownOffsetY8;

			beamCount = 1;
			beamStates = new byte[beamCount];
			break;

		case 5:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = NoteResources.staffSpace * 2.5f;
			scoreOffsetX = NoteResources.staffSpaceY * 2.5f;

			flagUp = NoteResources.flagUp16;
			flagUpMini = NoteResources.flagUpMini16;
			scoreFlagUp = NoteResources.flagUpAlt16;

			flagDown = NoteResources.flagDown16;
			flagDownMini = NoteResources.flagDownMini16;
			scoreFlagDown = NoteResources.flagDownAlt16;

			downFlagHeight = NoteResources.flagDownOffset16;
			scoreDownFlagHeight = NoteResources.flagDownOffsetY16;

			beamCount = 2;
			beamStates = new byte[beamCount];
			break;

		case 6:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = 2 * NoteResources.staffSpace;
			scoreOffsetX = 2 * NoteResources.staffSpaceY;

			flagUp = NoteResources.flagUp32;
			flagUpMini = NoteResources.flagUpMini32;
			scoreFlagUp = NoteResources.flagUpAlt32;

			flagDown = NoteResources.flagDown32;
			flagDownMini = NoteResources.flagDownMini32;
			scoreFlagDown = NoteResources.flagDownAlt32;

			downFlagHeight = NoteResources.flagDownOffset32;
			scoreDownFlagHeight = NoteResources.flagDownOffsetY32;

			beamCount = 3;
			beamStates = new byte[beamCount];
			break;
		}
	}

	@Override
	final void resetDuration() {
		// Gives the undotted length for noteValue: noteValue 4 yields 0.5 even while dots is 1.
		// dots itself is left alone, and other codes keep the current duration.
		switch (noteValue) {
		case 1:
			duration = 4f;
			break;
		case 2:
			duration = 2f;
			break;
		case 3:
			duration = 1f;
			break;
		case 4:
			duration = 0.5f;
			break;
		case 5:
			duration = 0.25f;
			break;
		case 6:
			duration = 0.125f;
			break;
		}
	}

	/**
	 * Draws in the first layout in a fixed order: ledger lines and head, dots, accidental, one
	 * mark or the attachments, stem and flag, then slurs, ties and the tuplet. viewX is added to
	 * every x and never to a y, so it acts as a horizontal scroll offset.
	 */
	@Override
	void draw(Canvas canvas, float viewX, Paint noteBitmapPaint,
			Paint stemPaint, Paint ledgerPaint) {
		// Unless normalSide is set, the head is shifted one staff space right for direction 1 and left
		// otherwise. Ledger lines move with it.
		if (normalSide) {
			if (ledgerLines != null) {
				// Each row draws a horizontal line at linedata[2] between its two x ends.
				for (float[] linedata : ledgerLines) {
					canvas.drawLine(linedata[0] + viewX, linedata[2],
							linedata[1] + viewX, linedata[2], ledgerPaint);
				}
			}
			canvas.drawBitmap(bitmapMain, x + viewX, y, noteBitmapPaint);
		} else if (stemDirection == 1) {
			if (ledgerLines != null) {
				for (float[] linedata : ledgerLines) {
					canvas.drawLine(linedata[0] + viewX
							+ NoteResources.staffSpace, linedata[2], linedata[1]
							+ viewX + NoteResources.staffSpace, linedata[2],
							ledgerPaint);
				}
			}
			canvas.drawBitmap(bitmapMain, x + viewX
					+ NoteResources.staffSpace, y, noteBitmapPaint);
		} else {
			if (ledgerLines != null) {
				for (float[] linedata : ledgerLines) {
					canvas.drawLine(linedata[0] + viewX
							- NoteResources.staffSpace, linedata[2],
							linedata[1] + viewX - NoteResources.staffSpace,
							linedata[2], ledgerPaint);
				}
			}
			canvas.drawBitmap(bitmapMain, x + viewX
					- NoteResources.staffSpace, y, noteBitmapPaint);
		}

		// Dots move one staff space right when measure.mirrorNotes is set and the stem goes up.
		float dotShift = 0;
		if (chordState >= 0) {
			// measure.mirrorNotes is shared between notes. Only notes with chordState >= 0 write it,
			// and notes with a negative chordState read whatever the last such note drawn left
			// there, so the order in which notes are drawn matters.
			measure.mirrorNotes = mirrored;
		}
		if (measure.mirrorNotes && stemDirection == 1) {
			dotShift = NoteResources.staffSpace;
		}

		if (dots == 1) {
			// The parity of staffPosition picks the dot height. Even rows raise the dot by dotOffset, and
			// odd rows lower it by a third of a line spacing. A negative odd staffPosition yields -1 here
			// and also takes the odd branch.
			if (staffPosition % 2 == 0) {
				canvas.drawBitmap(NoteResources.dotSingle, dotShift
						+ (x + NoteResources.staffSpace * 1.5f
								- NoteResources.dotOffset + viewX),
						y - NoteResources.dotOffset, noteBitmapPaint);
			} else {
				canvas.drawBitmap(NoteResources.dotSingle, dotShift
						+ (x + NoteResources.staffSpace * 1.5f
								- NoteResources.dotOffset + viewX), y
						+ measure.score.lineSpacing / 3f, noteBitmapPaint);
			}
		} else if (dots == 2) {
			if (staffPosition % 2 == 0) {
				canvas.drawBitmap(NoteResources.dotDouble, dotShift
						+ (x + NoteResources.staffSpace * 1.5f
								- NoteResources.dotOffset + viewX),
						y - NoteResources.dotOffset, noteBitmapPaint);
			} else {
				canvas.drawBitmap(NoteResources.dotDouble, dotShift
						+ (x + NoteResources.staffSpace * 1.5f
								- NoteResources.dotOffset + viewX), y
						+ measure.score.lineSpacing / 3f, noteBitmapPaint);
			}
		}

		// With mirrorNotes and a down stem, accidentals move one more staff space left. With
		// staffSpace 10, x 100 and offset 4, a sharp moves from 100 - 2 - 4 = 94 to 100 - 12 - 4 =
		// 84.
		int mirrorFix = 0;
		if (measure.mirrorNotes && stemDirection == 2) {
			mirrorFix = 1;
		}
		// Codes 1 and 3 raise the sign by one lineSpacing, codes 2 and 5 by 1.1 lineSpacing, and
		// code 4 draws at y; any other code draws no sign.
		switch (accidental) {
		case 1:
			canvas.drawBitmap(NoteResources.accidentalSharp, x
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpace
					- NoteResources.accidentalSharpOffset + viewX, y
					- measure.score.lineSpacing, noteBitmapPaint);
			break;

		case 2:
			canvas.drawBitmap(NoteResources.accidentalFlat, x
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpace
					- NoteResources.accidentalFlatOffset + viewX, y
					- measure.score.lineSpacing * 1.1f, noteBitmapPaint);
			break;

		case 3:
			canvas.drawBitmap(NoteResources.accidentalNatural, x
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpace
					- NoteResources.accidentalNaturalOffset + viewX, y
					- measure.score.lineSpacing, noteBitmapPaint);
			break;

		case 4:
			canvas.drawBitmap(NoteResources.accidentalDoubleSharp, x
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpace
					- NoteResources.accidentalDoubleSharpOffset + viewX, y,
					noteBitmapPaint);

			break;

		case 5:
			canvas.drawBitmap(NoteResources.accidentalDoubleFlat, x
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpace
					- NoteResources.accidentalDoubleFlatOffset + viewX, y
					- measure.score.lineSpacing * 1.1f, noteBitmapPaint);
			break;
		}

		// Only one of accent, fermata or attachments is drawn, in that priority. markY is
		// passed as the y coordinate, and updateDecorationY computes it.
		if (hasAccent) {
			canvas.drawBitmap(NoteResources.accentImage, x
					+ NoteResources.staffSpace / 2 - NoteResources.accentOffset
					/ 2 + viewX,

			markY, noteBitmapPaint);
		} else if (hasFermata) {
			canvas.drawBitmap(NoteResources.fermataImage, x
					+ NoteResources.staffSpace / 2 - NoteResources.fermataOffset
					/ 2 + viewX,

			markY, noteBitmapPaint);
		} else if (attachmentMode != 0) {
			// Mode 1 places attachments left of the head, slot 1 nearest and slot 0 one staff
			// space further. Mode 2 places them right of the head after any dots, slot 0 nearest.
			// addAttachment always writes the nearest slot for its mode.
			if (attachmentMode == 1) {
				// Attachment x values are rewritten on every draw. With staffSpace 10, x 100, not
				// mirrored and not shifted, slot 1 lands at 90 and slot 0 at 80.
				attachments[1].x = x
						- ((mirrored && stemDirection == 2) ? NoteResources.staffSpace * 2
								: NoteResources.staffSpace)
						- (shifted ? NoteResources.accidentalDoubleSharpOffset : 0);
				attachments[1].draw(canvas, viewX, noteBitmapPaint,
						stemPaint, ledgerPaint);

				if (attachments[0] != null) {
					attachments[0].x = x
							- ((mirrored && stemDirection == 2) ? NoteResources.staffSpace * 3
									: NoteResources.staffSpace * 2)
							- (shifted ? NoteResources.accidentalDoubleSharpOffset : 0);
					attachments[0].draw(canvas, viewX, noteBitmapPaint,
							stemPaint, ledgerPaint);
				}
			} else {
				// With staffSpace 10, x 100, no dots and not mirrored, slot 0 lands at 115 and
				// slot 1 at 125. A mirrored up stem adds one staff space, and dots add their
				// width.
				attachments[0].x = x
						+ ((mirrored && stemDirection == 1) ? NoteResources.staffSpace * 2.5f
								: NoteResources.staffSpace * 1.5f)
						+ (dots == 0 ? 0
								: dots == 1 ? NoteResources.dotShiftSingle
										: NoteResources.dotShiftDouble);
				attachments[0].draw(canvas, viewX, noteBitmapPaint,
						stemPaint, ledgerPaint);

				if (attachments[1] != null) {
					attachments[1].x = x
							+ ((mirrored && stemDirection == 1) ? NoteResources.staffSpace * 3.5f
									: NoteResources.staffSpace * 2.5f)
							+ (dots == 0 ? 0
									: dots == 1 ? NoteResources.dotShiftSingle
											: NoteResources.dotShiftDouble);
					attachments[1].draw(canvas, viewX, noteBitmapPaint,
							stemPaint, ledgerPaint);
				}
			}
		}

		// Code 1 and unknown codes draw neither stem nor flag.
		switch (noteValue) {
		case 2:
		case 3:
			drawStem(canvas, viewX, stemPaint);
			break;

		case 4:
		case 5:
		case 6:
			// beamed and a negative chordState suppress only the flag; drawStem still applies its
			// own chordState test.
			if (chordState >= 0 && beamed == false) {
				if (stemDirection == 1) {
					// An up flag hangs from the stem end. Chord members use the chord top's end,
					// so their flags start at the same height.
					canvas.drawBitmap(flagUp, x + NoteResources.staffSpace - 1
							+ viewX,
							(chordTop == null ? stemEndY : chordTop.stemEndY),
							noteBitmapPaint);
					drawStem(canvas, viewX, stemPaint);
					// This break leaves the switch, so the shared drawStem call below does not run
					// a second time.
					break;
				} else {
					// A down flag starts downFlagHeight above the stem end. There is no break, so
					// control falls through to the drawStem call.
					canvas.drawBitmap(flagDown, x + 1 + viewX, stemEndY
							- downFlagHeight, noteBitmapPaint);
				}
			}
			drawStem(canvas, viewX, stemPaint);
			break;
		}

		if (slurs != null) {
			// Slurs use slurPaint only when this note's index equals the score's staffIndex, and
			// slurPaintAlt otherwise.
			Paint slurTiePaint = index == measure.score.staffIndex ? NoteResources.slurPaint

			: NoteResources.slurPaintAlt;

			for (Slur slurItem : slurs) {
				// The start note registers the slur in pendingDrawables and draws it with true. An
				// end note draws it with false only when the slur is not already registered there,
				// so a slur whose start has been drawn is not drawn again.
				if (slurItem.notes[0] == this) {
					ScoreTouchHandler.pendingDrawables.add(slurItem);
					slurItem.drawSlur(canvas, true, slurTiePaint);
				} else if (!ScoreTouchHandler.pendingDrawables
						.contains(slurItem)) {
					slurItem.drawSlur(canvas, false, slurTiePaint);
				}
			}
		}

		// Ties follow the same once-only rule through pendingDrawables.
		if (endTies != null) {
			Paint slurLinkPaint = index == measure.score.staffIndex ? NoteResources.slurPaint

			: NoteResources.slurPaintAlt;

			if (endTies[0] != null) {
				ScoreTouchHandler.pendingDrawables.add(endTies[0]);
				endTies[0].drawSlur(canvas, true, slurLinkPaint);
			}

			if (endTies[1] != null
					&& !ScoreTouchHandler.pendingDrawables
							.contains(endTies[1])) {
				endTies[1].drawSlur(canvas, false, slurLinkPaint);
			}
		}

		// Only the first note of a tuplet draws it, so the tuplet is drawn once.
		if (tuplet != null && !tuplet.notes.isEmpty() && tuplet.notes.get(0) == this) {
			Paint beamPaint = index == measure.score.staffIndex ? NoteResources.beamPaint

			: NoteResources.beamPaintAlt;

			tuplet.drawTuplet(canvas, noteBitmapPaint, beamPaint);
		}
	}

	/**
	 * Draws one layer of a highlighted rendering per call, using the Alt bitmaps and Mini flags.
	 * No slurs or ties are drawn, and parts 4, 5 and any other unlisted value draw only the stem.
	 */
	@Override
	void draw(Canvas canvas, float viewX, Paint noteBitmapPaint,
			Paint stemPaint, Paint ledgerPaint, int part) {
		// Each part value draws one layer: 1 heads, ledger lines and mini flags; 2 dots; 3
		// accidentals; 7 marks and attachments; 6 the tuplet. The stem is drawn for every value.
		if (part == 1) {
			if (normalSide) {
				if (ledgerLines != null) {
					for (float[] linedata : ledgerLines) {
						canvas.drawLine(linedata[0] + viewX, linedata[2],
								linedata[1] + viewX, linedata[2],
								ledgerPaint);
					}
				}
				canvas.drawBitmap(bitmapAlt, x + viewX, y,
						noteBitmapPaint);
			} else if (stemDirection == 1) {
				if (ledgerLines != null) {
					for (float[] linedata : ledgerLines) {
						canvas.drawLine(linedata[0] + viewX
								+ NoteResources.staffSpace, linedata[2], linedata[1]
								+ viewX + NoteResources.staffSpace,
								linedata[2], ledgerPaint);
					}
				}
				canvas.drawBitmap(bitmapAlt, x + viewX
						+ NoteResources.staffSpace, y, noteBitmapPaint);
			} else {
				if (ledgerLines != null) {
					for (float[] linedata : ledgerLines) {
						canvas.drawLine(linedata[0] + viewX
								- NoteResources.staffSpace, linedata[2],
								linedata[1] + viewX
										- NoteResources.staffSpace, linedata[2],
								ledgerPaint);
					}
				}
				canvas.drawBitmap(bitmapAlt, x + viewX
						- NoteResources.staffSpace, y, noteBitmapPaint);
			}
		} else if (part == 2) {
			float dotShift = 0;
			if (chordState >= 0) {
				measure.mirrorNotes = mirrored;
			}
			if (measure.mirrorNotes && stemDirection == 1) {
				dotShift = NoteResources.staffSpace;
			}

			if (dots == 1) {
				if (staffPosition % 2 == 0) {
					canvas.drawBitmap(NoteResources.dotSingleAlt, dotShift
							+ (x + NoteResources.staffSpace * 1.5f
									- NoteResources.dotOffset + viewX), y
							- NoteResources.dotOffset, noteBitmapPaint);
				} else {
					canvas.drawBitmap(NoteResources.dotSingleAlt,

					dotShift
							+ (x + NoteResources.staffSpace * 1.5f
									- NoteResources.dotOffset + viewX), y
							+ measure.score.lineSpacing / 3f,
							noteBitmapPaint);
				}
			} else if (dots == 2) {
				if (staffPosition % 2 == 0) {
					canvas.drawBitmap(NoteResources.dotDoubleAlt, dotShift
							+ (x + NoteResources.staffSpace * 1.5f
									- NoteResources.dotOffset + viewX), y
							- NoteResources.dotOffset, noteBitmapPaint);
				} else {
					canvas.drawBitmap(NoteResources.dotDoubleAlt,

					dotShift
							+ (x + NoteResources.staffSpace * 1.5f
									- NoteResources.dotOffset + viewX), y
									+ measure.score.lineSpacing / 3f,

							noteBitmapPaint);
				}
			}
		} else if (part == 3) {
			// Part 3 never writes measure.mirrorNotes, so its shift uses whatever the last part 2
			// call or other drawing code left there.
			int mirrorFix = 0;
			if (measure.mirrorNotes && stemDirection == 2) {
				mirrorFix = 1;
			}

			switch (accidental) {
			case 1:
				canvas.drawBitmap(NoteResources.accidentalSharpAlt, x

				- (mirrorFix + 0.2f)
						* NoteResources.staffSpace
						- NoteResources.accidentalSharpOffset + viewX, y
						- measure.score.lineSpacing, noteBitmapPaint);
				break;

			case 2:
				canvas.drawBitmap(NoteResources.accidentalFlatAlt, x

				- (mirrorFix + 0.2f)
						* NoteResources.staffSpace
						- NoteResources.accidentalFlatOffset + viewX, y
						- measure.score.lineSpacing * 1.1f,
						noteBitmapPaint);
				break;

			case 3:
				canvas.drawBitmap(NoteResources.accidentalNaturalAlt, x

				- (mirrorFix + 0.2f)
						* NoteResources.staffSpace
						- NoteResources.accidentalNaturalOffset + viewX, y
						- measure.score.lineSpacing, noteBitmapPaint);
				break;

			case 4:
				canvas.drawBitmap(NoteResources.accidentalDoubleSharpAlt, x

				- (mirrorFix + 0.2f)
						* NoteResources.staffSpace
						- NoteResources.accidentalDoubleSharpOffset + viewX, y,
						noteBitmapPaint);

				break;

			case 5:
				canvas.drawBitmap(NoteResources.accidentalDoubleFlatAlt, x

				- (mirrorFix + 0.2f)
						* NoteResources.staffSpace
						- NoteResources.accidentalDoubleFlatOffset + viewX, y
						- measure.score.lineSpacing * 1.1f,
						noteBitmapPaint);
				break;
			}
		} else if (part == 7) {
			if (hasAccent) {
				canvas.drawBitmap(NoteResources.accentImageAlt, x
						+ NoteResources.staffSpace / 2
						- NoteResources.accentOffset / 2 + viewX,

				markY, noteBitmapPaint);
			} else if (hasFermata) {
				canvas.drawBitmap(NoteResources.fermataImageAlt, x
						+ NoteResources.staffSpace / 2
						- NoteResources.fermataOffset / 2 + viewX,

				markY, noteBitmapPaint);
			} else if (attachmentMode != 0) {
				if (attachmentMode == 1) {
					attachments[1].x = (x

					- ((mirrored && stemDirection == 2) ? NoteResources.staffSpace * 2
							: NoteResources.staffSpace) - (shifted ? NoteResources.accidentalDoubleSharpOffset
							: 0));
					attachments[1].draw(canvas, viewX, noteBitmapPaint,
							stemPaint, ledgerPaint, 0);

					if (attachments[0] != null) {
						attachments[0].x = (x

						- ((mirrored && stemDirection == 2) ? NoteResources.staffSpace * 3
								: NoteResources.staffSpace * 2) - (shifted ? NoteResources.accidentalDoubleSharpOffset
								: 0));
						attachments[0].draw(canvas, viewX, noteBitmapPaint,
								stemPaint, ledgerPaint, 0);
					}
				} else {
					attachments[0].x = (x

					+ ((mirrored && stemDirection == 1) ? NoteResources.staffSpace * 2.5f
							: NoteResources.staffSpace * 1.5f)
							+ (dots == 0 ? 0
									: dots == 1 ? NoteResources.dotShiftSingle
											: NoteResources.dotShiftDouble));
					attachments[0].draw(canvas, viewX, noteBitmapPaint,
							stemPaint, ledgerPaint, 0);

					if (attachments[1] != null) {
						attachments[1].x = x + ((mirrored && stemDirection == 1) ? NoteResources.staffSpace * 3.5f
								: NoteResources.staffSpace * 2.5f)
								+ (dots == 0 ? 0
										: dots == 1 ? NoteResources.dotShiftSingle
												: NoteResources.dotShiftDouble);
						attachments[1].draw(canvas, viewX, noteBitmapPaint,
								stemPaint, ledgerPaint, 0);
					}
				}
			}
		}

		switch (noteValue) {
		case 2:
		case 3:
			drawStem(canvas, viewX, stemPaint);
			break;

		case 4:
		case 5:
		case 6:
			// Only part 1 draws a flag, while every part redraws the stem.
			if (part == 1 && chordState >= 0 && beamed == false) {
				if (stemDirection == 1) {
					canvas.drawBitmap(flagUpMini, x + NoteResources.staffSpace
							- 1 + viewX,
							(chordTop == null ? stemEndY : chordTop.stemEndY),
							noteBitmapPaint);
					drawStem(canvas, viewX, stemPaint);
					break;
				} else {
					canvas.drawBitmap(flagDownMini, x + 1 + viewX, stemEndY
							- downFlagHeight, noteBitmapPaint);
				}
			}
			drawStem(canvas, viewX, stemPaint);
			break;
		}

		// The highlighted tuplet is drawn only for part 6, and only by the first note in its list.
		if (tuplet != null && !tuplet.notes.isEmpty() && tuplet.notes.get(0) == this
				&& part == 6) {
			tuplet.drawTupletHighlighted(canvas, noteBitmapPaint,
					NoteResources.beamHighlightPaint);
		}
	}

	/**
	 * Same order as draw, but using the second layout's scoreX, scoreY, score-prefixed fields and
	 * Y-variant bitmaps. Slurs and the tuplet always use slurPaint and beamPaint, and attachments
	 * get their scoreX rewritten here.
	 */
	@Override
	void drawSelected(Canvas canvas, float viewX, Paint noteBitmapPaint,
			Paint stemPaint, Paint ledgerPaint) {
		if (normalSide) {
			if (scoreLedgerLines != null) {
				for (float[] linedata : scoreLedgerLines) {
					canvas.drawLine(linedata[0] + viewX, linedata[2],
							linedata[1] + viewX, linedata[2],
							ledgerPaint);
				}
			}
			// Mirrors draw for the second layout: scoreX and scoreY take the place of x and y, and
			// every metric uses its Y variant.
			canvas.drawBitmap(bitmapExtra, scoreX + viewX, scoreY,
					noteBitmapPaint);
		} else if (stemDirection == 1) {
			if (scoreLedgerLines != null) {
				for (float[] linedata : scoreLedgerLines) {
					canvas.drawLine(linedata[0] + viewX
							+ NoteResources.staffSpaceY, linedata[2],
							linedata[1] + viewX
									+ NoteResources.staffSpaceY,
							linedata[2], ledgerPaint);
				}
			}
			canvas.drawBitmap(bitmapExtra, scoreX + viewX
					+ NoteResources.staffSpaceY, scoreY, noteBitmapPaint);
		} else {
			if (scoreLedgerLines != null) {
				for (float[] linedata : scoreLedgerLines) {
					canvas.drawLine(linedata[0] + viewX
							- NoteResources.staffSpaceY, linedata[2],
							linedata[1] + viewX - NoteResources.staffSpaceY,
							linedata[2], ledgerPaint);
				}
			}
			canvas.drawBitmap(bitmapExtra, scoreX + viewX
					- NoteResources.staffSpaceY, scoreY, noteBitmapPaint);
		}

		// This writes the same measure.mirrorNotes that the first-layout draw methods use.
		float dotShift = 0;
		if (chordState >= 0) {
			measure.mirrorNotes = mirrored;
		}
		if (measure.mirrorNotes && stemDirection == 1) {
			dotShift = NoteResources.staffSpaceY;
		}

		if (dots == 1) {
			if (staffPosition % 2 == 0) {
				canvas.drawBitmap(NoteResources.dotSingleY, dotShift
						+ (scoreX + NoteResources.staffSpaceY * 1.5f
								- NoteResources.dotOffsetY + viewX), scoreY
						- NoteResources.dotOffsetY, noteBitmapPaint);
			} else {
				canvas.drawBitmap(NoteResources.dotSingleY, dotShift
						+ (scoreX + NoteResources.staffSpaceY * 1.5f
								- NoteResources.dotOffsetY + viewX), scoreY
						+ measure.score.staffSpacing / 3f, noteBitmapPaint);
			}
		} else if (dots == 2) {
			if (staffPosition % 2 == 0) {
				canvas.drawBitmap(NoteResources.dotDoubleY, dotShift
						+ (scoreX + NoteResources.staffSpaceY * 1.5f
								- NoteResources.dotOffsetY + viewX), scoreY
						- NoteResources.dotOffsetY, noteBitmapPaint);
			} else {
				canvas.drawBitmap(NoteResources.dotDoubleY, dotShift
						+ (scoreX + NoteResources.staffSpaceY * 1.5f
								- NoteResources.dotOffsetY + viewX), scoreY
						+ measure.score.staffSpacing / 3f, noteBitmapPaint);
			}
		}

		int mirrorFix = 0;
		if (measure.mirrorNotes && stemDirection == 2) {
			mirrorFix = 1;
		}
		switch (accidental) {
		case 1:
			canvas.drawBitmap(NoteResources.accidentalSharpY, scoreX
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpaceY
					- NoteResources.accidentalSharpOffsetY + viewX, scoreY
					- measure.score.staffSpacing, noteBitmapPaint);
			break;

		case 2:
			canvas.drawBitmap(NoteResources.accidentalFlatY, scoreX
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpaceY
					- NoteResources.accidentalFlatOffsetY + viewX, scoreY
					- measure.score.staffSpacing * 1.1f, noteBitmapPaint);
			break;

		case 3:
			canvas.drawBitmap(NoteResources.accidentalNaturalY, scoreX
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpaceY
					- NoteResources.accidentalNaturalOffsetY + viewX, scoreY
					- measure.score.staffSpacing, noteBitmapPaint);
			break;

		case 4:
			canvas.drawBitmap(NoteResources.accidentalDoubleSharpY, scoreX
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpaceY
					- NoteResources.accidentalDoubleSharpOffsetY + viewX, scoreY,
					noteBitmapPaint);
			break;

		case 5:
			canvas.drawBitmap(NoteResources.accidentalDoubleFlatY, scoreX
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpaceY
					- NoteResources.accidentalDoubleFlatOffsetY + viewX, scoreY
					- measure.score.staffSpacing * 1.1f, noteBitmapPaint);
			break;
		}

		if (hasAccent) {
			canvas.drawBitmap(NoteResources.accentImageY, scoreX
					+ NoteResources.staffSpaceY / 2
					- NoteResources.accentOffsetY / 2 + viewX,

			scoreMarkY, noteBitmapPaint);
		} else if (hasFermata) {
			canvas.drawBitmap(NoteResources.fermataImageY, scoreX
					+ NoteResources.staffSpaceY / 2
					- NoteResources.fermataOffsetY / 2 + viewX,

			scoreMarkY, noteBitmapPaint);
		} else if (attachmentMode != 0) {
			if (attachmentMode == 1) {
				attachments[1].scoreX = (scoreX

				- ((mirrored && stemDirection == 2) ? NoteResources.staffSpaceY * 2
						: NoteResources.staffSpaceY) - (shifted ? NoteResources.accidentalDoubleSharpOffsetY
						: 0));
				attachments[1].drawSelected(canvas, viewX, noteBitmapPaint,
						stemPaint, ledgerPaint);

				if (attachments[0] != null) {
					attachments[0].scoreX = (scoreX

					- ((mirrored && stemDirection == 2) ? NoteResources.staffSpaceY * 3
							: NoteResources.staffSpaceY * 2) - (shifted ? NoteResources.accidentalDoubleSharpOffsetY
							: 0));
					attachments[0].drawSelected(canvas, viewX,
							noteBitmapPaint, stemPaint, ledgerPaint);
				}
			} else {
				attachments[0].scoreX = (scoreX

				+ ((mirrored && stemDirection == 1) ? NoteResources.staffSpaceY * 2.5f
						: NoteResources.staffSpaceY * 1.5f)
						+ (dots == 0 ? 0
								: dots == 1 ? NoteResources.dotShiftYSingle
										: NoteResources.dotShiftYDouble));
				attachments[0].drawSelected(canvas, viewX, noteBitmapPaint,
						stemPaint, ledgerPaint);

				if (attachments[1] != null) {
					attachments[1].scoreX = scoreX
							+ ((mirrored && stemDirection == 1) ? NoteResources.staffSpaceY * 3.5f
									: NoteResources.staffSpaceY * 2.5f)
							+ (dots == 0 ? 0
									: dots == 1 ? NoteResources.dotShiftYSingle
											: NoteResources.dotShiftYDouble);
					attachments[1].drawSelected(canvas, viewX,
							noteBitmapPaint, stemPaint, ledgerPaint);
				}
			}
		}

		// The label lets the default case skip the stem code with break stem, while codes 2 to 6
		// leave the switch and reach it.
		stem: {
			switch (noteValue) {
			case 2:
			case 3:
				break;
			case 4:
			case 5:
			case 6:
				// Flags here hang from scoreX + staffSpaceY for up stems and from scoreX for down
				// stems, without the one-pixel insets used in draw.
				if (chordState >= 0 && beamed == false) {
					if (stemDirection == 1) {
						canvas.drawBitmap(scoreFlagUp, scoreX
								+ NoteResources.staffSpaceY + viewX,
								(chordTop == null ? scoreStemEndY : chordTop.scoreStemEndY),
								noteBitmapPaint);
					} else {
						canvas.drawBitmap(scoreFlagDown, scoreX + viewX, scoreStemEndY
								- scoreDownFlagHeight, noteBitmapPaint);
					}
				}
				break;
			default:
				// whole notes and other values have no stem
				break stem;
			}
			// This applies the same stem rule as drawStem in the second layout. A positive
			// chordState reads chordTop.scoreY, so chordTop must be set.
			if (chordState >= 0) {
				if (stemDirection == 1) {
					canvas.drawLine(
							scoreX + NoteResources.staffSpaceY + viewX,
							scoreY + measure.score.staffSpacing / 3f,
							scoreX + NoteResources.staffSpaceY + viewX,
							((chordTop == null ? scoreStemEndY : scoreStemEndY <= chordTop.scoreStemEndY ? scoreStemEndY
									: chordTop.scoreStemEndY)),
							stemPaint);
				} else if (chordState == 0) {
					canvas.drawLine(scoreX + viewX, scoreY
							+ measure.score.staffSpacing * 2f / 3f, scoreX + viewX,
							scoreStemEndY, stemPaint);
				} else {
					canvas.drawLine(scoreX + viewX, chordTop.scoreY
							+ measure.score.staffSpacing * 2f / 3f, scoreX + viewX,
							scoreStemEndY, stemPaint);
				}
			}
		}

		// Slurs and ties are drawn with drawScaledSlur and fixed slurPaint. They share
		// pendingDrawables with draw, so the once-only rule spans both layouts.
		if (slurs != null) {
			for (Slur slurItem : slurs) {
				if (slurItem.notes[0] == this) {
					ScoreTouchHandler.pendingDrawables.add(slurItem);
					slurItem.drawScaledSlur(canvas, true, NoteResources.slurPaint);
				} else if (!ScoreTouchHandler.pendingDrawables
						.contains(slurItem)) {
					slurItem.drawScaledSlur(canvas, false, NoteResources.slurPaint);
				}
			}
		}

		if (endTies != null) {
			if (endTies[0] != null) {
				ScoreTouchHandler.pendingDrawables.add(endTies[0]);
				endTies[0].drawScaledSlur(canvas, true, NoteResources.slurPaint);
			}
			if (endTies[1] != null
					&& !ScoreTouchHandler.pendingDrawables
							.contains(endTies[1])) {
				endTies[1].drawScaledSlur(canvas, false, NoteResources.slurPaint);
			}
		}

		if (tuplet != null && !tuplet.notes.isEmpty() && tuplet.notes.get(0) == this) {
			tuplet.drawScoreTuplet(canvas, noteBitmapPaint, NoteResources.beamPaint);
		}
	}

	/**
	 * Draws nothing for a negative chordState. Up stems start a third of lineSpacing below y and
	 * down stems two thirds below it. For a positive chordState the down stem starts from
	 * chordTop's head, so chordTop must be set.
	 */
	private void drawStem(Canvas canvas, float viewX, Paint stemPaint) {
		if (chordState >= 0) {
			// Up stems sit on the head's right edge and run to the smaller of the own and chord
			// top ends. With tails 100 and 80, the stem reaches 80.
			if (stemDirection == 1) {
				canvas.drawLine(
						x + NoteResources.staffSpace - 1 + viewX,
						y + measure.score.lineSpacing / 3f,
						x + NoteResources.staffSpace - 1 + viewX,
						((chordTop == null ? stemEndY : stemEndY <= chordTop.stemEndY ? stemEndY
								: chordTop.stemEndY)),
						stemPaint);
			} else if (chordState == 0) {
				// Down stems sit one pixel in from x: with y 100 and lineSpacing 12 the stem runs
				// from 108 to stemEndY.
				canvas.drawLine(x + 1 + viewX, y + measure.score.lineSpacing
						* 2f / 3f, x + 1 + viewX, stemEndY, stemPaint);
			} else {
				canvas.drawLine(x + 1 + viewX, chordTop.y
						+ measure.score.lineSpacing * 2f / 3f, x + 1 + viewX,
						stemEndY, stemPaint);
			}
		}
	}

	@Override
	final ScoreSymbol getChordTop() {
		return chordTop;
	}

	/**
	 * Places attachments in both layouts with the same offsets that draw and drawSelected apply,
	 * without drawing. Mode 1 needs slot 1 filled and mode 2 needs slot 0 filled; any other mode
	 * changes nothing.
	 */
	@Override
	void updateDecorationX() {
		if (attachmentMode == 1) {
			attachments[1].x = (x

			- ((mirrored && stemDirection == 2) ? NoteResources.staffSpace * 2
					: NoteResources.staffSpace) - (shifted ? NoteResources.accidentalDoubleSharpOffset
					: 0));
			attachments[1].scoreX = (scoreX

			- ((mirrored && stemDirection == 2) ? NoteResources.staffSpaceY * 2
					: NoteResources.staffSpaceY) - (shifted ? NoteResources.accidentalDoubleSharpOffsetY

					: 0));

			if (attachments[0] != null) {
				attachments[0].x = (x

				- ((mirrored && stemDirection == 2) ? NoteResources.staffSpace * 3
						: NoteResources.staffSpace * 2) - (shifted ? NoteResources.accidentalDoubleSharpOffset
						: 0));

				attachments[0].scoreX = (scoreX

				- ((mirrored && stemDirection == 2) ? NoteResources.staffSpaceY * 3

						: NoteResources.staffSpaceY * 2) - (shifted ? NoteResources.accidentalDoubleSharpOffsetY
						: 0));
			}
		} else if (attachmentMode == 2) {
			attachments[0].x = (x

			+ ((mirrored && stemDirection == 1) ? NoteResources.staffSpace * 2.5f
					: NoteResources.staffSpace * 1.5f)

					+ (dots == 0 ? 0 : dots == 1 ? NoteResources.dotShiftSingle
							: NoteResources.dotShiftDouble));

			attachments[0].scoreX = (scoreX

			+ ((mirrored && stemDirection == 1) ? NoteResources.staffSpaceY * 2.5f
					: NoteResources.staffSpaceY * 1.5f)

					+ (dots == 0 ? 0 : dots == 1 ? NoteResources.dotShiftYSingle
							: NoteResources.dotShiftYDouble));

			if (attachments[1] != null) {
				attachments[1].x = (x

				+ ((mirrored && stemDirection == 1) ? NoteResources.staffSpace * 3.5f
						: NoteResources.staffSpace * 2.5f)
						+ (dots == 0 ? 0
								: dots == 1 ? NoteResources.dotShiftSingle
										: NoteResources.dotShiftDouble));

				attachments[1].scoreX = scoreX
						+ ((mirrored && stemDirection == 1) ? NoteResources.staffSpaceY * 3.5f
								: NoteResources.staffSpaceY * 2.5f)

						+ (dots == 0 ? 0
								: dots == 1 ? NoteResources.dotShiftYSingle
										: NoteResources.dotShiftYDouble);
			}
		}
	}

	@Override
	final byte getChordState() {
		return chordState;
	}

	@Override
	final void setChordState(byte value) {
		chordState = value;
	}

	@Override
	final void setHeadY(float noteY) {
		// Order matters here. staffPosition and scoreY are set before setBeamSide, which reads y
		// and scoreY for the stem ends, and pitchFromPosition then reads the new staffPosition.
		y = noteY;
		// staffPosition is the row of the head, one row per halfLineSpacing, with 1 at topLineY. With topLineY
		// 100 and halfLineSpacing 10, y 130 gives (130 + 10 - 100) / 10 = 4. The byte cast wraps
		// results outside -128..127.
		staffPosition = (byte) Math
				.round((y + measure.score.halfLineSpacing - measure.score.topLineY)
						/ measure.score.halfLineSpacing);
		// Places the same row in the second layout: staffPosition 4 with halfStaffSpacing 8 gives scoreY 24.
		scoreY = (staffPosition - 1) * measure.score.halfStaffSpacing;

		// Rows 4 and greater request direction 1 and rows above request 2. setBeamSide may still
		// override this from the voiceLayer and the next column.
		if (staffPosition >= 4) {
			setBeamSide((byte) 1);
		} else {
			setBeamSide((byte) 2);
		}
		pitchFromPosition();
	}

	@Override
	final void setBeamSide(byte direction) {
		// Only a note in voiceLayer 0 whose following column is empty keeps the requested direction.
		// index + 1 must lie inside noteLists.
		if (voiceLayer == 0) {
			if (measure.noteLists[index + 1].isEmpty()) {
				stemDirection = direction;
			} else {
				stemDirection = 1;
			}
		} else {
			// Any voiceLayer other than 0 gets direction 2, whatever was requested.
			stemDirection = 2;
		}

		// stemEndY and scoreStemEndY are the vertical stem ends in the two layouts. Direction 1 ends 3 line
		// spacings above the head. A head at or below topLineY + 7 spacings is pulled to topLineY +
		// 2 spacings instead: with topLineY 100 and lineSpacing 10, y 180 gives 120 rather than
		// 150.
		if (stemDirection == 1) {
			stemEndY = y - measure.score.lineSpacing * 3;
			scoreStemEndY = scoreY - measure.score.staffSpacing * 3;

			if (y >= measure.score.topLineY + measure.score.lineSpacing * 7) {
				stemEndY = measure.score.topLineY + measure.score.lineSpacing * 2;
				// The pulled second-layout end is staffSpacing * 2 with no topLineY, matching that
				// layout's zero origin.
				scoreStemEndY = measure.score.staffSpacing * 2;
			}

		} else if (stemDirection == 2) {
			// Direction 2 ends 4 spacings below the head. A head at or above topLineY - 4 spacings
			// is pulled to topLineY + 2 spacings: y 50 gives 120 rather than 90.
			stemEndY = y + measure.score.lineSpacing * 4;
			scoreStemEndY = scoreY + measure.score.staffSpacing * 4;

			if (y <= measure.score.topLineY - measure.score.lineSpacing * 4) {
				stemEndY = measure.score.topLineY + measure.score.lineSpacing * 2;
				scoreStemEndY = measure.score.staffSpacing * 2;
			}
		}

		// Marks can sit on the stem end, so they are recomputed after every stem change.
		updateDecorationY();
	}

	@Override
	final void updateStemDirection(byte direction) {
		// A direction of 0 picks the direction from bottomLineY: heads at or below it get 1 and
		// heads above it get 2. Nonzero values behave as in setBeamSide.
		if (direction == 0) {
			if (voiceLayer == 0) {
				if (measure.noteLists[index + 1].isEmpty()) {
					if (y >= measure.score.bottomLineY) {
						stemDirection = 1;
					} else {
						stemDirection = 2;
					}
				} else {
					stemDirection = 1;
				}
			} else {
				stemDirection = 2;
			}
		} else {
			if (voiceLayer == 0) {
				if (measure.noteLists[index + 1].isEmpty()) {
					stemDirection = direction;
				} else {
					stemDirection = 1;
				}
			} else {
				stemDirection = 2;
			}
		}

		// From here the stem ends follow setBeamSide's rule. With y 130, topLineY 100 and
		// lineSpacing 10, direction 1 gives 100 and direction 2 gives 170.
		if (stemDirection == 1) {
			stemEndY = y - measure.score.lineSpacing * 3;
			scoreStemEndY = scoreY - measure.score.staffSpacing * 3;

			if (y >= measure.score.topLineY + measure.score.lineSpacing * 7) {
				stemEndY = measure.score.topLineY + measure.score.lineSpacing * 2;
				scoreStemEndY = measure.score.staffSpacing * 2;
			}

		} else if (stemDirection == 2) {
			stemEndY = y + measure.score.lineSpacing * 4;
			scoreStemEndY = scoreY + measure.score.staffSpacing * 4;

			if (y <= measure.score.topLineY - measure.score.lineSpacing * 4) {
				stemEndY = measure.score.topLineY + measure.score.lineSpacing * 2;
				scoreStemEndY = measure.score.staffSpacing * 2;
			}
		}

		updateDecorationY();
	}

	@Override
	final void setPartHeadY(float noteY) {
		y = noteY;

		// Heads at or below topLineY + 3 half line spacings get direction 1, others get 2. setStemDirection
		// runs before staffPosition is recomputed here.
		if (y >= measure.score.topLineY + measure.score.halfLineSpacing * 3) {
			// setStemDirection reads the current scoreY, which this method never updates, so
			// scoreStemEndY is based on the previous scoreY.
			setStemDirection((byte) 1);
		} else {
			setStemDirection((byte) 2);
		}
		staffPosition = (byte) Math
				.round((y + measure.score.halfLineSpacing - measure.score.topLineY)
						/ measure.score.halfLineSpacing);
		pitchFromPosition();
	}

	/**
	 * Takes the direction as given, with none of setBeamSide's voiceLayer or next-column checks.
	 * With topLineY 100 and lineSpacing 10, a direction 2 head at y 60 is pulled to 120 rather
	 * than 100.
	 */
	@Override
	final void setStemDirection(byte stemDirection) {
		this.stemDirection = stemDirection;

		if (this.stemDirection == 1) {
			stemEndY = y - measure.score.lineSpacing * 3;
			scoreStemEndY = scoreY - measure.score.staffSpacing * 3;

			if (y >= measure.score.topLineY + measure.score.lineSpacing * 7) {
				stemEndY = measure.score.topLineY + measure.score.lineSpacing * 2;
				scoreStemEndY = measure.score.staffSpacing * 2;
			}

		} else if (this.stemDirection == 2) {
			stemEndY = y + measure.score.lineSpacing * 4;
			scoreStemEndY = scoreY + measure.score.staffSpacing * 4;

			if (y <= measure.score.topLineY - measure.score.lineSpacing * 4) {
				stemEndY = measure.score.topLineY + measure.score.lineSpacing * 2;
				scoreStemEndY = measure.score.staffSpacing * 2;
			}
		}

		updateDecorationY();
	}

	/**
	 * Clears and rebuilds both ledger tables from staffPosition, x and scoreX, so a moved note
	 * keeps stale lines until this runs again.
	 */
	@Override
	final void layout() {
		ledgerLines = null;
		scoreLedgerLines = null;
		// The row is staffPosition / 2, and rows 0 to 4 get no ledger lines. Division truncates toward
		// zero, so staffPosition -1 still maps to row 0.
		int currentRow = staffPosition / 2;

		// ledger lines below the staff
		if (currentRow >= 5) {
			// Adds one line per row, from currentRow down to 5. staffPosition 12 gives row 6, so lines at
			// topLineY + 6 and + 5 line spacings. Each entry is {left x, right x, y}; the vertical
			// entries use no origin.
			ledgerLines = new float[currentRow - 4][3];
			scoreLedgerLines = new float[currentRow - 4][3];

			float ledgerX1 = x - 0.5f * NoteResources.staffSpace;
			float ledgerX2 = x + 1.5f * NoteResources.staffSpace;

			// Both layouts span from 0.5 staff space left of the head x to 1.5 staff spaces right
			// of it, using their own staff-space metric.
			float ledgerY1 = scoreX - 0.5f * NoteResources.staffSpaceY;
			float ledgerY2 = scoreX + 1.5f * NoteResources.staffSpaceY;

			for (int i = 0; currentRow > 4; currentRow--, i++) {
				ledgerLines[i][0] = ledgerX1;
				ledgerLines[i][1] = ledgerX2;
				ledgerLines[i][2] = measure.score.topLineY
						+ currentRow
						* measure.score.lineSpacing;

				scoreLedgerLines[i][0] = ledgerY1;
				scoreLedgerLines[i][1] = ledgerY2;
				scoreLedgerLines[i][2] = currentRow
						* measure.score.staffSpacing;
			}
			// A row of 5 or more cannot also be negative, so the check for lines above the staff
			// is skipped.
			return;
		}

		// ledger lines above the staff
		currentRow = staffPosition / 2;
		if (currentRow < 0) {
			// Adds one line per row from currentRow up to -1. staffPosition -4 gives row -2, so lines at
			// topLineY - 2 and - 1 line spacings.
			ledgerLines = new float[Math.abs(currentRow)][3];
			scoreLedgerLines = new float[Math.abs(currentRow)][3];

			float ledgerX1 = x - 0.5f * NoteResources.staffSpace;
			float ledgerX2 = x + 1.5f * NoteResources.staffSpace;

			float ledgerY1 = scoreX - 0.5f * NoteResources.staffSpaceY;
			float ledgerY2 = scoreX + 1.5f * NoteResources.staffSpaceY;

			// Entry 0 is the line farthest from the staff: row -2 comes before row -1.
			for (int j = 0; currentRow < 0; currentRow++, j++) {
				ledgerLines[j][0] = ledgerX1;
				ledgerLines[j][1] = ledgerX2;
				ledgerLines[j][2] = measure.score.topLineY
						+ currentRow
						* measure.score.lineSpacing;

				scoreLedgerLines[j][0] = ledgerY1;
				scoreLedgerLines[j][1] = ledgerY2;
				scoreLedgerLines[j][2] = currentRow
						* measure.score.staffSpacing;
			}
		}
	}

	@Override
	final byte getStemDirection() {
		return stemDirection;
	}

	@Override
	final float getStemEndY() {
		// For direction 1 this returns the smaller of the own and chord top tails, for direction
		// 2 the own tail, and for any other direction 0.
		return stemDirection == 1 ? (chordTop == null ? stemEndY
				: stemEndY <= chordTop.stemEndY ? stemEndY : chordTop.stemEndY)
				: stemDirection == 2 ? stemEndY : 0;
	}

	/**
	 * Same rule as getStemEndY, applied to the second layout's ends.
	 */
	@Override
	final float getScoreStemEndY() {
		return stemDirection == 1 ? (chordTop == null ? scoreStemEndY
				: scoreStemEndY <= chordTop.scoreStemEndY ? scoreStemEndY : chordTop.scoreStemEndY)
				: stemDirection == 2 ? scoreStemEndY : 0;
	}

	/**
	 * Recomputes marks, which read both stem ends. setScoreStemEndY does not do this, so when both
	 * ends change, set the second-layout end first.
	 */
	@Override
	final void setStemEndY(float newTailX) {
		stemEndY = newTailX;
		updateDecorationY();
	}

	@Override
	final void setScoreStemEndY(float newTailY) {
		scoreStemEndY = newTailY;
	}

	@Override
	final void setNormalSide(boolean state) {
		normalSide = state;
	}

	@Override
	final boolean isNormalSide() {
		return normalSide;
	}

	@Override
	final void setHasSeconds(boolean state) {
		mirrored = state;
	}

	@Override
	final boolean hasSeconds() {
		return mirrored;
	}

	/**
	 * Returns the array itself, so changes by a caller change this note's beam states.
	 */
	@Override
	final byte[] getBeamStates() {
		return beamStates;
	}

	@Override
	final byte getBeamCount() {
		return beamCount;
	}

	/**
	 * Typed form of getChordTop, with no cast needed by callers.
	 */
	final ScoreNote2 getChordTopNote() {
		return chordTop;
	}

	@Override
	final void setChordTop(ScoreSymbol linkedNote) {
		// Throws ClassCastException for any ScoreSymbol that is not a ScoreNote2; null is accepted
		// and clears the link.
		chordTop = (ScoreNote2) linkedNote;
	}

	@Override
	final void setBeamed(boolean state) {
		beamed = state;
	}

	@Override
	final byte getDotCount() {
		return dots;
	}

	@Override
	final void setDotCount(byte value) {
		// Double dots are refused from noteValue 5 up, and noteValue 6 accepts only value 0 or
		// less. Notes in a tuplet never change here.
		if ((noteValue < 5 || value != 2)
				&& (noteValue != 6 || value <= 0) && tuplet == null) {
			// Saved so the staff fill can be adjusted by the difference, and restored if the
			// longer note does not fit.
			float oldLength = duration;

			// A dot extends length by half and a double dot by three quarters, so length 1 becomes
			// 1.5 or 1.75. Moving between one and two dots, or to value 0, recomputes from
			// getDuration() instead of compounding.
			if (value == 0) {
				if (dots != 0) {
					duration = getDuration();
				}
			} else if (value == 1) {
				if (dots == 0) {
					duration *= 1.5f;
				} else if (dots == 2) {
					duration = getDuration() * 1.5f;
				}
			} else if (value == 2) {
				if (dots == 0) {
					duration *= 1.75f;
				} else if (dots == 1) {
					duration = getDuration() * 1.75f;
				}
			}

			// the longer note must still fit into the staff
			if (chordState >= 0) {
				// With filledDurations 3.5, measureLength 4 and length going from 1 to 1.5, 3.5 +
				// 0.5 = 4 fits. Starting from 3.75 it does not fit, so length and dots both stay
				// as they were.
				if (measure.filledDurations[measure.score.staffIndex] + duration
						- oldLength <= measure.score.measureLength) {
					measure.filledDurations[measure.score.staffIndex] += duration
							- oldLength;
				} else {
					duration = oldLength;
					return;
				}
			}
			// Notes with a negative chordState reach this line without the fill check, so chord
			// members change length without touching filledDurations.
			dots = value;
		}
	}

	/**
	 * Unlike setDotCount, this multiplies the current length with no checks, so two calls with 1
	 * turn length 1 into 1.5 and then 2.25. Values other than 1 and 2 change nothing.
	 */
	@Override
	final void applyDots(byte dotCount) {
		if (dotCount == 1) {
			duration *= 1.5f;
			dots = dotCount;
		} else if (dotCount == 2) {
			duration *= 1.75f;
			dots = dotCount;
		}
	}

	/**
	 * Turns staffPosition into step and octave. clefLevel counts diatonic steps from step 0 of
	 * octave 4, for the staffClefs entry read at index >> 1. Other entries leave clefLevel 0,
	 * which gives octave 4 and step 0.
	 */
	@Override
	final void pitchFromPosition() {
		int clefLevel = 0;
		switch (measure.score.staffClefs[index >> 1]) {
		case 1:
			clefLevel = 10 - staffPosition;
			break;
		case 2:
			clefLevel = -2 - staffPosition;
			break;
		case 4:
			clefLevel = 4 - staffPosition;
			break;
		}

		octave = (byte) (clefLevel / 7 + 4);
		step = (byte) (clefLevel % 7);

		// Java division and remainder truncate toward zero. For entry 1 and staffPosition 11,
		// clefLevel is -1, so octave starts at 4 and step at -1, and the fixes give step 6 and
		// octave 3; clefLevel -7 gives octave 3 and step 0 without a decrement.
		if (step < 0) {
			step += 7;
		}

		if (clefLevel < 0 && step != 0) {
			octave--;
		}
	}

	@Override
	final void positionFromPitch() {
		int position = 0;

		switch (measure.score.staffClefs[voice]) {
		case 1:
			// Each formula inverts the matching pitchFromPosition case, so position equals the
			// staffPosition value the note had. For line type 1, pitchFromPosition uses clefLevel =
			// 10 - staffPosition and (octave - 4) * 7 + step = clefLevel. Solving gives
			// staffPosition = 38 - 7 * octave - step, which is exactly (5 - octave) * 7 + 3 - step.
			// Line types other than 1, 2 and 4 leave position at 0.
			position = (5 - octave) * 7 + 3 - step;
			break;
		case 2:
			// Case 2 inverts clefLevel = -2 - staffPosition, giving 26 - 7 * octave - step. Case 4
			// inverts 4 - staffPosition, giving 32 - 7 * octave - step.
			position = (3 - octave) * 7 + 5 - step;
			break;
		case 4:
			position = (4 - octave) * 7 + 4 - step;
			break;
		}

		// This inverts the staffPosition formula below, so staffPosition round-trips. With topLineY
		// 100 and halfLineSpacing 10, staffPosition 4 gives y 130, and (130 + 10 - 100) / 10 is 4 again.
		y = (position - 1) * measure.score.halfLineSpacing + measure.score.topLineY;
		staffPosition = (byte) Math
				.round((y + measure.score.halfLineSpacing - measure.score.topLineY)
						/ measure.score.halfLineSpacing);
		// scoreY follows the new staffPosition as in setHeadY. Stem ends and marks are not updated
		// here.
		scoreY = (staffPosition - 1) * measure.score.halfStaffSpacing;
	}

	/**
	 * Returns the octave; getStaffLine returns the step.
	 */
	@Override
	final byte getPitch() {
		return octave;
	}

	@Override
	final byte getStaffLine() {
		return step;
	}

	@Override
	final byte getAccidental() {
		return accidental;
	}

	@Override
	final void setAccidental(byte markType) {
		this.accidental = markType;
	}

	@Override
	final byte getAlter() {
		return alter;
	}

	@Override
	final void setAlter(byte articulation) {
		this.alter = articulation;
	}

	@Override
	final boolean hasAccent() {
		return hasAccent;
	}

	@Override
	final void setAccent(boolean state) {
		hasAccent = state;
	}

	@Override
	final void setFermata(boolean state) {
		hasFermata = state;
	}

	/**
	 * Reports the shifted flag that moves left-side attachments.
	 */
	@Override
	final boolean isAccidentalShown() {
		return shifted;
	}

	@Override
	final void setAccidentalShown(boolean state) {
		shifted = state;
	}

	@Override
	final boolean hasFermata() {
		return hasFermata;
	}

	@Override
	void updateDecorationY() {
		// Marks sit half a line spacing above the stem end for direction 1, or above the head otherwise
		// (the chord top's, if any). Anything past topLineY is held at topLineY - halfLineSpacing -
		// markHeight. An accent takes precedence over a fermata.
		if (hasAccent) {
			if (stemDirection == 1) {
				if (stemEndY > measure.score.topLineY) {
					markY = measure.score.topLineY
							- measure.score.halfLineSpacing
							- NoteResources.markHeight;
					// The second layout has no topLineY, so its held position is measured from
					// zero.
					scoreMarkY = -measure.score.halfStaffSpacing
							- NoteResources.accentOffsetY;
				} else {
					// With stemEndY 70, halfLineSpacing 5 and markHeight 12, markY is 70 - 5 - 12
					// = 53.
					markY = stemEndY - measure.score.halfLineSpacing
							- NoteResources.markHeight;
					scoreMarkY = scoreStemEndY - measure.score.halfStaffSpacing
							- NoteResources.accentOffsetY;
				}
			} else {
				if (chordTop == null) {
					if (y > measure.score.topLineY) {
						markY = measure.score.topLineY
								- measure.score.halfLineSpacing
								- NoteResources.markHeight;
						scoreMarkY = -measure.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					} else {
						markY = y - measure.score.halfLineSpacing
								- NoteResources.markHeight;
						scoreMarkY = scoreY - measure.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					}
				} else {
					if (chordTop.y > measure.score.topLineY) {
						markY = measure.score.topLineY
								- measure.score.halfLineSpacing
								- NoteResources.markHeight;
						scoreMarkY = -measure.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					} else {
						markY = chordTop.y - measure.score.halfLineSpacing
								- NoteResources.markHeight;
						scoreMarkY = chordTop.scoreY - measure.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					}
				}
			}
		} else if (hasFermata) {
			// The fermata branch uses the same placement as the accent. With neither flag set,
			// markY and scoreMarkY keep their old values.
			if (stemDirection == 1) {
				if (stemEndY > measure.score.topLineY) {
					markY = measure.score.topLineY
							- measure.score.halfLineSpacing
							- NoteResources.markHeight;
					scoreMarkY = -measure.score.halfStaffSpacing
							- NoteResources.accentOffsetY;
				} else {
					markY = stemEndY - measure.score.halfLineSpacing
							- NoteResources.markHeight;
					scoreMarkY = scoreStemEndY - measure.score.halfStaffSpacing
							- NoteResources.accentOffsetY;
				}
			} else {
				if (chordTop == null) {
					if (y > measure.score.topLineY) {
						markY = measure.score.topLineY
								- measure.score.halfLineSpacing
								- NoteResources.markHeight;
						scoreMarkY = -measure.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					} else {
						markY = y - measure.score.halfLineSpacing
								- NoteResources.markHeight;
						scoreMarkY = scoreY - measure.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					}
				} else {
					if (chordTop.y > measure.score.topLineY) {
						markY = measure.score.topLineY
								- measure.score.halfLineSpacing
								- NoteResources.markHeight;
						scoreMarkY = -measure.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					} else {
						markY = chordTop.y - measure.score.halfLineSpacing
								- NoteResources.markHeight;
						scoreMarkY = chordTop.scoreY - measure.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					}
				}
			}
		}
	}

	@Override
	final byte getAttachmentMode() {
		return attachmentMode;
	}

	@Override
	final NoteItem[] getAttachments() {
		return attachments;
	}

	@Override
	final void addAttachment(byte mode, NoteItem attachment) {
		// Mode 0 clears all attachments, and mode values above 2 are ignored. Modes 1 and 2
		// keep up to two attachments on one side: a new one takes the nearest slot, moves the
		// previous one out and drops the oldest. Switching side discards everything from the other
		// side.
		if (mode == 0) {
			attachments = null;
			attachmentMode = mode;
		} else if (mode == 1) {
			if (attachmentMode == 0) {
				attachments = new NoteItem[2];
				attachments[1] = attachment;
				attachmentMode = mode;
			} else if (attachmentMode == 1) {
				// Adding a and then b leaves b in slot 1 and a in slot 0. Adding c then drops a.
				attachments[0] = attachments[1];
				attachments[1] = attachment;
			} else if (attachmentMode == 2) {
				// Switching from the right side keeps the array but clears slot 0, so nothing
				// placed on the right survives.
				attachments[0] = null;
				attachments[1] = attachment;
				attachmentMode = mode;
			}
		} else if (mode == 2) {
			if (attachmentMode == 0) {
				attachments = new NoteItem[2];
				attachments[0] = attachment;
				attachmentMode = mode;
			} else if (attachmentMode == 1) {
				// Switching from the left side clears slot 1, so the new attachment is alone in
				// slot 0.
				attachments[0] = attachment;
				attachments[1] = null;
				attachmentMode = mode;
			} else if (attachmentMode == 2) {
				attachments[1] = attachments[0];
				attachments[0] = attachment;
			}
		}
	}

	@Override
	final boolean isBeamed() {
		return beamed;
	}

	@Override
	final byte getTupletRole() {
		return tupletRole;
	}

	@Override
	final void setTupletRole(byte value) {
		tupletRole = value;
	}

	@Override
	final BeamRenderer getTuplet() {
		return tuplet;
	}

	/**
	 * Sets role and renderer together. This note is not added to the renderer's notes list, which
	 * drawing and cloning read.
	 */
	@Override
	final void setTuplet(byte level, BeamRenderer noteBeam) {
		tupletRole = level;
		tuplet = noteBeam;
	}

	/**
	 * Returns the list itself as a raw ArrayList.
	 */
	@Override
	final ArrayList getSlurs() {
		return slurs;
	}

	@Override
	final Slur[] getTies() {
		return endTies;
	}

	/**
	 * draw reads slots 0 and 1, so the array needs at least two elements.
	 */
	@Override
	final void setTies(Slur[] slurs) {
		endTies = slurs;
	}

	/**
	 * Gives the copy its own beam states, attachments, slurs, ties and tuplet, linked to the copy.
	 * Slur, tie and tuplet copies are completed across several clone calls through static lists in
	 * UndoHistory, so a group of notes must be cloned together, with start notes before end notes.
	 */
	@Override
	public Object clone() {
		ScoreNote2 clonedNote = (ScoreNote2) super.clone();

		// beamStates and attachments get their own arrays, and each attachment is cloned as well.
		if (beamStates != null) {
			clonedNote.beamStates = beamStates.clone();
		}

		if (attachments != null) {
			clonedNote.attachments = attachments.clone();
			for (int i = 0; i < attachments.length; i++) {
				if (attachments[i] != null) {
					// Each attachment is cloned so that drawing the copy, which rewrites
					// attachment x values, does not move the original's attachments.
					clonedNote.attachments[i] = (NoteItem) attachments[i]
							.clone();
				}
			}
		}

		// a slur is copied by its start note and picked up from the pending
		// list by its end note
		if (slurs != null) {
			clonedNote.slurs = new ArrayList();
			for (Slur slurItem : slurs) {
				if (slurItem != null) {
					// The end note finds this copy because notes[1] still names it, so the slur
					// clone must leave notes[1] as it was.
					if (slurItem.notes[0] == this) {
						Slur tieCopy = (Slur) slurItem.clone();
						tieCopy.notes[0] = clonedNote;
						UndoHistory.pendingSlurCopies.add(tieCopy);
						clonedNote.slurs.add(tieCopy);
					} else {
						Iterator iterator = UndoHistory.pendingSlurCopies.iterator();
						while (iterator.hasNext()) {
							Slur tieCopy = (Slur) iterator.next();
							// The first pass for an incoming slur collects every pending copy that
							// ends at this note and removes it from the list. A slur whose start
							// was never cloned is left out of the copy.
							if (tieCopy.notes[1] == this) {
								tieCopy.notes[1] = clonedNote;
								clonedNote.slurs.add(tieCopy);
								iterator.remove();
							}
						}
					}
				}
			}
		}

		if (endTies != null) {
			// Ties use the separate pendingTieCopies list, with the same start-first rule as
			// slurs.
			clonedNote.endTies = new Slur[2];
			for (int i = 0; i < 2; i++) {
				Slur tieItem = endTies[i];
				if (tieItem != null) {
					if (tieItem.notes[0] == this) {
						Slur linkCopy = (Slur) tieItem.clone();
						linkCopy.notes[0] = clonedNote;
						UndoHistory.pendingTieCopies.add(linkCopy);
						clonedNote.endTies[i] = linkCopy;
					} else {
						Iterator iterator = UndoHistory.pendingTieCopies.iterator();
						while (iterator.hasNext()) {
							Slur linkCopy = (Slur) iterator.next();
							if (linkCopy.notes[1] == this) {
								linkCopy.notes[1] = clonedNote;
								clonedNote.endTies[i] = linkCopy;
								iterator.remove();
							}
						}
					}
				}
			}
		}

		// the first note of a tuplet copies it; the following notes share that copy
		if (tuplet != null && !tuplet.notes.isEmpty()) {
			// The notes of a tuplet must be cloned in list order, with no other tuplet cloned in
			// between. Later notes reuse whatever copy lastClonedBeam holds.
			if (tuplet.notes.get(0) == this) {
				clonedNote.tuplet = (BeamRenderer) tuplet.clone();
				UndoHistory.lastClonedBeam = clonedNote.tuplet;
			} else {
				clonedNote.tuplet = UndoHistory.lastClonedBeam;
			}
			// The copy takes this note's place at the same index. The third note of a tuplet, for
			// example, replaces slot 2 of the shared copy.
			clonedNote.tuplet.notes.set(tuplet.notes.indexOf(this), clonedNote);
		}

		if (ledgerLines != null) {
			clonedNote.ledgerLines = ledgerLines.clone();
			for (float[] linedata : clonedNote.ledgerLines) {
				if (linedata != null) {
					linedata.clone();
				}
			}
		}

		return clonedNote;
	}
}
