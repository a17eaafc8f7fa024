/*
 * Positions and draws a wedge-shaped mark of two straight lines for one voice, running from a
 * start anchor row to an end anchor row. It draws in a main layout and an alt layout, along with
 * selection and hover boxes and a hit test. computePositions turns offsets and noteRefs into
 * startOffset, endOffset and yTop. computeLayout then maps those to startOffsetAlt, endOffsetAlt
 * and scoreYTop, so it must run afterwards. The draw methods add row offsetX values and, when the
 * anchors differ, sum the widths of the rows between them in owner.columns. The static band sizes
 * are shared by every instance, and drawConnector stores its offset for drawHighlighted.
 */
package com.fensanex.musiccomposerpro;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ListIterator;

public final class SlurRenderer implements Cloneable {
	/**
	 * Index 0 is the start row and index 1 the end row. When both are the same object the wedge is
	 * drawn within one row; otherwise the rows between them in owner.columns are summed.
	 */
	StaffRow anchors[];
	/**
	 * Start and end notes. A null entry is handled only on the negative-offset path, which
	 * measures back from the last note in that row's voice list.
	 */
	ScoreSymbol noteRefs[];
	byte kind;
	/**
	 * One value per end. A non-negative value is scaled by the note's offsetX / duration and added
	 * to noteRefs[i].x, while a negative value counts back from the end of a preceding note.
	 */
	float offsets[];
	/**
	 * Shared by every instance and written only through setLayoutValues.
	 */
	static public float wedgeHeight;
	static public float scoreWedgeHeight;
	static public float wedgeBaseY;
	int visiblePart;
	/**
	 * selected picks activeRectPaint in drawBody. hovered is set by hitTest, cleared on clone, and
	 * adds the hover rectangle underneath.
	 */
	boolean selected;
	boolean hovered;
	/**
	 * Indexes filledDurations and columnStarts directly, but noteLists as voice << 1.
	 */
	int voice;
	/**
	 * Main-layout positions measured from the start and end rows' own offsetX; computeLayout maps
	 * them to the Alt pair.
	 */
	float startOffset;
	float endOffset;
	float yTop;
	float startOffsetAlt;
	float endOffsetAlt;
	float scoreYTop;
	int noteListIndices[];
	float anchorXs[];
	boolean hasStop;
	byte direction;
	/**
	 * Written by drawConnector and read by drawHighlighted; 0 means the start row's offsetX is
	 * used instead.
	 */
	private float dragOffset;
	/**
	 * Supplies columns, topLineY, lineSpacing, staffSpacing and deleteMode.
	 */
	ScoreTouchHandler owner;

	/**
	 * noteRefs and offsets are not set here and must be assigned before computePositions reads
	 * them.
	 */
	SlurRenderer(ScoreTouchHandler handler, byte direction, StaffRow startRow, StaffRow endRow, int voiceIndex)
	{
		anchors = new StaffRow[2];
		dragOffset = 0.0F;
		owner = handler;
		this.direction = direction;
		anchors[0] = startRow;
		anchors[1] = endRow;
		voice = voiceIndex;
	}

	/**
	 * Changing these affects every instance, but yTop and scoreYTop only follow on the next
	 * computePositions and computeLayout.
	 */
	static void setLayoutValues(float layout, float layoutAlt, float baseY)
	{
		wedgeHeight = layout;
		scoreWedgeHeight = layoutAlt;
		wedgeBaseY = baseY;
	}

