/*
 * Extends a score note with one extra bitmap shown in two views: the edit view at drawX and drawY,
 * and a score view at scoreSymbolX and scoreSymbolY. The constructor takes over an existing note,
 * moving its tie, slur and tuplet links to the new object, then setSymbolType loads bitmaps and
 * sizes from NoteResources statics. Positions come from updateDecorationX and updateDecorationY,
 * which read x, y, stemEndY, stemDirection, noteValue, chordTop and the score's spacings, so they
 * must run again after any of these or the type changes. The draw methods then only blit the
 * stored bitmaps at the stored coordinates.
 */
package com.fensanex.musiccomposerpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A note that also draws one extra symbol, chosen by a type from 1 to 9, using three bitmaps: main
 * for draw, alt for the six-argument draw and hover for drawSelected. setSymbolType picks the
 * bitmaps and sizes. scoreSymbolX is set only by updateDecorationX, and by updateDecorationY for
 * types 3 and 4. drawY and scoreSymbolY are set only by updateDecorationY.
 */
public class SymbolItem extends ScoreNote2 implements Cloneable
{
	/**
	 * Drawn by the five-argument draw after the note; for type 1, updateDecorationY swaps it by
	 * stemDirection after setSymbolType has set it.
	 */
	private Bitmap mainBitmap;
	/**
	 * Drawn alone, without the note, by the six-argument draw, at the same drawX and drawY as
	 * mainBitmap.
	 */
	private Bitmap altBitmap;
	/**
	 * Edit-view size used to center the symbol on the head horizontally and to lift its bottom
	 * edge above a reference; only setSymbolType sets these, and as ints they halve with
	 * truncation, so 15 gives 7.
	 */
	private int mainWidth, mainHeight;
	/**
	 * Top-left corner of mainBitmap and altBitmap. draw adds viewX to drawX only.
	 */
	private float drawX, drawY;
	/**
	 * Score-view bitmap drawn by drawSelected; for type 1 it is swapped together with mainBitmap.
	 */
	private Bitmap hoverBitmap;
	/**
	 * Computed from scoreX and scoreY in the same way drawX and drawY are computed from x and y,
	 * but with hover sizes and offsets.
	 */
	float scoreSymbolX, scoreSymbolY;
	/**
	 * Score-view counterparts of mainWidth and mainHeight, paired with hoverNoteHeadWidth,
	 * halfStaffSpacing and staffSpacing the way the main sizes pair with noteHeadWidth and the
	 * line spacings.
	 */
	private int hoverWidth, hoverHeight;
	/**
	 * Code every switch in this class dispatches on; a value outside 1 to 9 matches no case there,
	 * so bitmaps, sizes and positions stay as they were.
	 */
	byte type;

