package com.fensanex.musiccomposerpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A note symbol kept in two layouts. draw uses x, y and tailX with the staff-space and
 * line-spacing metrics. drawSelected uses width, height and tailY with the Y metrics. Slurs and
 * the beam refer back to their notes, and the copying constructor and clone re-point those
 * references.
 */
public class ScoreNote2 extends ScoreSymbol implements Cloneable {
	ScoreNote2 chordHead;
	float tailX;
	float tailY;
	float[][] ledgerLines;
	float[][] ledgerLinesVertical;
	Bitmap flagUp;
	Bitmap flagUpWide;
	Bitmap flagDown;
	Bitmap flagDownWide;
	Bitmap flagUpMini;
	Bitmap flagDownMini;
	int flagOffsetY;
	int flagOffsetX;

	byte subCount;
	byte[] subValues;

	boolean topMark;
	boolean bottomMark;

	float markOffsetX;
	float markOffsetY;

	private boolean shifted;
	boolean hidden;
	boolean stemUp;
	boolean mirrored;

	byte step;
	byte octave;
	byte articulation;
	byte markType;
	byte dots;

	byte stemDirection;
	byte stemState;
	byte layer;
	byte beamLevel;

	byte attachmentMode;
	NoteItem[] attachments;
	ArrayList<Slur> ties;
	Slur[] endTies;

	BeamRenderer beam;

	ScoreNote2() {
		stemUp = true;
	}

	/**
	 * Takes over a SymbolItem's state. Arrays, lists, slurs and the beam are assigned by reference
	 * and then re-pointed to this note.
	 */
	ScoreNote2(SymbolItem source) {
		stemUp = true;
		score = source.score;
		bitmapMain = source.bitmapMain;
		bitmapAlt = source.bitmapAlt;
		bitmapExtra = source.bitmapExtra;
		noteValue = source.noteValue;
		flags = source.flags;
		x = source.x;
		y = source.y;
		width = source.width;
		height = source.height;
		index = source.index;
		beat = source.beat;
		bar = source.bar;
		start = source.start;
		duration = source.duration;
		offsetX = source.offsetX;
		offsetY = source.offsetY;

		ties = source.ties;
		endTies = source.endTies;

		layer = source.layer;

		flagUp = source.flagUp;
		flagUpWide = source.flagUpWide;
		flagDown = source.flagDown;
		flagDownWide = source.flagDownWide;
		flagUpMini = source.flagUpMini;
		flagDownMini = source.flagDownMini;

		flagOffsetY = source.flagOffsetY;
		flagOffsetX = source.flagOffsetX;

		stemState = source.stemState;
		chordHead = source.chordHead;

		step = source.step;
		octave = source.octave;
		articulation = source.articulation;

		markType = source.markType;
		dots = source.dots;

		subCount = source.subCount;
		subValues = source.subValues;
		beamLevel = source.beamLevel;
		beam = source.beam;

		topMark = source.topMark;
		bottomMark = source.bottomMark;

		markOffsetX = source.markOffsetX;
		markOffsetY = source.markOffsetY;

		stemDirection = source.stemDirection;

		tailX = source.tailX;
		tailY = source.tailY;

		ledgerLines = source.ledgerLines;

		ledgerLinesVertical = source.ledgerLinesVertical;

		stemUp = source.stemUp;

		mirrored = source.mirrored;
		hidden = source.hidden;

		// re-point the shared slurs and beam from the source item to this note
		if (endTies != null) {
			if (endTies[0] != null) {
				endTies[0].notes[0] = this;
			}
			if (endTies[1] != null) {
				endTies[1].notes[1] = this;
			}
		}

		if (ties != null) {
			for (Slur slurItem : ties) {
				// A slur that does not start at the source item is taken to end at it.
				if (slurItem.notes[0] == source) {
					slurItem.notes[0] = this;
				} else {
					slurItem.notes[1] = this;
				}
			}
		}

		if (beam != null) {
			// The source item must be in the beam's list; otherwise indexOf gives -1 and set
			// throws.
			beam.notes.set(beam.notes.indexOf(source), this);
		}
	}

	/**
	 * Duration codes 1 to 6 halve the length at each step: code k gives 4 / 2^(k-1), so code 5
	 * gives 0.25. Codes 4 to 6 add flag bitmaps and 1 to 3 sub-values. Other codes set nothing
	 * here.
	 */
	ScoreNote2(StaffRow staffLine, byte duration) {
		super(staffLine, duration);
		stemUp = true;

		switch (duration) {
		case 1:
			bitmapMain = NoteResources.wholeNoteHead;
			bitmapAlt = NoteResources.wholeNoteHeadAlt;
			bitmapExtra = NoteResources.wholeNoteHeadExtra;

			offsetX = 11 * NoteResources.staffSpace;
			offsetY = 11 * NoteResources.staffSpaceY;

			this.duration = 4f;
			break;

		case 2:
			bitmapMain = NoteResources.halfNoteHead;
			bitmapAlt = NoteResources.halfNoteHeadAlt;
			bitmapExtra = NoteResources.halfNoteHeadExtra;

			offsetX = 6 * NoteResources.staffSpace;
			offsetY = 6 * NoteResources.staffSpaceY;

			this.duration = 2f;
			break;

		case 3:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = 4 * NoteResources.staffSpace;
			offsetY = 4 * NoteResources.staffSpaceY;

			this.duration = 1f;
			break;

		case 4:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = 3 * NoteResources.staffSpace;
			offsetY = 3 * NoteResources.staffSpaceY;

			this.duration = 0.5f;

			flagUp = NoteResources.flagUp8;
			flagUpMini = NoteResources.flagUpMini8;
			flagUpWide = NoteResources.flagUpAlt8;

			flagDown = NoteResources.flagDown8;
			flagDownMini = NoteResources.flagDownMini8;
			flagDownWide = NoteResources.flagDownAlt8;

			flagOffsetY = NoteResources.flagDownOffset8;
			flagOffsetX = NoteResources.flagDownOffsetY8;

			subCount = 1;
			subValues = new byte[subCount];
			break;

		case 5:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = (NoteResources.staffSpace * 2.5f);
			offsetY = (NoteResources.staffSpaceY * 2.5f);

			this.duration = 0.25f;

			flagUp = NoteResources.flagUp16;
			flagUpMini = NoteResources.flagUpMini16;
			flagUpWide = NoteResources.flagUpAlt16;

			flagDown = NoteResources.flagDown16;
			flagDownMini = NoteResources.flagDownMini16;
			flagDownWide = NoteResources.flagDownAlt16;

			flagOffsetY = NoteResources.flagDownOffset16;
			flagOffsetX = NoteResources.flagDownOffsetY16;

			subCount = 2;
			subValues = new byte[subCount];
			break;

		case 6:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = 2 * NoteResources.staffSpace;
			offsetY = 2 * NoteResources.staffSpaceY;

			this.duration = 0.125f;

			flagUp = NoteResources.flagUp32;
			flagUpMini = NoteResources.flagUpMini32;
			flagUpWide = NoteResources.flagUpAlt32;

			flagDown = NoteResources.flagDown32;
			flagDownMini = NoteResources.flagDownMini32;
			flagDownWide = NoteResources.flagDownAlt32;

			flagOffsetY = NoteResources.flagDownOffset32;
			flagOffsetX = NoteResources.flagDownOffsetY32;

			subCount = 3;
			subValues = new byte[subCount];
			break;
		}
	}