	/**
	 * Fills startOffset, endOffset and yTop from offsets and noteRefs, choosing one of four cases
	 * for each end; computeLayout depends on these results.
	 */
	final void computePositions()
	{
		if (offsets[0] >= 0.0F)
		{
			// Non-negative offset: x 40, duration 4, offsetX 20 and offset 1 give 40 + 1 / 4 * 20
			// = 45. This branch reads noteRefs[0], so it must not be null here.
			startOffset = noteRefs[0].x + (offsets[0] / noteRefs[0].duration) * noteRefs[0].offsetX;
		} else if (noteRefs[0] == null)
		{
			// voice << 1 picks the even list for this voice, so voice 2 reads noteLists[4]. A
			// negative offset counts back from the end of the last note: length 4 with offset -1
			// gives 3/4 of offsetX.
			ScoreSymbol lastNote = (ScoreSymbol) anchors[0].noteLists[voice << 1].getLast();
			startOffset = lastNote.x + ((lastNote.duration + offsets[0]) / lastNote.duration) * lastNote.offsetX;
		} else if (noteRefs[0] != noteRefs[0].measure.noteLists[noteRefs[0].index].getFirst())
		{
			// This branch uses noteRefs[0].index as the list index directly, not voice << 1.
			ListIterator noteIterator = noteRefs[0].measure.noteLists[noteRefs[0].index].listIterator();
			ScoreSymbol previousNote = null;
			while (noteIterator.hasNext())
			{
				if (noteIterator.next() == noteRefs[0])
				{
					noteIterator.previous();
					break;
				}
			}

			// Walk back to the nearest preceding note that has a stem
			while (noteIterator.hasPrevious())
			{
				previousNote = (ScoreSymbol) noteIterator.previous();
				if (previousNote.getChordState() >= 0)
				{
					break;
				}
			}

			// previousNote is never null here, because another note precedes noteRefs[0] in the
			// list. If none of those notes is counted, the walk ends on the list's first element.
			startOffset = previousNote.x + ((previousNote.duration + offsets[0]) / previousNote.duration) * previousNote.offsetX;
		} else
		{
			// Negative offset with noteRefs[0] first in its list: no earlier note exists, so the
			// start is noteRefs[0].x itself.
			startOffset = noteRefs[0].x;
		}
		// The end is resolved the same four ways from offsets[1], noteRefs[1] and anchors[1].
		if (offsets[1] >= 0.0F)
		{
			endOffset = noteRefs[1].x + (offsets[1] / noteRefs[1].duration) * noteRefs[1].offsetX;
		} else if (noteRefs[1] == null)
		{
			ScoreSymbol lastNote = (ScoreSymbol) anchors[1].noteLists[voice << 1].getLast();
			endOffset = lastNote.x + ((lastNote.duration + offsets[1]) / lastNote.duration) * lastNote.offsetX;
		} else if (noteRefs[1] != noteRefs[1].measure.noteLists[noteRefs[1].index].getFirst())
		{
			ListIterator noteIterator = noteRefs[1].measure.noteLists[noteRefs[1].index].listIterator();
			ScoreSymbol previousNote = null;
			while (noteIterator.hasNext())
			{
				if (noteIterator.next() == noteRefs[1])
				{
					noteIterator.previous();
					break;
				}
			}

			while (noteIterator.hasPrevious())
			{
				previousNote = (ScoreSymbol) noteIterator.previous();
				if (previousNote.getChordState() >= 0)
				{
					break;
				}
			}

			endOffset = previousNote.x + ((previousNote.duration + offsets[1]) / previousNote.duration) * previousNote.offsetX;
		} else
		{
			endOffset = noteRefs[1].x;
		}
		// Centres a band of height wedgeHeight on wedgeBaseY. Base 200 and layout 40 give 180 to 220.
		yTop = wedgeBaseY - wedgeHeight / 2.0F;
	}