	/**
	 * Copies every field of source, then moves source's tie, slur and tuplet links onto this copy.
	 * Arrays and linked objects are shared rather than duplicated, so later changes to them are
	 * seen by both notes.
	 */
	SymbolItem(ScoreNote2 source, byte symbolType)
	{
		// x and y are copied before setSymbolType runs at the end, because types 1, 2 and 5 to 9
		// compute drawX from x there.
		this.measure = source.measure;
		this.bitmapMain = source.bitmapMain;
		this.bitmapAlt = source.bitmapAlt;
		this.bitmapExtra = source.bitmapExtra;
		this.noteValue = source.noteValue;
		this.staffPosition = source.staffPosition;
		this.x = source.x;
		this.y = source.y;
		this.scoreX = source.scoreX;
		this.scoreY = source.scoreY;
		this.slurs = source.slurs;
		this.endTies = source.endTies;
		this.tieState = source.tieState;
		this.index = source.index;
		this.voiceLayer = source.voiceLayer;
		this.voice = source.voice;
		this.start = source.start;
		this.duration = source.duration;
		this.offsetX = source.offsetX;
		this.scoreOffsetX = source.scoreOffsetX;
		this.flagUp = source.flagUp;
		this.scoreFlagUp = source.scoreFlagUp;
		this.flagDown = source.flagDown;
		this.scoreFlagDown = source.scoreFlagDown;
		this.flagUpMini = source.flagUpMini;
		this.flagDownMini = source.flagDownMini;
		this.downFlagHeight = source.downFlagHeight;
		this.scoreDownFlagHeight = source.scoreDownFlagHeight;
		this.chordState = source.chordState;
		this.chordTop = source.chordTop;
		this.step = source.step;
		this.octave = source.octave;
		this.alter = source.alter;
		this.accidental = source.accidental;
		this.dots = source.dots;
		this.beamCount = source.beamCount;
		this.beamStates = source.beamStates;
		this.tupletRole = source.tupletRole;
		this.tuplet = source.tuplet;
		this.hasAccent = source.hasAccent;
		this.hasFermata = source.hasFermata;
		this.markY = source.markY;
		this.scoreMarkY = source.scoreMarkY;
		this.stemDirection = source.stemDirection;
		this.stemEndY = source.stemEndY;
		this.scoreStemEndY = source.scoreStemEndY;
		this.ledgerLines = source.ledgerLines;
		this.scoreLedgerLines = source.scoreLedgerLines;
		this.normalSide = source.normalSide;
		this.mirrored = source.mirrored;
		this.beamed = source.beamed;
		// Point ties, slurs and the tuplet at this copy instead of the original note
		if (source.endTies != null)
		{
			if (source.endTies[0] != null)
			{
				// endTies[0] is rewritten at notes[0] and endTies[1] at notes[1], whichever end
				// held source.
				source.endTies[0].notes[0] = this;
			}
			if (source.endTies[1] != null)
			{
				source.endTies[1].notes[1] = this;
			}
		}
		
		if (source.slurs != null)
		{
			// The slur objects are edited in place, so source, which still holds the same list,
			// stays attached to slurs whose endpoints now name this copy.
			for (Slur slur : source.slurs)
			{
				// A slur whose notes[0] is not source gets this copy in notes[1].
				if (slur.notes[0] == source)
					slur.notes[0] = this;
				else
					slur.notes[1] = this;
			}
		}

		if (source.tuplet != null)
		{
			// source must be in its tuplet's notes list. Otherwise indexOf returns -1 and set
			// throws IndexOutOfBoundsException.
			source.tuplet.notes.set(source.tuplet.notes.indexOf(source), this);
		}
		// On a new object drawY, scoreSymbolX and scoreSymbolY are still 0, and so is drawX for
		// types 3 and 4, until updateDecorationX and updateDecorationY run.
		this.setSymbolType(symbolType);
	}

	/**
	 * Applies the value through ScoreNote2.applyValue first, then picks the symbol bitmaps and
	 * sizes again for symbolType.
	 */
	final void setTypes(byte value, byte symbolType)
	{
		// Positions are not refreshed here, and setSymbolType puts type 1 back on its normal
		// bitmaps, so updateDecorationY must run afterwards for a stemDirection 1 note to show its
		// swapped bitmaps again.
		super.applyValue(value);
		this.setSymbolType(symbolType);
	}