	/**
	 * Sets the same assets as the duration constructor but leaves length alone; clearNotations
	 * restores it from noteValue. Codes 4 to 6 replace subValues with a new zeroed array.
	 */
	final void applyValue(byte value) {
		switch (value) {
		case 1:
			bitmapMain = NoteResources.wholeNoteHead;
			bitmapAlt = NoteResources.wholeNoteHeadAlt;
			bitmapExtra = NoteResources.wholeNoteHeadExtra;

			offsetX = 11 * NoteResources.staffSpace;
			offsetY = 11 * NoteResources.staffSpaceY;

			break;

		case 2:
			bitmapMain = NoteResources.halfNoteHead;
			bitmapAlt = NoteResources.halfNoteHeadAlt;
			bitmapExtra = NoteResources.halfNoteHeadExtra;

			offsetX = 6 * NoteResources.staffSpace;
			offsetY = 6 * NoteResources.staffSpaceY;

			break;

		case 3:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = 4 * NoteResources.staffSpace;
			offsetY = 4 * NoteResources.staffSpaceY;

			break;

		case 4:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = 3 * NoteResources.staffSpace;
			offsetY = 3 * NoteResources.staffSpaceY;

			flagUp = NoteResources.flagUp8;
			flagUpMini = NoteResources.flagUpMini8;
			flagUpWide = NoteResources.flagUpAlt8;

			flagDown = NoteResources.flagDown8;
			flagDownMini = NoteResources.flagDownMini8;
			flagDownWide = NoteResources.flagDownAlt8;

			flagOffsetY = NoteResources.flagDownOffset8;
			flagOffsetX = NoteResources.flagDownOffsetY8;

			subCount = 1;
			subValues = new byte[subCount];
			break;

		case 5:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = (NoteResources.staffSpace * 2.5f);
			offsetY = (NoteResources.staffSpaceY * 2.5f);

			flagUp = NoteResources.flagUp16;
			flagUpMini = NoteResources.flagUpMini16;
			flagUpWide = NoteResources.flagUpAlt16;

			flagDown = NoteResources.flagDown16;
			flagDownMini = NoteResources.flagDownMini16;
			flagDownWide = NoteResources.flagDownAlt16;

			flagOffsetY = NoteResources.flagDownOffset16;
			flagOffsetX = NoteResources.flagDownOffsetY16;

			subCount = 2;
			subValues = new byte[subCount];
			break;

		case 6:
			bitmapMain = NoteResources.quarterNoteHead;
			bitmapAlt = NoteResources.quarterNoteHeadAlt;
			bitmapExtra = NoteResources.quarterNoteHeadExtra;

			offsetX = 2 * NoteResources.staffSpace;
			offsetY = 2 * NoteResources.staffSpaceY;

			flagUp = NoteResources.flagUp32;
			flagUpMini = NoteResources.flagUpMini32;
			flagUpWide = NoteResources.flagUpAlt32;

			flagDown = NoteResources.flagDown32;
			flagDownMini = NoteResources.flagDownMini32;
			flagDownWide = NoteResources.flagDownAlt32;

			flagOffsetY = NoteResources.flagDownOffset32;
			flagOffsetX = NoteResources.flagDownOffsetY32;

			subCount = 3;
			subValues = new byte[subCount];
			break;
		}
	}