	/**
	 * Converts startOffset and endOffset into alt units by locating each among the voice's notes
	 * in its anchor row, then derives scoreYTop. It must run after computePositions.
	 */
	final void computeLayout()
	{
		ScoreSymbol note = null;
		ListIterator startIterator = anchors[0].noteLists[voice << 1].listIterator();
		if (!anchors[0].noteLists[voice << 1].isEmpty())
		{
			// Stops at the first note whose x exceeds startOffset and steps the cursor back before
			// it, with note still holding that element. If no note exceeds it, note is the last
			// element and the cursor stays at the end.
			while (startIterator.hasNext())
			{
				note = (ScoreSymbol) startIterator.next();
				if (startOffset < note.x)
				{
					startIterator.previous();
					break;
				}
			}
			// False only when the list's first note already lies past startOffset.
			if (startIterator.hasPrevious())
			{
				// Steps back over notes with chordState below 0 until a counted one is reached;
				// that note's spacing then scales the offset.
				while (note.getChordState() < 0)
				{
					note = (ScoreSymbol) startIterator.previous();
				}
				// Linear mapping: offset 70, x 50, offsetX 20, scoreOffsetX 30 and scoreX 100 give (70 -
				// 50) / 20 * 30 + 100 = 130.
				startOffsetAlt = (startOffset - note.x) / note.offsetX * note.scoreOffsetX + note.scoreX;
			} else
			{
				// The offset lies before the list's first note, so it is scaled by scoreColumnStart /
				// columnStarts[voice].
				startOffsetAlt = startOffset / anchors[0].columnStarts[voice] * anchors[0].scoreColumnStart;
			}
		} else
		{
			// An empty list falls back to scaling by scoreWidth / filledDurations[voice].
			startOffsetAlt = startOffset / anchors[0].filledDurations[voice] * anchors[0].scoreWidth;
		}
		note = null;
		// The end offset goes through the same search and fallbacks in anchors[1]'s list.
		ListIterator endIterator = anchors[1].noteLists[voice << 1].listIterator();
		if (!anchors[1].noteLists[voice << 1].isEmpty())
		{
			while (endIterator.hasNext())
			{
				note = (ScoreSymbol) endIterator.next();
				if (endOffset < note.x)
				{
					endIterator.previous();
					break;
				}
			}
			if (endIterator.hasPrevious())
			{
				while (note.getChordState() < 0)
				{
					note = (ScoreSymbol) endIterator.previous();
				}
				endOffsetAlt = (endOffset - note.x) / note.offsetX * note.scoreOffsetX + note.scoreX;
			} else
			{
				endOffsetAlt = endOffset / anchors[1].columnStarts[voice] * anchors[1].scoreColumnStart;
			}
		} else
		{
			endOffsetAlt = endOffset / anchors[1].filledDurations[voice] * anchors[1].scoreWidth;
		}
		// Maps the band's bottom edge, yTop + wedgeHeight, to alt units relative to topLineY, then
		// lifts it by scoreWedgeHeight so the alt band ends there. For reference 300, edge 220,
		// spacings 10 and 8, and scoreWedgeHeight 32, the band runs from -96 to -64.
		scoreYTop = -(owner.topLineY - (yTop + wedgeHeight)) / owner.lineSpacing * owner.staffSpacing - scoreWedgeHeight;
	}

	/**
	 * Outlines the band from startOffset to endOffset, each shifted by its own row's offsetX. The
	 * hover paint is drawn first so the active rectangle lies over it.
	 */
	private void drawBody(Canvas canvas)
	{
		if (selected)
		{
			if (hovered)
			{
				canvas.drawRect(anchors[0].offsetX + startOffset, yTop, anchors[1].offsetX + endOffset, yTop + wedgeHeight, NoteResources.hoverRectPaint);
			}
			canvas.drawRect(anchors[0].offsetX + startOffset, yTop, anchors[1].offsetX + endOffset, yTop + wedgeHeight, NoteResources.activeRectPaint);
		} else
		{
			canvas.drawRect(anchors[0].offsetX + startOffset, yTop, anchors[1].offsetX + endOffset, yTop + wedgeHeight, NoteResources.rectPaint);
		}
	}