	/**
	 * Only bitmaps, sizes and, for types 1, 2 and 5 to 9, the centered drawX are set here; types 3
	 * and 4 leave drawX to the update methods because their X depends on noteValue and
	 * stemDirection, and no type sets scoreSymbolX or any Y.
	 */
	@Override
	final void setSymbolType(byte symbolType)
	{
		this.type = symbolType;
		switch (this.type)
		{
			case 1:
				this.mainBitmap = NoteResources.staccatissimoBitmap;
				this.altBitmap = NoteResources.staccatissimoAltBitmap;
				this.mainWidth = NoteResources.staccatissimoWidth;
				this.mainHeight = NoteResources.staccatissimoHeight;
				// Centers the symbol over the head: x 100, noteHeadWidth 20 and mainWidth 14 give
				// 100 + 10 - 7 = 103, so both centers meet at 110.
				this.drawX = this.x + NoteResources.noteHeadWidth/ 2 - this.mainWidth / 2;
				this.hoverBitmap = NoteResources.staccatissimoHoverBitmap;
				this.hoverWidth = NoteResources.staccatissimoHoverWidth;
				this.hoverHeight = NoteResources.staccatissimoHoverHeight;
				break;
			case 2:
				this.mainBitmap = NoteResources.staccatoBitmap;
				this.altBitmap = NoteResources.staccatoAltBitmap;
				// Square symbol: width and height are both twice staccatoRadius, so a radius of 7
				// gives 14 by 14.
				this.mainWidth = NoteResources.staccatoRadius << 1;
				this.mainHeight = this.mainWidth;
				this.drawX = this.x + NoteResources.noteHeadWidth/ 2 - this.mainWidth / 2;
				this.hoverBitmap = NoteResources.staccatoHoverBitmap;
				// The hover size is also square, at twice staccatoHoverRadius.
				this.hoverWidth = NoteResources.staccatoHoverRadius << 1;
				this.hoverHeight = this.hoverWidth;
				break;
			// No drawX is set for type 3 or type 4, so drawX keeps whatever value it held before.
			case 3:
				this.mainBitmap = NoteResources.tremolo1Bitmap;
				this.altBitmap = NoteResources.tremolo1AltBitmap;
				this.mainWidth = NoteResources.tremolo1Width;
				this.mainHeight = NoteResources.tremolo1Height;
				this.hoverBitmap = NoteResources.tremolo1HoverBitmap;
				this.hoverWidth = NoteResources.tremolo1HoverWidth;
				this.hoverHeight = NoteResources.tremolo1HoverHeight;

				break;
			case 4:
				this.mainBitmap = NoteResources.tremolo2Bitmap;
				this.altBitmap = NoteResources.tremolo2AltBitmap;
				this.mainWidth = NoteResources.tremolo2Width;
				this.mainHeight = NoteResources.tremolo2Height;
				this.hoverBitmap = NoteResources.tremolo2HoverBitmap;
				this.hoverWidth = NoteResources.tremolo2HoverWidth;
				this.hoverHeight = NoteResources.tremolo2HoverHeight;

				break;
			case 5:
				this.mainBitmap = NoteResources.trillBitmap;
				this.altBitmap = NoteResources.trillAltBitmap;
				this.mainWidth = NoteResources.trillWidth;
				this.mainHeight = NoteResources.trillHeight;
				this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
				this.hoverBitmap = NoteResources.trillHoverBitmap;
				this.hoverWidth = NoteResources.trillHoverWidth;
				this.hoverHeight = NoteResources.trillHoverHeight;

				break;
			case 6:
				this.mainBitmap = NoteResources.mordentBitmap;
				this.altBitmap = NoteResources.mordentAltBitmap;
				this.mainWidth = NoteResources.mordentWidth;
				this.mainHeight = NoteResources.mordentHeight;
				this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
				this.hoverBitmap = NoteResources.mordentHoverBitmap;
				this.hoverWidth = NoteResources.mordentHoverWidth;
				this.hoverHeight = NoteResources.mordentHoverHeight;

				break;
			case 7:
				this.mainBitmap = NoteResources.invertedMordentBitmap;
				this.altBitmap = NoteResources.invertedMordentAltBitmap;
				this.mainWidth = NoteResources.invertedMordentWidth;
				this.mainHeight = NoteResources.invertedMordentHeight;
				this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
				this.hoverBitmap = NoteResources.invertedMordentHoverBitmap;
				this.hoverWidth = NoteResources.invertedMordentHoverWidth;
				this.hoverHeight = NoteResources.invertedMordentHoverHeight;

				break;
			case 8:
				this.mainBitmap = NoteResources.turnBitmap;
				this.altBitmap = NoteResources.turnAltBitmap;
				this.mainWidth = NoteResources.turnWidth;
				this.mainHeight = NoteResources.turnHeight;
				this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
				this.hoverBitmap = NoteResources.turnHoverBitmap;
				this.hoverWidth = NoteResources.turnHoverWidth;
				this.hoverHeight = NoteResources.turnHoverHeight;

				break;
			case 9:
				this.mainBitmap = NoteResources.invertedTurnBitmap;
				this.altBitmap = NoteResources.invertedTurnAltBitmap;
				this.mainWidth = NoteResources.invertedTurnWidth;
				this.mainHeight = NoteResources.invertedTurnHeight;
				this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
				this.hoverBitmap = NoteResources.invertedTurnHoverBitmap;
				this.hoverWidth = NoteResources.invertedTurnHoverWidth;
				this.hoverHeight = NoteResources.invertedTurnHoverHeight;

				break;
		}

	}