	@Override
	final void clearNotations() {
		// Resets length to the undotted value for noteValue and leaves dots unchanged.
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

	@Override
	void draw(Canvas canvas, float viewX, Paint noteBitmapPaint,
			Paint stemPaint, Paint ledgerPaint) {
		// Unless stemUp is set, the head is shifted one staff space right for direction 1 and left
		// otherwise. Ledger lines move with it.
		if (stemUp) {
			if (ledgerLines != null) {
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
							+ (NoteResources.staffSpace), linedata[2], linedata[1]
							+ viewX + (NoteResources.staffSpace), linedata[2],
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

		float dotShift = 0;
		if (stemState >= 0) {
			// score.mirrorNotes is shared between notes. Only notes with stemState >= 0 write it,
			// and notes with a negative stemState read whatever the last such note drawn left
			// there, so the order in which notes are drawn matters.
			score.mirrorNotes = mirrored;
		}
		if (score.mirrorNotes && stemDirection == 1) {
			dotShift = NoteResources.staffSpace;
		}

		if (dots == 1) {
			// The parity of flags picks the dot height. Even rows raise the dot by dotOffset, and
			// odd rows lower it by a third of a line spacing. A negative odd flags yields -1 here
			// and also takes the odd branch.
			if (flags % 2 == 0) {
				canvas.drawBitmap(NoteResources.dotSingle, dotShift
						+ (x + NoteResources.staffSpace * 1.5f
								- NoteResources.dotOffset + viewX),
						y - NoteResources.dotOffset, noteBitmapPaint);
			} else {
				canvas.drawBitmap(NoteResources.dotSingle, dotShift
						+ (x + NoteResources.staffSpace * 1.5f
								- NoteResources.dotOffset + viewX), y
						+ score.score.lineSpacing / 3f, noteBitmapPaint);
			}
		} else if (dots == 2) {
			if (flags % 2 == 0) {
				canvas.drawBitmap(NoteResources.dotDouble, dotShift
						+ (x + NoteResources.staffSpace * 1.5f
								- NoteResources.dotOffset + viewX),
						y - NoteResources.dotOffset, noteBitmapPaint);
			} else {
				canvas.drawBitmap(NoteResources.dotDouble, dotShift
						+ (x + NoteResources.staffSpace * 1.5f
								- NoteResources.dotOffset + viewX), y
						+ score.score.lineSpacing / 3f, noteBitmapPaint);
			}
		}

		int mirrorFix = 0;
		// When mirrored with direction 2, accidentals move one more staff space left. Every case
		// subtracts (mirrorFix + 0.2) staff spaces.
		if (score.mirrorNotes && stemDirection == 2) {
			mirrorFix = 1;
		}
		switch (markType) {
		case 1:
			canvas.drawBitmap(NoteResources.accidentalSharp, x
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpace
					- NoteResources.accidentalSharpOffset + viewX, y
					- score.score.lineSpacing, noteBitmapPaint);
			break;

		case 2:
			canvas.drawBitmap(NoteResources.accidentalFlat, x
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpace
					- NoteResources.accidentalFlatOffset + viewX, y
					- score.score.lineSpacing * 1.1f, noteBitmapPaint);
			break;

		case 3:
			canvas.drawBitmap(NoteResources.accidentalNatural, x
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpace
					- NoteResources.accidentalNaturalOffset + viewX, y
					- score.score.lineSpacing, noteBitmapPaint);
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
					- score.score.lineSpacing * 1.1f, noteBitmapPaint);
			break;
		}

		// Only one of accent, grace or attachments is drawn, in that priority. markOffsetX is
		// passed as the y coordinate, and showLyric computes it.
		if (topMark) {
			canvas.drawBitmap(NoteResources.accentImage, x
					+ NoteResources.staffSpace / 2 - NoteResources.accentOffset
					/ 2 + viewX,

			markOffsetX, noteBitmapPaint);
		} else if (bottomMark) {
			canvas.drawBitmap(NoteResources.fermataImage, x
					+ NoteResources.staffSpace / 2 - NoteResources.fermataOffset
					/ 2 + viewX,

			markOffsetX, noteBitmapPaint);
		} else if (attachmentMode != 0) {
			// Mode 1 places attachments left of the head, slot 1 nearest and slot 0 one staff
			// space further. Mode 2 places them right of the head after any dots, slot 0 nearest.
			// addBeam always writes the nearest slot for its mode.
			if (attachmentMode == 1) {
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

		switch (noteValue) {
		case 2:
		case 3:
			drawStem(canvas, viewX, stemPaint);
			break;

		case 4:
		case 5:
		case 6:
			// hidden and a negative stemState suppress only the flag; drawStem still applies its
			// own stemState test.
			if (stemState >= 0 && hidden == false) {
				if (stemDirection == 1) {
					// An up flag hangs from the stem end. Chord members use the chord head's end,
					// so their flags start at the same height.
					canvas.drawBitmap(flagUp, x + NoteResources.staffSpace - 1
							+ viewX,
							(chordHead == null ? tailX : chordHead.tailX),
							noteBitmapPaint);
					// The break skips the shared drawStem below, so the stem is drawn once. The
					// down-flag path falls through to it.
					drawStem(canvas, viewX, stemPaint);
					break;
				} else {
					canvas.drawBitmap(flagDown, x + 1 + viewX, tailX
							- flagOffsetY, noteBitmapPaint);
				}
			}
			drawStem(canvas, viewX, stemPaint);
			break;
		}

		if (ties != null) {
			// The current staff uses the main paint and other staffs the alternate one.
			Paint slurTiePaint = index == score.score.staffIndex ? NoteResources.slurPaint

			: NoteResources.slurPaintAlt;

			for (Slur slurItem : ties) {
				// The start note draws the slur and marks it pending. An end note draws only a
				// slur that is not pending, so a slur whose start was drawn earlier in the pass is
				// drawn once.
				if (slurItem.notes[0] == this) {
					ScoreTouchHandler.pendingDrawables.add(slurItem);
					slurItem.drawSlur(canvas, true, slurTiePaint);
				} else if (!ScoreTouchHandler.pendingDrawables
						.contains(slurItem)) {
					slurItem.drawSlur(canvas, false, slurTiePaint);
				}
			}
		}

		if (endTies != null) {
			Paint slurLinkPaint = index == score.score.staffIndex ? NoteResources.slurPaint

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

		// Only the first note of a beam draws it, so the beam is drawn once.
		if (beam != null && !beam.notes.isEmpty() && beam.notes.get(0) == this) {
			Paint beamPaint = index == score.score.staffIndex ? NoteResources.beamPaint

			: NoteResources.beamPaintAlt;

			beam.drawBeam(canvas, noteBitmapPaint, beamPaint);
		}
	}

	@Override
	void draw(Canvas canvas, float viewX, Paint noteBitmapPaint,
			Paint stemPaint, Paint ledgerPaint, int part) {
		// Each part value draws one layer: 1 heads, ledger lines and mini flags; 2 dots; 3
		// accidentals; 7 marks and attachments; 6 the beam. The stem is drawn for every value.
		if (part == 1) {
			if (stemUp) {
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
								+ (NoteResources.staffSpace), linedata[2], linedata[1]
								+ viewX + (NoteResources.staffSpace),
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
			if (stemState >= 0) {
				score.mirrorNotes = mirrored;
			}
			if (score.mirrorNotes && stemDirection == 1) {
				dotShift = NoteResources.staffSpace;
			}

			if (dots == 1) {
				if (flags % 2 == 0) {
					canvas.drawBitmap(NoteResources.dotSingleAlt, dotShift
							+ (x + NoteResources.staffSpace * 1.5f
									- NoteResources.dotOffset + viewX), y
							- NoteResources.dotOffset, noteBitmapPaint);
				} else {
					canvas.drawBitmap(NoteResources.dotSingleAlt,

					dotShift
							+ (x + NoteResources.staffSpace * 1.5f
									- NoteResources.dotOffset + viewX), y
							+ score.score.lineSpacing / 3f,
							noteBitmapPaint);
				}
			} else if (dots == 2) {
				if (flags % 2 == 0) {
					canvas.drawBitmap(NoteResources.dotDoubleAlt, dotShift
							+ (x + NoteResources.staffSpace * 1.5f
									- NoteResources.dotOffset + viewX), y
							- NoteResources.dotOffset, noteBitmapPaint);
				} else {
					canvas.drawBitmap(NoteResources.dotDoubleAlt,

					dotShift
							+ (x + NoteResources.staffSpace * 1.5f
									- NoteResources.dotOffset + viewX), y
									+ score.score.lineSpacing / 3f,

							noteBitmapPaint);
				}
			}
		} else if (part == 3) {
			int mirrorFix = 0;
			if (score.mirrorNotes && stemDirection == 2) {
				mirrorFix = 1;
			}

			switch (markType) {
			case 1:
				canvas.drawBitmap(NoteResources.accidentalSharpAlt, x

				- (mirrorFix + 0.2f)
						* NoteResources.staffSpace
						- NoteResources.accidentalSharpOffset + viewX, y
						- score.score.lineSpacing, noteBitmapPaint);
				break;

			case 2:
				canvas.drawBitmap(NoteResources.accidentalFlatAlt, x

				- (mirrorFix + 0.2f)
						* NoteResources.staffSpace
						- NoteResources.accidentalFlatOffset + viewX, y
						- score.score.lineSpacing * 1.1f,
						noteBitmapPaint);
				break;

			case 3:
				canvas.drawBitmap(NoteResources.accidentalNaturalAlt, x

				- (mirrorFix + 0.2f)
						* NoteResources.staffSpace
						- NoteResources.accidentalNaturalOffset + viewX, y
						- score.score.lineSpacing, noteBitmapPaint);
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
						- score.score.lineSpacing * 1.1f,
						noteBitmapPaint);
				break;
			}
		} else if (part == 7) {
			if (topMark) {
				canvas.drawBitmap(NoteResources.accentImageAlt, x
						+ NoteResources.staffSpace / 2
						- NoteResources.accentOffset / 2 + viewX,

				markOffsetX, noteBitmapPaint);
			} else if (bottomMark) {
				canvas.drawBitmap(NoteResources.fermataImageAlt, x
						+ NoteResources.staffSpace / 2
						- NoteResources.fermataOffset / 2 + viewX,

				markOffsetX, noteBitmapPaint);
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
			if (part == 1 && stemState >= 0 && hidden == false) {
				if (stemDirection == 1) {
					canvas.drawBitmap(flagUpMini, x + NoteResources.staffSpace
							- 1 + viewX,
							(chordHead == null ? tailX : chordHead.tailX),
							noteBitmapPaint);
					drawStem(canvas, viewX, stemPaint);
					break;
				} else {
					canvas.drawBitmap(flagDownMini, x + 1 + viewX, tailX
							- flagOffsetY, noteBitmapPaint);
				}
			}
			drawStem(canvas, viewX, stemPaint);
			break;
		}

		if (beam != null && !beam.notes.isEmpty() && beam.notes.get(0) == this
				&& part == 6) {
			beam.drawBeamDown(canvas, noteBitmapPaint,
					NoteResources.beamHighlightPaint);
		}
	}

	@Override
	void drawSelected(Canvas canvas, float viewX, Paint noteBitmapPaint,
			Paint stemPaint, Paint ledgerPaint) {
		if (stemUp) {
			if (ledgerLinesVertical != null) {
				for (float[] linedata : ledgerLinesVertical) {
					canvas.drawLine(linedata[0] + viewX, linedata[2],
							linedata[1] + viewX, linedata[2],
							ledgerPaint);
				}
			}
			// Mirrors draw for the second layout: width and height take the place of x and y, and
			// every metric uses its Y variant.
			canvas.drawBitmap(bitmapExtra, width + viewX, height,
					noteBitmapPaint);
		} else if (stemDirection == 1) {
			if (ledgerLinesVertical != null) {
				for (float[] linedata : ledgerLinesVertical) {
					canvas.drawLine(linedata[0] + viewX
							+ (NoteResources.staffSpaceY), linedata[2],
							linedata[1] + viewX
									+ (NoteResources.staffSpaceY),
							linedata[2], ledgerPaint);
				}
			}
			canvas.drawBitmap(bitmapExtra, width + viewX
					+ NoteResources.staffSpaceY, height, noteBitmapPaint);
		} else {
			if (ledgerLinesVertical != null) {
				for (float[] linedata : ledgerLinesVertical) {
					canvas.drawLine(linedata[0] + viewX
							- NoteResources.staffSpaceY, linedata[2],
							linedata[1] + viewX - NoteResources.staffSpaceY,
							linedata[2], ledgerPaint);
				}
			}
			canvas.drawBitmap(bitmapExtra, width + viewX
					- NoteResources.staffSpaceY, height, noteBitmapPaint);
		}

		float dotShift = 0;
		if (stemState >= 0) {
			score.mirrorNotes = mirrored;
		}
		if (score.mirrorNotes && stemDirection == 1) {
			dotShift = NoteResources.staffSpaceY;
		}

		if (dots == 1) {
			if (flags % 2 == 0) {
				canvas.drawBitmap(NoteResources.dotSingleY, dotShift
						+ (width + NoteResources.staffSpaceY * 1.5f
								- NoteResources.dotOffsetY + viewX), height
						- NoteResources.dotOffsetY, noteBitmapPaint);
			} else {
				canvas.drawBitmap(NoteResources.dotSingleY, dotShift
						+ (width + NoteResources.staffSpaceY * 1.5f
								- NoteResources.dotOffsetY + viewX), height
						+ score.score.staffSpacing / 3f, noteBitmapPaint);
			}
		} else if (dots == 2) {
			if (flags % 2 == 0) {
				canvas.drawBitmap(NoteResources.dotDoubleY, dotShift
						+ (width + NoteResources.staffSpaceY * 1.5f
								- NoteResources.dotOffsetY + viewX), height
						- NoteResources.dotOffsetY, noteBitmapPaint);
			} else {
				canvas.drawBitmap(NoteResources.dotDoubleY, dotShift
						+ (width + NoteResources.staffSpaceY * 1.5f
								- NoteResources.dotOffsetY + viewX), height
						+ score.score.staffSpacing / 3f, noteBitmapPaint);
			}
		}

		int mirrorFix = 0;
		if (score.mirrorNotes && stemDirection == 2) {
			mirrorFix = 1;
		}
		switch (markType) {
		case 1:
			canvas.drawBitmap(NoteResources.accidentalSharpY, width
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpaceY
					- NoteResources.accidentalSharpOffsetY + viewX, height
					- score.score.staffSpacing, noteBitmapPaint);
			break;

		case 2:
			canvas.drawBitmap(NoteResources.accidentalFlatY, width
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpaceY
					- NoteResources.accidentalFlatOffsetY + viewX, height
					- score.score.staffSpacing * 1.1f, noteBitmapPaint);
			break;

		case 3:
			canvas.drawBitmap(NoteResources.accidentalNaturalY, width
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpaceY
					- NoteResources.accidentalNaturalOffsetY + viewX, height
					- score.score.staffSpacing, noteBitmapPaint);
			break;

		case 4:
			canvas.drawBitmap(NoteResources.accidentalDoubleSharpY, width
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpaceY
					- NoteResources.accidentalDoubleSharpOffsetY + viewX, height,
					noteBitmapPaint);
			break;

		case 5:
			canvas.drawBitmap(NoteResources.accidentalDoubleFlatY, width
					- (mirrorFix + 0.2f)
					* NoteResources.staffSpaceY
					- NoteResources.accidentalDoubleFlatOffsetY + viewX, height
					- score.score.staffSpacing * 1.1f, noteBitmapPaint);
			break;
		}

		if (topMark) {
			canvas.drawBitmap(NoteResources.accentImageY, width
					+ NoteResources.staffSpaceY / 2
					- NoteResources.accentOffsetY / 2 + viewX,

			markOffsetY, noteBitmapPaint);
		} else if (bottomMark) {
			canvas.drawBitmap(NoteResources.fermataImageY, width
					+ NoteResources.staffSpaceY / 2
					- NoteResources.fermataOffsetY / 2 + viewX,

			markOffsetY, noteBitmapPaint);
		} else if (attachmentMode != 0) {
			if (attachmentMode == 1) {
				attachments[1].width = (width

				- ((mirrored && stemDirection == 2) ? NoteResources.staffSpaceY * 2
						: NoteResources.staffSpaceY) - (shifted ? NoteResources.accidentalDoubleSharpOffsetY
						: 0));
				attachments[1].drawSelected(canvas, viewX, noteBitmapPaint,
						stemPaint, ledgerPaint);

				if (attachments[0] != null) {
					attachments[0].width = (width

					- ((mirrored && stemDirection == 2) ? NoteResources.staffSpaceY * 3
							: NoteResources.staffSpaceY * 2) - (shifted ? NoteResources.accidentalDoubleSharpOffsetY
							: 0));
					attachments[0].drawSelected(canvas, viewX,
							noteBitmapPaint, stemPaint, ledgerPaint);
				}
			} else {
				attachments[0].width = (width

				+ ((mirrored && stemDirection == 1) ? NoteResources.staffSpaceY * 2.5f
						: NoteResources.staffSpaceY * 1.5f)
						+ (dots == 0 ? 0
								: dots == 1 ? NoteResources.dotShiftYSingle
										: NoteResources.dotShiftYDouble));
				attachments[0].drawSelected(canvas, viewX, noteBitmapPaint,
						stemPaint, ledgerPaint);

				if (attachments[1] != null) {
					attachments[1].width = width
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

		stem: {
			switch (noteValue) {
			case 2:
			case 3:
				break;
			case 4:
			case 5:
			case 6:
				if (stemState >= 0 && hidden == false) {
					if (stemDirection == 1) {
						canvas.drawBitmap(flagUpWide, width
								+ NoteResources.staffSpaceY + viewX,
								(chordHead == null ? tailY : chordHead.tailY),
								noteBitmapPaint);
					} else {
						canvas.drawBitmap(flagDownWide, width + viewX, tailY
								- flagOffsetX, noteBitmapPaint);
					}
				}
				break;
			default:
				// whole notes and other values have no stem
				break stem;
			}
			// This applies the same stem rule as drawStem in the second layout. A positive
			// stemState reads chordHead.height, so chordHead must be set.
			if (stemState >= 0) {
				if (stemDirection == 1) {
					canvas.drawLine(
							width + NoteResources.staffSpaceY + viewX,
							height + score.score.staffSpacing / 3f,
							width + NoteResources.staffSpaceY + viewX,
							((chordHead == null ? tailY : tailY <= chordHead.tailY ? tailY
									: chordHead.tailY)),
							stemPaint);
				} else if (stemState == 0) {
					canvas.drawLine(width + viewX, height
							+ score.score.staffSpacing * 2f / 3f, width + viewX,
							tailY, stemPaint);
				} else {
					canvas.drawLine(width + viewX, chordHead.height
							+ score.score.staffSpacing * 2f / 3f, width + viewX,
							tailY, stemPaint);
				}
			}
		}

		if (ties != null) {
			for (Slur slurItem : ties) {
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

		if (beam != null && !beam.notes.isEmpty() && beam.notes.get(0) == this) {
			beam.drawBeamAlt(canvas, noteBitmapPaint, NoteResources.beamPaint);
		}
	}

	private void drawStem(Canvas canvas, float viewX, Paint stemPaint) {
		if (stemState >= 0) {
			// Up stems sit on the head's right edge and run to the smaller of the own and chord
			// head ends. With tails 100 and 80, the stem reaches 80.
			if (stemDirection == 1) {
				canvas.drawLine(
						x + NoteResources.staffSpace - 1 + viewX,
						y + score.score.lineSpacing / 3f,
						x + NoteResources.staffSpace - 1 + viewX,
						((chordHead == null ? tailX : tailX <= chordHead.tailX ? tailX
								: chordHead.tailX)),
						stemPaint);
			} else if (stemState == 0) {
				canvas.drawLine(x + 1 + viewX, y + score.score.lineSpacing
						* 2f / 3f, x + 1 + viewX, tailX, stemPaint);
			} else {
				canvas.drawLine(x + 1 + viewX, chordHead.y
						+ score.score.lineSpacing * 2f / 3f, x + 1 + viewX,
						tailX, stemPaint);
			}
		}
	}

	@Override
	final ScoreSymbol duplicate() {
		return chordHead;
	}

	@Override
	void hideLyric() {
		// Recomputes attachment positions for both layouts without drawing, using the same offsets
		// as draw and drawSelected.
		if (attachmentMode == 1) {
			attachments[1].x = (x

			- ((mirrored && stemDirection == 2) ? NoteResources.staffSpace * 2
					: NoteResources.staffSpace) - (shifted ? NoteResources.accidentalDoubleSharpOffset
					: 0));
			attachments[1].width = (width

			- ((mirrored && stemDirection == 2) ? NoteResources.staffSpaceY * 2
					: NoteResources.staffSpaceY) - (shifted ? NoteResources.accidentalDoubleSharpOffsetY

					: 0));

			if (attachments[0] != null) {
				attachments[0].x = (x

				- ((mirrored && stemDirection == 2) ? NoteResources.staffSpace * 3
						: NoteResources.staffSpace * 2) - (shifted ? NoteResources.accidentalDoubleSharpOffset
						: 0));

				attachments[0].width = (width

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

			attachments[0].width = (width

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

				attachments[1].width = width
						+ ((mirrored && stemDirection == 1) ? NoteResources.staffSpaceY * 3.5f
								: NoteResources.staffSpaceY * 2.5f)

						+ (dots == 0 ? 0
								: dots == 1 ? NoteResources.dotShiftYSingle
										: NoteResources.dotShiftYDouble);
			}
		}
	}

	@Override
	final byte getStem() {
		return stemState;
	}

	@Override
	final void setStem(byte value) {
		stemState = value;
	}

	@Override
	final void setX(float noteY) {
		y = noteY;
		// flags is the row of the head, one row per halfLineSpacing, with 1 at topLineY. With topLineY
		// 100 and halfLineSpacing 10, y 130 gives (130 + 10 - 100) / 10 = 4. The byte cast wraps
		// results outside -128..127.
		flags = (byte) Math
				.round((y + score.score.halfLineSpacing - score.score.topLineY)
						/ score.score.halfLineSpacing);
		// Places the same row in the second layout: flags 4 with halfStaffSpacing 8 gives height 24.
		height = ((flags - 1) * score.score.halfStaffSpacing);

		// Rows 4 and greater request direction 1 and rows above request 2. setBeamSide may still
		// override this from the beat and the next column.
		if (flags >= 4) {
			setBeamSide((byte) 1);
		} else {
			setBeamSide((byte) 2);
		}
		onAdded();
	}

	@Override
	final void setBeamSide(byte direction) {
		// Only a note on beat 0 whose following column is empty keeps the requested direction.
		// index + 1 must lie inside noteLists.
		if (beat == 0) {
			if (score.noteLists[index + 1].isEmpty()) {
				stemDirection = direction;
			} else {
				stemDirection = 1;
			}
		} else {
			stemDirection = 2;
		}

		// tailX and tailY are the vertical stem ends in the two layouts. Direction 1 ends 3 line
		// spacings above the head. A head at or below topLineY + 7 spacings is pulled to topLineY +
		// 2 spacings instead: with topLineY 100 and lineSpacing 10, y 180 gives 120 rather than
		// 150.
		if (stemDirection == 1) {
			tailX = y - score.score.lineSpacing * 3;
			tailY = height - score.score.staffSpacing * 3;

			if (y >= score.score.topLineY + score.score.lineSpacing * 7) {
				tailX = score.score.topLineY + score.score.lineSpacing * 2;
				// The second layout has no origin term, so its pulled end is just two line
				// spacings.
				tailY = score.score.staffSpacing * 2;
			}

		} else if (stemDirection == 2) {
			// Direction 2 ends 4 spacings below the head. A head at or above topLineY - 4 spacings
			// is pulled to topLineY + 2 spacings: y 50 gives 120 rather than 90.
			tailX = y + score.score.lineSpacing * 4;
			tailY = height + score.score.staffSpacing * 4;

			if (y <= score.score.topLineY - score.score.lineSpacing * 4) {
				tailX = score.score.topLineY + score.score.lineSpacing * 2;
				tailY = score.score.staffSpacing * 2;
			}
		}

		showLyric();
	}

	@Override
	final void setTie(byte direction) {
		// A direction of 0 picks the direction from bottomLineY: heads at or below it get 1 and
		// heads above it get 2. Nonzero values behave as in setBeamSide.
		if (direction == 0) {
			if (beat == 0) {
				if (score.noteLists[index + 1].isEmpty()) {
					if (y >= score.score.bottomLineY) {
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
			if (beat == 0) {
				if (score.noteLists[index + 1].isEmpty()) {
					stemDirection = direction;
				} else {
					stemDirection = 1;
				}
			} else {
				stemDirection = 2;
			}
		}

		if (stemDirection == 1) {
			tailX = y - score.score.lineSpacing * 3;
			tailY = height - score.score.staffSpacing * 3;

			if (y >= score.score.topLineY + score.score.lineSpacing * 7) {
				tailX = score.score.topLineY + score.score.lineSpacing * 2;
				tailY = score.score.staffSpacing * 2;
			}

		} else if (stemDirection == 2) {
			tailX = y + score.score.lineSpacing * 4;
			tailY = height + score.score.staffSpacing * 4;

			if (y <= score.score.topLineY - score.score.lineSpacing * 4) {
				tailX = score.score.topLineY + score.score.lineSpacing * 2;
				tailY = score.score.staffSpacing * 2;
			}
		}

		showLyric();
	}

	@Override
	final void setDuration(float noteY) {
		y = noteY;

		// Heads at or below topLineY + 3 half line spacings get direction 1, others get 2. setStemDirection
		// runs before flags is recomputed here.
		if (y >= score.score.topLineY + score.score.halfLineSpacing * 3) {
			setStemDirection((byte) 1);
		} else {
			setStemDirection((byte) 2);
		}
		flags = (byte) Math
				.round((y + score.score.halfLineSpacing - score.score.topLineY)
						/ score.score.halfLineSpacing);
		onAdded();
	}

	@Override
	final void setStemDirection(byte stemDirection) {
		this.stemDirection = stemDirection;

		if (this.stemDirection == 1) {
			tailX = y - score.score.lineSpacing * 3;
			tailY = height - score.score.staffSpacing * 3;

			if (y >= score.score.topLineY + score.score.lineSpacing * 7) {
				tailX = score.score.topLineY + score.score.lineSpacing * 2;
				tailY = score.score.staffSpacing * 2;
			}

		} else if (this.stemDirection == 2) {
			tailX = y + score.score.lineSpacing * 4;
			tailY = height + score.score.staffSpacing * 4;

			if (y <= score.score.topLineY - score.score.lineSpacing * 4) {
				tailX = score.score.topLineY + score.score.lineSpacing * 2;
				tailY = score.score.staffSpacing * 2;
			}
		}

		showLyric();
	}

	@Override
	final void layout() {
		ledgerLines = null;
		ledgerLinesVertical = null;
		// The row is flags / 2, and rows 0 to 4 get no ledger lines. Division truncates toward
		// zero, so flags -1 still maps to row 0.
		int currentRow = flags / 2;

		// ledger lines below the staff
		if (currentRow >= 5) {
			// Adds one line per row, from currentRow down to 5. flags 12 gives row 6, so lines at
			// topLineY + 6 and + 5 line spacings. Each entry is {left x, right x, y}; the vertical
			// entries use no origin.
			ledgerLines = new float[currentRow - 4][3];
			ledgerLinesVertical = new float[currentRow - 4][3];

			float ledgerX1 = x - 0.5f * NoteResources.staffSpace;
			float ledgerX2 = x + 1.5f * NoteResources.staffSpace;

			float ledgerY1 = width - 0.5f * NoteResources.staffSpaceY;
			float ledgerY2 = width + 1.5f * NoteResources.staffSpaceY;

			for (int i = 0; currentRow > 4; currentRow--, i++) {
				ledgerLines[i][0] = ledgerX1;
				ledgerLines[i][1] = ledgerX2;
				ledgerLines[i][2] = score.score.topLineY
						+ currentRow
						* score.score.lineSpacing;

				ledgerLinesVertical[i][0] = ledgerY1;
				ledgerLinesVertical[i][1] = ledgerY2;
				ledgerLinesVertical[i][2] = currentRow
						* score.score.staffSpacing;
			}
			// Returning skips the above-staff pass, so a note gets ledger lines on one side only.
			return;
		}

		// ledger lines above the staff
		currentRow = flags / 2;
		if (currentRow < 0) {
			// Adds one line per row from currentRow up to -1. flags -4 gives row -2, so lines at
			// topLineY - 2 and - 1 line spacings.
			ledgerLines = new float[Math.abs(currentRow)][3];
			ledgerLinesVertical = new float[Math.abs(currentRow)][3];

			float ledgerX1 = x - 0.5f * NoteResources.staffSpace;
			float ledgerX2 = x + 1.5f * NoteResources.staffSpace;

			float ledgerY1 = width - 0.5f * NoteResources.staffSpaceY;
			float ledgerY2 = width + 1.5f * NoteResources.staffSpaceY;

			for (int j = 0; currentRow < 0; currentRow++, j++) {
				ledgerLines[j][0] = ledgerX1;
				ledgerLines[j][1] = ledgerX2;
				ledgerLines[j][2] = score.score.topLineY
						+ currentRow
						* score.score.lineSpacing;

				ledgerLinesVertical[j][0] = ledgerY1;
				ledgerLinesVertical[j][1] = ledgerY2;
				ledgerLinesVertical[j][2] = currentRow
						* score.score.staffSpacing;
			}
		}
	}

	@Override
	final byte getTie() {
		return stemDirection;
	}

	@Override
	final float getX() {
		// For direction 1 this returns the smaller of the own and chord head tails, for direction
		// 2 the own tail, and for any other direction 0.
		return stemDirection == 1 ? (chordHead == null ? tailX
				: tailX <= chordHead.tailX ? tailX : chordHead.tailX)
				: stemDirection == 2 ? tailX : 0;
	}

	@Override
	final float getY() {
		return stemDirection == 1 ? (chordHead == null ? tailY
				: tailY <= chordHead.tailY ? tailY : chordHead.tailY)
				: stemDirection == 2 ? tailY : 0;
	}

	@Override
	final void setY(float newTailX) {
		tailX = newTailX;
		showLyric();
	}

	@Override
	final void setWidth(float newTailY) {
		tailY = newTailY;
	}

	@Override
	final void setFlipped(boolean state) {
		stemUp = state;
	}

	@Override
	final boolean isFlipped() {
		return stemUp;
	}

	@Override
	final void setHasSeconds(boolean state) {
		mirrored = state;
	}

	@Override
	final boolean isDotted() {
		return mirrored;
	}

	@Override
	final byte[] getData() {
		return subValues;
	}

	@Override
	final byte getDots() {
		return subCount;
	}

	final ScoreNote2 getHeadNote() {
		return chordHead;
	}

	@Override
	final void link(ScoreSymbol linkedNote) {
		chordHead = (ScoreNote2) linkedNote;
	}

	@Override
	final void setTied(boolean state) {
		hidden = state;
	}

	@Override
	final byte getMarking() {
		return dots;
	}

	@Override
	final void setMarking(byte value) {
		// Double dots are refused from noteValue 5 up, and noteValue 6 accepts only value 0 or
		// less. Notes with a beam never change here.
		if ((noteValue < 5 || value != 2)
				&& (noteValue != 6 || value <= 0) && beam == null) {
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
			if (stemState >= 0) {
				if (score.columnWidths[score.score.staffIndex] + duration
						- oldLength <= score.score.measureLength) {
					score.columnWidths[score.score.staffIndex] += duration
							- oldLength;
				} else {
					duration = oldLength;
					return;
				}
			}
			dots = value;
		}
	}

	@Override
	final void applyMarking(byte dotCount) {
		// Scales the current length with no checks, so it assumes length is still the undotted
		// value. Calling it twice compounds the scaling.
		if (dotCount == 1) {
			duration *= 1.5f;
			dots = dotCount;
		} else if (dotCount == 2) {
			duration *= 1.75f;
			dots = dotCount;
		}
	}

	@Override
	final void onAdded() {
		int clefLevel = 0;
		switch (score.score.noteSelected[index >> 1]) {
		case 1:
			clefLevel = 10 - flags;
			break;
		case 2:
			clefLevel = -2 - flags;
			break;
		case 4:
			clefLevel = 4 - flags;
			break;
		}

		// clefLevel is split into octave and step in base 7. Java division truncates toward zero,
		// so a negative level is normalized below. Level -3 gives quotient 0 and remainder -3, so
		// step becomes 4 and octave drops to 3.
		octave = (byte) (clefLevel / 7 + 4);
		step = (byte) (clefLevel % 7);

		if (step < 0) {
			step += 7;
		}

		// Only a negative level with a nonzero remainder borrows from the octave. Level -7 already
		// divides evenly, giving octave 3 and step 0.
		if (clefLevel < 0 && step != 0) {
			octave--;
		}
	}

	@Override
	final void onRemoved() {
		int position = 0;

		switch (score.score.noteSelected[bar]) {
		case 1:
			// Each formula inverts the matching onAdded case, so position equals the flags
			// value the note had. For line type 1, onAdded uses clefLevel = 10 - flags and (octave
			// - 4) * 7 + step = clefLevel. Solving gives flags = 38 - 7 * octave - step, which is
			// exactly (5 - octave) * 7 + 3 - step. Line types other than 1, 2 and 4 leave
			// position at 0.
			position = ((5 - octave) * 7 + 3 - step);
			break;
		case 2:
			position = ((3 - octave) * 7 + 5 - step);
			break;
		case 4:
			position = ((4 - octave) * 7 + 4 - step);
			break;
		}

		// This inverts the flags formula below, so the recomputed flags round-trips. With topLineY
		// 100 and halfLineSpacing 10, flags 4 gives y 130, and (130 + 10 - 100) / 10 is 4 again.
		y = ((position - 1) * score.score.halfLineSpacing + score.score.topLineY);
		flags = (byte) Math
				.round((y + score.score.halfLineSpacing - score.score.topLineY)
						/ score.score.halfLineSpacing);
		height = ((flags - 1) * score.score.halfStaffSpacing);
	}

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
		return markType;
	}

	@Override
	final void setAccidental(byte markType) {
		this.markType = markType;
	}

	@Override
	final byte getArticulation() {
		return articulation;
	}

	@Override
	final void setArticulation(byte articulation) {
		this.articulation = articulation;
	}

	@Override
	final boolean isSelected() {
		return topMark;
	}

	@Override
	final void setSelected(boolean state) {
		topMark = state;
	}

	@Override
	final void setGrace(boolean state) {
		bottomMark = state;
	}

	@Override
	final boolean isAccidentalShown() {
		return shifted;
	}

	@Override
	final void setAccidentalShown(boolean state) {
		shifted = state;
	}

	@Override
	final boolean isGrace() {
		return bottomMark;
	}

	@Override
	void showLyric() {
		// Marks sit half a line spacing above the stem end for direction 1, or above the head otherwise
		// (the chord head's, if any). Anything past topLineY is held at topLineY - halfLineSpacing -
		// markPadX. An accent takes precedence over a grace mark.
		if (topMark) {
			if (stemDirection == 1) {
				if (tailX > score.score.topLineY) {
					markOffsetX = score.score.topLineY
							- score.score.halfLineSpacing
							- NoteResources.markHeight;
					markOffsetY = -score.score.halfStaffSpacing
							- NoteResources.accentOffsetY;
				} else {
					markOffsetX = tailX - score.score.halfLineSpacing
							- NoteResources.markHeight;
					markOffsetY = tailY - score.score.halfStaffSpacing
							- NoteResources.accentOffsetY;
				}
			} else {
				if (chordHead == null) {
					if (y > score.score.topLineY) {
						markOffsetX = score.score.topLineY
								- score.score.halfLineSpacing
								- NoteResources.markHeight;
						markOffsetY = -score.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					} else {
						markOffsetX = y - score.score.halfLineSpacing
								- NoteResources.markHeight;
						markOffsetY = height - score.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					}
				} else {
					if (chordHead.y > score.score.topLineY) {
						markOffsetX = score.score.topLineY
								- score.score.halfLineSpacing
								- NoteResources.markHeight;
						markOffsetY = -score.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					} else {
						markOffsetX = chordHead.y - score.score.halfLineSpacing
								- NoteResources.markHeight;
						markOffsetY = chordHead.height - score.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					}
				}
			}
		} else if (bottomMark) {
			if (stemDirection == 1) {
				if (tailX > score.score.topLineY) {
					markOffsetX = score.score.topLineY
							- score.score.halfLineSpacing
							- NoteResources.markHeight;
					markOffsetY = -score.score.halfStaffSpacing
							- NoteResources.accentOffsetY;
				} else {
					markOffsetX = tailX - score.score.halfLineSpacing
							- NoteResources.markHeight;
					markOffsetY = tailY - score.score.halfStaffSpacing
							- NoteResources.accentOffsetY;
				}
			} else {
				if (chordHead == null) {
					if (y > score.score.topLineY) {
						markOffsetX = score.score.topLineY
								- score.score.halfLineSpacing
								- NoteResources.markHeight;
						markOffsetY = -score.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					} else {
						markOffsetX = y - score.score.halfLineSpacing
								- NoteResources.markHeight;
						markOffsetY = height - score.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					}
				} else {
					if (chordHead.y > score.score.topLineY) {
						markOffsetX = score.score.topLineY
								- score.score.halfLineSpacing
								- NoteResources.markHeight;
						markOffsetY = -score.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					} else {
						markOffsetX = chordHead.y - score.score.halfLineSpacing
								- NoteResources.markHeight;
						markOffsetY = chordHead.height - score.score.halfStaffSpacing
								- NoteResources.accentOffsetY;
					}
				}
			}
		}
	}

	@Override
	final byte getFingering() {
		return attachmentMode;
	}

	@Override
	final NoteItem[] getBeams() {
		return attachments;
	}

	@Override
	final void addBeam(byte mode, NoteItem attachment) {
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
				attachments[0] = attachments[1];
				attachments[1] = attachment;
			} else if (attachmentMode == 2) {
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
		return hidden;
	}

	@Override
	final byte getBeamLevel() {
		return beamLevel;
	}

	@Override
	final void setBeamLevel(byte value) {
		beamLevel = value;
	}

	@Override
	final BeamRenderer getNotations() {
		return beam;
	}

	@Override
	final void addNotation(byte level, BeamRenderer noteBeam) {
		beamLevel = level;
		beam = noteBeam;
	}

	@Override
	final ArrayList getChords() {
		return ties;
	}

	@Override
	final Slur[] getTies() {
		return endTies;
	}

	@Override
	final void setTies(Slur[] slurs) {
		endTies = slurs;
	}

	@Override
	public Object clone() {
		ScoreNote2 clonedNote = (ScoreNote2) super.clone();

		// subValues and attachments get their own arrays, and each attachment is cloned as well.
		if (subValues != null) {
			clonedNote.subValues = subValues.clone();
		}

		if (attachments != null) {
			clonedNote.attachments = attachments.clone();
			for (int i = 0; i < attachments.length; i++) {
				if (attachments[i] != null) {
					clonedNote.attachments[i] = (NoteItem) attachments[i]
							.clone();
				}
			}
		}

		// a slur is copied by its start note and picked up from the pending
		// list by its end note
		if (ties != null) {
			clonedNote.ties = new ArrayList();
			for (Slur slurItem : ties) {
				if (slurItem != null) {
					// The start note of a slur must be cloned before its end note. Otherwise the
					// end note finds no pending copy for that slur.
					if (slurItem.notes[0] == this) {
						Slur tieCopy = (Slur) slurItem.clone();
						tieCopy.notes[0] = clonedNote;
						UndoHistory.pendingNotes.add(tieCopy);
						clonedNote.ties.add(tieCopy);
					} else {
						// The first slur that does not start here collects every pending copy
						// ending on this note and removes it from the list. Later iterations then
						// find nothing, so no copy is added twice.
						Iterator iterator = UndoHistory.pendingNotes.iterator();
						while (iterator.hasNext()) {
							Slur tieCopy = (Slur) iterator.next();
							if (tieCopy.notes[1] == this) {
								tieCopy.notes[1] = clonedNote;
								clonedNote.ties.add(tieCopy);
								iterator.remove();
							}
						}
					}
				}
			}
		}

		if (endTies != null) {
			clonedNote.endTies = new Slur[2];
			for (int i = 0; i < 2; i++) {
				Slur tieItem = endTies[i];
				if (tieItem != null) {
					if (tieItem.notes[0] == this) {
						Slur linkCopy = (Slur) tieItem.clone();
						linkCopy.notes[0] = clonedNote;
						UndoHistory.pendingLinks.add(linkCopy);
						clonedNote.endTies[i] = linkCopy;
					} else {
						Iterator iterator = UndoHistory.pendingLinks.iterator();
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

		// the first note of a beam copies it; the following notes share that copy
		if (beam != null && !beam.notes.isEmpty()) {
			// The notes of a beam must be cloned in list order, with no other beam cloned in
			// between. Later notes reuse whatever copy currentSelection holds.
			if (beam.notes.get(0) == this) {
				clonedNote.beam = (BeamRenderer) beam.clone();
				UndoHistory.currentSelection = clonedNote.beam;
			} else {
				clonedNote.beam = UndoHistory.currentSelection;
			}
			clonedNote.beam.notes.set(beam.notes.indexOf(this), clonedNote);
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
