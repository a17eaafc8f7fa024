package com.fensanex.musiccomposerpro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

public final class StaffRow implements Cloneable
{
   private float leftEdge;
   private float leadingOffset;
   private float trailingOffset;
   int rowIndex;
   float rowHeight;
   float offsetX;
   ListIterator noteCursor;
   byte beamMode;
   byte tieMode;
   ListIterator tieCursor;
   boolean selectedFlag;
   boolean laidOut;
   float[] topNoteXs;
   float[] noteXs;
   float[] bottomNoteXs;
   float rowWidth;
   float dragStartX;
   ComposerNote pendingTie;
   private float topBase;
   private float altTopBase;
   private float topLine;
   private float altTopLine;
   ScoreTouchHandler score;
   LinkedList[] noteLists;
   ArrayList[] beamLists;
   float[] columnWidths;
   LinkedList[] tieLists;
   float[] columnHeights;
   float[] columnStarts;

   StaffRow(ScoreTouchHandler score)
   {
      int i = 0;
      this.score = score;
      noteLists = new LinkedList[this.score.rowCount];
      beamLists = new ArrayList[this.score.rowCount];
      // Rows come in pairs: voice v owns row 2v (upper) and 2v + 1 (lower). The class relies on
      // rowCount being 2 * voiceCount.
      for (int row = 0; row < this.score.rowCount; row++) {
         noteLists[row] = new LinkedList();
         beamLists[row] = new ArrayList();
      }
      columnWidths = new float[this.score.rowCount];
      // One tie list per row pair, i.e. per voice.
      tieLists = new LinkedList[this.score.rowCount >> 1];
      for (; i < this.score.rowCount / 2; i++) {
         tieLists[i] = new LinkedList();
      }
      // Per voice: staff width and first-note x in the editing view.
      columnHeights = new float[this.score.voiceCount];
      columnStarts = new float[this.score.voiceCount];
   }

   /**
    * Lays out the row header and barline offsets.
    * @param keepStarts true to keep the current column starts of a row that is not the first one
    */
   final void layout(boolean keepStarts)
   {
      int i = 0;
      // rowIndex is this row's position in score.places, used for bar numbers and slur ordering.
      rowIndex = score.places.indexOf(this);
      // Only the first row computes header offsets; laidOut marks it.
      if (score.places.get(0) == this) {
         topBase = NoteResources.unit;
         topLine = topBase + NoteResources.unit * 3;
         topNoteXs = new float[score.voiceCount];
         bottomNoteXs = new float[score.voiceCount];
         for (int voice = 0; voice < score.voiceCount; voice++) {
            // Header width: n accidentals take n * step + (n - 1) * gap plus 1.3 unit, none take
            // 0; positive lineOffsets use the sharp sizes, negative the flat sizes. Example: 3
            // with step 10, gap 2, unit 20 gives 30 + 4 + 26 = 60 past topLine.
            topNoteXs[voice] = (score.lineOffsets[voice] == 0 ? 0.0F
                  : (score.lineOffsets[voice] > 0
                     ? NoteResources.sharpStep * score.lineOffsets[voice] + NoteResources.sharpGap * (score.lineOffsets[voice] - 1)
                     : NoteResources.flatStep * -score.lineOffsets[voice] + NoteResources.flatGap * (-score.lineOffsets[voice] - 1))
                  + NoteResources.unit * 1.3F) + topLine;
         }
         // A lead-in adds one unit plus 3 columnGaps and headInset before the first note.
         if (score.hasLeadIn) {
            for (int voice = 0; voice < score.voiceCount; voice++) {
               bottomNoteXs[voice] = topNoteXs[voice] + NoteResources.marginLeft + NoteResources.unit;
               columnStarts[voice] = bottomNoteXs[voice] + NoteResources.unit * 1.5F + score.columnGap * 3.0F + NoteResources.headInset;
            }
         } else {
            for (int voice = 0; voice < score.voiceCount; voice++) {
               bottomNoteXs[voice] = topNoteXs[voice] + NoteResources.marginLeft;
               columnStarts[voice] = bottomNoteXs[voice] + NoteResources.unit * 1.5F;
            }
         }
         altTopBase = NoteResources.unitAlt;
         altTopLine = altTopBase + NoteResources.unitAlt * 3;
         noteXs = new float[score.voiceCount];
         for (int voice = 0; voice < score.voiceCount; voice++) {
            noteXs[voice] = (score.lineOffsets[voice] == 0 ? 0.0F
                  : (score.lineOffsets[voice] > 0
                     ? NoteResources.sharpStepAlt * score.lineOffsets[voice] + NoteResources.sharpGapAlt * (score.lineOffsets[voice] - 1)
                     : NoteResources.flatStepAlt * -score.lineOffsets[voice] + NoteResources.flatGapAlt * (-score.lineOffsets[voice] - 1))
                  + NoteResources.unitAlt * 1.3F) + altTopLine;
         }
         if (score.hasLeadIn) {
            // The overview header ends after the widest voice, the largest noteXs entry.
            leftEdge = NoteResources.maxValue(noteXs) + NoteResources.marginLeftAlt + NoteResources.unitAlt;
            rowWidth = leftEdge + NoteResources.unitAlt * 1.5F + score.stemLength * 3.0F + NoteResources.headInsetAlt;
         } else {
            leftEdge = NoteResources.maxValue(noteXs) + NoteResources.marginLeftAlt;
            rowWidth = leftEdge + NoteResources.unitAlt * 1.5F;
         }
         laidOut = true;
      } else if (!keepStarts) {
         // Later rows restart at baseOffset unless keepStarts keeps what the previous row's layout
         // wrote; rows must be laid out in order with keepStarts true to keep those values.
         for (int voice = 0; voice < score.voiceCount; voice++) {
            columnStarts[voice] = NoteResources.baseOffset;
         }
         rowWidth = NoteResources.baseOffsetAlt;
      }
      // beamMode sets spacing at the row's closing bar: modes 2 and 4 reserve room at this row's
      // end (leadingOffset in the editing view, trailingOffset in the overview); modes 1 and 4
      // push the next row's first note right; mode 0 resets the next row. Other values change
      // nothing.
      switch (beamMode) {
         case 0: {
            leadingOffset = 0.0F;
            trailingOffset = 0.0F;
            int index = score.places.indexOf(this);
            if (index < score.places.size() - 1) {
               StaffRow next = (StaffRow) score.places.get(index + 1);
               for (int voice = 0; voice < score.voiceCount; voice++) {
                  next.columnStarts[voice] = NoteResources.baseOffset;
               }
               next.rowWidth = NoteResources.baseOffsetAlt;
            }
            break;
         }
         case 1: {
            leadingOffset = 0.0F;
            trailingOffset = 0.0F;
            int index = score.places.indexOf(this);
            if (index < score.places.size() - 1) {
               StaffRow next = (StaffRow) score.places.get(index + 1);
               for (int voice = 0; voice < score.voiceCount; voice++) {
                  next.columnStarts[voice] = NoteResources.baseOffset + score.columnGap * 3.0F + NoteResources.headInset;
               }
               next.rowWidth = NoteResources.baseOffsetAlt + score.stemLength * 3.0F + NoteResources.headInsetAlt;
            }
            break;
         }
         case 2: {
            leadingOffset = score.columnGap * 3.0F + NoteResources.headInset;
            trailingOffset = score.stemLength * 3.0F + NoteResources.headInsetAlt;
            int index = score.places.indexOf(this);
            if (index < score.places.size() - 1) {
               StaffRow next = (StaffRow) score.places.get(index + 1);
               for (int voice = 0; voice < score.voiceCount; voice++) {
                  next.columnStarts[voice] = NoteResources.baseOffset;
               }
               next.rowWidth = NoteResources.baseOffsetAlt;
            }
            break;
         }
         case 4: {
            leadingOffset = score.columnGap * 3.0F + NoteResources.headInset;
            trailingOffset = score.stemLength * 3.0F + NoteResources.headInsetAlt;
            int index = score.places.indexOf(this);
            if (index < score.places.size() - 1) {
               StaffRow next = (StaffRow) score.places.get(index + 1);
               for (int voice = 0; voice < score.voiceCount; voice++) {
                  next.columnStarts[voice] = NoteResources.baseOffset + score.columnGap * 3.0F + NoteResources.headInset;
               }
               next.rowWidth = NoteResources.baseOffsetAlt + score.stemLength * 3.0F + NoteResources.headInsetAlt;
            }
            break;
         }
         default:
            break;
      }
      // Empty-staff width is 12 units plus any start beyond baseOffset. The result is added to
      // score.rowWidths, and rowHeight to score.totalHeight, so a second layout call on the same
      // row counts it twice.
      for (; i < score.voiceCount; i++) {
         columnHeights[i] = NoteResources.unit * 12 + columnStarts[i] - NoteResources.baseOffset;
         score.rowWidths[i] += columnHeights[i];
      }
      rowHeight = NoteResources.unitAlt * 12 + rowWidth - NoteResources.baseOffsetAlt;
      score.totalHeight += rowHeight;
   }

   /**
    * Recomputes the header offsets and re-places all notes.
    */
   final void refreshLayout()
   {
      int i = 0;
      // Header offsets are recomputed only on the first row; other rows keep their starts.
      if (laidOut) {
         topLine = topBase + NoteResources.unit * 3;
         for (int voice = 0; voice < score.voiceCount; voice++) {
            topNoteXs[voice] = (score.lineOffsets[voice] == 0 ? 0.0F
                  : (score.lineOffsets[voice] > 0
                     ? NoteResources.sharpStep * score.lineOffsets[voice] + NoteResources.sharpGap * (score.lineOffsets[voice] - 1)
                     : NoteResources.flatStep * -score.lineOffsets[voice] + NoteResources.flatGap * (-score.lineOffsets[voice] - 1))
                  + NoteResources.unit * 1.3F) + topLine;
         }
         if (score.hasLeadIn) {
            for (int voice = 0; voice < score.voiceCount; voice++) {
               bottomNoteXs[voice] = topNoteXs[voice] + NoteResources.marginLeft + NoteResources.unit;
               columnStarts[voice] = bottomNoteXs[voice] + NoteResources.unit * 1.5F + score.columnGap * 3.0F + NoteResources.headInset;
            }
         } else {
            for (int voice = 0; voice < score.voiceCount; voice++) {
               bottomNoteXs[voice] = topNoteXs[voice] + NoteResources.marginLeft;
               columnStarts[voice] = bottomNoteXs[voice] + NoteResources.unit * 1.5F;
            }
         }
         altTopLine = altTopBase + NoteResources.unitAlt * 3;
         for (int voice = 0; voice < score.voiceCount; voice++) {
            noteXs[voice] = (score.lineOffsets[voice] == 0 ? 0.0F
                  : (score.lineOffsets[voice] > 0
                     ? NoteResources.sharpStepAlt * score.lineOffsets[voice] + NoteResources.sharpGapAlt * (score.lineOffsets[voice] - 1)
                     : NoteResources.flatStepAlt * -score.lineOffsets[voice] + NoteResources.flatGapAlt * (-score.lineOffsets[voice] - 1))
                  + NoteResources.unitAlt * 1.3F) + altTopLine;
         }
         if (score.hasLeadIn) {
            leftEdge = NoteResources.maxValue(noteXs) + NoteResources.marginLeftAlt + NoteResources.unitAlt;
            rowWidth = leftEdge + NoteResources.unitAlt * 1.5F + score.stemLength * 3.0F + NoteResources.headInsetAlt;
         } else {
            leftEdge = NoteResources.maxValue(noteXs) + NoteResources.marginLeftAlt;
            rowWidth = leftEdge + NoteResources.unitAlt * 1.5F;
         }
      }
      switch (beamMode) {
         case 0: {
            leadingOffset = 0.0F;
            trailingOffset = 0.0F;
            int index = score.places.indexOf(this);
            if (index < score.places.size() - 1) {
               StaffRow next = (StaffRow) score.places.get(index + 1);
               for (; i < score.voiceCount; i++) {
                  next.columnStarts[i] = NoteResources.baseOffset;
               }
               next.rowWidth = NoteResources.baseOffsetAlt;
            }
            break;
         }
         case 1: {
            leadingOffset = 0.0F;
            trailingOffset = 0.0F;
            int index = score.places.indexOf(this);
            if (index < score.places.size() - 1) {
               StaffRow next = (StaffRow) score.places.get(index + 1);
               for (; i < score.voiceCount; i++) {
                  next.columnStarts[i] = NoteResources.baseOffset + score.columnGap * 3.0F + NoteResources.headInset;
               }
               next.rowWidth = NoteResources.baseOffsetAlt + score.stemLength * 3.0F + NoteResources.headInsetAlt;
            }
            break;
         }
         case 2: {
            leadingOffset = score.columnGap * 3.0F + NoteResources.headInset;
            trailingOffset = score.stemLength * 3.0F + NoteResources.headInsetAlt;
            int index = score.places.indexOf(this);
            if (index < score.places.size() - 1) {
               StaffRow next = (StaffRow) score.places.get(index + 1);
               for (; i < score.voiceCount; i++) {
                  next.columnStarts[i] = NoteResources.baseOffset;
               }
               next.rowWidth = NoteResources.baseOffsetAlt;
            }
            break;
         }
         case 4: {
            leadingOffset = score.columnGap * 3.0F + NoteResources.headInset;
            trailingOffset = score.stemLength * 3.0F + NoteResources.headInsetAlt;
            int index = score.places.indexOf(this);
            if (index < score.places.size() - 1) {
               StaffRow next = (StaffRow) score.places.get(index + 1);
               for (; i < score.voiceCount; i++) {
                  next.columnStarts[i] = NoteResources.baseOffset + score.columnGap * 3.0F + NoteResources.headInset;
               }
               next.rowWidth = NoteResources.baseOffsetAlt + score.stemLength * 3.0F + NoteResources.headInsetAlt;
            }
            break;
         }
         default:
            break;
      }
      // Unlike layout, totals change here only by difference in updateStaffHeights and
      // updateHeight, so repeated calls do not accumulate. Start times are not recomputed.
      placeNotes(-1);
      updateStaffHeights();
      alignRowTops();
      updateHeight();
   }

   /**
    * Draws the staff labels left of the row.
    */
   private void drawLabels(Canvas canvas)
   {
      // Nothing is drawn while offsetX is 0 or less.
      if (offsetX > 0.0F) {
         for (int i = 0; i < score.voiceCount; i++) {
            canvas.save();
            canvas.translate(offsetX, score.rowTops[i] - score.rowShift);
            // Staves whose dynamicKinds entry is 3 get a bitmap and name only when noteSelected is
            // 1, and never a bracket.
            if (NoteResources.dynamicKinds[score.noteTypes[i]] == 3) {
               if (score.noteSelected[i] == 1) {
                  canvas.drawBitmap(NoteResources.restBmp, -NoteResources.glyphInset - NoteResources.unitAlt / 2, 0.0F,
                        NoteResources.bitmapPaint);
                  canvas.drawText(NoteResources.dynamicNames[score.noteTypes[i]], -NoteResources.glyphInset - NoteResources.unitAlt * 2,
                        8.8F * NoteResources.textScale, NoteResources.labelPaint);
               }
            } else {
               if (score.beamMarks[i] == ScoreTouchHandler.BEAM_START) {
                  canvas.drawBitmap(NoteResources.beamStartBmp, -NoteResources.glyphInset - NoteResources.unitAlt / 2,
                        -NoteResources.glyphOffset - score.stemLength, NoteResources.bitmapPaint);
                  int end;
                  // A BEAM_END mark must exist at or after i, or this scan runs past the array.
                  for (end = i; score.beamMarks[end] != ScoreTouchHandler.BEAM_END; end++) {
                  }
                  int span = end - i;
                  // Bracket height: 4 lineGaps for one staff plus 12 per further staff. Example:
                  // span 1 gives 16 lineGaps.
                  float height = score.lineGap * 4.0F + span * score.lineGap * 12.0F;
                  canvas.drawRect(-NoteResources.glyphInset - NoteResources.unitAlt / 2, -NoteResources.glyphOffset,
                        -NoteResources.glyphInset, score.stemLength + height, NoteResources.fingerHighlight);
                  canvas.drawBitmap(NoteResources.beamEndBmp, -NoteResources.glyphInset - NoteResources.unitAlt / 2,
                        score.lineGap * 4.0F + span * score.lineGap * 12.0F + score.stemLength, NoteResources.bitmapPaint);
               }
               canvas.drawText(NoteResources.dynamicNames[score.noteTypes[i]], -NoteResources.glyphInset - NoteResources.unitAlt * 2,
                     2.8F * NoteResources.textScale, NoteResources.labelPaint);
            }
            canvas.restore();
         }
      }
   }