	/**
	 * The offset passed here is kept in dragOffset for the next drawHighlighted call.
	 */
	final void drawConnector(Canvas canvas, boolean forward, float offset)
	{
		dragOffset = offset;
		// Same row: both ends share anchors[0].offsetX.
		if (anchors[0] == anchors[1])
		{
			drawHeadLines(canvas, startOffset + anchors[0].offsetX, endOffset + anchors[0].offsetX);
		} else if (forward)
		{
			float startX = offset != 0 ? startOffset + offset : startOffset + anchors[0].offsetX;
			int rowIndex = anchors[0].rowIndex;
			float rowEnd = anchors[0].filledDurations[voice];
			// anchors[1] must come after anchors[0] in owner.columns, or get() runs past the list.
			// The loop adds the start row and every row in between, but not the end row.
			while (owner.columns.get(++rowIndex) != anchors[1]) {
				rowEnd += owner.columns.get(rowIndex).filledDurations[voice];
			}
			// Example with offset 0: start row offsetX 10, start row filled 200, one row between
			// filled 150 and endOffset 30 give endX 10 + 350 + 30 = 390.
			float endX = offset != 0 ? offset + rowEnd + endOffset : anchors[0].offsetX + rowEnd + endOffset;
			drawHeadLines(canvas, startX, endX);
		} else
		{
			// Walks down from the end row, adding each earlier row's filled duration through the
			// start row, so anchors[0] must precede anchors[1]. An end row offsetX of 500, a
			// 200-wide start row and startOffset 40 put the start at 340.
			float endX = endOffset + anchors[1].offsetX;
			StaffRow row;
			int rowIndex = anchors[1].rowIndex;
			float rowStart = 0.0f;
			do {
				row = owner.columns.get(--rowIndex);
				rowStart += row.filledDurations[voice];
			} while (row != anchors[0]);
			drawHeadLines(canvas, anchors[1].offsetX - rowStart + startOffset, endX);
		}
		// The band's rectangle is added over the lines only in deleteMode 1.
		if (owner.deleteMode == 1)
		{
			drawBody(canvas);
		}
	}

	/**
	 * Mirrors drawConnector with scoreWidth and the alt offsets. It never draws the body or changes
	 * dragOffset.
	 */
	final void drawConnectorAlt(Canvas canvas, boolean forward, float offset)
	{
		if (anchors[0] == anchors[1])
		{
			drawHeadLinesScore(canvas, startOffsetAlt + anchors[0].offsetX, endOffsetAlt + anchors[0].offsetX);
		} else
		{
			if (forward)
			{
				float startX = offset != 0 ? startOffsetAlt + offset : startOffsetAlt + anchors[0].offsetX;
				// Finds the start row with indexOf rather than rowIndex, and sums scoreWidth
				// instead of filledDurations.
				float endX = anchors[0].scoreWidth;
				for (int rowIndex = owner.columns.indexOf(anchors[0]); owner.columns.get(++rowIndex) != anchors[1]; ) {
					endX += owner.columns.get(rowIndex).scoreWidth;
				}
				endX = offset != 0 ? offset + endX + endOffsetAlt : anchors[0].offsetX + endX + endOffsetAlt;
				drawHeadLinesScore(canvas, startX, endX);
			} else
			{
				float endX = endOffsetAlt + anchors[1].offsetX;
				StaffRow row;
				int rowIndex = owner.columns.indexOf(anchors[1]);
				float rowStart = 0.0f;
				do {
					row = owner.columns.get(--rowIndex);
					rowStart += row.scoreWidth;
				} while (row != anchors[0]);
				drawHeadLinesScore(canvas, anchors[1].offsetX - rowStart + startOffsetAlt, endX);
			}
		}
	}

	/**
	 * Direction 1 starts both lines at the band's middle at startX and spreads them to its top and
	 * bottom at endX; any other direction does the reverse. yTop 180 and wedgeHeight 40 put the
	 * middle at 200.
	 */
	private void drawHeadLines(Canvas canvas, float startX, float endX)
	{
		if (direction == 1)
		{
			canvas.drawLine(startX, yTop + wedgeHeight / 2.0F, endX, yTop, NoteResources.linePaint);
			canvas.drawLine(startX, yTop + wedgeHeight / 2.0F, endX, yTop + wedgeHeight, NoteResources.linePaint);
		} else
		{
			canvas.drawLine(startX, yTop, endX, yTop + wedgeHeight / 2.0F, NoteResources.linePaint);
			canvas.drawLine(startX, yTop + wedgeHeight, endX, yTop + wedgeHeight / 2.0F, NoteResources.linePaint);
		}
	}