	/**
	 * Recomputes both X positions from x and scoreX with the sizes setSymbolType chose; a type
	 * outside 1 to 9 leaves both unchanged.
	 */
	@Override
	final void updateDecorationX()
	{
		switch (this.type)
		{
			// Types 1, 2 and 5 to 9 use setSymbolType's centered formula and add the score-view X
			// that setSymbolType leaves out, built the same way from scoreX, hoverNoteHeadWidth
			// and hoverWidth.
			case 1:
				this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
				this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth / 2 - this.hoverWidth/ 2;
				break;
			case 2:
				this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
				this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth / 2 - this.hoverWidth/ 2;
				break;
			case 3:
				// For noteValue above 1, the symbol is centered on one vertical edge of the head:
				// the right edge x + noteHeadWidth for stemDirection 1, the left edge x otherwise.
				// For example, x 100, noteHeadWidth 20 and mainWidth 10 give 115 or 95, while
				// noteValue 1 or less centers it at 105.
				if (this.noteValue > 1)
				{
					if (this.stemDirection == 1)
					{
						this.drawX = this.x + NoteResources.noteHeadWidth - this.mainWidth/ 2;
						this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth - this.hoverWidth/ 2;
					}
					else
					{
						this.drawX = this.x - this.mainWidth/ 2;
						this.scoreSymbolX = this.scoreX - this.hoverWidth / 2;
					}
				}
				else
				{
					this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
					this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth / 2 - this.hoverWidth/ 2;
				}

				break;
			case 4:

				// Same horizontal rule as type 3, with type 4's own widths.
				if (this.noteValue > 1)
				{
					if (this.stemDirection == 1)
					{
						this.drawX = this.x + NoteResources.noteHeadWidth - this.mainWidth/ 2;
						this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth - this.hoverWidth/ 2;
					}
					else
					{
						this.drawX = this.x - this.mainWidth/ 2;
						this.scoreSymbolX = this.scoreX - this.hoverWidth / 2;
					}
				}
				else
				{
					this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
					this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth / 2 - this.hoverWidth/ 2;
				}

				break;
			case 5:
				this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
				this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth / 2 - this.hoverWidth/ 2;

				break;
			case 6:
				this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
				this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth / 2 - this.hoverWidth/ 2;

				break;
			case 7:
				this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
				this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth / 2 - this.hoverWidth/ 2;

				break;
			case 8:
				this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
				this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth / 2 - this.hoverWidth/ 2;

				break;
			case 9:
				this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
				this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth / 2 - this.hoverWidth/ 2;

				break;
		}
	}