   /**
    * Draws the whole row in the overview.
    * @param canvas the Canvas to draw on
    * @param offsetX horizontal offset
    */
   final void draw(Canvas canvas, float offsetX)
   {
      // offsetX is kept so hit tests can turn touch x into row coordinates.
      this.offsetX = offsetX;
      if (laidOut) {
         drawLabels(canvas);
         // Lead-in bars at leftEdge: a thick bar stemLength wide, a thin line 1.5 stemLength right
         // of it, and two grips at 3 stemLength.
         if (score.hasLeadIn) {
            // Every staff but the last is drawn 12 lineGaps tall so its bar reaches the next
            // staff; the last covers only its own 4.
            for (int i = 0; i < score.voiceCount - 1; i++) {
               canvas.save();
               canvas.translate(0.0F, score.rowTops[i] - score.rowShift);
               canvas.drawRect(leftEdge + (offsetX - score.stemLength / 2.0F), 0.0F, leftEdge + (offsetX + score.stemLength / 2.0F),
                     1.0F + 12.0F * score.lineGap, NoteResources.linePaint);
               canvas.drawLine(leftEdge + (offsetX + score.stemLength * 1.5F), 0.0F, leftEdge + (offsetX + score.stemLength * 1.5F),
                     1.0F + 12.0F * score.lineGap, NoteResources.linePaint);
               canvas.drawBitmap(NoteResources.tieGrip, offsetX + score.stemLength * 3.0F - NoteResources.headInsetAlt + leftEdge,
                     score.stemLength * 3.0F - NoteResources.headInsetAlt, NoteResources.bitmapPaint);
               canvas.drawBitmap(NoteResources.tieGrip, offsetX + score.stemLength * 3.0F - NoteResources.headInsetAlt + leftEdge,
                     5.0F * score.stemLength - NoteResources.headInsetAlt, NoteResources.bitmapPaint);
               canvas.restore();
            }
            canvas.save();
            canvas.translate(0.0F, score.rowTops[score.voiceCount - 1] - score.rowShift);
            canvas.drawRect(leftEdge + (offsetX - score.stemLength / 2.0F), 0.0F, leftEdge + (offsetX + score.stemLength / 2.0F),
                  1.0F + score.lineGap * 4.0F, NoteResources.linePaint);
            canvas.drawLine(leftEdge + (offsetX + score.stemLength * 1.5F), 0.0F, leftEdge + (offsetX + score.stemLength * 1.5F),
                  1.0F + score.lineGap * 4.0F, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.tieGrip, offsetX + score.stemLength * 3.0F - NoteResources.headInsetAlt + leftEdge,
                  score.stemLength * 3.0F - NoteResources.headInsetAlt, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.tieGrip, offsetX + score.stemLength * 3.0F - NoteResources.headInsetAlt + leftEdge,
                  5.0F * score.stemLength - NoteResources.headInsetAlt, NoteResources.bitmapPaint);
            canvas.restore();
         }
         // With several staves a single line joins them at the row start.
         if (score.voiceCount > 1) {
            for (int i = 0; i < score.voiceCount - 1; i++) {
               canvas.save();
               canvas.translate(0.0F, score.rowTops[i] - score.rowShift);
               canvas.drawLine(offsetX, 0.0F, offsetX, 1.0F + 12.0F * score.lineGap, NoteResources.linePaint);
               canvas.restore();
            }
            canvas.save();
            canvas.translate(0.0F, score.rowTops[score.voiceCount - 1] - score.rowShift);
            canvas.drawLine(offsetX, 0.0F, offsetX, 1.0F + score.lineGap * 4.0F, NoteResources.linePaint);
            canvas.restore();
         }
      }
      // Rows are drawn two per staff; row >> 1 is the staff they share.
      for (int row = 0; row < score.rowCount; row++) {
         int voice = row >> 1;
         canvas.save();
         canvas.translate(0.0F, score.rowTops[voice] - score.rowShift);
         // The highlight is drawn once per staff, from its even row, across the whole row width.
         if (score.beamHighlight[voice] && row % 2 == 0) {
            canvas.drawRect(offsetX, -score.lineGap, offsetX + rowHeight, 5.0F * score.lineGap, NoteResources.columnPaint);
         }
         if (laidOut) {
            // noteSelected picks the header glyph (1, 2 or 4); other values draw no header and no
            // accidentals. The accidental cases fall through: value n draws positions n - 1 down
            // to 1, then position 0 after the switch. Example: 3 draws 2 and 1, then 0.
            header:
            switch (score.noteSelected[voice]) {
               case 1:
                  canvas.drawBitmap(NoteResources.headWhole, altTopBase + offsetX, -1.5F * NoteResources.textScale, NoteResources.bitmapPaint);
                  if (score.lineOffsets[voice] > 0) {
                     switch (score.lineOffsets[voice]) {
                        case 1:
                           break;
                        case 7:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + 6.0F * (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, score.stemLength, NoteResources.bitmapPaint);
                        case 6:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + 5.0F * (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, -score.lineGap, NoteResources.bitmapPaint);
                        case 5:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 4.0F + offsetX, score.lineGap, NoteResources.bitmapPaint);
                        case 4:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 3.0F + offsetX, -score.stemLength, NoteResources.bitmapPaint);
                        case 3:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 2.0F + offsetX, -2.0F * score.lineGap, NoteResources.bitmapPaint);
                        case 2:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, 0.0F, NoteResources.bitmapPaint);
                           break;
                        // Values above 7 leave the header switch with no accidentals; the
                        // articulation switches below still run.
                        default:
                           break header;
                     }
                     // Position 0 sits at altTopLine; each following accidental is one step plus
                     // one gap further right.
                     canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + offsetX, -1.5F * score.lineGap, NoteResources.bitmapPaint);
                     break;
                  }
                  // Negative lineOffsets draw -lineOffsets flats with the same fall-through.
                  if (score.lineOffsets[voice] < 0) {
                     switch (-score.lineOffsets[voice]) {
                        case 1:
                           break;
                        case 7:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + 6.0F * (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, 1.9F * score.lineGap, NoteResources.bitmapPaint);
                        case 6:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + 5.0F * (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, -0.1F * score.lineGap, NoteResources.bitmapPaint);
                        case 5:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 4.0F + offsetX, 1.4F * score.lineGap, NoteResources.bitmapPaint);
                        case 4:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 3.0F + offsetX, -0.6F * score.lineGap, NoteResources.bitmapPaint);
                        case 3:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 2.0F + offsetX, 0.9F * score.lineGap, NoteResources.bitmapPaint);
                        case 2:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, -1.1F * score.lineGap, NoteResources.bitmapPaint);
                           break;
                        default:
                           break header;
                     }
                     canvas.drawBitmap(NoteResources.flatBmp, altTopLine + offsetX, 0.4F * score.lineGap, NoteResources.bitmapPaint);
                  }
                  break;
               case 2:
                  canvas.drawBitmap(NoteResources.headHalf, altTopBase + offsetX, 0.0F, NoteResources.bitmapPaint);
                  if (score.lineOffsets[voice] > 0) {
                     switch (score.lineOffsets[voice]) {
                        case 1:
                           break;
                        case 7:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + 6.0F * (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, score.stemLength * 3.0F, NoteResources.bitmapPaint);
                        case 6:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + 5.0F * (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, 0.0F, NoteResources.bitmapPaint);
                        case 5:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 4.0F + offsetX, score.lineGap * 2.0F, NoteResources.bitmapPaint);
                        case 4:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 3.0F + offsetX, score.stemLength, NoteResources.bitmapPaint);
                        case 3:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 2.0F + offsetX, -score.lineGap, NoteResources.bitmapPaint);
                        case 2:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, score.lineGap, NoteResources.bitmapPaint);
                           break;
                        default:
                           break header;
                     }
                     canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + offsetX, -score.stemLength, NoteResources.bitmapPaint);
                     break;
                  }
                  if (score.lineOffsets[voice] < 0) {
                     switch (-score.lineOffsets[voice]) {
                        case 1:
                           break;
                        case 7:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + 6.0F * (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, 2.9F * score.lineGap, NoteResources.bitmapPaint);
                        case 6:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + 5.0F * (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, 0.9F * score.lineGap, NoteResources.bitmapPaint);
                        case 5:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 4.0F + offsetX, 2.4F * score.lineGap, NoteResources.bitmapPaint);
                        case 4:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 3.0F + offsetX, 0.4F * score.lineGap, NoteResources.bitmapPaint);
                        case 3:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 2.0F + offsetX, 1.9F * score.lineGap, NoteResources.bitmapPaint);
                        case 2:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, -0.1F * score.lineGap, NoteResources.bitmapPaint);
                           break;
                        default:
                           break header;
                     }
                     canvas.drawBitmap(NoteResources.flatBmp, altTopLine + offsetX, 1.4F * score.lineGap, NoteResources.bitmapPaint);
                  }
                  break;
               case 4:
                  canvas.drawBitmap(NoteResources.headQuarter, altTopBase + offsetX, 0.0F, NoteResources.bitmapPaint);
                  if (score.lineOffsets[voice] > 0) {
                     switch (score.lineOffsets[voice]) {
                        case 1:
                           break;
                        case 7:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + 6.0F * (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, score.lineGap, NoteResources.bitmapPaint);
                        case 6:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + 5.0F * (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, -score.stemLength, NoteResources.bitmapPaint);
                        case 5:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 4.0F + offsetX, score.stemLength * 3.0F, NoteResources.bitmapPaint);
                        case 4:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 3.0F + offsetX, 0.0F, NoteResources.bitmapPaint);
                        case 3:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 2.0F + offsetX, -3.0F * score.stemLength, NoteResources.bitmapPaint);
                        case 2:
                           canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, score.stemLength, NoteResources.bitmapPaint);
                           break;
                        default:
                           break header;
                     }
                     canvas.drawBitmap(NoteResources.sharpBmp, altTopLine + offsetX, -score.lineGap, NoteResources.bitmapPaint);
                     break;
                  }
                  if (score.lineOffsets[voice] < 0) {
                     switch (-score.lineOffsets[voice]) {
                        case 1:
                           break;
                        case 7:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + 6.0F * (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, 2.4F * score.lineGap, NoteResources.bitmapPaint);
                        case 6:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + 5.0F * (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, 0.4F * score.lineGap, NoteResources.bitmapPaint);
                        case 5:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 4.0F + offsetX, 1.9F * score.lineGap, NoteResources.bitmapPaint);
                        case 4:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 3.0F + offsetX, -0.1F * score.lineGap, NoteResources.bitmapPaint);
                        case 3:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 2.0F + offsetX, 1.4F * score.lineGap, NoteResources.bitmapPaint);
                        case 2:
                           canvas.drawBitmap(NoteResources.flatBmp, altTopLine + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, -0.6F * score.lineGap, NoteResources.bitmapPaint);
                           break;
                        default:
                           break header;
                     }
                     canvas.drawBitmap(NoteResources.flatBmp, altTopLine + offsetX, 0.9F * score.lineGap, NoteResources.bitmapPaint);
                  }
                  break;
               default:
                  break;
            }
            // Articulation glyphs sit at the voice's noteXs entry; unlisted values draw nothing.
            switch (score.primaryArticulation) {
               case 1:
                  canvas.drawBitmap(NoteResources.artic1, noteXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 2:
                  canvas.drawBitmap(NoteResources.artic2, noteXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 3:
                  canvas.drawBitmap(NoteResources.artic3, noteXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 4:
                  canvas.drawBitmap(NoteResources.artic4, noteXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 5:
                  canvas.drawBitmap(NoteResources.artic5, noteXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 6:
                  canvas.drawBitmap(NoteResources.artic6, noteXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 7:
                  canvas.drawBitmap(NoteResources.artic7, noteXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 9:
                  canvas.drawBitmap(NoteResources.artic9, noteXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 11:
                  canvas.drawBitmap(NoteResources.artic11, noteXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 12:
                  canvas.drawBitmap(NoteResources.artic12, noteXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               default:
                  break;
            }
            // A second glyph two lineGaps lower, only for values 2, 4 and 8.
            switch (score.secondaryArticulation) {
               case 2:
                  canvas.drawBitmap(NoteResources.artic2, noteXs[voice] + offsetX, score.lineGap * 2.0F, NoteResources.bitmapPaint);
                  break;
               case 4:
                  canvas.drawBitmap(NoteResources.artic4, noteXs[voice] + offsetX, score.lineGap * 2.0F, NoteResources.bitmapPaint);
                  break;
               case 8:
                  canvas.drawBitmap(NoteResources.artic8, noteXs[voice] + offsetX, score.lineGap * 2.0F, NoteResources.bitmapPaint);
                  break;
               default:
                  break;
            }
         }
         // Overview notes and beams of this row; beams shift by offsetX only, the staff
         // translation is already applied.
         for (Iterator notes = noteLists[row].iterator(); notes.hasNext();) {
            ScoreNote note = (ScoreNote) notes.next();
            note.drawAlt(canvas, offsetX, NoteResources.bitmapPaint, NoteResources.notePaint, NoteResources.guidePaint);
         }
         for (Iterator beams = beamLists[row].iterator(); beams.hasNext();) {
            Beam beam = (Beam) beams.next();
            Paint beamPaint = NoteResources.beamPaint;
            canvas.save();
            canvas.translate(offsetX, 0.0F);
            canvas.drawPath(beam.altShapePath, beamPaint);
            canvas.restore();
         }
         canvas.restore();
      }
      // Ties of each voice use their tail bitmap at offsetX and zoom.
      for (int voice = 0; voice < score.voiceCount; voice++) {
         Iterator ties = tieLists[voice].iterator();
         canvas.save();
         canvas.translate(0.0F, score.rowTops[voice] - score.rowShift);
         while (ties.hasNext()) {
            ComposerNote tie = (ComposerNote) ties.next();
            canvas.drawBitmap(tie.tailBitmap, tie.offsetX + offsetX, tie.zoom, NoteResources.bitmapPaint);
         }
         canvas.restore();
      }
      // closing barline of the row
      float barX = rowHeight + offsetX;
      int lastVoice = score.voiceCount - 1;
      // Closing bar by beamMode: 0 a single line; 1 a thick bar with a thin line and grips to its
      // right; 2 the same mirrored to the left; 3 a thick bar with a thin line on the left and no
      // grips; 4 both sides.
      switch (beamMode) {
         case 0:
            for (int i = 0; i < score.voiceCount - 1; i++) {
               canvas.drawLine(barX, score.rowTops[i] - score.rowShift, barX, score.rowTops[i] + 12.0F * score.lineGap - score.rowShift, NoteResources.linePaint);
            }
            canvas.drawLine(barX, score.rowTops[lastVoice] - score.rowShift, barX, score.rowTops[lastVoice] + score.lineGap * 4.0F - score.rowShift, NoteResources.linePaint);
            break;
         case 1:
            for (int i = 0; i < score.voiceCount - 1; i++) {
               canvas.drawRect(barX - score.stemLength / 2.0F, score.rowTops[i] - score.rowShift, barX + score.stemLength / 2.0F,
                     score.rowTops[i] + 12.0F * score.lineGap - score.rowShift + 1.0F, NoteResources.linePaint);
               canvas.drawLine(barX + score.stemLength * 1.5F, score.rowTops[i] - score.rowShift, barX + score.stemLength * 1.5F,
                     score.rowTops[i] + 12.0F * score.lineGap - score.rowShift, NoteResources.linePaint);
               canvas.drawBitmap(NoteResources.tieGrip, barX + score.stemLength * 3.0F - NoteResources.headInsetAlt,
                     score.rowTops[i] + score.stemLength * 3.0F - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
               canvas.drawBitmap(NoteResources.tieGrip, barX + score.stemLength * 3.0F - NoteResources.headInsetAlt,
                     score.rowTops[i] + 5.0F * score.stemLength - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
            }
            canvas.drawRect(barX - score.stemLength / 2.0F, score.rowTops[lastVoice] - score.rowShift, barX + score.stemLength / 2.0F,
                  score.rowTops[lastVoice] + score.lineGap * 4.0F - score.rowShift + 1.0F, NoteResources.linePaint);
            canvas.drawLine(barX + score.stemLength * 1.5F, score.rowTops[lastVoice] - score.rowShift, barX + score.stemLength * 1.5F,
                  score.rowTops[lastVoice] + score.lineGap * 4.0F - score.rowShift, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.tieGrip, barX + score.stemLength * 3.0F - NoteResources.headInsetAlt,
                  score.rowTops[lastVoice] + score.stemLength * 3.0F - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.tieGrip, barX + score.stemLength * 3.0F - NoteResources.headInsetAlt,
                  score.rowTops[lastVoice] + 5.0F * score.stemLength - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
            break;
         case 2:
            for (int i = 0; i < score.voiceCount - 1; i++) {
               canvas.drawRect(barX - score.stemLength / 2.0F, score.rowTops[i] - score.rowShift, barX + score.stemLength / 2.0F,
                     score.rowTops[i] + 12.0F * score.lineGap - score.rowShift + 1.0F, NoteResources.linePaint);
               canvas.drawLine(barX - score.stemLength * 1.5F, score.rowTops[i] - score.rowShift, barX - score.stemLength * 1.5F,
                     score.rowTops[i] + 12.0F * score.lineGap - score.rowShift, NoteResources.linePaint);
               canvas.drawBitmap(NoteResources.tieGrip, barX - score.stemLength * 3.0F - NoteResources.headInsetAlt,
                     score.rowTops[i] + score.stemLength * 3.0F - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
               canvas.drawBitmap(NoteResources.tieGrip, barX - score.stemLength * 3.0F - NoteResources.headInsetAlt,
                     score.rowTops[i] + 5.0F * score.stemLength - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
            }
            canvas.drawRect(barX - score.stemLength / 2.0F, score.rowTops[lastVoice] - score.rowShift, barX + score.stemLength / 2.0F,
                  score.rowTops[lastVoice] + score.lineGap * 4.0F - score.rowShift + 1.0F, NoteResources.linePaint);
            canvas.drawLine(barX - score.stemLength * 1.5F, score.rowTops[lastVoice] - score.rowShift, barX - score.stemLength * 1.5F,
                  score.rowTops[lastVoice] + score.lineGap * 4.0F - score.rowShift, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.tieGrip, barX - score.stemLength * 3.0F - NoteResources.headInsetAlt,
                  score.rowTops[lastVoice] + score.stemLength * 3.0F - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.tieGrip, barX - score.stemLength * 3.0F - NoteResources.headInsetAlt,
                  score.rowTops[lastVoice] + 5.0F * score.stemLength - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
            break;
         case 3:
            for (int i = 0; i < score.voiceCount - 1; i++) {
               canvas.drawRect(barX - score.stemLength / 2.0F, score.rowTops[i] - score.rowShift, barX + score.stemLength / 2.0F,
                     score.rowTops[i] + 12.0F * score.lineGap - score.rowShift + 1.0F, NoteResources.linePaint);
               canvas.drawLine(barX - score.stemLength * 1.5F, score.rowTops[i] - score.rowShift, barX - score.stemLength * 1.5F,
                     score.rowTops[i] + 12.0F * score.lineGap - score.rowShift, NoteResources.linePaint);
            }
            canvas.drawRect(barX - score.stemLength / 2.0F, score.rowTops[lastVoice] - score.rowShift, barX + score.stemLength / 2.0F,
                  score.rowTops[lastVoice] + score.lineGap * 4.0F - score.rowShift + 1.0F, NoteResources.linePaint);
            canvas.drawLine(barX - score.stemLength * 1.5F, score.rowTops[lastVoice] - score.rowShift, barX - score.stemLength * 1.5F,
                  score.rowTops[lastVoice] + score.lineGap * 4.0F - score.rowShift, NoteResources.linePaint);
            break;
         case 4:
            for (int i = 0; i < score.voiceCount - 1; i++) {
               canvas.drawRect(barX - score.stemLength / 2.0F, score.rowTops[i] - score.rowShift, barX + score.stemLength / 2.0F,
                     score.rowTops[i] + 12.0F * score.lineGap - score.rowShift + 1.0F, NoteResources.linePaint);
               canvas.drawLine(barX + score.stemLength * 1.5F, score.rowTops[i] - score.rowShift, barX + score.stemLength * 1.5F,
                     score.rowTops[i] + 12.0F * score.lineGap - score.rowShift, NoteResources.linePaint);
               canvas.drawBitmap(NoteResources.tieGrip, barX + score.stemLength * 3.0F - NoteResources.headInsetAlt,
                     score.rowTops[i] + score.stemLength * 3.0F - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
               canvas.drawBitmap(NoteResources.tieGrip, barX + score.stemLength * 3.0F - NoteResources.headInsetAlt,
                     score.rowTops[i] + 5.0F * score.stemLength - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
               canvas.drawLine(barX - score.stemLength * 1.5F, score.rowTops[i] - score.rowShift, barX - score.stemLength * 1.5F,
                     score.rowTops[i] + 12.0F * score.lineGap - score.rowShift, NoteResources.linePaint);
               canvas.drawBitmap(NoteResources.tieGrip, barX - score.stemLength * 3.0F - NoteResources.headInsetAlt,
                     score.rowTops[i] + score.stemLength * 3.0F - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
               canvas.drawBitmap(NoteResources.tieGrip, barX - score.stemLength * 3.0F - NoteResources.headInsetAlt,
                     score.rowTops[i] + 5.0F * score.stemLength - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
            }
            canvas.drawRect(barX - score.stemLength / 2.0F, score.rowTops[lastVoice] - score.rowShift, barX + score.stemLength / 2.0F,
                  score.rowTops[lastVoice] + score.lineGap * 4.0F - score.rowShift + 1.0F, NoteResources.linePaint);
            canvas.drawLine(barX + score.stemLength * 1.5F, score.rowTops[lastVoice] - score.rowShift, barX + score.stemLength * 1.5F,
                  score.rowTops[lastVoice] + score.lineGap * 4.0F - score.rowShift, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.tieGrip, barX + score.stemLength * 3.0F - NoteResources.headInsetAlt,
                  score.rowTops[lastVoice] + score.stemLength * 3.0F - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.tieGrip, barX + score.stemLength * 3.0F - NoteResources.headInsetAlt,
                  score.rowTops[lastVoice] + 5.0F * score.stemLength - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
            canvas.drawLine(barX - score.stemLength * 1.5F, score.rowTops[lastVoice] - score.rowShift, barX - score.stemLength * 1.5F,
                  score.rowTops[lastVoice] + score.lineGap * 4.0F - score.rowShift, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.tieGrip, barX - score.stemLength * 3.0F - NoteResources.headInsetAlt,
                  score.rowTops[lastVoice] + score.stemLength * 3.0F - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.tieGrip, barX - score.stemLength * 3.0F - NoteResources.headInsetAlt,
                  score.rowTops[lastVoice] + 5.0F * score.stemLength - NoteResources.headInsetAlt - score.rowShift, NoteResources.bitmapPaint);
            break;
         default:
            break;
      }
      // Bar numbers show rowIndex, plus 1 unless zeroBasedNumbering.
      if (NoteResources.showBarNumbers) {
         canvas.save();
         canvas.translate(0.0F, score.rowTops[0] - score.rowShift);
         canvas.drawText("" + (score.zeroBasedNumbering ? rowIndex : rowIndex + 1), offsetX,
               -10.0F * NoteResources.labelSize, NoteResources.barNumberPaint);
         canvas.restore();
      }
   }

   /**
    * Draws the selected staff of the row in the editing view.
    * @param canvas the Canvas to draw on
    * @param offsetX horizontal offset
    */
   final void drawNotes(Canvas canvas, float offsetX)
   {
      this.offsetX = offsetX;
      // The editing view shows one staff, the one holding score.currentRow.
      int voice = score.currentRow >> 1;
      if (laidOut) {
         // Lead-in bars in editing-view metrics (columnGap, staffLineGap) at bottomNoteXs.
         if (score.hasLeadIn) {
            canvas.drawRect(bottomNoteXs[voice] + (offsetX - score.columnGap / 2.0F), score.topBase,
                  bottomNoteXs[voice] + (offsetX + score.columnGap / 2.0F), 1.0F + (score.topBase + score.staffLineGap * 4.0F),
                  NoteResources.linePaint);
            canvas.drawLine(bottomNoteXs[voice] + (offsetX + score.columnGap * 1.5F), score.topBase,
                  bottomNoteXs[voice] + (offsetX + score.columnGap * 1.5F), 1.0F + (score.topBase + score.staffLineGap * 4.0F),
                  NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.tieGripAlt, offsetX + score.columnGap * 3.0F - NoteResources.headInset + bottomNoteXs[voice],
                  score.topBase + score.columnGap * 3.0F - NoteResources.headInset, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.tieGripAlt, offsetX + score.columnGap * 3.0F - NoteResources.headInset + bottomNoteXs[voice],
                  score.topBase + score.columnGap * 5.0F - NoteResources.headInset, NoteResources.bitmapPaint);
         }
         // Same header and accidental layout as draw, in editing-view metrics, with y measured
         // from score.topBase.
         header:
         switch (score.noteSelected[voice]) {
            case 1:
               canvas.drawBitmap(NoteResources.headWholeAlt, topBase + offsetX, score.topBase - NoteResources.labelOffset * 1.5F, NoteResources.bitmapPaint);
               if (score.lineOffsets[voice] > 0) {
                  switch (score.lineOffsets[voice]) {
                     case 1:
                        break;
                     case 7:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + 6.0F * (NoteResources.sharpStep + NoteResources.sharpGap) + offsetX, score.topBase + score.columnGap, NoteResources.bitmapPaint);
                     case 6:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) * 5.0F + offsetX, score.topBase - score.staffLineGap, NoteResources.bitmapPaint);
                     case 5:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) * 4.0F + offsetX, score.topBase + score.staffLineGap, NoteResources.bitmapPaint);
                     case 4:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) * 3.0F + offsetX, score.topBase - score.columnGap, NoteResources.bitmapPaint);
                     case 3:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) * 2.0F + offsetX, score.topBase - score.staffLineGap * 2.0F, NoteResources.bitmapPaint);
                     case 2:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) + offsetX, score.topBase, NoteResources.bitmapPaint);
                        break;
                     default:
                        break header;
                  }
                  canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + offsetX, score.topBase - score.staffLineGap * 1.5F, NoteResources.bitmapPaint);
                  break;
               }
               if (score.lineOffsets[voice] < 0) {
                  switch (-score.lineOffsets[voice]) {
                     case 1:
                        break;
                     case 7:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + 6.0F * (NoteResources.flatStep + NoteResources.flatGap) + offsetX, score.topBase + 1.9F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 6:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) * 5.0F + offsetX, score.topBase - 0.1F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 5:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) * 4.0F + offsetX, score.topBase + 1.4F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 4:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) * 3.0F + offsetX, score.topBase - 0.6F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 3:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) * 2.0F + offsetX, score.topBase + 0.9F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 2:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) + offsetX, score.topBase - 1.1F * score.staffLineGap, NoteResources.bitmapPaint);
                        break;
                     default:
                        break header;
                  }
                  canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + offsetX, score.topBase + 0.4F * score.staffLineGap, NoteResources.bitmapPaint);
               }
               break;
            case 2:
               canvas.drawBitmap(NoteResources.headHalfAlt, topBase + offsetX, score.topBase, NoteResources.bitmapPaint);
               if (score.lineOffsets[voice] > 0) {
                  switch (score.lineOffsets[voice]) {
                     case 1:
                        break;
                     case 7:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + 6.0F * (NoteResources.sharpStep + NoteResources.sharpGap) + offsetX, score.topBase + score.columnGap * 3.0F, NoteResources.bitmapPaint);
                     case 6:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) * 5.0F + offsetX, score.topBase, NoteResources.bitmapPaint);
                     case 5:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) * 4.0F + offsetX, score.topBase + score.staffLineGap * 2.0F, NoteResources.bitmapPaint);
                     case 4:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) * 3.0F + offsetX, score.topBase + score.columnGap, NoteResources.bitmapPaint);
                     case 3:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) * 2.0F + offsetX, score.topBase - score.staffLineGap, NoteResources.bitmapPaint);
                     case 2:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) + offsetX, score.topBase + score.staffLineGap, NoteResources.bitmapPaint);
                        break;
                     default:
                        break header;
                  }
                  canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + offsetX, score.topBase - score.columnGap, NoteResources.bitmapPaint);
                  break;
               }
               if (score.lineOffsets[voice] < 0) {
                  switch (-score.lineOffsets[voice]) {
                     case 1:
                        break;
                     case 7:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + 6.0F * (NoteResources.flatStep + NoteResources.flatGap) + offsetX, score.topBase + 2.9F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 6:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) * 5.0F + offsetX, score.topBase + 0.9F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 5:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) * 4.0F + offsetX, score.topBase + 2.4F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 4:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) * 3.0F + offsetX, score.topBase + 0.4F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 3:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) * 2.0F + offsetX, score.topBase + 1.9F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 2:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) + offsetX, score.topBase - 0.1F * score.staffLineGap, NoteResources.bitmapPaint);
                        break;
                     default:
                        break header;
                  }
                  canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + offsetX, score.topBase + 1.4F * score.staffLineGap, NoteResources.bitmapPaint);
               }
               break;
            case 4:
               canvas.drawBitmap(NoteResources.headQuarterAlt, topBase + offsetX, score.topBase, NoteResources.bitmapPaint);
               if (score.lineOffsets[voice] > 0) {
                  switch (score.lineOffsets[voice]) {
                     case 1:
                        break;
                     case 7:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + 6.0F * (NoteResources.sharpStep + NoteResources.sharpGap) + offsetX, score.topBase + score.staffLineGap, NoteResources.bitmapPaint);
                     case 6:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) * 5.0F + offsetX, score.topBase - score.columnGap, NoteResources.bitmapPaint);
                     case 5:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) * 4.0F + offsetX, score.topBase + score.columnGap * 3.0F, NoteResources.bitmapPaint);
                     case 4:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) * 3.0F + offsetX, score.topBase, NoteResources.bitmapPaint);
                     case 3:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) * 2.0F + offsetX, score.topBase - score.columnGap * 3.0F, NoteResources.bitmapPaint);
                     case 2:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + (NoteResources.sharpStep + NoteResources.sharpGap) + offsetX, score.topBase + score.columnGap, NoteResources.bitmapPaint);
                        break;
                     default:
                        break header;
                  }
                  canvas.drawBitmap(NoteResources.sharpBmpAlt, topLine + offsetX, score.topBase - score.staffLineGap, NoteResources.bitmapPaint);
                  break;
               }
               if (score.lineOffsets[voice] < 0) {
                  switch (-score.lineOffsets[voice]) {
                     case 1:
                        break;
                     case 7:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + 6.0F * (NoteResources.flatStep + NoteResources.flatGap) + offsetX, score.topBase + 2.4F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 6:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) * 5.0F + offsetX, score.topBase + 0.4F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 5:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) * 4.0F + offsetX, score.topBase + 1.9F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 4:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) * 3.0F + offsetX, score.topBase - 0.1F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 3:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) * 2.0F + offsetX, score.topBase + 1.4F * score.staffLineGap, NoteResources.bitmapPaint);
                     case 2:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + (NoteResources.flatStep + NoteResources.flatGap) + offsetX, score.topBase - 0.6F * score.staffLineGap, NoteResources.bitmapPaint);
                        break;
                     default:
                        break header;
                  }
                  canvas.drawBitmap(NoteResources.flatBmpAlt, topLine + offsetX, score.topBase + 0.9F * score.staffLineGap, NoteResources.bitmapPaint);
               }
               break;
            default:
               break;
         }
         switch (score.primaryArticulation) {
            case 1:
               canvas.drawBitmap(NoteResources.artic1Alt, topNoteXs[voice] + offsetX, score.topBase, NoteResources.bitmapPaint);
               break;
            case 2:
               canvas.drawBitmap(NoteResources.artic2Alt, topNoteXs[voice] + offsetX, score.topBase, NoteResources.bitmapPaint);
               break;
            case 3:
               canvas.drawBitmap(NoteResources.artic3Alt, topNoteXs[voice] + offsetX, score.topBase, NoteResources.bitmapPaint);
               break;
            case 4:
               canvas.drawBitmap(NoteResources.artic4Alt, topNoteXs[voice] + offsetX, score.topBase, NoteResources.bitmapPaint);
               break;
            case 5:
               canvas.drawBitmap(NoteResources.artic5Alt, topNoteXs[voice] + offsetX, score.topBase, NoteResources.bitmapPaint);
               break;
            case 6:
               canvas.drawBitmap(NoteResources.artic6Alt, topNoteXs[voice] + offsetX, score.topBase, NoteResources.bitmapPaint);
               break;
            case 7:
               canvas.drawBitmap(NoteResources.artic7Alt, topNoteXs[voice] + offsetX, score.topBase, NoteResources.bitmapPaint);
               break;
            case 9:
               canvas.drawBitmap(NoteResources.artic9Alt, topNoteXs[voice] + offsetX, score.topBase, NoteResources.bitmapPaint);
               break;
            case 11:
               canvas.drawBitmap(NoteResources.artic11Alt, topNoteXs[voice] + offsetX, score.topBase, NoteResources.bitmapPaint);
               break;
            case 12:
               canvas.drawBitmap(NoteResources.artic12Alt, topNoteXs[voice] + offsetX, score.topBase, NoteResources.bitmapPaint);
               break;
            default:
               break;
         }
         switch (score.secondaryArticulation) {
            case 2:
               canvas.drawBitmap(NoteResources.artic2Alt, topNoteXs[voice] + offsetX, score.topBase + score.staffLineGap * 2.0F, NoteResources.bitmapPaint);
               break;
            case 4:
               canvas.drawBitmap(NoteResources.artic4Alt, topNoteXs[voice] + offsetX, score.topBase + score.staffLineGap * 2.0F, NoteResources.bitmapPaint);
               break;
            case 8:
               canvas.drawBitmap(NoteResources.artic8Alt, topNoteXs[voice] + offsetX, score.topBase + score.staffLineGap * 2.0F, NoteResources.bitmapPaint);
               break;
            default:
               break;
         }
      }
      // Current row in the normal paints; the partner row follows in the head and shade paints, so
      // it is drawn after the current row.
      for (Iterator notes = noteLists[score.currentRow].iterator(); notes.hasNext();) {
         ScoreNote note = (ScoreNote) notes.next();
         note.draw(canvas, offsetX, NoteResources.bitmapPaint, NoteResources.notePaintAlt, NoteResources.guidePaint);
      }
      for (Iterator beams = beamLists[score.currentRow].iterator(); beams.hasNext();) {
         Beam beam = (Beam) beams.next();
         beam.draw(canvas, offsetX, NoteResources.beamPaint);
      }
      for (Iterator notes = noteLists[score.partnerRow].iterator(); notes.hasNext();) {
         ScoreNote note = (ScoreNote) notes.next();
         note.draw(canvas, offsetX, NoteResources.headPaintA, NoteResources.headPaintB, NoteResources.headShadePaint);
      }
      for (Iterator beams = beamLists[score.partnerRow].iterator(); beams.hasNext();) {
         Beam beam = (Beam) beams.next();
         beam.draw(canvas, offsetX, NoteResources.beamPaintAlt);
      }
      // Ties of this staff; borders are added only in inputMode 1.
      for (Iterator ties = tieLists[voice].iterator(); ties.hasNext();) {
         ComposerNote tie = (ComposerNote) ties.next();
         canvas.drawBitmap(tie.headBitmap, tie.x + offsetX, tie.y, NoteResources.bitmapPaint);
         if (tie.host.score.inputMode == 1) {
            tie.drawBorder(canvas, offsetX);
         }
      }
      // closing barline of the staff
      float barX = columnHeights[voice] + offsetX;
      // barX is the staff's right end; the bar shapes follow beamMode as in draw.
      switch (beamMode) {
         case 0:
            canvas.drawLine(barX, score.topBase, barX, score.staffLineGap * 4.0F + score.topBase, NoteResources.linePaint);
            break;
         case 1:
            canvas.drawRect(barX - score.columnGap / 2.0F, score.topBase, score.columnGap / 2.0F + barX,
                  1.0F + (score.topBase + score.staffLineGap * 4.0F), NoteResources.linePaint);
            canvas.drawLine(score.columnGap * 1.5F + barX, score.topBase, score.columnGap * 1.5F + barX,
                  score.staffLineGap * 4.0F + score.topBase, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.tieGripAlt, barX + score.columnGap * 3.0F - NoteResources.headInset,
                  score.topBase + score.columnGap * 3.0F - NoteResources.headInset, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.tieGripAlt, barX + score.columnGap * 3.0F - NoteResources.headInset,
                  score.topBase + score.columnGap * 5.0F - NoteResources.headInset, NoteResources.bitmapPaint);
            break;
         case 2:
            canvas.drawRect(barX - score.columnGap / 2.0F, score.topBase, score.columnGap / 2.0F + barX,
                  1.0F + (score.topBase + score.staffLineGap * 4.0F), NoteResources.linePaint);
            canvas.drawLine(barX - score.columnGap * 1.5F, score.topBase, barX - score.columnGap * 1.5F,
                  score.staffLineGap * 4.0F + score.topBase, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.tieGripAlt, barX - score.columnGap * 3.0F - NoteResources.headInset,
                  score.topBase + score.columnGap * 3.0F - NoteResources.headInset, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.tieGripAlt, barX - score.columnGap * 3.0F - NoteResources.headInset,
                  score.topBase + score.columnGap * 5.0F - NoteResources.headInset, NoteResources.bitmapPaint);
            break;
         case 4:
            canvas.drawRect(barX - score.columnGap / 2.0F, score.topBase, score.columnGap / 2.0F + barX,
                  1.0F + (score.topBase + score.staffLineGap * 4.0F), NoteResources.linePaint);
            canvas.drawLine(score.columnGap * 1.5F + barX, score.topBase, score.columnGap * 1.5F + barX,
                  score.staffLineGap * 4.0F + score.topBase, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.tieGripAlt, barX + score.columnGap * 3.0F - NoteResources.headInset,
                  score.topBase + score.columnGap * 3.0F - NoteResources.headInset, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.tieGripAlt, barX + score.columnGap * 3.0F - NoteResources.headInset,
                  score.topBase + score.columnGap * 5.0F - NoteResources.headInset, NoteResources.bitmapPaint);
            canvas.drawLine(barX - score.columnGap * 1.5F, score.topBase, barX - score.columnGap * 1.5F,
                  score.staffLineGap * 4.0F + score.topBase, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.tieGripAlt, barX - score.columnGap * 3.0F - NoteResources.headInset,
                  score.topBase + score.columnGap * 3.0F - NoteResources.headInset, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.tieGripAlt, barX - score.columnGap * 3.0F - NoteResources.headInset,
                  score.topBase + score.columnGap * 5.0F - NoteResources.headInset, NoteResources.bitmapPaint);
         case 3:
            canvas.drawRect(barX - score.columnGap / 2.0F, score.topBase, score.columnGap / 2.0F + barX,
                  1.0F + (score.topBase + score.staffLineGap * 4.0F), NoteResources.linePaint);
            canvas.drawLine(barX - score.columnGap * 1.5F, score.topBase, barX - score.columnGap * 1.5F,
                  score.staffLineGap * 4.0F + score.topBase, NoteResources.linePaint);
            break;
         default:
            break;
      }
      if (NoteResources.showBarNumbers) {
         canvas.drawText("" + (score.zeroBasedNumbering ? rowIndex : rowIndex + 1), offsetX, NoteResources.barNumberY,
               NoteResources.barNumberPaintAlt);
      }
   }

   /**
    * Draws the touch highlight for the current tool.
    */
   final void drawSelection(Canvas canvas, MotionEvent event)
   {
      float x = event.getX();
      float left = x - score.columnGap;
      float right = x + score.columnGap;
      // noteArea marks the touched staff position, hoverColumn - 1 to hoverColumn + 1 columnGaps
      // below score.topBase, across the staff width.
      RectF noteArea = new RectF(offsetX, score.topBase + (score.hoverColumn - 1) * score.columnGap,
            offsetX + columnHeights[score.currentRow >> 1], score.topBase + (score.hoverColumn + 1) * score.columnGap);
      RectF area;
      Paint notePaint;
      Paint areaPaint;
      if (score.inputMode == 0) {
         if (score.tieDragging) {
            drawGuideLines(canvas, left, right);
            RectF hitArea;
            Paint areaFill;
            Paint noteFill;
            if (score.noteEntry) {
               if (score.hasHit) {
                  hitArea = score.hitArea;
                  areaFill = NoteResources.selectShade;
                  noteFill = NoteResources.shadePaint;
                  if (score.hoverA) {
                     noteFill = NoteResources.selectPaint;
                  } else if (score.hoverB) {
                     noteFill = NoteResources.shadePaint;
                     if (score.hoverC) {
                        noteFill = NoteResources.selectPaint;
                        areaFill = NoteResources.selectPaint;
                     }
                  } else if (score.hoverD) {
                     noteFill = NoteResources.selectPaint;
                     areaFill = NoteResources.selectPaint;
                  }
               } else {
                  // No hit: a full-height strip one columnGap either side of the touch.
                  hitArea = new RectF(left, 0.0F, right, score.viewHeight);
                  areaFill = NoteResources.selectPaint;
                  noteFill = NoteResources.selectPaint;
               }
            } else {
               noteFill = NoteResources.shadePaint;
               areaFill = NoteResources.selectShade;
               if (score.hasHit) {
                  if (score.hoverA) {
                     noteFill = NoteResources.selectPaint;
                  } else if (score.hoverB) {
                     noteFill = NoteResources.shadePaint;
                     if (score.hoverC) {
                        noteFill = NoteResources.selectPaint;
                        areaFill = NoteResources.selectPaint;
                     }
                  } else if (score.hoverD) {
                     noteFill = NoteResources.selectPaint;
                     areaFill = NoteResources.selectPaint;
                  }
                  hitArea = score.hitArea;
               } else {
                  hitArea = new RectF(left, 0.0F, right, score.viewHeight);
                  areaFill = NoteResources.shadePaint;
               }
            }
            canvas.drawRect(hitArea, areaFill);
            canvas.drawRect(noteArea, noteFill);
            return;
         }
         // Neither tie nor note dragging: show beam-drag hits, or only a line at x for highlight
         // types below 9.
         if (!score.noteDragging) {
            if (score.beamDragging) {
               if (score.hasHit) {
                  // selectionModeValue other than -1 shades the hit range by hitOnLeft; -1 draws
                  // insertion markers when hitValid.
                  if (score.selectionModeValue != -1) {
                     canvas.drawRect(score.hitArea, score.hitOnLeft ? NoteResources.selectShade : NoteResources.hoverShade);
                     return;
                  }
                  if (score.hitValid) {
                     Paint noteFill;
                     if (score.hitOnLeft) {
                        if (score.hitRight) {
                           NoteItem.insertRight.setBounds(score.hitRect);
                           NoteItem.insertRight.draw(canvas);
                        } else {
                           NoteItem.insertLeft.setBounds(score.hitRect);
                           NoteItem.insertLeft.draw(canvas);
                        }
                        noteFill = NoteResources.shadePaint;
                     } else {
                        if (score.hitRight) {
                           NoteItem.blockedRight.setBounds(score.hitRect);
                           NoteItem.blockedRight.draw(canvas);
                        } else {
                           NoteItem.blockedLeft.setBounds(score.hitRect);
                           NoteItem.blockedLeft.draw(canvas);
                        }
                        noteFill = NoteResources.selectPaint;
                     }
                     canvas.drawRect(noteArea, noteFill);
                     return;
                  }
                  canvas.drawRect(new RectF(left, 0.0F, right, score.viewHeight), NoteResources.selectPaint);
                  return;
               }
               canvas.drawRect(new RectF(left, 0.0F, right, score.viewHeight), NoteResources.selectPaint);
               return;
            }
            if (score.highlight && score.highlightType < 9) {
               Paint linePaint = NoteResources.shadePaint;
               canvas.drawLine(x, 0.0F, x, score.viewHeight, linePaint);
            }
            return;
         }
         // editMode up to 2 shades only the hit area; higher modes also paint noteArea.
         if (score.hasHit) {
            area = score.hitArea;
            if (score.editMode <= 2) {
               canvas.drawRect(area, score.hoverCurrent ? NoteResources.selectPaint : NoteResources.selectShade);
               return;
            }
            notePaint = score.hoverA ? NoteResources.selectShade : NoteResources.selectPaint;
            areaPaint = NoteResources.shadePaint;
         } else {
            area = new RectF(left, 0.0F, right, score.viewHeight);
            if (score.editMode <= 2) {
               canvas.drawRect(area, NoteResources.selectPaint);
               return;
            }
            areaPaint = NoteResources.selectPaint;
            notePaint = NoteResources.selectPaint;
         }
      } else if (score.hasHit) {
         area = score.hitArea;
         areaPaint = NoteResources.selectShade;
         notePaint = NoteResources.selectPaint;
         if (score.hoverA) {
            notePaint = NoteResources.shadePaint;
         }
      } else {
         area = new RectF(left, 0.0F, right, score.viewHeight);
         areaPaint = NoteResources.selectPaint;
         notePaint = NoteResources.selectPaint;
      }
      canvas.drawRect(area, areaPaint);
      canvas.drawRect(noteArea, notePaint);
   }

   /**
    * Draws ledger lines above or below the staff at the touched position.
    */
   private void drawGuideLines(Canvas canvas, float left, float right)
   {
      // Touch position p lies p * columnGap below score.topBase. Lines go at even positions from
      // 10 upward and from -2 downward, between the touch and the staff.
      if (score.hoverColumn >= 10) {
         // An odd position rounds towards the staff first. Example: 13 draws 12 and 10.
         for (int line = score.hoverColumn % 2 == 0 ? score.hoverColumn : score.hoverColumn - 1; line >= 10; line -= 2) {
            float y = score.topBase + line * score.columnGap;
            canvas.drawLine(left - NoteResources.unit * 5, y, right + NoteResources.unit * 5, y, NoteResources.guidePaint);
         }
         return;
      }
      if (score.hoverColumn <= -2) {
         // Java's % keeps the sign, so an odd negative gives -1 and is raised by one. Example: -3
         // draws -2.
         for (int line = score.hoverColumn % 2 == 0 ? score.hoverColumn : score.hoverColumn + 1; line <= -2; line += 2) {
            float y = score.topBase + line * score.columnGap;
            canvas.drawLine(left - NoteResources.unit * 5, y, right + NoteResources.unit * 5, y, NoteResources.guidePaint);
         }
      }
   }

   /**
    * Finds the tie under the touch point and marks it as picked.
    */
   final ComposerNote findTieAt(MotionEvent event)
   {
      // Touch x is made row-relative; y is used as is. Returns the first tie containing the point,
      // or null.
      float x = event.getX() - offsetX;
      float y = event.getY();
      Iterator iter = tieLists[score.currentRow >> 1].iterator();
      ComposerNote tie;
      while (iter.hasNext()) {
         tie = (ComposerNote) iter.next();
         if (tie.bounds.contains(x, y)) {
            tie.selected = true;
            tie.hovered = true;
            return tie;
         }
      }
      tie = null;
      return tie;
   }

   final void removeTie(ComposerNote tie)
   {
      // A hovered tie is removed from the current staff's list; otherwise only its flags are
      // cleared.
      if (tie.hovered) {
         tieLists[score.currentRow >> 1].remove(tie);
      } else {
         tie.selected = false;
         tie.hovered = false;
      }
   }

   final void beginTieDrag(MotionEvent event)
   {
      // tieCursor must already be set over this staff's ties, in x order.
      pendingTie = new ComposerNote(this, score.highlightType, score.currentRow >> 1);
      dragStartX = event.getX() - offsetX;
      boolean searching = true;
      while (tieCursor.hasNext() && searching) {
         ComposerNote tie = (ComposerNote) tieCursor.next();
         // Stop before the first tie that starts right of the touch, less half the new tie's
         // width. Example: tie at 100, bodyWidth 40, new width 40: 80 to 160 counts as a hit.
         if (dragStartX < tie.x - pendingTie.bodyWidth / 2) {
            tieCursor.previous();
            searching = false;
            continue;
         }
         // Inside that padded span: a hit, and the cursor is moved back before the tie.
         if (dragStartX <= tie.bodyWidth + tie.x + pendingTie.bodyWidth / 2) {
            score.tieHit = true;
            tieCursor.previous();
            searching = false;
         }
      }
   }

   final void updateTieDrag(MotionEvent event, float prevX)
   {
      dragStartX = event.getX() - offsetX;
      // Nothing changes while x stays the same.
      if (dragStartX != prevX) {
         // Steps back once so the tie found last is tested again.
         if (tieCursor.hasPrevious()) {
            tieCursor.previous();
         }
         boolean searching = true;
         while (tieCursor.hasNext() && searching) {
            ComposerNote tie = (ComposerNote) tieCursor.next();
            if (dragStartX < tie.x - pendingTie.bodyWidth / 2) {
               score.tieHit = false;
               tieCursor.previous();
               searching = false;
               continue;
            }
            if (dragStartX <= tie.bodyWidth + tie.x + pendingTie.bodyWidth / 2) {
               score.tieHit = true;
               tieCursor.previous();
               searching = false;
               continue;
            }
            score.tieHit = false;
         }
      }
   }

   final void selectNoteAt(MotionEvent event)
   {
      // Moves noteCursor forward to the first note whose range (posX - 0.3 unit to posX + 1.3
      // unit) reaches x. It does not step back, so the cursor ends after that note.
      float x = event.getX() - offsetX;
      boolean searching = true;
      while (noteCursor.hasNext() && searching) {
         ScoreNote note = (ScoreNote) noteCursor.next();
         if (x < note.posX - 0.3F * NoteResources.unit) {
            searching = false;
            continue;
         }
         if (x <= note.posX + 1.3F * NoteResources.unit) {
            score.hasHit = true;
            score.hitArea = new RectF(offsetX + note.posX, 0.0F, note.posX + offsetX + NoteResources.unit, score.viewHeight);
            searching = false;
         }
      }
      // A prevX 0.1 away from the real x makes updateSelection's moved check pass.
      updateSelection(event, event.getX() - 0.1F, 1.0F);
   }

   /**
    * Hit-tests the touch against the current row. On a hit noteCursor is left just before the hit
    * note, which the hover helpers read with next() and put back with previous().
    */
   final void updateSelection(MotionEvent event, float prevX, float prevY)
   {
      float x = event.getX() - offsetX;
      float y = event.getY();
      // Runs only when the touch moved and the current row has notes.
      if ((event.getX() != prevX || y != prevY) && !noteLists[score.currentRow].isEmpty()) {
         boolean searching = true;
         boolean advanced = false;
         // hasHit is cleared first and set again only on a hit.
         score.hasHit = false;
         ScoreNote note = (ScoreNote) noteLists[score.currentRow].getFirst();
         // First use: the cursor is created at the row start and advanced by selectNoteAt, which
         // calls back here; the cursor is no longer null then, so this does not repeat.
         if (noteCursor == null) {
            noteCursor = noteLists[score.currentRow].listIterator();
            selectNoteAt(event);
         }
         // step back to the previous chord head or single note
         while (noteCursor.hasPrevious()) {
            // If the cursor is already at the row start, note stays the row's first note.
            note = (ScoreNote) noteCursor.previous();
            if (note.chordSize() >= 0) {
               break;
            }
         }
         float start;
         float end;
         // Hit range in row coordinates: posX - 0.3 unit to posX + 1.3 unit; for a chord with a
         // displaced head it reaches posX + 2.3 unit with stems up, or starts at posX - 1.3 unit
         // otherwise. Example: unit 20, posX 100 gives 94 to 126.
         if (note.chordSize() != 0 && note.hasDisplacedHead()) {
            if (note.stemDirection() == 1) {
               start = note.posX - 0.3F * NoteResources.unit;
               end = note.posX + 2.3F * NoteResources.unit;
            } else {
               start = note.posX - 1.3F * NoteResources.unit;
               end = note.posX + 1.3F * NoteResources.unit;
            }
         } else {
            start = note.posX - 0.3F * NoteResources.unit;
            end = note.posX + 1.3F * NoteResources.unit;
         }
         while (noteCursor.hasNext() && searching) {
            // Touch is right of this range: move on to the next note and test it.
            if (x > end) {
               note = (ScoreNote) noteCursor.next();
               if (note.chordSize() != 0 && note.hasDisplacedHead()) {
                  if (note.stemDirection() == 1) {
                     start = note.posX - 0.3F * NoteResources.unit;
                     end = note.posX + 2.3F * NoteResources.unit;
                  } else {
                     start = note.posX - 1.3F * NoteResources.unit;
                     end = note.posX + 1.3F * NoteResources.unit;
                  }
               } else {
                  start = note.posX - 0.3F * NoteResources.unit;
                  end = note.posX + 1.3F * NoteResources.unit;
               }
               advanced = true;
               continue;
            }
            // Inside the range: the highlight is the range minus 0.3 unit on each side, e.g. 100
            // to 120 for 94 to 126, shifted by offsetX.
            if (x >= start) {
               score.hasHit = true;
               score.hitArea = new RectF(offsetX + start + 0.3F * NoteResources.unit, 0.0F, offsetX + end - 0.3F * NoteResources.unit, score.viewHeight);
               searching = false;
               // After advancing, the cursor sits past the hit note; stepping back gives the
               // before-the-note position the helpers expect.
               if (advanced) {
                  noteCursor.previous();
               }
               if (score.inputMode == 0) {
                  if (score.tieDragging) {
                     updateTieHover(y);
                     continue;
                  }
                  if (score.noteDragging) {
                     updateEditHover();
                     continue;
                  }
                  if (score.beamDragging) {
                     updateSelectionRange(x, start, end);
                  }
                  continue;
               }
               updateTieHover(y);
               continue;
            }
            // Touch is left of this note's range: no hit.
            searching = false;
            if (advanced) {
               noteCursor.previous();
            }
         }
         // The loop stops once the cursor reaches the end, so the last note is tested here.
         if (!noteLists[score.currentRow].isEmpty() && note == noteLists[score.currentRow].getLast() && !(x > end)) {
            if (x >= start) {
               // A cursor at the very end is moved back before the last note.
               if (!noteCursor.hasNext()) {
                  noteCursor.previous();
               }
               score.hasHit = true;
               score.hitArea = new RectF(offsetX + start + 0.3F * NoteResources.unit, 0.0F, offsetX + end - 0.3F * NoteResources.unit, score.viewHeight);
               if (score.inputMode == 0) {
                  if (score.tieDragging) {
                     updateTieHover(y);
                     return;
                  }
                  if (score.noteDragging) {
                     updateEditHover();
                     return;
                  }
                  if (score.beamDragging) {
                     updateSelectionRange(x, start, end);
                  }
                  return;
               }
               updateTieHover(y);
               return;
            }
            if (!noteCursor.hasNext()) {
               noteCursor.previous();
            }
         }
      }
   }

   /**
    * Updates the hover flags for the note under the cursor while placing a note.
    */
   private void updateTieHover(float y)
   {
      // Reads the note under the cursor; every path puts the cursor back before returning.
      ScoreNote note = (ScoreNote) noteCursor.next();
      byte chordSize = note.chordSize();
      // Type differs from the note being placed: single notes set hoverB, chords set hoverD.
      if (note.type != score.currentNote.type) {
         if (chordSize == 0) {
            score.hoverB = true;
            // hoverC is set when swapping durations would overflow the row, only in inputMode 0.
            // Example: 3.5 filled, maxRowWidth 4, a 0.5 note replaced by 1: 1 - 0.5 + 3.5 = 4, not
            // over, so false.
            if (score.currentNote.duration - note.duration + columnWidths[score.currentRow] > score.maxRowWidth && score.inputMode == 0) {
               score.hoverC = true;
            } else {
               score.hoverC = false;
            }
            score.hoverD = false;
         } else if (chordSize != 0) {
            score.hoverB = false;
            score.hoverD = true;
         }
      } else if (score.currentNote.type > 0 && score.currentNote.type <= 6) {
         score.hoverB = false;
         score.hoverD = false;
         // hoverA is set when the note itself or one of its chord members lies on hoverColumn.
         if (note.line == score.hoverColumn) {
            score.hoverA = true;
         } else {
            // Chord members are searched only when y is above posY + columnGap.
            if (chordSize > 0 && y < note.posY + score.columnGap) {
               score.hoverA = false;
               int remaining = chordSize;
               int stepped = 0;
               while (true) {
                  int next = remaining - 1;
                  if (remaining > 0) {
                     ScoreNote member = (ScoreNote) noteCursor.next();
                     stepped++;
                     if (member.line != score.hoverColumn) {
                        remaining = next;
                        continue;
                     }
                     score.hoverA = true;
                  }
                  // Steps back once per member read and once more for the head.
                  while (true) {
                     int left = stepped - 1;
                     if (stepped <= 0) {
                        noteCursor.previous();
                        return;
                     }
                     noteCursor.previous();
                     stepped = left;
                  }
               }
            }
            score.hoverA = false;
         }
      } else {
         score.hoverB = false;
         score.hoverD = false;
      }
      noteCursor.previous();
   }

   /**
    * Updates the hover flags for the note under the cursor while editing notes.
    */
   private void updateEditHover()
   {
      // Reads the note under the cursor and sets hoverCurrent, or hoverA and pendingNote, by
      // editMode; the cursor is put back on every path.
      byte stepped = 0;
      ScoreNote note = (ScoreNote) noteCursor.next();
      switch (score.editMode) {
         case 1:
            score.hoverCurrent = false;
            // Mode 1: types 6 and 12 always set hoverCurrent. With dotCount 0, it is set when 0.5
            // * duration added to the filled width exceeds maxRowWidth, e.g. filled 3.5 and
            // duration 1 give 4, not over 4.
            if (note.type != 6 && note.type != 12) {
               if (note.dotCount() == 0) {
                  float filled = columnWidths[score.currentRow];
                  if (note.duration * 0.5F + filled > score.maxRowWidth) {
                     score.hoverCurrent = true;
                  }
               }
               break;
            }
            score.hoverCurrent = true;
            break;
         case 2:
            score.hoverCurrent = false;
            // Mode 2: types 5, 6, 11 and 12 always set it. dotCount 0 adds 0.75 * duration;
            // dotCount 1 adds duration / 6, e.g. 1.5 gives 0.25. Higher dot counts never set it.
            if (note.type != 6 && note.type != 12 && note.type != 5 && note.type != 11) {
               if (note.dotCount() == 0 && columnWidths[score.currentRow] + note.duration * 0.75F > score.maxRowWidth) {
                  score.hoverCurrent = true;
                  break;
               }
               if (note.dotCount() == 1) {
                  float filled = columnWidths[score.currentRow];
                  if (note.duration / 6.0F + filled > score.maxRowWidth) {
                     score.hoverCurrent = true;
                  }
               }
               break;
            }
            score.hoverCurrent = true;
            break;
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            // Modes 3 to 7: for types up to 6, hoverA and pendingNote pick the head or the chord
            // member on hoverColumn.
            if (note.type <= 6) {
               if (score.hoverColumn == note.line) {
                  score.hoverA = true;
                  score.pendingNote = note;
                  break;
               }
               score.hoverA = false;
               byte remaining = note.chordSize();
               while (true) {
                  byte next = (byte) (remaining - 1);
                  if (remaining > 0) {
                     ScoreNote member = (ScoreNote) noteCursor.next();
                     stepped++;
                     if (score.hoverColumn != member.line) {
                        remaining = next;
                        continue;
                     }
                     score.hoverA = true;
                     score.pendingNote = member;
                  }
                  while (true) {
                     byte left = (byte) (stepped - 1);
                     if (stepped <= 0) {
                        noteCursor.previous();
                        return;
                     }
                     noteCursor.previous();
                     stepped = left;
                  }
               }
            }
            break;
         default:
            break;
      }
      noteCursor.previous();
   }

   private void updateSelectionRange(float x, float start, float end)
   {
      // Sets the hit flags for the note under the cursor by selectionModeValue, then puts the
      // cursor back.
      ScoreNote note = (ScoreNote) noteCursor.next();
      switch (score.selectionModeValue) {
         case -3:
            // -3: needs type above 0 and no accent.
            if (!note.hasAccent() && note.type > 0) {
               score.hitOnLeft = true;
               break;
            }
            score.hitOnLeft = false;
            break;
         case -2:
            // -2: needs type 1 to 6 and no tie.
            if (note.type <= 6 && !note.hasTie() && note.type > 0) {
               score.hitOnLeft = true;
               break;
            }
            score.hitOnLeft = false;
            break;
         case -1:
            // -1: insertion, valid only for types up to 6. The side is the half of [start, end]
            // that x falls in, and hitRect spans half a range width on that side. Example: start
            // 94, end 126: left 78 to 110, right 110 to 142, plus offsetX.
            if (note.type <= 6) {
               score.hitValid = true;
               if (x <= (start + end) / 2.0F) {
                  if (note.type <= 6) {
                     score.hitOnLeft = true;
                  } else {
                     score.hitOnLeft = false;
                  }
                  score.hitRight = false;
                  score.hitRect = new Rect((int) (start - (end - start) / 2.0F + offsetX), 0, (int) ((start + end) / 2.0F + offsetX), score.viewHeight);
                  break;
               }
               if (note.type <= 6) {
                  score.hitOnLeft = true;
               } else {
                  score.hitOnLeft = false;
               }
               score.hitRight = true;
               score.hitRect = new Rect((int) ((start + end) / 2.0F + offsetX), 0, (int) ((end - start) / 2.0F + end + offsetX), score.viewHeight);
               break;
            }
            score.hitValid = false;
            break;
         case 1:
            // Values 1 to 9 all follow one rule: type 1 to 6 and ornament() different from the
            // mode value.
            if (note.type <= 6 && note.type > 0 && note.ornament() != 1) {
               score.hitOnLeft = true;
               break;
            }
            score.hitOnLeft = false;
            break;
         case 2:
            if (note.type <= 6 && note.type > 0 && note.ornament() != 2) {
               score.hitOnLeft = true;
               break;
            }
            score.hitOnLeft = false;
            break;
         case 3:
            if (note.type <= 6 && note.type > 0 && note.ornament() != 3) {
               score.hitOnLeft = true;
               break;
            }
            score.hitOnLeft = false;
            break;
         case 4:
            if (note.type <= 6 && note.type > 0 && note.ornament() != 4) {
               score.hitOnLeft = true;
               break;
            }
            score.hitOnLeft = false;
            break;
         case 5:
            if (note.type <= 6 && note.type > 0 && note.ornament() != 5) {
               score.hitOnLeft = true;
               break;
            }
            score.hitOnLeft = false;
            break;
         case 6:
            if (note.type <= 6 && note.type > 0 && note.ornament() != 6) {
               score.hitOnLeft = true;
               break;
            }
            score.hitOnLeft = false;
            break;
         case 7:
            if (note.type <= 6 && note.type > 0 && note.ornament() != 7) {
               score.hitOnLeft = true;
               break;
            }
            score.hitOnLeft = false;
            break;
         case 8:
            if (note.type <= 6 && note.type > 0 && note.ornament() != 8) {
               score.hitOnLeft = true;
               break;
            }
            score.hitOnLeft = false;
            break;
         case 9:
            if (note.type <= 6 && note.type > 0 && note.ornament() != 9) {
               score.hitOnLeft = true;
               break;
            }
            score.hitOnLeft = false;
            break;
         default:
            break;
      }
      noteCursor.previous();
   }

   final void regroupBeams()
   {
      // Works on the row pair of the current row: row is the even (upper) row, partner the odd row
      // below it.
      int row;
      if (score.currentRow % 2 == 0) {
         row = score.currentRow;
      } else {
         row = score.currentRow - 1;
      }
      int partner = row + 1;
      // Beam lists of both rows are emptied; createBeams rebuilds them.
      beamLists[row].clear();
      beamLists[partner].clear();
      // With the lower row empty, the upper row's stems are recomputed: single notes reset their
      // stem from their own posY, chords decide from their average line.
      if (noteLists[partner].isEmpty()) {
         Iterator iterator = noteLists[row].iterator();
         ArrayList group = new ArrayList();
         ScoreNote previous = null;
         ScoreNote chordHead = null;
         while (iterator.hasNext()) {
            ScoreNote note = (ScoreNote) iterator.next();
            note.setBeamed(false);
            if (note.chordSize() == 0) {
               note.setStemY(note.posY);
            } else if (note.chordSize() > 0) {
               // Integer average of head and chord-end lines; 4 or more gives stems up (1).
               // Example: lines 3 and 6 average 4, up; lines 3 and 4 average 3, down.
               if ((note.line + note.chordEnd().line) / 2 >= 4) {
                  note.setStem((byte) 1);
                  note.setNormalSide(true);
                  previous = note;
                  chordHead = note;
               } else {
                  note.setStem((byte) 2);
                  note.chordEnd().setNormalSide(true);
                  group.add(note);
                  chordHead = note;
               }
            } else {
               // Members follow the head's direction. With stems up, a member within one line of
               // the previous note takes the opposite side.
               note.setStem(chordHead.stemDirection());
               if (chordHead.stemDirection() == 1) {
                  if (Math.abs(previous.line - note.line) <= 1) {
                     note.setNormalSide(!previous.isNormalSide());
                  }
                  previous = note;
               } else if (chordHead.stemDirection() == 2) {
                  // With stems down, sides are settled from the chord end back towards the head
                  // once the end is reached.
                  group.add(note);
                  if (note == chordHead.chordEnd()) {
                     note.setNormalSide(true);
                     for (int k = group.size() - 1; k > 0; k--) {
                        if (Math.abs(((ScoreNote) group.get(k - 1)).line - ((ScoreNote) group.get(k)).line) <= 1) {
                           ((ScoreNote) group.get(k - 1)).setNormalSide(!((ScoreNote) group.get(k)).isNormalSide());
                        }
                     }
                     group.clear();
                  }
               }
            }
            // A nonzero gracePosition requires graceNotes() to be non-null, since & evaluates both
            // index reads. Both grace notes lose their beam and take a stem from their own posY.
            if (note.gracePosition() != 0 && (note.graceNotes()[0] != null & note.graceNotes()[1] != null)) {
               note.graceNotes()[0].beamed = false;
               note.graceNotes()[0].setStemY(note.graceNotes()[0].posY);
               note.graceNotes()[1].beamed = false;
               note.graceNotes()[1].setStemY(note.graceNotes()[1].posY);
            }
         }
         return;
      }
      // With notes in both rows only beamed flags and grace stems are reset; stem directions stay
      // as they are.
      for (Iterator iterator = noteLists[row].iterator(); iterator.hasNext();) {
         ScoreNote note = (ScoreNote) iterator.next();
         note.setBeamed(false);
         if (note.gracePosition() != 0 && (note.graceNotes()[0] != null & note.graceNotes()[1] != null)) {
            note.graceNotes()[0].beamed = false;
            note.graceNotes()[0].setStemY(note.graceNotes()[0].posY);
            note.graceNotes()[1].beamed = false;
            note.graceNotes()[1].setStemY(note.graceNotes()[1].posY);
         }
      }
      for (Iterator iterator = noteLists[partner].iterator(); iterator.hasNext();) {
         ScoreNote note = (ScoreNote) iterator.next();
         note.setBeamed(false);
         if (note.gracePosition() != 0 && (note.graceNotes()[0] != null & note.graceNotes()[1] != null)) {
            note.graceNotes()[0].beamed = false;
            note.graceNotes()[0].setStemY(note.graceNotes()[0].posY);
            note.graceNotes()[1].beamed = false;
            note.graceNotes()[1].setStemY(note.graceNotes()[1].posY);
         }
      }
   }

   /**
    * Recalculates the whole row: pads rows with rests, places notes, builds beams and positions ties and slurs.
    * @param addDurations true to add the note durations to the filled widths first
    */
   final void recalculate(boolean addDurations)
   {
      if (addDurations) {
         for (int row = 0; row < score.rowCount; row++) {
            for (Iterator iterator = noteLists[row].iterator(); iterator.hasNext();) {
               ScoreNote note = (ScoreNote) iterator.next();
               if (note.chordSize() >= 0) {
                  float filled = columnWidths[row];
                  // Only heads and single notes add duration; the sum is rounded half up to five
                  // decimals.
                  columnWidths[row] = new BigDecimal(note.duration).setScale(5, 4).floatValue() + filled;
               }
            }
         }
      }
      // laidOut is set only in layout's first-row branch, so this path is the first row with
      // zeroBasedNumbering: rows are padded to the longest row instead of maxRowWidth, and
      // maxRowLeft records that length.
      if (laidOut && score.zeroBasedNumbering) {
         float longest = 0.0F;
         for (int row = 0; row < score.rowCount; row++) {
            longest = Math.max(longest, columnWidths[row]);
         }
         score.maxRowLeft = longest;
         for (int row = 0; row < score.rowCount; row++) {
            if (row % 2 == 0) {
               // An upper row is padded if partly filled, or if its lower row or the voice's ties
               // have content, so an empty upper row is filled completely. Example: longest 3, a
               // row at 2.5 gets one eighth rest.
               if (columnWidths[row] != 0.0F && columnWidths[row] < longest || !noteLists[row + 1].isEmpty() || !tieLists[row >> 1].isEmpty()) {
                  fillRests(row, longest - columnWidths[row], score.maxRowLeft);
               }
            } else if (columnWidths[row] != 0.0F && columnWidths[row] < longest) {
               fillRests(row, longest - columnWidths[row], score.maxRowLeft);
            }
         }
      } else {
         for (int voice = 0; voice < score.voiceCount; voice++) {
            int upper = voice << 1;
            int lower = upper + 1;
            float missing = score.maxRowWidth - columnWidths[upper];
            // Same rule against maxRowWidth. Example: maxRowWidth 4 and an empty upper row above a
            // non-empty lower row gets one whole rest.
            if (columnWidths[upper] != 0.0F && columnWidths[upper] < score.maxRowWidth || !noteLists[lower].isEmpty() || !tieLists[voice].isEmpty()) {
               fillRests(upper, missing, score.maxRowWidth);
            }
            float missingLower = score.maxRowWidth - columnWidths[lower];
            // A lower row is padded only when partly filled; an empty lower row stays empty.
            if (columnWidths[lower] != 0.0F && columnWidths[lower] < score.maxRowWidth) {
               fillRests(lower, missingLower, score.maxRowWidth);
            }
         }
      }
      // Start times must be set before placeNotes, which merges rows by startTime.
      for (int row = 0; row < score.rowCount; row++) {
         updateNoteOffsets(row);
      }
      // Stems are reset here only when durations were not just added.
      if (!addDurations) {
         assignFlagsForPair();
      }
      // Order matters: editing x first, then staff widths, overview x and totals; beams come last
      // because their slopes use posX and altPosX.
      placeNotes(-1);
      updateStaffHeights();
      alignRowTops();
      updateHeight();
      // groupBeams clears the list and adds grace-note beams; createBeams appends the regular
      // beams after them.
      for (int row = 0; row < score.rowCount; row++) {
         groupBeams(row);
         createBeams(row);
      }
      for (int voice = 0; voice < score.voiceCount; voice++) {
         Iterator ties = tieLists[voice].iterator();
         while (ties.hasNext()) {
            ComposerNote tie = (ComposerNote) ties.next();
            // Ties whose middle lies beyond the staff width are removed; the others are
            // repositioned.
            if (tie.x + tie.bodyWidth / 2 < columnHeights[voice]) {
               positionTie(tie);
               continue;
            }
            ties.remove();
         }
         for (Iterator iterator = tieLists[voice].iterator(); iterator.hasNext();) {
            ComposerNote tie = (ComposerNote) iterator.next();
            tie.updateOffsetY();
         }
         for (Iterator iterator = tieLists[voice].iterator(); iterator.hasNext();) {
            ComposerNote tie = (ComposerNote) iterator.next();
            // The overview y is taken from both rows of the tie's pair, row trailingExtra << 1 and
            // the row after it.
            float upperY = findTieY(noteLists[tie.trailingExtra << 1].iterator(), tie);
            float lowerY = findTieY(noteLists[(tie.trailingExtra << 1) + 1].iterator(), tie);
            // Keeps the larger y, i.e. the lower position.
            if (!(upperY > lowerY)) {
               upperY = lowerY;
            }
            tie.zoom = upperY;
         }
         // keeps the slurs of this voice above the stems they span
         boolean found = false;
         for (Iterator slurs = score.noteSlots[voice].iterator(); slurs.hasNext();) {
            SlurRenderer slur = (SlurRenderer) slurs.next();
            // noteSlots[voice] is walked in order; once a slur touching this row was handled, the
            // first slur starting in a later row ends the walk.
            if (found && slur.anchors[0].rowIndex > rowIndex) {
               break;
            }
            // Slur starting and ending in this row: only upper-row notes between its offsets can
            // lift yTop.
            if (slur.anchors[0] == this && slur.anchors[1] == this) {
               for (Iterator notes = noteLists[voice << 1].iterator(); notes.hasNext();) {
                  ScoreNote note = (ScoreNote) notes.next();
                  // Stems up use the stem end, stems down the note head, minus
                  // SlurRenderer.setLayout; yTop only ever moves up (smaller y).
                  if (note.posX + NoteResources.unit >= slur.startOffset && note.posX <= slur.endOffset) {
                     if (note.stemDirection() == 1) {
                        slur.yTop = Math.min(note.stemEndY() - SlurRenderer.setLayout, slur.yTop);
                        continue;
                     }
                     if (note.stemDirection() == 2) {
                        slur.yTop = Math.min(note.posY - SlurRenderer.setLayout, slur.yTop);
                     }
                  }
               }
               found = true;
               continue;
            }
            // Slur ending in this row: upper-row notes up to endOffset count.
            if (slur.anchors[0] != this) {
               if (slur.anchors[1] == this) {
                  for (Iterator notes = noteLists[voice << 1].iterator(); notes.hasNext();) {
                     ScoreNote note = (ScoreNote) notes.next();
                     if (note.posX <= slur.endOffset) {
                        if (note.stemDirection() == 1) {
                           slur.yTop = Math.min(note.stemEndY() - SlurRenderer.setLayout, slur.yTop);
                           continue;
                        }
                        if (note.stemDirection() == 2) {
                           slur.yTop = Math.min(note.posY - SlurRenderer.setLayout, slur.yTop);
                        }
                     }
                  }
                  found = true;
               }
               continue;
            }
            // Slur starting here and ending later: upper-row notes from startOffset to the row end
            // count, and the walk stops after it.
            for (Iterator notes = noteLists[voice << 1].iterator(); notes.hasNext();) {
               ScoreNote note = (ScoreNote) notes.next();
               if (note.posX + NoteResources.unit >= slur.startOffset) {
                  if (note.stemDirection() == 1) {
                     slur.yTop = Math.min(note.stemEndY() - SlurRenderer.setLayout, slur.yTop);
                     continue;
                  }
                  if (note.stemDirection() == 2) {
                     slur.yTop = Math.min(note.posY - SlurRenderer.setLayout, slur.yTop);
                  }
               }
            }
            break;
         }
      }
   }

   /**
    * Splits a row's notes into beam groups and links grace note pairs with beams.
    */
   final void groupBeams(int row)
   {
      beamLists[row].clear();
      Iterator iterator = noteLists[row].iterator();
      ArrayList group = new ArrayList();
      float elapsed = 0.0F;
      ScoreNote previous = null;
      boolean flushed = false;
      while (iterator.hasNext()) {
         ScoreNote note = (ScoreNote) iterator.next();
         if (note.chordSize() >= 0) {
            if (note.tuplet() != null && note.tuplet().notes.get(0) == note) {
               elapsed += note.tupletUnit() * (note.tuplet().count - 1);
            } else if (note.tuplet() == null) {
               elapsed += note.duration;
            }
            group.add(note);
            if (previous != null && previous.tuplet() != note.tuplet()) {
               group.remove(note);
               groupBeam(group);
               elapsed = new BigDecimal(elapsed % score.beamGroupLength).setScale(5, 4).floatValue();
               group.clear();
               group.add(note);
            } else if (elapsed > score.beamGroupLength && (previous != null && previous.tuplet() == null && note.tuplet() == null || previous == null && note.tuplet() == null)) {
               group.remove(note);
               groupBeam(group);
               elapsed = new BigDecimal(elapsed % score.beamGroupLength).setScale(5, 4).floatValue();
               group.clear();
            } else if (elapsed == score.beamGroupLength && (previous != null && previous.tuplet() == null && note.tuplet() == null || previous == null && note.tuplet() == null)) {
               groupBeam(group);
               elapsed = new BigDecimal(elapsed % score.beamGroupLength).setScale(5, 4).floatValue();
               group.clear();
            } else if (!iterator.hasNext()) {
               groupBeam(group);
               elapsed = new BigDecimal(elapsed % score.beamGroupLength).setScale(5, 4).floatValue();
               group.clear();
               flushed = true;
            }
            if (note.gracePosition() != 0 && note.graceNotes()[0] != null && note.graceNotes()[1] != null) {
               NoteItem first = note.graceNotes()[0];
               NoteItem second = note.graceNotes()[1];
               first.beamCodes[0] = 1;
               first.beamCodes[1] = 1;
               second.beamCodes[0] = 3;
               second.beamCodes[1] = 3;
               float slope = 0.0F;
               float altSlope = 0.0F;
               if (second.posY > first.posY) {
                  slope = score.columnGap / (second.posX - first.posX);
                  altSlope = score.stemLength / (second.altPosX - first.altPosX);
               } else if (second.posY < first.posY) {
                  slope = -score.columnGap / (second.posX - first.posX);
                  altSlope = -score.stemLength / (second.altPosX - first.altPosX);
               }
               if (first.stemDirection == 1) {
                  if (second.posY > first.posY) {
                     second.stemEndY = first.stemEndY + (second.posX - first.posX) * slope;
                     second.altStemEndY = first.altStemEndY + (second.altPosX - first.altPosX) * altSlope;
                  } else if (second.posY < first.posY) {
                     first.stemEndY = second.stemEndY + (first.posX - second.posX) * slope;
                     first.altStemEndY = second.altStemEndY + (first.altPosX - second.altPosX) * altSlope;
                  }
               } else if (second.posY > first.posY) {
                  first.stemEndY = second.stemEndY + (first.posX - second.posX) * slope;
                  first.altStemEndY = second.altStemEndY + (first.altPosX - second.altPosX) * altSlope;
               } else if (second.posY < first.posY) {
                  second.stemEndY = first.stemEndY + (second.posX - first.posX) * slope;
                  second.altStemEndY = first.altStemEndY + (second.altPosX - first.altPosX) * altSlope;
               }
               Beam upperBeam = new Beam(this, first, second);
               upperBeam.level = 0;
               upperBeam.setSlope(slope);
               upperBeam.setAltSlope(altSlope);
               beamLists[first.rowIndex].add(upperBeam);
               Beam lowerBeam = new Beam(this, first, second);
               lowerBeam.level = 1;
               lowerBeam.setSlope(slope);
               lowerBeam.setAltSlope(altSlope);
               beamLists[first.rowIndex].add(lowerBeam);
               first.beamed = true;
               second.beamed = true;
            }
            previous = note;
         }
      }
      if (!flushed) {
         groupBeam(group);
      }
   }

   /**
    * Pads a row with rests until it reaches the target width.
    */
   final void fillRests(int row, float totalWidth, float target)
   {
      // Splits totalWidth greedily into rests of 4, 2, 1, 1/2, 1/4 and 1/8 of a duration unit,
      // longest first. Example: 3.75 gives one half, one quarter, one eighth and one sixteenth
      // rest (2 + 1 + 0.5 + 0.25). A totalWidth of 0 appends nothing and sets the width to target.
      int steps = (int) (totalWidth / 4.0F);
      for (int i = 0; i < steps; i++) {
         appendRest(row, (byte) 7); // whole rest
      }

      // steps << 2 is steps * 4, the width taken by the whole rests.
      float rem = totalWidth - (steps << 2);
      steps = (int) (rem / 2.0F);
      for (int i = 0; i < steps; i++) {
         appendRest(row, (byte) 8); // half rest
      }

      // steps << 1 is steps * 2, the width taken by the half rests.
      rem = rem - (steps << 1);
      steps = (int) rem;
      for (int i = 0; i < steps; i++) {
         appendRest(row, (byte) 9); // quarter rest
      }

      rem = rem - steps;
      steps = (int) (rem * 2.0F);
      for (int i = 0; i < steps; i++) {
         appendRest(row, (byte) 10); // eighth rest
      }

      rem = rem - steps / 2.0F;
      steps = (int) (rem * 4.0F);
      for (int i = 0; i < steps; i++) {
         appendRest(row, (byte) 11); // sixteenth rest
      }

      rem = rem - steps / 4.0F;
      steps = (int) (rem * 8.0F);
      for (int i = 0; i < steps; i++) {
         appendRest(row, (byte) 12); // thirty-second rest
      }

      // A remainder below 1/8 stays unfilled and is taken off target. When totalWidth is target
      // minus the current width, as recalculate passes it, this equals the old width plus the
      // total of the added rests; with 3.75 the remainder is 0 and the width becomes target.
      columnWidths[row] = target - (rem - steps / 8.0F);
   }

   private void appendRest(int row, byte type)
   {
      ScoreNote rest = new ScoreNote(this, type, row);
      ScoreNote last;
      if (noteLists[row].isEmpty()) {
         last = null;
      } else {
         last = (ScoreNote) noteLists[row].getLast();
      }
      float x;
      // Rests always go at the end of the row. An empty row starts at its voice's columnStarts
      // entry; otherwise x is the last note's right edge, posX + width.
      if (last == null) {
         x = columnStarts[row >> 1];
      } else {
         float lastX = last.posX;
         x = last.width + lastX;
      }
      rest.posX = x;
      noteLists[row].add(rest);
   }

   /**
    * Writes the beam codes of one beam group.
    */
   private static void groupBeam(ArrayList group)
   {
      // Beam codes per level, as createBeams reads them: 1 opens a beam, 2 continues one, 3 closes
      // the most recently opened one, 4 is a stub pointing right, 5 a stub pointing left. Levels
      // not written here keep the codes they had.
      int i = 0;
      int size = group.size();
      // Two notes: shared levels join (1 then 3) and the extra levels of the note with more beams
      // become stubs. Example: counts 2 and 1 give first [1, 4] and second [3]. If either count is
      // 0 nothing is written; a group of fewer than two notes is ignored.
      if (size == 2) {
         ScoreNote first = (ScoreNote) group.get(0);
         ScoreNote second = (ScoreNote) group.get(1);
         byte firstCount = first.beamCount();
         byte secondCount = second.beamCount();
         if (firstCount > 0 && secondCount > 0) {
            byte countA = first.beamCount();
            byte countB = second.beamCount();
            if (countA == countB) {
               for (; i < countA; i++) {
                  first.beamCodes()[i] = 1;
                  second.beamCodes()[i] = 3;
               }
               return;
            }
            if (countA > countB) {
               for (; i < countB; i++) {
                  first.beamCodes()[i] = 1;
                  second.beamCodes()[i] = 3;
               }
               for (; i < countA; i++) {
                  first.beamCodes()[i] = 4;
               }
               return;
            }
            if (countA < countB) {
               for (; i < countA; i++) {
                  first.beamCodes()[i] = 1;
                  second.beamCodes()[i] = 3;
               }
               for (; i < countB; i++) {
                  second.beamCodes()[i] = 5;
               }
               return;
            }
         }
      } else if (size > 2) {
         // Three or more notes: the first note is coded here, notes 1 to size - 3 in the loop, and
         // the last two together at the end.
         ScoreNote first = (ScoreNote) group.get(0);
         ScoreNote second = (ScoreNote) group.get(1);
         byte prevCount = first.beamCount();
         byte secondCount = second.beamCount();
         boolean restart;
         // When the first note has more beams than the second, its extra levels become right stubs
         // (4).
         if (prevCount > 0 && secondCount > 0) {
            if (prevCount <= secondCount) {
               for (int k = 0; k < prevCount; k++) {
                  first.beamCodes()[k] = 1;
               }
               restart = false;
            } else {
               int k;
               for (k = 0; k < secondCount; k++) {
                  first.beamCodes()[k] = 1;
               }
               for (; k < prevCount; k++) {
                  first.beamCodes()[k] = 4;
               }
               restart = false;
            }
         } else {
            // restart is true when the previous note had no beams, so the next beamed note opens
            // new beams instead of continuing old ones.
            restart = prevCount == 0;
         }
         int index = 1;
         // prevCount is the beam count of the note before current. Levels below it continue (2) or
         // close (3); higher levels open (1) or become stubs (4 right, 5 left). With exactly three
         // notes this loop does not run.
         while (index <= size - 3) {
            ScoreNote current = (ScoreNote) group.get(index);
            ScoreNote following = (ScoreNote) group.get(index + 1);
            byte currentCount = current.beamCount();
            byte followingCount = following.beamCount();
            if (currentCount > 0 && followingCount > 0) {
               if (currentCount > followingCount) {
                  // After a beamless note, current opens the levels it shares with following and
                  // stubs the rest to the right.
                  if (restart) {
                     int k;
                     for (k = 0; k < followingCount; k++) {
                        current.beamCodes()[k] = 1;
                     }
                     for (; k < currentCount; k++) {
                        current.beamCodes()[k] = 4;
                     }
                  } else if (followingCount >= prevCount) {
                     int k;
                     for (k = 0; k < followingCount; k++) {
                        if (k < prevCount) {
                           current.beamCodes()[k] = 2;
                        } else {
                           current.beamCodes()[k] = 1;
                        }
                     }
                     for (; k < currentCount; k++) {
                        if (k < prevCount) {
                           current.beamCodes()[k] = 3;
                        } else {
                           current.beamCodes()[k] = 4;
                        }
                     }
                  } else {
                     // following has fewer beams than the previous note here, so current's levels
                     // beyond both close (3) if the previous note had them and otherwise become
                     // left stubs (5).
                     int k;
                     for (k = 0; k < followingCount; k++) {
                        if (k < prevCount) {
                           current.beamCodes()[k] = 2;
                        } else {
                           current.beamCodes()[k] = 1;
                        }
                     }
                     for (; k < currentCount; k++) {
                        if (k < prevCount) {
                           current.beamCodes()[k] = 3;
                        } else {
                           current.beamCodes()[k] = 5;
                        }
                     }
                  }
               } else if (restart) {
                  for (int k = 0; k < currentCount; k++) {
                     current.beamCodes()[k] = 1;
                  }
               } else {
                  for (int k = 0; k < currentCount; k++) {
                     if (k < prevCount) {
                        current.beamCodes()[k] = 2;
                     } else {
                        current.beamCodes()[k] = 1;
                     }
                  }
               }
               restart = false;
            } else if (currentCount == 0) {
               // A beamless note breaks the chain and gets no codes.
               restart = true;
            } else if (followingCount == 0) {
               // When following has no beams, current closes the levels it shares with the
               // previous note and stubs the rest to the left.
               int k;
               for (k = 0; k < prevCount; k++) {
                  if (k < currentCount) {
                     current.beamCodes()[k] = 3;
                  }
               }
               for (; k < currentCount; k++) {
                  current.beamCodes()[k] = 5;
               }
               restart = false;
            }
            index++;
            prevCount = currentCount;
         }
         // index now points at the second-to-last note. The last note only ever closes (3) or
         // takes left stubs (5).
         ScoreNote current = (ScoreNote) group.get(index);
         ScoreNote last = (ScoreNote) group.get(index + 1);
         byte currentCount = current.beamCount();
         byte lastCount = last.beamCount();
         if (currentCount > 0 && lastCount > 0) {
            if (currentCount <= lastCount) {
               if (restart) {
                  for (; i < currentCount; i++) {
                     current.beamCodes()[i] = 1;
                     last.beamCodes()[i] = 3;
                  }
                  for (; i < lastCount; i++) {
                     last.beamCodes()[i] = 5;
                  }
                  return;
               }
               for (; i < currentCount; i++) {
                  if (i < prevCount) {
                     current.beamCodes()[i] = 2;
                  } else {
                     current.beamCodes()[i] = 1;
                  }
                  last.beamCodes()[i] = 3;
               }
               for (; i < lastCount; i++) {
                  last.beamCodes()[i] = 5;
               }
               return;
            }
            if (restart) {
               for (; i < lastCount; i++) {
                  current.beamCodes()[i] = 1;
                  last.beamCodes()[i] = 3;
               }
               for (; i < currentCount; i++) {
                  current.beamCodes()[i] = 4;
               }
               return;
            }
            if (lastCount >= prevCount) {
               for (; i < lastCount; i++) {
                  if (i < prevCount) {
                     current.beamCodes()[i] = 2;
                  } else {
                     current.beamCodes()[i] = 1;
                  }
                  last.beamCodes()[i] = 3;
               }
               for (; i < currentCount; i++) {
                  if (i < prevCount) {
                     current.beamCodes()[i] = 3;
                  } else {
                     current.beamCodes()[i] = 4;
                  }
               }
               return;
            }
            for (; i < lastCount; i++) {
               if (i < prevCount) {
                  current.beamCodes()[i] = 2;
               } else {
                  current.beamCodes()[i] = 1;
               }
               last.beamCodes()[i] = 3;
            }
            for (; i < currentCount; i++) {
               if (i < prevCount) {
                  current.beamCodes()[i] = 3;
               } else {
                  current.beamCodes()[i] = 5;
               }
            }
            return;
         }
         // A beamed note before a beamless last note closes or stubs to the left, as in the loop.
         if (currentCount != 0 && lastCount == 0) {
            int k;
            for (k = 0; k < prevCount; k++) {
               if (k < currentCount) {
                  current.beamCodes()[k] = 3;
               }
            }
            for (; k < currentCount; k++) {
               current.beamCodes()[k] = 5;
            }
         }
      }
   }

   /**
    * Builds the beams of a row from the beam codes and slopes the stems of each group.
    */
   final void createBeams(int row)
   {
      // openBeams works as a stack: code 1 pushes, code 3 pops the newest, and the stack depth at
      // the pop becomes that beam's level. A group is complete when the stack is empty again.
      Iterator iter = noteLists[row].iterator();
      ArrayList openBeams = new ArrayList();
      ArrayList beamedNotes = new ArrayList();
      int beamCount = 0;
      while (iter.hasNext()) {
         ScoreNote note = (ScoreNote) iter.next();
         byte[] beamCodes = note.beamCodes();
         byte count = note.beamCount();
         // Chord members (chordSize < 0) are skipped; only heads and single notes carry beam
         // codes.
         if (beamCodes != null && note.chordSize() >= 0) {
            boolean groupClosed = false;
            boolean hasBeam = false;
            for (int level = 0; level < count; level++) {
               switch (beamCodes[level]) {
                  case 1: {
                     openBeams.add(new Beam(this, note));
                     break;
                  }
                  case 2:
                     break;
                  // Code 3 with no open beam falls through to default, is ignored and does not
                  // mark the note as beamed.
                  case 3: {
                     int lastIdx = openBeams.size() - 1;
                     if (lastIdx >= 0) {
                        Beam finished = (Beam) openBeams.remove(lastIdx);
                        finished.endNote = note;
                        finished.level = lastIdx;
                        beamLists[row].add(finished);
                        beamCount++;
                        // An empty stack after a close means every beam of the group is finished,
                        // so stems and slopes are fixed now.
                        if (openBeams.isEmpty()) {
                           groupClosed = true;
                           hasBeam = true;
                           continue;
                        }
                        hasBeam = true;
                        continue;
                     }
                  }
                  // Codes 0 and unknown values continue without setting hasBeam; codes 2, 4 and 5
                  // break out and set it.
                  default:
                     continue;
                  case 4: {
                     Beam right = new Beam(this);
                     right.startNote = note;
                     right.level = level;
                     beamLists[row].add(right);
                     beamCount++;
                     break;
                  }
                  case 5: {
                     Beam left = new Beam(this);
                     left.endNote = note;
                     left.level = level;
                     beamLists[row].add(left);
                     beamCount++;
                     break;
                  }
               }
               hasBeam = true;
            }
            if (hasBeam) {
               beamedNotes.add(note);
            }
            // beamedNotes holds every note with a beam since the last closed group; beamCount
            // counts the beams added for that group.
            if (groupClosed) {
               int size = beamedNotes.size();
               int lowestIndex = 0;
               int highestIndex = 0;
               // Sentinels outside the view, replaced by any real posY. maxY finds the lowest head
               // on screen; minY the highest, using the chord end for chords.
               float maxY = -100.0F;
               float minY = score.viewHeight + 100;
               for (int k = 0; k < size; k++) {
                  ScoreNote member = (ScoreNote) beamedNotes.get(k);
                  member.setBeamed(true);
                  if (member.posY > maxY) {
                     maxY = member.posY;
                     lowestIndex = k;
                  }
                  if (member.chordEnd() != null) {
                     member = member.chordEnd();
                  }
                  if (member.posY < minY) {
                     minY = member.posY;
                     highestIndex = k;
                  }
               }
               // reference starts as the lowest note and highest as the topmost; whichever lies
               // farther from stemTop gives its current stem direction to the whole group.
               ScoreNote reference = (ScoreNote) beamedNotes.get(lowestIndex);
               ScoreNote highest = (ScoreNote) beamedNotes.get(highestIndex);
               byte direction;
               // the note farthest from the middle line decides the stem direction
               if (Math.abs(reference.posY + score.columnGap - score.stemTop)
                     >= (highest.chordEnd() == null ? Math.abs(highest.posY + score.columnGap - score.stemTop)
                        : Math.abs(highest.chordEnd().posY + score.columnGap - score.stemTop))) {
                  direction = reference.stemDirection();
                  // In even rows the highest note becomes the anchor that is forced to the group's
                  // direction; in odd rows the lowest note stays the anchor.
                  if (row % 2 != 1) {
                     reference = highest;
                  }
                  if (reference.stemDirection() != direction) {
                     reference.setBeamStem(direction);
                     if (reference.chordSize() > 0) {
                        // A chord head is followed in the list by its chordSize members, so this
                        // sublist covers the head and the whole chord.
                        int index = noteLists[row].indexOf(reference);
                        assignBeamLevels(reference, noteLists[row].subList(index, reference.chordSize() + index + 1).listIterator());
                     }
                     ScoreNote end = reference.chordEnd();
                     if (end != null) {
                        end.setBeamStem(direction);
                        reference.setStemEndY(end.stemEndY());
                     }
                  }
               } else {
                  direction = highest.stemDirection();
                  // In odd rows, or when the lower row of the pair is empty, the lowest note
                  // becomes the anchor instead of the highest.
                  if (row % 2 != 0 || noteLists[row + 1].isEmpty()) {
                     highest = reference;
                  }
                  if (highest.stemDirection() != direction) {
                     highest.setBeamStem(direction);
                     if (highest.chordSize() > 0) {
                        int index = noteLists[row].indexOf(highest);
                        assignBeamLevels(highest, noteLists[row].subList(index, highest.chordSize() + index + 1).listIterator());
                     }
                  }
                  reference = highest;
               }
               ScoreNote firstNote = (ScoreNote) beamedNotes.get(0);
               ScoreNote lastNote = (ScoreNote) beamedNotes.get(size - 1);
               float slope;
               float altSlope;
               // Two notes: the beam rises or falls by exactly one columnGap over the pair, e.g.
               // 10 over 50 px gives slope 0.2; equal heights keep it flat. With stems up (1) the
               // chord ends are compared instead of the heads.
               if (size == 2) {
                  if (direction == 1) {
                     if (firstNote.chordEnd() != null) {
                        firstNote = firstNote.chordEnd();
                     }
                     if (lastNote.chordEnd() != null) {
                        lastNote = lastNote.chordEnd();
                     }
                  }
                  int k;
                  if (lastNote.posY > firstNote.posY) {
                     slope = score.columnGap / (lastNote.posX - firstNote.posX);
                     altSlope = score.stemLength / (lastNote.altPosX - firstNote.altPosX);
                     k = 0;
                  } else if (lastNote.posY < firstNote.posY) {
                     slope = -score.columnGap / (lastNote.posX - firstNote.posX);
                     altSlope = -score.stemLength / (lastNote.altPosX - firstNote.altPosX);
                     k = 0;
                  } else {
                     altSlope = 0.0F;
                     slope = 0.0F;
                     k = 0;
                  }
                  for (; k < size; k++) {
                     ScoreNote member = (ScoreNote) beamedNotes.get(k);
                     if (member != reference) {
                        if (member.stemDirection() != direction) {
                           member.setBeamStem(direction);
                           if (member.chordSize() > 0) {
                              int index = noteLists[row].indexOf(member);
                              assignBeamLevels(member, noteLists[row].subList(index, member.chordSize() + index + 1).listIterator());
                           }
                        }
                        // Every stem end lies on the line through the anchor's stem end. Example:
                        // slope 0.2, anchor at x 100 with end 60, a note at x 150 gets 70.
                        member.setStemEndY(reference.stemEndY() + (member.posX - reference.posX) * slope);
                        member.setAltStemEndY(reference.altStemEndY() + (member.altPosX - reference.altPosX) * altSlope);
                     }
                  }
               } else {
                  // the beam is sloped only when a long enough run moves in one direction
                  float steepness = (size << 1) / 3.0F;
                  // run counts consecutive steps in one direction, positive going down the screen,
                  // negative going up; an equal pair resets it to 0. longestRun keeps the sign of
                  // the longest run.
                  int longestRun = 0;
                  int run = 0;
                  for (int k = 1; k < size; k++) {
                     ScoreNote curNote = (ScoreNote) beamedNotes.get(k);
                     ScoreNote prevNote = (ScoreNote) beamedNotes.get(k - 1);
                     if (direction == 1) {
                        if (curNote.chordEnd() != null) {
                           curNote = curNote.chordEnd();
                        }
                        if (prevNote.chordEnd() != null) {
                           prevNote = prevNote.chordEnd();
                        }
                     }
                     if (curNote.posY > prevNote.posY) {
                        if (run >= 0) {
                           run++;
                        } else {
                           run = 1;
                        }
                     } else if (curNote.posY < prevNote.posY) {
                        if (run <= 0) {
                           run--;
                        } else {
                           run = -1;
                        }
                     } else {
                        run = 0;
                     }
                     longestRun = Math.abs(run) > Math.abs(longestRun) ? run : longestRun;
                  }
                  // Turns a number of steps into a number of notes.
                  if (longestRun > 0) {
                     longestRun++;
                  } else if (longestRun < 0) {
                     longestRun--;
                  }
                  // The beam slopes only when that run of notes exceeds 2/3 of the group size, and
                  // then always by one columnGap from first to last note. Example: six notes need
                  // more than 4, i.e. five moving the same way; three notes need two steps in one
                  // direction.
                  if (longestRun > steepness) {
                     slope = score.columnGap / (lastNote.posX - firstNote.posX);
                     altSlope = score.stemLength / (lastNote.altPosX - firstNote.altPosX);
                  } else if (longestRun < -steepness) {
                     slope = -score.columnGap / (lastNote.posX - firstNote.posX);
                     altSlope = -score.stemLength / (lastNote.altPosX - firstNote.altPosX);
                  } else {
                     altSlope = 0.0F;
                     slope = 0.0F;
                  }
                  for (int k = 0; k < size; k++) {
                     ScoreNote member = (ScoreNote) beamedNotes.get(k);
                     if (member != reference) {
                        if (member.stemDirection() != direction) {
                           member.setBeamStem(direction);
                           if (member.chordSize() > 0) {
                              int index = noteLists[row].indexOf(member);
                              assignBeamLevels(member, noteLists[row].subList(index, member.chordSize() + index + 1).listIterator());
                           }
                        }
                        member.setStemEndY(reference.stemEndY() + (member.posX - reference.posX) * slope);
                        member.setAltStemEndY(reference.altStemEndY() + (member.altPosX - reference.altPosX) * altSlope);
                     }
                  }
               }
               // the beams of this group are the last ones added to the row
               int total = beamLists[row].size();
               // beamCount is reset after each closed group, so only the last beamCount beams,
               // this group's, receive the slope.
               for (int k = 0; k < beamCount; k++) {
                  ((Beam) beamLists[row].get(total - k - 1)).setSlope(slope);
                  ((Beam) beamLists[row].get(total - k - 1)).setAltSlope(altSlope);
               }
               beamedNotes.clear();
               beamCount = 0;
            }
         }
      }
   }

   /**
    * Applies a beam stem direction to the members of a chord.
    */
   private void assignBeamLevels(ScoreNote note, ListIterator iter)
   {
      // iter must start at the chord head and cover the head plus its chordSize members. The
      // crossing flag is recomputed from scratch.
      note.setCrossing(false);
      // Stems up: walk from the head to the last member, forcing each up and onto the normal side;
      // the head then takes the last member's stem end.
      if (note.stemDirection() == 1) {
         note.setNormalSide(true);
         ScoreNote previous = (ScoreNote) iter.next();
         byte remaining = note.chordSize();
         while (true) {
            byte next = (byte) (remaining - 1);
            if (remaining <= 0) {
               note.setStemEndY(previous.stemEndY());
               return;
            }
            ScoreNote member = (ScoreNote) iter.next();
            member.setBeamStem((byte) 1);
            member.setNormalSide(true);
            if (ScoreTouchHandler.crossesBeam(previous, member)) {
               note.setCrossing(true);
            }
            previous = member;
            remaining = next;
         }
      }
      // Stems down: the first pass sets the direction going forward, the second walks back from
      // the last member to the head, setting sides and checking crossing.
      if (note.stemDirection() == 2) {
         iter.next();
         byte remaining = note.chordSize();
         while (true) {
            byte next = (byte) (remaining - 1);
            if (remaining <= 0) {
               // The iterator now sits after the last member, so the first previous() returns that
               // member.
               byte back = note.chordSize();
               ScoreNote previous = (ScoreNote) iter.previous();
               previous.setNormalSide(true);
               while (true) {
                  byte nextBack = (byte) (back - 1);
                  if (back <= 0) {
                     return;
                  }
                  ScoreNote member = (ScoreNote) iter.previous();
                  member.setNormalSide(true);
                  if (ScoreTouchHandler.crossesBeamReverse(member, previous)) {
                     note.setCrossing(true);
                  }
                  previous = member;
                  back = nextBack;
               }
            }
            ((ScoreNote) iter.next()).setBeamStem((byte) 2);
            remaining = next;
         }
      }
   }

   /**
    * Updates the staff widths of the editing view and the scroll thumb.
    */
   final void updateStaffHeights()
   {
      for (int voice = 0; voice < score.voiceCount; voice++) {
         float previous = columnHeights[voice];
         float upperEnd;
         if (!noteLists[voice << 1].isEmpty()) {
            ScoreNote last = (ScoreNote) noteLists[voice << 1].getLast();
            upperEnd = last.width + last.posX;
         } else {
            upperEnd = 0.0F;
         }
         float lowerEnd;
         if (!noteLists[(voice << 1) + 1].isEmpty()) {
            ScoreNote last = (ScoreNote) noteLists[(voice << 1) + 1].getLast();
            lowerEnd = last.width + last.posX;
         } else {
            lowerEnd = 0.0F;
         }
         // Staff width is the right edge of the farther last note of the two rows, at least the
         // empty-staff width, plus leadingOffset.
         columnHeights[voice] = Math.max(upperEnd, lowerEnd);
         if (columnHeights[voice] < NoteResources.unit * 12 + columnStarts[voice] - NoteResources.baseOffset) {
            columnHeights[voice] = NoteResources.unit * 12 + columnStarts[voice] - NoteResources.baseOffset;
         }
         columnHeights[voice] += leadingOffset;
         // score.rowWidths changes only by the difference, so totals stay right on repeated calls.
         score.rowWidths[voice] += columnHeights[voice] - previous;
         // Thumb: start = scrollPos / total * screenWidth, length = screenWidth * screenWidth /
         // total. Example: total 4000, screen 1000, scroll 500 gives 125 to 375. Each voice
         // overwrites it, so the last voice's total wins.
         score.thumbStart = score.scrollPos / score.rowWidths[voice] * score.screenWidth;
         score.thumbEnd = score.thumbStart + score.screenWidth / score.rowWidths[voice] * score.screenWidth;
      }
   }

   /**
    * Updates the overview width of the row and the scroll thumb.
    */
   final void updateHeight()
   {
      float previous = rowHeight;
      float end = 0.0F;
      for (LinkedList list : noteLists) {
         if (!list.isEmpty()) {
            ScoreNote last = (ScoreNote) list.getLast();
            end = Math.max(end, last.altWidth + last.altPosX);
         }
      }
      // Overview width: farthest note end over all rows, at least the empty width, plus
      // trailingOffset; totalHeight changes by the difference.
      rowHeight = Math.max(end, NoteResources.unitAlt * 12 + rowWidth - NoteResources.baseOffsetAlt) + trailingOffset;
      score.totalHeight += rowHeight - previous;
      score.thumbStart = score.scrollPosAlt / score.totalHeight * score.screenWidth;
      score.thumbEnd = score.thumbStart + score.screenWidth / score.totalHeight * score.screenWidth;
   }

   /**
    * Sets the start time of every note in a row; chord members share their head's time.
    */
   final void updateNoteOffsets(int row)
   {
      // The row must not start with a chord member; a member is given the time of the head before
      // it.
      ScoreNote head = null;
      float time = 0.0F;
      for (Iterator iterator = noteLists[row].iterator(); iterator.hasNext();) {
         ScoreNote note = (ScoreNote) iterator.next();
         if (note.chordSize() >= 0) {
            // Rounded half up to four decimals so notes in different rows that start together
            // compare equal in placeNotes and alignRowTops. Example: 0.99999994 becomes 1.0.
            note.startTime = new BigDecimal(time).setScale(4, 4).floatValue();
            time += note.duration;
            head = note;
            continue;
         }
         note.startTime = head.startTime;
      }
   }

   /**
    * Places notes in the editing view with proper spacing.
    * @param voiceIndex specific voice or -1 for all voices
    */
   final void placeNotes(int voiceIndex)
   {
      int voice;
      if (voiceIndex == -1) {
         voice = 0;
      } else {
         voice = voiceIndex;
      }
      // end is exclusive: just voiceIndex when one is given, all voices for -1.
      int end = voiceIndex == -1 ? score.voiceCount : voice + 1;
      LinkedList column = new LinkedList();
      for (; voice < end; voice++) {
         int upper = voice << 1;
         int lower = upper + 1;
         // Both rows of the voice have notes: they are merged by startTime so the two rows share
         // one time grid. startTime must be current, as updateNoteOffsets sets it.
         if (!noteLists[upper].isEmpty() && !noteLists[lower].isEmpty()) {
            ListIterator upperIter = noteLists[upper].listIterator();
            ListIterator lowerIter = noteLists[lower].listIterator();
            ScoreNote upperChord = (ScoreNote) upperIter.next();
            ScoreNote lastLower = (ScoreNote) lowerIter.next();
            // The first notes of both rows start at the same x, the larger of the two, each
            // including its own leading space.
            upperChord.posX = leadingSpace(upperChord) + columnStarts[voice];
            lastLower.posX = leadingSpace(lastLower) + columnStarts[voice];
            upperChord.posX = Math.max(upperChord.posX, lastLower.posX);
            lastLower.posX = upperChord.posX;
            upperChord.updateStem();
            upperChord.updateBounds();
            lastLower.updateStem();
            lastLower.updateBounds();
            ScoreNote lowerChord = lastLower;
            ScoreNote lastUpper = upperChord;
            // Each pass reads one note from each row and pushes the later one back, so next is
            // always the earlier note.
            while (true) {
               boolean hasUpper;
               ScoreNote next;
               if (upperIter.hasNext()) {
                  next = (ScoreNote) upperIter.next();
                  if (next.chordSize() > 0) {
                     upperChord = next;
                  }
                  hasUpper = true;
               } else {
                  hasUpper = false;
                  next = null;
               }
               ScoreNote lowerNext;
               boolean hasLower;
               if (lowerIter.hasNext()) {
                  lowerNext = (ScoreNote) lowerIter.next();
                  if (lowerNext.chordSize() > 0) {
                     lowerChord = lowerNext;
                  }
                  hasLower = true;
               } else {
                  lowerNext = null;
                  hasLower = false;
               }
               // take the earlier of the two notes
               if (hasUpper && hasLower) {
                  // Equal start times are taken from the upper row first.
                  if (next.startTime <= lowerNext.startTime) {
                     lowerIter.previous();
                  } else {
                     upperIter.previous();
                     next = lowerNext;
                  }
               } else if (!hasUpper) {
                  if (!hasLower) {
                     break;
                  }
                  next = lowerNext;
               }
               // notes sounding together share the same x position
               if (!column.isEmpty() && ((ScoreNote) column.getLast()).startTime != next.startTime) {
                  // column holds notes with one start time; when the time changes they all move to
                  // the largest posX among them.
                  float widest = 0.0F;
                  for (ScoreNote member : (LinkedList<ScoreNote>) column) {
                     widest = Math.max(widest, member.posX);
                  }
                  for (ScoreNote member : (LinkedList<ScoreNote>) column) {
                     member.posX = widest;
                     member.updateStem();
                     member.updateBounds();
                  }
                  column.clear();
               }
               if (next != null) {
                  column.add(next);
               }
               ScoreNote other;
               ScoreNote own;
               // A note's rowIndex is its index in noteLists and tells which row next came from.
               // own is the last note placed in that row, other the last one in the other row.
               if (next.rowIndex == lastUpper.rowIndex) {
                  other = lastLower;
                  own = lastUpper;
               } else {
                  other = lastUpper;
                  own = lastLower;
               }
               if (next.chordSize() >= 0) {
                  float otherTrail = trailingSpace(other);
                  float ownTrail = trailingSpace(own);
                  float lead = leadingSpace(next);
                  // next starts while other still sounds: x is interpolated inside other's span
                  // but never before own's right edge plus spacing. Example: other at 100, width
                  // 20, duration 2, no dots or grace notes; next starting 1 later gets 100 + 20 *
                  // 1 / 2 = 110.
                  if (next.startTime < other.startTime + other.duration) {
                     float otherX = other.posX;
                     float proportional = (otherTrail + lead + other.width) * Math.abs(other.startTime - next.startTime) / other.duration + otherX;
                     float afterOwn = lead + ownTrail + own.posX;
                     next.posX = Math.max(proportional, own.width + afterOwn);
                  } else {
                     // Otherwise next follows whichever of own and other reaches farther right,
                     // plus next's leading space.
                     float ownEnd = ownTrail + own.posX;
                     float ownRight = own.width + ownEnd;
                     float otherEnd = otherTrail + other.posX;
                     next.posX = Math.max(ownRight, other.width + otherEnd) + lead;
                  }
               } else if (next.rowIndex == lastUpper.rowIndex) {
                  // Chord members take the x of the latest chord head of their own row.
                  next.posX = upperChord.posX;
               } else {
                  next.posX = lowerChord.posX;
               }
               next.updateStem();
               next.updateBounds();
               if (lastUpper.rowIndex == next.rowIndex) {
                  lastUpper = next;
                  continue;
               }
               lastLower = next;
            }
         } else if (!noteLists[upper].isEmpty()) {
            // Only the upper row has notes: plain left-to-right spacing, with chord members
            // stacked on the preceding head.
            Iterator iter = noteLists[upper].iterator();
            ScoreNote prev = (ScoreNote) iter.next();
            prev.posX = leadingSpace(prev) + columnStarts[voice];
            prev.updateStem();
            prev.updateBounds();
            while (iter.hasNext()) {
               ScoreNote cur = (ScoreNote) iter.next();
               if (cur.chordSize() >= 0) {
                  // x = previous x + previous width + previous trailing space + this note's
                  // leading space.
                  float x = trailingSpace(prev) + leadingSpace(cur) + prev.posX;
                  cur.posX = prev.width + x;
                  prev = cur;
               } else {
                  cur.posX = prev.posX;
               }
               cur.updateStem();
               cur.updateBounds();
            }
         } else if (!noteLists[lower].isEmpty()) {
            // Only the lower row has notes: its first note sits at columnStarts[voice] itself.
            Iterator iter = noteLists[lower].iterator();
            ScoreNote prev = (ScoreNote) iter.next();
            leadingSpace(prev);
            prev.posX = columnStarts[voice];
            prev.updateStem();
            prev.updateBounds();
            while (iter.hasNext()) {
               ScoreNote cur = (ScoreNote) iter.next();
               if (cur.chordSize() >= 0) {
                  float x = trailingSpace(prev) + leadingSpace(cur) + prev.posX;
                  cur.posX = prev.width + x;
                  prev = cur;
               } else {
                  cur.posX = prev.posX;
               }
               cur.updateStem();
               cur.updateBounds();
            }
         }
         // Flushes the last column of the voice before the next voice starts.
         if (!column.isEmpty()) {
            float widest = 0.0F;
            for (ScoreNote member : (LinkedList<ScoreNote>) column) {
               widest = Math.max(widest, member.posX);
            }
            for (ScoreNote member : (LinkedList<ScoreNote>) column) {
               member.posX = widest;
               member.updateStem();
               member.updateBounds();
            }
         }
         column.clear();
      }
   }

   /**
    * Space needed before a note in the editing view.
    */
   private static float leadingSpace(ScoreNote note)
   {
      // Accidental space, plus one unit for a grace note before the note (gracePosition 1 with
      // slot 1 set) and another when slot 0 is set too.
      float space = note.hasAccidental() ? NoteResources.accidentalSpace : 0;
      if (note.gracePosition() == 1 && note.graceNotes() != null && note.graceNotes()[1] != null) {
         space += NoteResources.unit;
         if (note.graceNotes()[0] != null) {
            space += NoteResources.unit;
         }
      }
      return space;
   }

   /**
    * Space needed after a note in the editing view.
    */
   private static float trailingSpace(ScoreNote note)
   {
      float space;
      // Dot space (dotLeadA for one dot, dotLeadB for more), plus one unit per grace note after
      // the note (gracePosition 2, slot 0 required, slot 1 optional).
      if (note.dotCount() == 0) {
         space = 0.0F;
      } else if (note.dotCount() == 1) {
         space = NoteResources.dotLeadA;
      } else {
         space = NoteResources.dotLeadB;
      }
      if (note.gracePosition() == 2 && note.graceNotes() != null && note.graceNotes()[0] != null) {
         space += NoteResources.unit;
         if (note.graceNotes()[1] != null) {
            space += NoteResources.unit;
         }
      }
      return space;
   }

   /**
    * Places the notes of all rows in the overview.
    */
   final void alignRowTops()
   {
      // Overview counterpart of placeNotes: merges all non-empty rows by startTime and sets
      // altPosX.
      LinkedList column = new LinkedList();
      int used = 0;
      // Only non-empty rows take part; with none, nothing is placed.
      for (LinkedList list : noteLists) {
         if (!list.isEmpty()) {
            used++;
         }
      }
      if (used != 0) {
         int[] rows = new int[used];
         int index = 0;
         for (LinkedList list : noteLists) {
            if (!list.isEmpty()) {
               rows[index] = ((ScoreNote) list.getFirst()).rowIndex;
               index++;
            }
         }
         ScoreNote chosen = null;
         // One iterator per non-empty row, indexed by the rowIndex stored on the row's first note.
         ListIterator[] iters = new ListIterator[rows.length];
         int slot = 0;
         for (int row : rows) {
            iters[slot] = noteLists[row].listIterator();
            slot++;
         }
         ScoreNote[] placed = new ScoreNote[rows.length];
         for (int j = 0; j < rows.length; j++) {
            placed[j] = (ScoreNote) iters[j].next();
         }
         // The first notes of all rows share one x: rowWidth plus the largest leading space among
         // them.
         float lead = 0.0F;
         for (int j = 0; j < rows.length; j++) {
            lead = Math.max(leadingSpaceScaled(placed[j]), lead);
         }
         for (int j = 0; j < rows.length; j++) {
            placed[j].altPosX = rowWidth + lead;
            placed[j].updateStem();
            placed[j].updateBounds();
         }
         ScoreNote[] chordHeads = new ScoreNote[rows.length];
         for (int j = 0; j < rows.length; j++) {
            chordHeads[j] = placed[j];
         }
         // Each round reads one note from every row, keeps the earliest and pushes the others
         // back.
         while (true) {
            ScoreNote[] cur = new ScoreNote[rows.length];
            boolean[] hasNext = new boolean[rows.length];
            for (int j = 0; j < rows.length; j++) {
               if (iters[j].hasNext()) {
                  cur[j] = (ScoreNote) iters[j].next();
                  if (cur[j].chordSize() > 0) {
                     chordHeads[j] = cur[j];
                  }
                  hasNext[j] = true;
               }
            }
            // pick the earliest of the next notes
            float earliest = 100.0F;
            // 100 acts as an upper bound: only start times below it are picked. When no row yields
            // a note, minIdx stays -1 and the loop ends.
            int minIdx = -1;
            for (int j = 0; j < rows.length; j++) {
               if (hasNext[j] && cur[j].startTime < earliest) {
                  earliest = cur[j].startTime;
                  chosen = cur[j];
                  minIdx = j;
               }
            }
            if (!column.isEmpty() && ((ScoreNote) column.getLast()).startTime != chosen.startTime) {
               float widest = 0.0F;
               for (ScoreNote member : (LinkedList<ScoreNote>) column) {
                  widest = Math.max(widest, member.altPosX);
               }
               for (ScoreNote member : (LinkedList<ScoreNote>) column) {
                  member.altPosX = widest;
                  member.updateStem();
                  member.updateBounds();
               }
               column.clear();
            }
            if (chosen != null) {
               column.add(chosen);
            }
            if (minIdx < 0) {
               break;
            }
            // Rows not chosen step back so their note is offered again next round.
            for (int j = 0; j < rows.length; j++) {
               if (hasNext[j] && j != minIdx) {
                  iters[j].previous();
               }
            }
            // The base x follows the chosen row's last placed note: its altPosX + altWidth + its
            // trailing space + the chosen note's leading space.
            if (chosen.chordSize() >= 0) {
               float ownTrail = trailingSpaceScaled(placed[minIdx]);
               float chosenLead = leadingSpaceScaled(chosen);
               float afterOwn = ownTrail + chosenLead + placed[minIdx].altPosX;
               float x = placed[minIdx].altWidth + afterOwn;
               for (int j = 0; j < rows.length; j++) {
                  if (chosen.rowIndex != placed[j].rowIndex) {
                     float otherTrail = trailingSpaceScaled(placed[j]);
                     float minTrail = trailingSpaceScaled(placed[minIdx]);
                     // Interpolates inside a note of another row that is still sounding. Example:
                     // that note at 50, width 10, duration 1, starting 0.5 earlier, no extra
                     // space: 50 + 10 * 0.5 / 1 = 55.
                     if (chosen.startTime < placed[j].startTime + placed[j].duration) {
                        float otherX = placed[j].altPosX;
                        x = Math.max((otherTrail + chosenLead + placed[j].altWidth) * Math.abs(placed[j].startTime - chosen.startTime) / placed[j].duration + otherX,
                              minTrail + chosenLead + placed[minIdx].altPosX + placed[minIdx].altWidth);
                     } else {
                        x = Math.max(minTrail + placed[minIdx].altPosX + placed[minIdx].altWidth, otherTrail + placed[j].altPosX + placed[j].altWidth) + chosenLead;
                     }
                  }
               }
               chosen.altPosX = x;
            } else {
               // Chord members take their chord head's altPosX.
               chosen.altPosX = chordHeads[minIdx].altPosX;
            }
            chosen.updateStem();
            chosen.updateBounds();
            // placed always holds the last note placed in each row.
            placed[minIdx] = chosen;
         }
         if (!column.isEmpty()) {
            float widest = 0.0F;
            for (ScoreNote member : (LinkedList<ScoreNote>) column) {
               widest = Math.max(widest, member.altPosX);
            }
            for (ScoreNote member : (LinkedList<ScoreNote>) column) {
               member.altPosX = widest;
               member.updateStem();
               member.updateBounds();
            }
         }
         column.clear();
      }
   }

   /**
    * Space needed before a note in the overview.
    */
   private static float leadingSpaceScaled(ScoreNote note)
   {
      // Overview version of leadingSpace with the Alt sizes.
      float space = note.hasAccidental() ? NoteResources.accidentalSpaceAlt : 0;
      if (note.gracePosition() == 1 && note.graceNotes() != null && note.graceNotes()[1] != null) {
         space += NoteResources.unitAlt;
         if (note.graceNotes()[0] != null) {
            space += NoteResources.unitAlt;
         }
      }
      return space;
   }

   /**
    * Space needed after a note in the overview.
    */
   private static float trailingSpaceScaled(ScoreNote note)
   {
      float space;
      if (note.dotCount() == 0) {
         space = 0.0F;
      } else if (note.dotCount() == 1) {
         space = NoteResources.dotLeadAltA;
      } else {
         space = NoteResources.dotLeadAltB;
      }
      if (note.gracePosition() == 2 && note.graceNotes() != null && note.graceNotes()[0] != null) {
         space += NoteResources.unitAlt;
         if (note.graceNotes()[1] != null) {
            space += NoteResources.unitAlt;
         }
      }
      return space;
   }

   /**
    * Resets stem directions and chord head sides for the current row pair.
    */
   final void assignFlags()
   {
      // Odd current row that is empty: every note of the partner row gets stems up; members within
      // one line of the previous note flip side.
      if (score.currentRow % 2 == 1) {
         if (noteLists[score.currentRow].isEmpty()) {
            ScoreNote previous = null;
            for (Iterator iterator = noteLists[score.partnerRow].iterator(); iterator.hasNext();) {
               ScoreNote note = (ScoreNote) iterator.next();
               note.clearVoiceStem();
               note.setStem((byte) 1);
               if (note.chordSize() > 0) {
                  note.setNormalSide(true);
                  previous = note;
                  continue;
               }
               if (note.chordSize() == -1) {
                  // A line difference of exactly 1 flips the side; any other difference, 0
                  // included, resets it to normal.
                  if (previous.line - note.line != 1 && previous.line - note.line != -1) {
                     note.setNormalSide(true);
                  } else {
                     note.setNormalSide(!previous.isNormalSide());
                  }
                  previous = note;
               }
            }
         }
      } else if (noteLists[score.partnerRow].isEmpty()) {
         // Even current row with an empty partner row: stems are recomputed from the average chord
         // line, as in regroupBeams.
         Iterator iterator = noteLists[score.currentRow].iterator();
         ArrayList group = new ArrayList();
         ScoreNote previous = null;
         ScoreNote chordHead = null;
         while (iterator.hasNext()) {
            ScoreNote note = (ScoreNote) iterator.next();
            note.clearStem();
            if (note.chordSize() == 0) {
               note.setStemY(note.posY);
               continue;
            }
            if (note.chordSize() > 0) {
               if ((note.line + note.chordEnd().line) / 2 >= 4) {
                  note.setStem((byte) 1);
                  note.setNormalSide(true);
                  previous = note;
                  chordHead = note;
                  continue;
               }
               // Stems down: group collects this chord and is resolved when its end is reached.
               note.setStem((byte) 2);
               note.chordEnd().setNormalSide(true);
               group.clear();
               group.add(note);
               chordHead = note;
               continue;
            }
            note.setStem(chordHead.stemDirection());
            if (chordHead.stemDirection() == 1) {
               if (previous.line - note.line != 1 && previous.line - note.line != -1) {
                  note.setNormalSide(true);
               } else {
                  note.setNormalSide(!previous.isNormalSide());
               }
               previous = note;
               continue;
            }
            if (chordHead.stemDirection() == 2) {
               group.add(note);
               if (note == chordHead.chordEnd()) {
                  note.setNormalSide(true);
                  // Walks from the chord end back to the head: a note one line from the note after
                  // it takes the opposite side, any other takes the normal side.
                  for (int k = group.size() - 1; k > 0; k--) {
                     if (Math.abs(((ScoreNote) group.get(k - 1)).line - ((ScoreNote) group.get(k)).line) == 1) {
                        ((ScoreNote) group.get(k - 1)).setNormalSide(!((ScoreNote) group.get(k)).isNormalSide());
                     } else {
                        ((ScoreNote) group.get(k - 1)).setNormalSide(true);
                     }
                  }
               }
            }
         }
      }
   }

   private void assignFlagsForPair()
   {
      // Same computation, on the upper row, when the current odd row is empty.
      if (score.currentRow % 2 == 1 && noteLists[score.currentRow].isEmpty()) {
         Iterator iterator = noteLists[score.currentRow - 1].iterator();
         ArrayList group = new ArrayList();
         ScoreNote previous = null;
         ScoreNote chordHead = null;
         while (iterator.hasNext()) {
            ScoreNote note = (ScoreNote) iterator.next();
            note.clearStem();
            if (note.chordSize() == 0) {
               note.setStemY(note.posY);
               continue;
            }
            if (note.chordSize() > 0) {
               if ((note.line + note.chordEnd().line) / 2 >= 4) {
                  note.setStem((byte) 1);
                  note.setNormalSide(true);
                  previous = note;
                  chordHead = note;
                  continue;
               }
               note.setStem((byte) 2);
               note.chordEnd().setNormalSide(true);
               group.clear();
               group.add(note);
               chordHead = note;
               continue;
            }
            note.setStem(chordHead.stemDirection());
            if (chordHead.stemDirection() == 1) {
               if (Math.abs(previous.line - note.line) == 1) {
                  note.setNormalSide(!previous.isNormalSide());
               } else {
                  note.setNormalSide(true);
               }
               previous = note;
               continue;
            }
            if (chordHead.stemDirection() == 2) {
               group.add(note);
               if (note == chordHead.chordEnd()) {
                  note.setNormalSide(true);
                  for (int k = group.size() - 1; k > 0; k--) {
                     if (Math.abs(((ScoreNote) group.get(k - 1)).line - ((ScoreNote) group.get(k)).line) == 1) {
                        ((ScoreNote) group.get(k - 1)).setNormalSide(!((ScoreNote) group.get(k)).isNormalSide());
                     } else {
                        ((ScoreNote) group.get(k - 1)).setNormalSide(true);
                     }
                  }
               }
            }
         }
      }
   }

   final void assignFlagsSimple()
   {
      // All notes of the partner row get stems up when the current odd row is empty.
      if (score.currentRow % 2 == 1 && noteLists[score.currentRow].isEmpty()) {
         ScoreNote previous = null;
         for (Iterator iterator = noteLists[score.partnerRow].iterator(); iterator.hasNext();) {
            ScoreNote note = (ScoreNote) iterator.next();
            note.clearVoiceStem();
            note.setStem((byte) 1);
            if (note.chordSize() > 0) {
               note.setNormalSide(true);
               previous = note;
               continue;
            }
            if (note.chordSize() == -1) {
               if (previous.line - note.line != 1 && previous.line - note.line != -1) {
                  note.setNormalSide(true);
               } else {
                  note.setNormalSide(!previous.isNormalSide());
               }
               previous = note;
            }
         }
      }
   }

   final void positionTie(ComposerNote tie)
   {
      // The tie's y in the editing view is the lower (larger) of the two rows' positions in the
      // current pair.
      if (score.currentRow % 2 == 0) {
         float upper = findTieX(noteLists[score.currentRow].iterator(), tie);
         float lower = findTieX(noteLists[score.currentRow + 1].iterator(), tie);
         tie.setY(!(upper > lower) ? lower : upper);
      } else {
         float current = findTieX(noteLists[score.currentRow].iterator(), tie);
         float partner = findTieX(noteLists[score.currentRow - 1].iterator(), tie);
         tie.setY(!(current > partner) ? partner : current);
      }
   }

   /**
    * Finds the y position of a tie in the editing view, below the note it overlaps.
    */
   private float findTieX(Iterator notes, ComposerNote tie)
   {
      // Default is six staffLineGaps below score.topBase, used when no note overlaps the tie.
      float top = score.topBase;
      float y = score.staffLineGap * 6.0F + top;
      while (notes.hasNext()) {
         ScoreNote note = (ScoreNote) notes.next();
         // Overlap test between centers: the tie's middle and the note's (posX + unit / 2) lie
         // within half their combined widths. Example: tie at 100, width 40, unit 20: notes with
         // posX 80 to 140 overlap.
         if (Math.abs(tie.x + tie.bodyWidth / 2 - (note.posX + NoteResources.unit / 2)) <= tie.bodyWidth / 2 + NoteResources.unit / 2) {
            // Stems down: one gap below the stem end; stems up: two gaps below the head; never
            // above the default. Only the first overlapping note counts.
            y = note.stemDirection() == 2
                  ? note.stemEndY() > score.topBase + score.staffLineGap * 6.0F ? note.stemEndY() + score.staffLineGap : score.topBase + score.staffLineGap * 6.0F
                  : note.posY + score.staffLineGap > score.topBase + score.staffLineGap * 6.0F ? note.posY + score.staffLineGap * 2.0F : score.topBase + score.staffLineGap * 6.0F;
            break;
         }
      }
      return y;
   }

   /**
    * Finds the y position of a tie in the overview, below the note it overlaps.
    */
   private float findTieY(Iterator notes, ComposerNote tie)
   {
      // Overview version of findTieX with lineGap, altPosX and altStemEndY; y is relative to the
      // staff top.
      float y = 6.0F * score.lineGap;
      while (notes.hasNext()) {
         ScoreNote note = (ScoreNote) notes.next();
         if (Math.abs(tie.offsetX + tie.bodyWidthAlt / 2 - (note.altPosX + NoteResources.unitAlt / 2)) <= tie.bodyWidthAlt / 2 + NoteResources.unitAlt / 2) {
            y = note.stemDirection() == 2
                  ? note.altStemEndY() > score.lineGap * 6.0F ? note.altStemEndY() + score.lineGap : score.lineGap * 6.0F
                  : note.altPosY + score.lineGap > score.lineGap * 6.0F ? note.altPosY + score.lineGap * 2.0F : score.lineGap * 6.0F;
            break;
         }
      }
      return y;
   }

   @Override
   public final Object clone()
   {
      StaffRow copy = null;
      try {
         // super.clone copies fields as they are. Note, tie and beam lists are replaced below, but
         // columnStarts, columnHeights, topNoteXs, noteXs, bottomNoteXs and both cursors stay
         // shared with the original.
         copy = (StaffRow) super.clone();
         copy.noteLists = noteLists.clone();
         for (int row = 0; row < score.rowCount; row++) {
            copy.noteLists[row] = new LinkedList();
            Iterator iterator = noteLists[row].iterator();
            ScoreNote chordCopy = null;
            ScoreNote chordHead = null;
            while (iterator.hasNext()) {
               ScoreNote note = (ScoreNote) iterator.next();
               ScoreNote noteCopy = (ScoreNote) note.clone();
               // Copied notes point back to the copied row.
               noteCopy.row = copy;
               copy.noteLists[row].add(noteCopy);
               if (note.chordSize() == 0) {
                  chordCopy = null;
                  chordHead = null;
                  continue;
               }
               if (note.chordSize() > 0) {
                  chordCopy = noteCopy;
                  chordHead = note;
                  continue;
               }
               // relink the copied chord head to its copied last member
               if (chordHead.chordEnd() == note) {
                  // Links the copied head to its copied last member so the copy's chords do not
                  // refer to the original notes.
                  chordCopy.setChordEnd(noteCopy);
                  chordCopy = null;
                  chordHead = null;
               }
            }
         }
         copy.tieLists = tieLists.clone();
         for (int voice = 0; voice < score.voiceCount; voice++) {
            copy.tieLists[voice] = new LinkedList();
            for (Iterator iterator = tieLists[voice].iterator(); iterator.hasNext();) {
               ComposerNote tie = (ComposerNote) iterator.next();
               // Ties and beams are cloned one by one into fresh lists.
               ComposerNote tieCopy = (ComposerNote) tie.clone();
               copy.tieLists[voice].add(tieCopy);
            }
         }
         copy.columnWidths = columnWidths.clone();
         copy.beamLists = beamLists.clone();
         for (int row = 0; row < score.rowCount; row++) {
            copy.beamLists[row] = new ArrayList();
            for (Iterator iterator = beamLists[row].iterator(); iterator.hasNext();) {
               Beam beam = (Beam) iterator.next();
               copy.beamLists[row].add((Beam) beam.clone());
            }
         }
         return copy;
      } catch (CloneNotSupportedException e) {
      }
      // Reached only if super.clone throws, which Cloneable rules out; copy is null then.
      return copy;
   }

   final void setOffsetX(float offsetX)
   {
      this.offsetX = offsetX;
   }
}