	/**
	 * Same geometry as drawHeadLines but with lineAltPaint; only drawHighlighted uses it.
	 */
	private void drawHeadLinesAlt(Canvas canvas, float startX, float endX)
	{
		if (direction == 1)
		{
			canvas.drawLine(startX, yTop + wedgeHeight / 2.0F, endX, yTop, NoteResources.lineAltPaint);
			canvas.drawLine(startX, yTop + wedgeHeight / 2.0F, endX, yTop + wedgeHeight, NoteResources.lineAltPaint);
		} else
		{
			canvas.drawLine(startX, yTop, endX, yTop + wedgeHeight / 2.0F, NoteResources.lineAltPaint);
			canvas.drawLine(startX, yTop + wedgeHeight, endX, yTop + wedgeHeight / 2.0F, NoteResources.lineAltPaint);
		}
	}

	/**
	 * Same geometry on the alt band, from scoreYTop with scoreWedgeHeight.
	 */
	private void drawHeadLinesScore(Canvas canvas, float startX, float endX)
	{
		if (direction == 1)
		{
			canvas.drawLine(startX, scoreYTop + scoreWedgeHeight / 2.0F, endX, scoreYTop, NoteResources.linePaint);
			canvas.drawLine(startX, scoreYTop + scoreWedgeHeight / 2.0F, endX, scoreYTop + scoreWedgeHeight, NoteResources.linePaint);
		} else
		{
			canvas.drawLine(startX, scoreYTop, endX, scoreYTop + scoreWedgeHeight / 2.0F, NoteResources.linePaint);
			canvas.drawLine(startX, scoreYTop + scoreWedgeHeight, endX, scoreYTop + scoreWedgeHeight / 2.0F, NoteResources.linePaint);
		}
	}

	/**
	 * Takes its position from the dragOffset left by the last drawConnector call rather than from
	 * a parameter. Otherwise it mirrors drawConnector with the alt line paint.
	 */
	final void drawHighlighted(Canvas canvas, boolean forward)
	{
		if (anchors[0] == anchors[1])
		{
			drawHeadLinesAlt(canvas, startOffset + anchors[0].offsetX, endOffset + anchors[0].offsetX);
		} else if (forward)
		{
			float startX = dragOffset == 0.0F ? startOffset + anchors[0].offsetX : startOffset + dragOffset;
			int rowIndex = anchors[0].rowIndex;
			float rowEnd = anchors[0].filledDurations[voice];
			while (owner.columns.get(++rowIndex) != anchors[1]) {
				rowEnd += owner.columns.get(rowIndex).filledDurations[voice];
			}
			float endX = dragOffset == 0.0F ? anchors[0].offsetX + rowEnd + endOffset : dragOffset + rowEnd + endOffset;
			drawHeadLinesAlt(canvas, startX, endX);
		} else
		{
			float endX = endOffset + anchors[1].offsetX;
			StaffRow row;
			int rowIndex = anchors[1].rowIndex;
			float rowStart = 0.0F;
			do {
				row = owner.columns.get(--rowIndex);
				rowStart += row.filledDurations[voice];
			} while (row != anchors[0]);
			drawHeadLinesAlt(canvas, anchors[1].offsetX - rowStart + startOffset, endX);
		}
		if (owner.deleteMode == 1)
		{
			drawBody(canvas);
		}
	}

	final boolean hitTest(MotionEvent event)
	{
		// RectF.contains needs left below right and top below bottom, so a band whose end lies
		// left of its start never registers. hovered is rewritten on every call.
		if ((new RectF(anchors[0].offsetX + startOffset, yTop, anchors[1].offsetX + endOffset, yTop + wedgeHeight)).contains(event.getX(), event.getY()))
		{
			hovered = true;
		} else
		{
			hovered = false;
			return false;
		}
		return true;
	}

	@Override
	public final Object clone()
	{
		SlurRenderer copy = null;
		try
		{
			// The copy shares anchors, noteRefs, offsets and the other arrays with the original
			// and keeps selected. Only hovered is reset, so the copy starts without the hover box.
			copy = (SlurRenderer) super.clone();
			copy.hovered = false;
		} catch (CloneNotSupportedException e)
		{
			// Object.clone throws this only for classes that do not implement Cloneable, and this
			// class does implement it.
			return null;
		}
		return copy;
	}

}