	/**
	 * Every branch that sets a position reads measure.score, so measure and its score must be
	 * non-null; types 1, 3 and 4 also change state besides drawY and scoreSymbolY, and a type
	 * outside 1 to 9 changes nothing.
	 */
	@Override
	final void updateDecorationY()
	{
		switch (this.type)
		{
			case 1:
				// Type 1 swaps bitmaps by stem direction. With stemDirection 1, it uses the up
				// bitmaps at y + 3 × halfLineSpacing. Otherwise it returns to the normal bitmaps, with the
				// bottom edge halfLineSpacing above y, or above chordTop.y when chordTop is set.
				if (this.stemDirection == 1)
				{
					// Only the bitmaps are swapped; mainHeight and hoverHeight keep the values
					// setSymbolType chose, and no X is recomputed here.
					this.mainBitmap = NoteResources.staccatissimoUpBitmap;
					this.altBitmap = NoteResources.staccatissimoUpAltBitmap;
					// For example, y 100 and halfLineSpacing 4 put the top edge at 112, below y
					// since canvas y grows downward; chordTop is not consulted in this direction.
					this.drawY = this.y + this.measure.score.halfLineSpacing * 3.0F;
					this.hoverBitmap = NoteResources.staccatissimoUpHoverBitmap;
					this.scoreSymbolY = this.scoreY + this.measure.score.halfStaffSpacing * 3.0F;

				}
				else
				{
					this.mainBitmap = NoteResources.staccatissimoBitmap;
					this.altBitmap = NoteResources.staccatissimoAltBitmap;
					this.hoverBitmap = NoteResources.staccatissimoHoverBitmap;

					if (this.chordTop == null)
					{
						this.drawY = this.y - this.measure.score.halfLineSpacing - this.mainHeight;
						this.scoreSymbolY = this.scoreY - this.measure.score.halfStaffSpacing - this.hoverHeight;
					}
					else
					{
						this.drawY = this.chordTop.y - this.measure.score.halfLineSpacing - this.mainHeight;
						this.scoreSymbolY = this.chordTop.scoreY - this.measure.score.halfStaffSpacing - this.hoverHeight;
					}

				}

				break;
			case 2:

				// Type 2 uses type 1's offsets but never swaps bitmaps. With stemDirection other
				// than 1, y 100, halfLineSpacing 4 and mainHeight 14 give drawY 100 - 4 - 14 = 82,
				// so the bottom edge sits 4 above y.
				if (this.stemDirection == 1)
				{
					this.drawY = this.y + this.measure.score.halfLineSpacing * 3.0F;
					this.scoreSymbolY = this.scoreY + this.measure.score.halfStaffSpacing * 3.0F;

				}
				else
				{
					if (this.chordTop == null)
					{
						this.drawY = this.y - this.measure.score.halfLineSpacing - this.mainHeight;
						this.scoreSymbolY = this.scoreY - this.measure.score.halfStaffSpacing - this.hoverHeight;
					}
					else
					{
						this.drawY = this.chordTop.y - this.measure.score.halfLineSpacing - this.mainHeight;
						this.scoreSymbolY = this.chordTop.scoreY - this.measure.score.halfStaffSpacing - this.hoverHeight;
					}
				}

				break;
			case 3:
				// This X block repeats updateDecorationX for type 3, so calling only this method
				// also refreshes drawX and scoreSymbolX.
				if (this.noteValue > 1)
				{
					if (this.stemDirection == 1)
					{
						this.drawX = this.x + NoteResources.noteHeadWidth - this.mainWidth/ 2;
						this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth - this.hoverWidth/ 2;
					}
					else
					{
						this.drawX = this.x - this.mainWidth/ 2;
						this.scoreSymbolX = this.scoreX - this.hoverWidth / 2;
					}
				}
				else
				{
					this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
					this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth / 2 - this.hoverWidth/ 2;
				}

				// The vertical gap from the tail grows with noteValue. For example, noteValue 5,
				// tail 200 and lineSpacing 8 give drawY 216 with stemDirection 1. In the other
				// direction, the bottom edge sits that gap above the note's own stemEndY, so
				// chordTop is used only with stemDirection 1. A noteValue above 6 leaves drawY
				// and scoreSymbolY unchanged.
				if (this.stemDirection == 1)
				{
					if (this.noteValue <= 3)
					{
						// The ternary measures from chordTop's tail when it exists, so notes
						// sharing one chordTop with stemDirection 1 get the same drawY.
						this.drawY = (this.chordTop == null ? this.stemEndY : this.chordTop.stemEndY) + this.measure.score.lineSpacing;
						this.scoreSymbolY = (this.chordTop == null ? this.scoreStemEndY : this.chordTop.scoreStemEndY) + this.measure.score.staffSpacing;
					}
					else if (this.noteValue == 4)
					{
						this.drawY = (this.chordTop == null ? this.stemEndY : this.chordTop.stemEndY) + this.measure.score.lineSpacing * 1.5F;
						this.scoreSymbolY = (this.chordTop == null ? this.scoreStemEndY : this.chordTop.scoreStemEndY) + this.measure.score.staffSpacing * 1.5F;

					}
					else if (this.noteValue == 5)
					{
						this.drawY = (this.chordTop == null ? this.stemEndY : this.chordTop.stemEndY) + this.measure.score.lineSpacing * 2.0F;
						this.scoreSymbolY = (this.chordTop == null ? this.scoreStemEndY : this.chordTop.scoreStemEndY) + this.measure.score.staffSpacing * 2.0F;

					}
					else if (this.noteValue == 6)
					{
						// noteValue 6 with stemDirection 1 is the only case using 2.2; lineSpacing
						// 10 then adds 22.
						this.drawY = (this.chordTop == null ? this.stemEndY : this.chordTop.stemEndY) + this.measure.score.lineSpacing * 2.2F;
						this.scoreSymbolY = (this.chordTop == null ? this.scoreStemEndY : this.chordTop.scoreStemEndY) + this.measure.score.staffSpacing * 2.2F;
					}
				}
				else
				{
					// Worked case: stemEndY 100, lineSpacing 8, mainHeight 10 and noteValue 4 give
					// 100 - 12 - 10 = 78. In this direction noteValue 6 uses a factor of 2.0, not
					// the 2.2 used with stemDirection 1.
					if (this.noteValue <= 3)
					{
						this.drawY = this.stemEndY - this.measure.score.lineSpacing - this.mainHeight;
						this.scoreSymbolY = this.scoreStemEndY - this.measure.score.staffSpacing - this.hoverHeight;
					}
					else if (this.noteValue == 4)
					{
						this.drawY = this.stemEndY - this.measure.score.lineSpacing * 1.5F - this.mainHeight;
						this.scoreSymbolY = this.scoreStemEndY - this.measure.score.staffSpacing * 1.5F - this.hoverHeight;

					}
					else if (this.noteValue == 5)
					{
						this.drawY = this.stemEndY - this.measure.score.lineSpacing * 2.0F - this.mainHeight;
						this.scoreSymbolY = this.scoreStemEndY - this.measure.score.staffSpacing * 2.0F - this.hoverHeight;

					}
					else if (this.noteValue == 6)
					{
						this.drawY = this.stemEndY - this.measure.score.lineSpacing * 2.0F - this.mainHeight;
						this.scoreSymbolY = this.scoreStemEndY - this.measure.score.staffSpacing * 2.0F - this.hoverHeight;
					}
				}

				break;
			case 4:

				// Same X rule as type 3, with type 4's own widths, repeated here so this method
				// alone refreshes X as well.
				if (this.noteValue > 1)
				{
					if (this.stemDirection == 1)
					{
						this.drawX = this.x + NoteResources.noteHeadWidth - this.mainWidth/ 2;
						this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth - this.hoverWidth/ 2;
					}
					else
					{
						this.drawX = this.x - this.mainWidth/ 2;
						this.scoreSymbolX = this.scoreX - this.hoverWidth / 2;
					}
				}
				else
				{
					this.drawX = this.x + NoteResources.noteHeadWidth / 2 - this.mainWidth/ 2;
					this.scoreSymbolX = this.scoreX + NoteResources.hoverNoteHeadWidth / 2 - this.hoverWidth/ 2;
				}

				// Type 4 uses 1.5 × halfLineSpacing for noteValue up to 3, and lineSpacing factors above
				// that.
				if (this.stemDirection == 1)
				{
					// Above noteValue 3, stemDirection 1 adds lineSpacing × 1.1 for 4 and
					// lineSpacing × 1.5 for 5 and 6. For example, tail 200, lineSpacing 8 and
					// noteValue 4 give 208.8, and halfLineSpacing 4 with noteValue 2 gives 206.
					if (this.noteValue <= 3)
					{
						this.drawY = (this.chordTop == null ? this.stemEndY : this.chordTop.stemEndY) + this.measure.score.halfLineSpacing * 1.5F;
						this.scoreSymbolY = (this.chordTop == null ? this.scoreStemEndY : this.chordTop.scoreStemEndY) + this.measure.score.halfStaffSpacing * 1.5F;
					}
					else if (this.noteValue == 4)
					{
						this.drawY = (this.chordTop == null ? this.stemEndY : this.chordTop.stemEndY) + this.measure.score.lineSpacing * 1.1F;
						this.scoreSymbolY = (this.chordTop == null ? this.scoreStemEndY : this.chordTop.scoreStemEndY) + this.measure.score.staffSpacing * 1.1F;

					}
					else if (this.noteValue == 5)
					{
						this.drawY = (this.chordTop == null ? this.stemEndY : this.chordTop.stemEndY) + this.measure.score.lineSpacing * 1.5F;
						this.scoreSymbolY = (this.chordTop == null ? this.scoreStemEndY : this.chordTop.scoreStemEndY) + this.measure.score.staffSpacing * 1.5F;

					}
					else if (this.noteValue == 6)
					{
						this.drawY = (this.chordTop == null ? this.stemEndY : this.chordTop.stemEndY) + this.measure.score.lineSpacing * 1.5F;
						this.scoreSymbolY = (this.chordTop == null ? this.scoreStemEndY : this.chordTop.scoreStemEndY) + this.measure.score.staffSpacing * 1.5F;
					}
				}
				else
				{
					// In this direction noteValue 4 uses one full lineSpacing rather than 1.1, and
					// the bottom edge is measured from the note's own stemEndY even when chordTop
					// is set. Values above 6 leave both Y fields unchanged.
					if (this.noteValue <= 3)
					{
						this.drawY = this.stemEndY - this.measure.score.halfLineSpacing * 1.5F - this.mainHeight;
						this.scoreSymbolY = this.scoreStemEndY - this.measure.score.halfStaffSpacing * 1.5F - this.hoverHeight;
					}
					else if (this.noteValue == 4)
					{
						this.drawY = this.stemEndY - this.measure.score.lineSpacing - this.mainHeight;
						this.scoreSymbolY = this.scoreStemEndY - this.measure.score.staffSpacing - this.hoverHeight;

					}
					else if (this.noteValue == 5)
					{
						this.drawY = this.stemEndY - this.measure.score.lineSpacing * 1.5F - this.mainHeight;
						this.scoreSymbolY = this.scoreStemEndY - this.measure.score.staffSpacing * 1.5F - this.hoverHeight;

					}
					else if (this.noteValue == 6)
					{
						this.drawY = this.stemEndY - this.measure.score.lineSpacing * 1.5F - this.mainHeight;
						this.scoreSymbolY = this.scoreStemEndY - this.measure.score.staffSpacing * 1.5F - this.hoverHeight;
					}
				}

				break;
			case 5:
				// Types 5 to 9 place the bottom edge halfLineSpacing above a reference point. The
				// reference is stemEndY when stemDirection is 1, otherwise y of the note or of
				// chordTop. A reference past topLineY is clamped to topLineY, so drawY never exceeds
				// topLineY - halfLineSpacing - mainHeight. For example, topLineY 40, stemEndY 55,
				// halfLineSpacing 5 and mainHeight 10 give 25. The clamped scoreSymbolY takes 0 as its reference.
				if (this.stemDirection == 1)
				{
					if (this.stemEndY > this.measure.score.topLineY)
					{
						this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
						this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
					}
					else
					{
						this.drawY = this.stemEndY - this.measure.score.halfLineSpacing - this.mainHeight;
						this.scoreSymbolY = this.scoreStemEndY - this.measure.score.halfStaffSpacing - this.hoverHeight;
					}
				}
				else
				{
					if (this.chordTop == null)
					{
						if (this.y > this.measure.score.topLineY)
						{
							this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
						else
						{
							this.drawY = this.y - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = this.scoreY - this.measure.score.halfStaffSpacing - this.hoverHeight;

						}
					}
					else
					{

						if (this.chordTop.y > this.measure.score.topLineY)
						{
							this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
						else
						{
							this.drawY = this.chordTop.y - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = this.chordTop.scoreY - this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
					}

				}

				break;
			// Types 6 to 9 repeat type 5's placement exactly; only the mainHeight and hoverHeight
			// from setSymbolType differ, and those set how far the top edge sits above the
			// reference.
			case 6:
				if (this.stemDirection == 1)
				{
					if (this.stemEndY > this.measure.score.topLineY)
					{
						this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
						this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
					}
					else
					{
						this.drawY = this.stemEndY - this.measure.score.halfLineSpacing - this.mainHeight;
						this.scoreSymbolY = this.scoreStemEndY - this.measure.score.halfStaffSpacing - this.hoverHeight;
					}
				}
				else
				{
					if (this.chordTop == null)
					{
						if (this.y > this.measure.score.topLineY)
						{
							this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
						else
						{
							this.drawY = this.y - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = this.scoreY - this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
					}
					else
					{

						if (this.chordTop.y > this.measure.score.topLineY)
						{
							this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
						else
						{
							this.drawY = this.chordTop.y - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = this.chordTop.scoreY - this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
					}

				}
				break;
			case 7:

				if (this.stemDirection == 1)
				{
					if (this.stemEndY > this.measure.score.topLineY)
					{
						this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
						this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
					}
					else
					{
						this.drawY = this.stemEndY - this.measure.score.halfLineSpacing - this.mainHeight;
						this.scoreSymbolY = this.scoreStemEndY - this.measure.score.halfStaffSpacing - this.hoverHeight;
					}
				}
				else
				{
					if (this.chordTop == null)
					{
						if (this.y > this.measure.score.topLineY)
						{
							this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
						else
						{
							this.drawY = this.y - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = this.scoreY - this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
					}
					else
					{

						if (this.chordTop.y > this.measure.score.topLineY)
						{
							this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
						else
						{
							this.drawY = this.chordTop.y - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = this.chordTop.scoreY - this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
					}

				}

				break;
			case 8:
				if (this.stemDirection == 1)
				{
					if (this.stemEndY > this.measure.score.topLineY)
					{
						this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
						this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
					}
					else
					{
						this.drawY = this.stemEndY - this.measure.score.halfLineSpacing - this.mainHeight;
						this.scoreSymbolY = this.scoreStemEndY - this.measure.score.halfStaffSpacing - this.hoverHeight;
					}
				}
				else
				{
					if (this.chordTop == null)
					{
						if (this.y > this.measure.score.topLineY)
						{
							this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
						else
						{
							this.drawY = this.y - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = this.scoreY - this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
					}
					else
					{

						if (this.chordTop.y > this.measure.score.topLineY)
						{
							this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
						else
						{
							this.drawY = this.chordTop.y - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = this.chordTop.scoreY - this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
					}

				}
				break;
			case 9:
				if (this.stemDirection == 1)
				{
					if (this.stemEndY > this.measure.score.topLineY)
					{
						this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
						this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
					}
					else
					{
						this.drawY = this.stemEndY - this.measure.score.halfLineSpacing - this.mainHeight;
						this.scoreSymbolY = this.scoreStemEndY - this.measure.score.halfStaffSpacing - this.hoverHeight;
					}
				}
				else
				{
					if (this.chordTop == null)
					{
						if (this.y > this.measure.score.topLineY)
						{
							this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
						else
						{
							this.drawY = this.y - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = this.scoreY - this.measure.score.halfStaffSpacing - this.hoverHeight;

						}
					}
					else
					{

						if (this.chordTop.y > this.measure.score.topLineY)
						{
							this.drawY = this.measure.score.topLineY - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = -this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
						else
						{
							this.drawY = this.chordTop.y - this.measure.score.halfLineSpacing - this.mainHeight;
							this.scoreSymbolY = this.chordTop.scoreY - this.measure.score.halfStaffSpacing - this.hoverHeight;
						}
					}

				}
				break;
		}

	}

	@Override
	final void draw(Canvas canvas, float viewX, Paint paint, Paint stemPaint, Paint ledgerPaint)
	{
		// The note is drawn first so the symbol lies over it. viewX shifts the symbol only
		// horizontally.
		super.draw(canvas, viewX, paint, stemPaint, ledgerPaint);

		// viewX is added per call, so drawX itself stays in unshifted coordinates and need not be
		// recomputed on scrolling.
		canvas.drawBitmap(this.mainBitmap, this.drawX + viewX, this.drawY, paint);

	}
	
	/**
	 * Draws only the alternate bitmap, without calling the superclass, so the note itself is not
	 * painted; stemPaint, ledgerPaint and part go unused here.
	 */
	@Override
	final void draw(Canvas canvas, float viewX, Paint paint, Paint stemPaint, Paint ledgerPaint, int part)
	{
		canvas.drawBitmap(this.altBitmap, this.drawX+viewX, this.drawY, paint);

	}

	@Override
	final byte getSymbolType()
	{
		// The symbol type last set by setSymbolType.
		return this.type;
	}
	
	@Override
	final void drawSelected(Canvas canvas, float viewX, Paint paint, Paint stemPaint, Paint ledgerPaint)
	{
		// The note's score-view form is drawn first, then the hover bitmap, shifted horizontally by
		// viewX.
		super.drawSelected(canvas, viewX, paint, stemPaint, ledgerPaint);
		canvas.drawBitmap(this.hoverBitmap, this.scoreSymbolX+viewX, this.scoreSymbolY, paint);
	}

	/**
	 * The cast succeeds only if the superclass clone returns an object of this runtime class.
	 */
	@Override
	public Object clone()
	{
		// Unlike the constructor, this method does not move tie, slur or tuplet links onto the clone.
		return (SymbolItem)super.clone();
	}
	
}
