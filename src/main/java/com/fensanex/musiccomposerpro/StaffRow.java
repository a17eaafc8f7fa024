/*
 * Models one bar of the score across every staff. Each staff owns two rows of notes, the even row
 * upper and the odd row lower, plus one beam list per row and one dynamics list per staff. layout
 * and refreshLayout compute header and barline spacing, and they also write start offsets into the
 * next column of score.columns. recalculate is the main pipeline: it pads rows with rests, sets
 * start times, places notes in the editing view (placeNotes) and the overview (placeScoreNotes),
 * updates widths and score totals, then builds beams and repositions dynamics marks and wedges.
 * drawScoreView paints every staff in the overview and drawNotes paints the selected staff; both
 * record offsetX, and the touch methods move the shared noteIterator and dynamicsCursor and report
 * through flags on score. Start times must be current before placement, and placement must come
 * before beam building, because beam slopes read note x and stem ends.
 */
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
   /**
    * Overview x where the first column's header ends. The overview lead-in repeat bar is drawn
    * here and scoreColumnStart is measured from it. Only the first-column branches of layout and
    * refreshLayout set it.
    */
   private float scoreHeaderEndX;
   /**
    * Extra editing-view width reserved before this column's closing bar. updatePartWidths adds it
    * to every staff width, and only barlineType 2 and 4 make it nonzero.
    */
   private float endRepeatSpace;
   /**
    * Overview counterpart of endRepeatSpace; updateScoreWidth adds it to scoreWidth.
    */
   private float altEndRepeatSpace;
   int rowIndex;
   /**
    * Overview width of the whole column. drawScoreView draws the closing bar at scoreWidth +
    * offsetX. Each change is mirrored into score.totalWidth: layout adds the full value, and
    * updateScoreWidth adds only the difference.
    */
   float scoreWidth;
   /**
    * Horizontal offset last passed to a draw method or setOffsetX. The touch methods subtract it
    * from the event x to get column-relative x, so it must belong to the column being touched.
    */
   float offsetX;
   /**
    * Cursor into noteLists[score.staffIndex], shared by the touch helpers. updateSelection creates
    * it on first use, and the hover helpers read a note with next() and restore it with
    * previous(). As with any LinkedList iterator, a structural change made to the list outside it
    * invalidates it.
    */
   ListIterator noteIterator;
   /**
    * Closing bar style, read by layout, refreshLayout, drawScoreView and drawNotes. Values 0 to 4
    * have cases in the draw methods; any other value draws no closing bar and reserves no space.
    */
   byte barlineType;
   byte endingNumber;
   /**
    * Cursor over a staff's dynamics marks, set outside this class. beginDynamicDrag and
    * updateDynamicDrag leave it just before the mark the drag point reaches, or at the end of the
    * list.
    */
   ListIterator dynamicsCursor;
   boolean mirrorNotes;
   /**
    * True for the column that was first in score.columns when layout ran. It gates header drawing,
    * header recalculation in refreshLayout and the pickup padding in recalculate. Within this
    * class only layout sets it.
    */
   boolean isFirst;
   /**
    * Per-staff editing-view x of the time signature, allocated only for the first column.
    * drawNotes draws the digits here, and headerEndXs is derived from it.
    */
   float[] timeSigXs;
   /**
    * Overview counterpart of timeSigXs. scoreHeaderEndX is taken from its largest entry, so every
    * staff's overview notes start at one x.
    */
   float[] scoreTimeSigXs;
   /**
    * Per-staff editing-view x where the header ends. The editing-view lead-in repeat bar is drawn
    * at this x, and columnStarts is measured from it.
    */
   float[] headerEndXs;
   /**
    * Overview x of the column's first note. On the first column it lies after the header; on
    * others it is baseOffsetAlt, plus repeat room when the previous column's barline asks for it.
    */
   float scoreColumnStart;
   /**
    * Column-relative x of the current dynamics drag; both drag methods update it.
    */
   float dragX;
   /**
    * Mark created by beginDynamicDrag for the current drag. Half of its bodyWidth widens the hit
    * span of each existing mark in both drag searches.
    */
   ComposerNote pendingDynamic;
   /**
    * Header x positions, for the editing view (clefX, keySigX) and the overview (altClefX,
    * altKeySigX). Only the first column sets them, and refreshLayout keeps the clef positions that
    * layout chose.
    */
   private float clefX;
   private float altClefX;
   private float keySigX;
   private float altKeySigX;
   /**
    * Owner shared by all columns. It supplies sizes, metrics, mode flags and running totals, and
    * the touch methods report their results through its fields.
    */
   ScoreTouchHandler score;
   /**
    * Note lists indexed by row, two per staff, with row >> 1 giving the staff. In a list, a
    * getChordState() above 0 marks a chord head, which is followed by that many members with a
    * negative state; 0 marks a single note or rest.
    */
   LinkedList[] noteLists;
   /**
    * Beams per row, rebuilt by groupBeams and createBeams. drawScoreView draws each beam's
    * altPath, and drawNotes calls Beam.draw.
    */
   ArrayList[] beamLists;
   /**
    * Sum of durations per row, in the units of score.measureLength. recalculate accumulates it,
    * addSpacers sets it to the padded target, and the hover helpers test overflow against it.
    */
   float[] filledDurations;
   /**
    * Dynamics marks per staff, drawn in both views. Drags and hit tests use the list of the staff
    * holding score.staffIndex.
    */
   LinkedList[] dynamicsLists;
   /**
    * Editing-view width per staff, never below the empty-staff width. drawNotes puts the closing
    * bar at its end, and score.rowTotals holds the running sum over columns.
    */
   float[] partWidths;
   /**
    * Editing-view x of the first note per staff. layout sets it for the first column; for later
    * columns the previous column's barline switch sets it.
    */
   float[] columnStarts;

   /**
    * Creates empty per-row and per-staff containers, sized from score.rowCount and
    * score.voiceCount at the time of construction. The header arrays stay null until layout runs
    * on the first column.
    */
   StaffRow(ScoreTouchHandler score)
   {
      int i = 0;
      this.score = score;
      noteLists = new LinkedList[this.score.rowCount];
      beamLists = new ArrayList[this.score.rowCount];
      for (int row = 0; row < this.score.rowCount; row++) {
         noteLists[row] = new LinkedList();
         beamLists[row] = new ArrayList();
      }
      filledDurations = new float[this.score.rowCount];
      // One dynamics list per row pair, i.e. per voice.
      dynamicsLists = new LinkedList[this.score.rowCount >> 1];
      for (; i < this.score.rowCount / 2; i++) {
         dynamicsLists[i] = new LinkedList();
      }
      // Width and start arrays hold zeros until layout fills them.
      partWidths = new float[this.score.voiceCount];
      columnStarts = new float[this.score.voiceCount];
   }

   /**
    * Lays out the row header and barline offsets.
    * @param keepStarts true to keep the current column starts of a row that is not the first one
    */
   final void layout(boolean keepStarts)
   {
      // i is used only by the width loop after the barline switch.
      int i = 0;
      // rowIndex is this row's position in score.columns, used for bar numbers and wedge ordering.
      rowIndex = score.columns.indexOf(this);
      // Only the first row computes header offsets; isFirst marks it.
      if (score.columns.get(0) == this) {
         // Header spacing is fixed in units: the clef sits at one unit, and the key signature
         // starts three units after it. For example, unit 20 gives clefX 20 and keySigX 80.
         clefX = NoteResources.unit;
         keySigX = clefX + NoteResources.unit * 3;
         // Both arrays are replaced each time layout runs on the first column, so values written
         // earlier are dropped.
         timeSigXs = new float[score.voiceCount];
         headerEndXs = new float[score.voiceCount];
         for (int voice = 0; voice < score.voiceCount; voice++) {
            // Header width: n accidentals take n * step + (n - 1) * gap plus 1.3 unit, none take
            // 0; positive staffKeys use the sharp sizes, negative the flat sizes. Example: 3
            // with step 10, gap 2, unit 20 gives 30 + 4 + 26 = 60 past keySigX.
            timeSigXs[voice] = (score.staffKeys[voice] == 0 ? 0.0F
                  : (score.staffKeys[voice] > 0
                     ? NoteResources.sharpStep * score.staffKeys[voice] + NoteResources.sharpGap * (score.staffKeys[voice] - 1)
                     : NoteResources.flatStep * -score.staffKeys[voice] + NoteResources.flatGap * (-score.staffKeys[voice] - 1))
                  + NoteResources.unit * 1.3F) + keySigX;
         }
         // A lead-in adds one unit plus 3 halfLineSpacings and repeatDotRadius before the first note.
         if (score.startsWithRepeat) {
            for (int voice = 0; voice < score.voiceCount; voice++) {
               // A lead-in repeat moves the header end one unit later to make room for the thick
               // bar. Example: timeSigX 140, marginLeft 10 and unit 20 give a header end of 170,
               // and a first note at 200 plus 3 halfLineSpacings plus repeatDotRadius.
               headerEndXs[voice] = timeSigXs[voice] + NoteResources.marginLeft + NoteResources.unit;
               columnStarts[voice] = headerEndXs[voice] + NoteResources.unit * 1.5F + score.halfLineSpacing * 3.0F + NoteResources.repeatDotRadius;
            }
         } else {
            for (int voice = 0; voice < score.voiceCount; voice++) {
               // Without the lead-in, the first note sits 1.5 units past the header end; a header
               // end of 150 with unit 20 gives 180.
               headerEndXs[voice] = timeSigXs[voice] + NoteResources.marginLeft;
               columnStarts[voice] = headerEndXs[voice] + NoteResources.unit * 1.5F;
            }
         }
         // The overview repeats the same header rules with the Alt metrics and its own spacings.
         altClefX = NoteResources.unitAlt;
         altKeySigX = altClefX + NoteResources.unitAlt * 3;
         scoreTimeSigXs = new float[score.voiceCount];
         for (int voice = 0; voice < score.voiceCount; voice++) {
            scoreTimeSigXs[voice] = (score.staffKeys[voice] == 0 ? 0.0F
                  : (score.staffKeys[voice] > 0
                     ? NoteResources.sharpStepAlt * score.staffKeys[voice] + NoteResources.sharpGapAlt * (score.staffKeys[voice] - 1)
                     : NoteResources.flatStepAlt * -score.staffKeys[voice] + NoteResources.flatGapAlt * (-score.staffKeys[voice] - 1))
                  + NoteResources.unitAlt * 1.3F) + altKeySigX;
         }
         if (score.startsWithRepeat) {
            // The overview header ends after the widest voice, the largest scoreTimeSigXs entry.
            scoreHeaderEndX = NoteResources.maxValue(scoreTimeSigXs) + NoteResources.marginLeftAlt + NoteResources.unitAlt;
            scoreColumnStart = scoreHeaderEndX + NoteResources.unitAlt * 1.5F + score.halfStaffSpacing * 3.0F + NoteResources.repeatDotRadiusAlt;
         } else {
            scoreHeaderEndX = NoteResources.maxValue(scoreTimeSigXs) + NoteResources.marginLeftAlt;
            scoreColumnStart = scoreHeaderEndX + NoteResources.unitAlt * 1.5F;
         }
         isFirst = true;
      } else if (!keepStarts) {
         // A later column keeps its starts when keepStarts is true, so the values written by the
         // previous column's barline switch survive. Otherwise they drop back to baseOffset and
         // lose any repeat room written earlier.
         for (int voice = 0; voice < score.voiceCount; voice++) {
            columnStarts[voice] = NoteResources.baseOffset;
         }
         scoreColumnStart = NoteResources.baseOffsetAlt;
      }
      // barlineType sets spacing at the row's closing bar: modes 2 and 4 reserve room at this row's
      // end (endRepeatSpace in the editing view, altEndRepeatSpace in the overview); modes 1 and 4
      // push the next row's first note right; mode 0 resets the next row. Other values change
      // nothing.
      switch (barlineType) {
         case 0: {
            endRepeatSpace = 0.0F;
            altEndRepeatSpace = 0.0F;
            // The next column's starts are reset, so a column after a plain bar keeps no repeat
            // room from an earlier layout.
            int index = score.columns.indexOf(this);
            // The last column has no neighbour, so only its own end spaces change.
            if (index < score.columns.size() - 1) {
               StaffRow next = score.columns.get(index + 1);
               for (int voice = 0; voice < score.voiceCount; voice++) {
                  next.columnStarts[voice] = NoteResources.baseOffset;
               }
               next.scoreColumnStart = NoteResources.baseOffsetAlt;
            }
            break;
         }
         // Mode 1 reserves nothing at this end but moves the next column's first note right by 3
         // halfLineSpacings plus repeatDotRadius. For example, halfLineSpacing 5 and radius 3 add
         // 18 to baseOffset.
         case 1: {
            endRepeatSpace = 0.0F;
            altEndRepeatSpace = 0.0F;
            int index = score.columns.indexOf(this);
            if (index < score.columns.size() - 1) {
               StaffRow next = score.columns.get(index + 1);
               for (int voice = 0; voice < score.voiceCount; voice++) {
                  next.columnStarts[voice] = NoteResources.baseOffset + score.halfLineSpacing * 3.0F + NoteResources.repeatDotRadius;
               }
               next.scoreColumnStart = NoteResources.baseOffsetAlt + score.halfStaffSpacing * 3.0F + NoteResources.repeatDotRadiusAlt;
            }
            break;
         }
         // Mode 2 reserves room at this column's end and leaves the next column at baseOffset.
         case 2: {
            endRepeatSpace = score.halfLineSpacing * 3.0F + NoteResources.repeatDotRadius;
            altEndRepeatSpace = score.halfStaffSpacing * 3.0F + NoteResources.repeatDotRadiusAlt;
            int index = score.columns.indexOf(this);
            if (index < score.columns.size() - 1) {
               StaffRow next = score.columns.get(index + 1);
               for (int voice = 0; voice < score.voiceCount; voice++) {
                  next.columnStarts[voice] = NoteResources.baseOffset;
               }
               next.scoreColumnStart = NoteResources.baseOffsetAlt;
            }
            break;
         }
         // Mode 4 combines both: room at this end, and pushed starts in the next column.
         case 4: {
            endRepeatSpace = score.halfLineSpacing * 3.0F + NoteResources.repeatDotRadius;
            altEndRepeatSpace = score.halfStaffSpacing * 3.0F + NoteResources.repeatDotRadiusAlt;
            int index = score.columns.indexOf(this);
            if (index < score.columns.size() - 1) {
               StaffRow next = score.columns.get(index + 1);
               for (int voice = 0; voice < score.voiceCount; voice++) {
                  next.columnStarts[voice] = NoteResources.baseOffset + score.halfLineSpacing * 3.0F + NoteResources.repeatDotRadius;
               }
               next.scoreColumnStart = NoteResources.baseOffsetAlt + score.halfStaffSpacing * 3.0F + NoteResources.repeatDotRadiusAlt;
            }
            break;
         }
         default:
            break;
      }
      // Empty-staff width is 12 units plus any start beyond baseOffset. The result is added to
      // score.rowTotals, and scoreWidth to score.totalWidth, so a second layout call on the same
      // row counts it twice.
      for (; i < score.voiceCount; i++) {
         // Example: unit 20 with a start at baseOffset gives 240; a first column starting 100 past
         // baseOffset gives 340.
         partWidths[i] = NoteResources.unit * 12 + columnStarts[i] - NoteResources.baseOffset;
         score.rowTotals[i] += partWidths[i];
      }
      // The overview width follows the same rule with unitAlt and scoreColumnStart.
      scoreWidth = NoteResources.unitAlt * 12 + scoreColumnStart - NoteResources.baseOffsetAlt;
      score.totalWidth += scoreWidth;
   }

   /**
    * Recomputes the header offsets and re-places all notes.
    */
   final void refreshLayout()
   {
      // i serves whichever barline case runs; only one of those loops executes per call.
      int i = 0;
      // Only the first column has header arrays. clefX and altClefX keep the values from layout,
      // so layout must have run on this column before this method.
      if (isFirst) {
         // The key signature is rebuilt from the clef position, then the time signature, header
         // end and start positions follow in the same order as in layout.
         keySigX = clefX + NoteResources.unit * 3;
         for (int voice = 0; voice < score.voiceCount; voice++) {
            timeSigXs[voice] = (score.staffKeys[voice] == 0 ? 0.0F
                  : (score.staffKeys[voice] > 0
                     ? NoteResources.sharpStep * score.staffKeys[voice] + NoteResources.sharpGap * (score.staffKeys[voice] - 1)
                     : NoteResources.flatStep * -score.staffKeys[voice] + NoteResources.flatGap * (-score.staffKeys[voice] - 1))
                  + NoteResources.unit * 1.3F) + keySigX;
         }
         if (score.startsWithRepeat) {
            for (int voice = 0; voice < score.voiceCount; voice++) {
               headerEndXs[voice] = timeSigXs[voice] + NoteResources.marginLeft + NoteResources.unit;
               columnStarts[voice] = headerEndXs[voice] + NoteResources.unit * 1.5F + score.halfLineSpacing * 3.0F + NoteResources.repeatDotRadius;
            }
         } else {
            for (int voice = 0; voice < score.voiceCount; voice++) {
               headerEndXs[voice] = timeSigXs[voice] + NoteResources.marginLeft;
               columnStarts[voice] = headerEndXs[voice] + NoteResources.unit * 1.5F;
            }
         }
         altKeySigX = altClefX + NoteResources.unitAlt * 3;
         for (int voice = 0; voice < score.voiceCount; voice++) {
            scoreTimeSigXs[voice] = (score.staffKeys[voice] == 0 ? 0.0F
                  : (score.staffKeys[voice] > 0
                     ? NoteResources.sharpStepAlt * score.staffKeys[voice] + NoteResources.sharpGapAlt * (score.staffKeys[voice] - 1)
                     : NoteResources.flatStepAlt * -score.staffKeys[voice] + NoteResources.flatGapAlt * (-score.staffKeys[voice] - 1))
                  + NoteResources.unitAlt * 1.3F) + altKeySigX;
         }
         if (score.startsWithRepeat) {
            scoreHeaderEndX = NoteResources.maxValue(scoreTimeSigXs) + NoteResources.marginLeftAlt + NoteResources.unitAlt;
            scoreColumnStart = scoreHeaderEndX + NoteResources.unitAlt * 1.5F + score.halfStaffSpacing * 3.0F + NoteResources.repeatDotRadiusAlt;
         } else {
            scoreHeaderEndX = NoteResources.maxValue(scoreTimeSigXs) + NoteResources.marginLeftAlt;
            scoreColumnStart = scoreHeaderEndX + NoteResources.unitAlt * 1.5F;
         }
      }
      // Barline spacing is reapplied exactly as in layout, so the next column's starts are
      // rewritten here as well.
      switch (barlineType) {
         case 0: {
            endRepeatSpace = 0.0F;
            altEndRepeatSpace = 0.0F;
            int index = score.columns.indexOf(this);
            if (index < score.columns.size() - 1) {
               StaffRow next = score.columns.get(index + 1);
               for (; i < score.voiceCount; i++) {
                  next.columnStarts[i] = NoteResources.baseOffset;
               }
               next.scoreColumnStart = NoteResources.baseOffsetAlt;
            }
            break;
         }
         case 1: {
            endRepeatSpace = 0.0F;
            altEndRepeatSpace = 0.0F;
            int index = score.columns.indexOf(this);
            if (index < score.columns.size() - 1) {
               StaffRow next = score.columns.get(index + 1);
               for (; i < score.voiceCount; i++) {
                  next.columnStarts[i] = NoteResources.baseOffset + score.halfLineSpacing * 3.0F + NoteResources.repeatDotRadius;
               }
               next.scoreColumnStart = NoteResources.baseOffsetAlt + score.halfStaffSpacing * 3.0F + NoteResources.repeatDotRadiusAlt;
            }
            break;
         }
         case 2: {
            endRepeatSpace = score.halfLineSpacing * 3.0F + NoteResources.repeatDotRadius;
            altEndRepeatSpace = score.halfStaffSpacing * 3.0F + NoteResources.repeatDotRadiusAlt;
            int index = score.columns.indexOf(this);
            if (index < score.columns.size() - 1) {
               StaffRow next = score.columns.get(index + 1);
               for (; i < score.voiceCount; i++) {
                  next.columnStarts[i] = NoteResources.baseOffset;
               }
               next.scoreColumnStart = NoteResources.baseOffsetAlt;
            }
            break;
         }
         case 4: {
            endRepeatSpace = score.halfLineSpacing * 3.0F + NoteResources.repeatDotRadius;
            altEndRepeatSpace = score.halfStaffSpacing * 3.0F + NoteResources.repeatDotRadiusAlt;
            int index = score.columns.indexOf(this);
            if (index < score.columns.size() - 1) {
               StaffRow next = score.columns.get(index + 1);
               for (; i < score.voiceCount; i++) {
                  next.columnStarts[i] = NoteResources.baseOffset + score.halfLineSpacing * 3.0F + NoteResources.repeatDotRadius;
               }
               next.scoreColumnStart = NoteResources.baseOffsetAlt + score.halfStaffSpacing * 3.0F + NoteResources.repeatDotRadiusAlt;
            }
            break;
         }
         default:
            break;
      }
      // Unlike layout, totals change here only by difference in updatePartWidths and
      // updateScoreWidth, so repeated calls do not accumulate. Start times are not recomputed.
      placeNotes(-1);
      updatePartWidths();
      placeScoreNotes();
      updateScoreWidth();
   }

   /**
    * Draws the staff labels left of the row.
    */
   private void drawLabels(Canvas canvas)
   {
      // Labels sit left of the column, so they are drawn only when the column starts right of the
      // canvas origin.
      if (offsetX > 0.0F) {
         for (int i = 0; i < score.voiceCount; i++) {
            canvas.save();
            // After this translate, x is relative to the column's left edge and y to the staff
            // top, so labels, braces and brackets use negative x.
            canvas.translate(offsetX, score.staffY[i] - score.staffOffset);
            // Staves whose instrumentStaffTypes entry is 3 get a bitmap and name only when staffClefs[i] is
            // 1, and never a bracket.
            if (NoteResources.instrumentStaffTypes[score.staffInstruments[i]] == 3) {
               if (score.staffClefs[i] == 1) {
                  canvas.drawBitmap(NoteResources.braceBmp, -NoteResources.glyphInset - NoteResources.unitAlt / 2, 0.0F,
                        NoteResources.bitmapPaint);
                  canvas.drawText(NoteResources.instrumentNames[score.staffInstruments[i]], -NoteResources.glyphInset - NoteResources.unitAlt * 2,
                        8.8F * NoteResources.textScale, NoteResources.labelPaint);
               }
            } else {
               // Other staves draw a bracket from a BRACKET_START mark to the matching
               // BRACKET_END. The instrument name is drawn for every such staff, bracketed or not.
               if (score.bracketMarks[i] == ScoreTouchHandler.BRACKET_START) {
                  canvas.drawBitmap(NoteResources.bracketTopBmp, -NoteResources.glyphInset - NoteResources.unitAlt / 2,
                        -NoteResources.glyphOffset - score.halfStaffSpacing, NoteResources.bitmapPaint);
                  int end;
                  // A BRACKET_END mark must exist at or after i, or this scan runs past the array.
                  for (end = i; score.bracketMarks[end] != ScoreTouchHandler.BRACKET_END; end++) {
                  }
                  int span = end - i;
                  // Bracket height: 4 staffSpacings for one staff plus 12 per further staff. Example:
                  // span 1 gives 16 staffSpacings.
                  float height = score.staffSpacing * 4.0F + span * score.staffSpacing * 12.0F;
                  canvas.drawRect(-NoteResources.glyphInset - NoteResources.unitAlt / 2, -NoteResources.glyphOffset,
                        -NoteResources.glyphInset, score.halfStaffSpacing + height, NoteResources.staffBracketPaint);
                  canvas.drawBitmap(NoteResources.bracketBottomBmp, -NoteResources.glyphInset - NoteResources.unitAlt / 2,
                        score.staffSpacing * 4.0F + span * score.staffSpacing * 12.0F + score.halfStaffSpacing, NoteResources.bitmapPaint);
               }
               // These names use a baseline of 2.8 textScale, where the braced case uses 8.8.
               canvas.drawText(NoteResources.instrumentNames[score.staffInstruments[i]], -NoteResources.glyphInset - NoteResources.unitAlt * 2,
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
   final void drawScoreView(Canvas canvas, float offsetX)
   {
      // offsetX is stored before drawing, so later touches on this column map through the same
      // offset.
      this.offsetX = offsetX;
      // Labels, lead-in bars, the joining line and the headers are drawn only on the first column.
      if (isFirst) {
         drawLabels(canvas);
         // Lead-in bars at scoreHeaderEndX: a thick bar halfStaffSpacing wide, a thin line 1.5
         // halfStaffSpacing right of it, and two repeat dots at 3 halfStaffSpacing.
         if (score.startsWithRepeat) {
            // Every staff but the last is drawn 12 staffSpacings tall so its bar reaches the next
            // staff; the last covers only its own 4.
            for (int i = 0; i < score.voiceCount - 1; i++) {
               canvas.save();
               canvas.translate(0.0F, score.staffY[i] - score.staffOffset);
               canvas.drawRect(scoreHeaderEndX + (offsetX - score.halfStaffSpacing / 2.0F), 0.0F, scoreHeaderEndX + (offsetX + score.halfStaffSpacing / 2.0F),
                     1.0F + 12.0F * score.staffSpacing, NoteResources.linePaint);
               canvas.drawLine(scoreHeaderEndX + (offsetX + score.halfStaffSpacing * 1.5F), 0.0F, scoreHeaderEndX + (offsetX + score.halfStaffSpacing * 1.5F),
                     1.0F + 12.0F * score.staffSpacing, NoteResources.linePaint);
               // The two dots sit at 3 and 5 halfStaffSpacings below the staff top, each bitmap
               // shifted by its radius so the dot is centred.
               canvas.drawBitmap(NoteResources.repeatDot, offsetX + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt + scoreHeaderEndX,
                     score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt, NoteResources.bitmapPaint);
               canvas.drawBitmap(NoteResources.repeatDot, offsetX + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt + scoreHeaderEndX,
                     5.0F * score.halfStaffSpacing - NoteResources.repeatDotRadiusAlt, NoteResources.bitmapPaint);
               canvas.restore();
            }
            canvas.save();
            canvas.translate(0.0F, score.staffY[score.voiceCount - 1] - score.staffOffset);
            canvas.drawRect(scoreHeaderEndX + (offsetX - score.halfStaffSpacing / 2.0F), 0.0F, scoreHeaderEndX + (offsetX + score.halfStaffSpacing / 2.0F),
                  1.0F + score.staffSpacing * 4.0F, NoteResources.linePaint);
            canvas.drawLine(scoreHeaderEndX + (offsetX + score.halfStaffSpacing * 1.5F), 0.0F, scoreHeaderEndX + (offsetX + score.halfStaffSpacing * 1.5F),
                  1.0F + score.staffSpacing * 4.0F, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.repeatDot, offsetX + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt + scoreHeaderEndX,
                  score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.repeatDot, offsetX + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt + scoreHeaderEndX,
                  5.0F * score.halfStaffSpacing - NoteResources.repeatDotRadiusAlt, NoteResources.bitmapPaint);
            canvas.restore();
         }
         // With several staves, a thin line at the column's left edge joins them. It reaches 12
         // staffSpacings down for every staff except the last, which covers only its own 4.
         if (score.voiceCount > 1) {
            for (int i = 0; i < score.voiceCount - 1; i++) {
               canvas.save();
               canvas.translate(0.0F, score.staffY[i] - score.staffOffset);
               canvas.drawLine(offsetX, 0.0F, offsetX, 1.0F + 12.0F * score.staffSpacing, NoteResources.linePaint);
               canvas.restore();
            }
            canvas.save();
            canvas.translate(0.0F, score.staffY[score.voiceCount - 1] - score.staffOffset);
            canvas.drawLine(offsetX, 0.0F, offsetX, 1.0F + score.staffSpacing * 4.0F, NoteResources.linePaint);
            canvas.restore();
         }
      }
      // Rows are drawn in order. Both rows of a staff share its translate, so row >> 1 picks the
      // staff.
      for (int row = 0; row < score.rowCount; row++) {
         int voice = row >> 1;
         canvas.save();
         canvas.translate(0.0F, score.staffY[voice] - score.staffOffset);
         // A hidden staff is covered by a column-wide rect, from one spacing above to five
         // spacings below the staff top. It is drawn once per staff, on the even row, and the
         // notes of both rows are then drawn over it.
         if (score.staffHidden[voice] && row % 2 == 0) {
            canvas.drawRect(offsetX, -score.staffSpacing, offsetX + scoreWidth, 5.0F * score.staffSpacing, NoteResources.columnPaint);
         }
         if (isFirst) {
            // staffClefs picks the header glyph (1, 2 or 4); other values draw no header and no
            // accidentals. The accidental cases fall through: value n draws positions n - 1 down
            // to 1, then position 0 after the switch. Example: 3 draws 2 and 1, then 0.
            header:
            switch (score.staffClefs[voice]) {
               case 1:
                  // In the overview, clefs and accidentals use the Alt x positions, and each y is
                  // an offset from the staff top.
                  canvas.drawBitmap(NoteResources.trebleClef, altClefX + offsetX, -1.5F * NoteResources.textScale, NoteResources.bitmapPaint);
                  if (score.staffKeys[voice] > 0) {
                     switch (score.staffKeys[voice]) {
                        case 1:
                           break;
                        case 7:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + 6.0F * (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, score.halfStaffSpacing, NoteResources.bitmapPaint);
                        case 6:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + 5.0F * (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, -score.staffSpacing, NoteResources.bitmapPaint);
                        case 5:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 4.0F + offsetX, score.staffSpacing, NoteResources.bitmapPaint);
                        case 4:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 3.0F + offsetX, -score.halfStaffSpacing, NoteResources.bitmapPaint);
                        case 3:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 2.0F + offsetX, -2.0F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 2:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, 0.0F, NoteResources.bitmapPaint);
                           break;
                        // Values above 7 leave the header switch with no accidentals; the
                        // time-signature switches below still run.
                        default:
                           break header;
                     }
                     // Position 0 sits at altKeySigX; each following accidental is one step plus
                     // one gap further right.
                     canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + offsetX, -1.5F * score.staffSpacing, NoteResources.bitmapPaint);
                     break;
                  }
                  // Negative staffKeys draw -staffKeys flats with the same fall-through.
                  if (score.staffKeys[voice] < 0) {
                     switch (-score.staffKeys[voice]) {
                        case 1:
                           break;
                        case 7:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + 6.0F * (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, 1.9F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 6:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + 5.0F * (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, -0.1F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 5:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 4.0F + offsetX, 1.4F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 4:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 3.0F + offsetX, -0.6F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 3:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 2.0F + offsetX, 0.9F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 2:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, -1.1F * score.staffSpacing, NoteResources.bitmapPaint);
                           break;
                        default:
                           break header;
                     }
                     canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + offsetX, 0.4F * score.staffSpacing, NoteResources.bitmapPaint);
                  }
                  break;
               case 2:
                  // The bass clef follows the same x steps as the treble case but places each
                  // accidental at its own height.
                  canvas.drawBitmap(NoteResources.bassClef, altClefX + offsetX, 0.0F, NoteResources.bitmapPaint);
                  if (score.staffKeys[voice] > 0) {
                     switch (score.staffKeys[voice]) {
                        case 1:
                           break;
                        case 7:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + 6.0F * (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, score.halfStaffSpacing * 3.0F, NoteResources.bitmapPaint);
                        case 6:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + 5.0F * (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, 0.0F, NoteResources.bitmapPaint);
                        case 5:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 4.0F + offsetX, score.staffSpacing * 2.0F, NoteResources.bitmapPaint);
                        case 4:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 3.0F + offsetX, score.halfStaffSpacing, NoteResources.bitmapPaint);
                        case 3:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 2.0F + offsetX, -score.staffSpacing, NoteResources.bitmapPaint);
                        case 2:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, score.staffSpacing, NoteResources.bitmapPaint);
                           break;
                        default:
                           break header;
                     }
                     canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + offsetX, -score.halfStaffSpacing, NoteResources.bitmapPaint);
                     break;
                  }
                  if (score.staffKeys[voice] < 0) {
                     switch (-score.staffKeys[voice]) {
                        case 1:
                           break;
                        case 7:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + 6.0F * (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, 2.9F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 6:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + 5.0F * (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, 0.9F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 5:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 4.0F + offsetX, 2.4F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 4:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 3.0F + offsetX, 0.4F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 3:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 2.0F + offsetX, 1.9F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 2:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, -0.1F * score.staffSpacing, NoteResources.bitmapPaint);
                           break;
                        default:
                           break header;
                     }
                     canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + offsetX, 1.4F * score.staffSpacing, NoteResources.bitmapPaint);
                  }
                  break;
               case 4:
                  // The alto clef uses the same scheme with its own heights.
                  canvas.drawBitmap(NoteResources.altoClef, altClefX + offsetX, 0.0F, NoteResources.bitmapPaint);
                  if (score.staffKeys[voice] > 0) {
                     switch (score.staffKeys[voice]) {
                        case 1:
                           break;
                        case 7:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + 6.0F * (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, score.staffSpacing, NoteResources.bitmapPaint);
                        case 6:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + 5.0F * (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, -score.halfStaffSpacing, NoteResources.bitmapPaint);
                        case 5:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 4.0F + offsetX, score.halfStaffSpacing * 3.0F, NoteResources.bitmapPaint);
                        case 4:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 3.0F + offsetX, 0.0F, NoteResources.bitmapPaint);
                        case 3:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) * 2.0F + offsetX, -3.0F * score.halfStaffSpacing, NoteResources.bitmapPaint);
                        case 2:
                           canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + (NoteResources.sharpStepAlt + NoteResources.sharpGapAlt) + offsetX, score.halfStaffSpacing, NoteResources.bitmapPaint);
                           break;
                        default:
                           break header;
                     }
                     canvas.drawBitmap(NoteResources.sharpBmp, altKeySigX + offsetX, -score.staffSpacing, NoteResources.bitmapPaint);
                     break;
                  }
                  if (score.staffKeys[voice] < 0) {
                     switch (-score.staffKeys[voice]) {
                        case 1:
                           break;
                        case 7:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + 6.0F * (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, 2.4F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 6:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + 5.0F * (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, 0.4F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 5:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 4.0F + offsetX, 1.9F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 4:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 3.0F + offsetX, -0.1F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 3:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) * 2.0F + offsetX, 1.4F * score.staffSpacing, NoteResources.bitmapPaint);
                        case 2:
                           canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + (NoteResources.flatStepAlt + NoteResources.flatGapAlt) + offsetX, -0.6F * score.staffSpacing, NoteResources.bitmapPaint);
                           break;
                        default:
                           break header;
                     }
                     canvas.drawBitmap(NoteResources.flatBmp, altKeySigX + offsetX, 0.9F * score.staffSpacing, NoteResources.bitmapPaint);
                  }
                  break;
               // Other staffClefs values draw no clef and no key signature; the time-signature
               // digits below are still drawn.
               default:
                  break;
            }
            // Time-signature digits sit at the voice's scoreTimeSigXs entry; unlisted values draw nothing.
            switch (score.beats) {
               case 1:
                  canvas.drawBitmap(NoteResources.timeDigit1, scoreTimeSigXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 2:
                  canvas.drawBitmap(NoteResources.timeDigit2, scoreTimeSigXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 3:
                  canvas.drawBitmap(NoteResources.timeDigit3, scoreTimeSigXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 4:
                  canvas.drawBitmap(NoteResources.timeDigit4, scoreTimeSigXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 5:
                  canvas.drawBitmap(NoteResources.timeDigit5, scoreTimeSigXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 6:
                  canvas.drawBitmap(NoteResources.timeDigit6, scoreTimeSigXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 7:
                  canvas.drawBitmap(NoteResources.timeDigit7, scoreTimeSigXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 9:
                  canvas.drawBitmap(NoteResources.timeDigit9, scoreTimeSigXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 11:
                  canvas.drawBitmap(NoteResources.timeDigit11, scoreTimeSigXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               case 12:
                  canvas.drawBitmap(NoteResources.timeDigit12, scoreTimeSigXs[voice] + offsetX, 0.0F, NoteResources.bitmapPaint);
                  break;
               default:
                  break;
            }
            // A second glyph two staffSpacings lower, only for values 2, 4 and 8.
            switch (score.beatUnit) {
               case 2:
                  canvas.drawBitmap(NoteResources.timeDigit2, scoreTimeSigXs[voice] + offsetX, score.staffSpacing * 2.0F, NoteResources.bitmapPaint);
                  break;
               case 4:
                  canvas.drawBitmap(NoteResources.timeDigit4, scoreTimeSigXs[voice] + offsetX, score.staffSpacing * 2.0F, NoteResources.bitmapPaint);
                  break;
               case 8:
                  canvas.drawBitmap(NoteResources.timeDigit8, scoreTimeSigXs[voice] + offsetX, score.staffSpacing * 2.0F, NoteResources.bitmapPaint);
                  break;
               default:
                  break;
            }
         }
         // Every row's notes are drawn with drawSelected and the overview note paint.
         for (Iterator notes = noteLists[row].iterator(); notes.hasNext();) {
            ScoreSymbol note = (ScoreSymbol) notes.next();
            note.drawSelected(canvas, offsetX, NoteResources.bitmapPaint, NoteResources.notePaint, NoteResources.guidePaint);
         }
         // Beams use their prebuilt overview path (altPath). Only a horizontal translate is added,
         // because the staff translate is still active.
         for (Iterator beams = beamLists[row].iterator(); beams.hasNext();) {
            Beam beam = (Beam) beams.next();
            canvas.save();
            canvas.translate(offsetX, 0.0F);
            canvas.drawPath(beam.altPath, NoteResources.beamPaint);
            canvas.restore();
         }
         canvas.restore();
      }
      // Dynamics marks of each voice use their scoreBitmap at scoreX and scoreY.
      for (int voice = 0; voice < score.voiceCount; voice++) {
         Iterator ties = dynamicsLists[voice].iterator();
         canvas.save();
         canvas.translate(0.0F, score.staffY[voice] - score.staffOffset);
         while (ties.hasNext()) {
            ComposerNote tie = (ComposerNote) ties.next();
            canvas.drawBitmap(tie.scoreBitmap, tie.scoreX + offsetX, tie.scoreY, NoteResources.bitmapPaint);
         }
         canvas.restore();
      }
      // closing barline of the row
      float barX = scoreWidth + offsetX;
      // lastVoice is the bottom staff, whose closing bar covers only its own four spacings.
      int lastVoice = score.voiceCount - 1;
      // Closing bar by barlineType: 0 a single line; 1 a thick bar with a thin line and repeat dots to its
      // right; 2 the same mirrored to the left; 3 a thick bar with a thin line on the left and no
      // repeat dots; 4 both sides.
      switch (barlineType) {
         case 0:
            // Staves above the last get bars 12 staffSpacings tall, so each bar reaches the staff
            // below.
            for (int i = 0; i < score.voiceCount - 1; i++) {
               canvas.drawLine(barX, score.staffY[i] - score.staffOffset, barX, score.staffY[i] + 12.0F * score.staffSpacing - score.staffOffset, NoteResources.linePaint);
            }
            canvas.drawLine(barX, score.staffY[lastVoice] - score.staffOffset, barX, score.staffY[lastVoice] + score.staffSpacing * 4.0F - score.staffOffset, NoteResources.linePaint);
            break;
         case 1:
            for (int i = 0; i < score.voiceCount - 1; i++) {
               // The thick bar is halfStaffSpacing wide, centred on barX, and one pixel longer
               // than the thin line.
               canvas.drawRect(barX - score.halfStaffSpacing / 2.0F, score.staffY[i] - score.staffOffset, barX + score.halfStaffSpacing / 2.0F,
                     score.staffY[i] + 12.0F * score.staffSpacing - score.staffOffset + 1.0F, NoteResources.linePaint);
               canvas.drawLine(barX + score.halfStaffSpacing * 1.5F, score.staffY[i] - score.staffOffset, barX + score.halfStaffSpacing * 1.5F,
                     score.staffY[i] + 12.0F * score.staffSpacing - score.staffOffset, NoteResources.linePaint);
               canvas.drawBitmap(NoteResources.repeatDot, barX + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                     score.staffY[i] + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
               canvas.drawBitmap(NoteResources.repeatDot, barX + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                     score.staffY[i] + 5.0F * score.halfStaffSpacing - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
            }
            canvas.drawRect(barX - score.halfStaffSpacing / 2.0F, score.staffY[lastVoice] - score.staffOffset, barX + score.halfStaffSpacing / 2.0F,
                  score.staffY[lastVoice] + score.staffSpacing * 4.0F - score.staffOffset + 1.0F, NoteResources.linePaint);
            canvas.drawLine(barX + score.halfStaffSpacing * 1.5F, score.staffY[lastVoice] - score.staffOffset, barX + score.halfStaffSpacing * 1.5F,
                  score.staffY[lastVoice] + score.staffSpacing * 4.0F - score.staffOffset, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.repeatDot, barX + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                  score.staffY[lastVoice] + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.repeatDot, barX + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                  score.staffY[lastVoice] + 5.0F * score.halfStaffSpacing - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
            break;
         case 2:
            for (int i = 0; i < score.voiceCount - 1; i++) {
               canvas.drawRect(barX - score.halfStaffSpacing / 2.0F, score.staffY[i] - score.staffOffset, barX + score.halfStaffSpacing / 2.0F,
                     score.staffY[i] + 12.0F * score.staffSpacing - score.staffOffset + 1.0F, NoteResources.linePaint);
               canvas.drawLine(barX - score.halfStaffSpacing * 1.5F, score.staffY[i] - score.staffOffset, barX - score.halfStaffSpacing * 1.5F,
                     score.staffY[i] + 12.0F * score.staffSpacing - score.staffOffset, NoteResources.linePaint);
               canvas.drawBitmap(NoteResources.repeatDot, barX - score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                     score.staffY[i] + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
               canvas.drawBitmap(NoteResources.repeatDot, barX - score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                     score.staffY[i] + 5.0F * score.halfStaffSpacing - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
            }
            canvas.drawRect(barX - score.halfStaffSpacing / 2.0F, score.staffY[lastVoice] - score.staffOffset, barX + score.halfStaffSpacing / 2.0F,
                  score.staffY[lastVoice] + score.staffSpacing * 4.0F - score.staffOffset + 1.0F, NoteResources.linePaint);
            canvas.drawLine(barX - score.halfStaffSpacing * 1.5F, score.staffY[lastVoice] - score.staffOffset, barX - score.halfStaffSpacing * 1.5F,
                  score.staffY[lastVoice] + score.staffSpacing * 4.0F - score.staffOffset, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.repeatDot, barX - score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                  score.staffY[lastVoice] + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.repeatDot, barX - score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                  score.staffY[lastVoice] + 5.0F * score.halfStaffSpacing - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
            break;
         case 3:
            for (int i = 0; i < score.voiceCount - 1; i++) {
               canvas.drawRect(barX - score.halfStaffSpacing / 2.0F, score.staffY[i] - score.staffOffset, barX + score.halfStaffSpacing / 2.0F,
                     score.staffY[i] + 12.0F * score.staffSpacing - score.staffOffset + 1.0F, NoteResources.linePaint);
               canvas.drawLine(barX - score.halfStaffSpacing * 1.5F, score.staffY[i] - score.staffOffset, barX - score.halfStaffSpacing * 1.5F,
                     score.staffY[i] + 12.0F * score.staffSpacing - score.staffOffset, NoteResources.linePaint);
            }
            canvas.drawRect(barX - score.halfStaffSpacing / 2.0F, score.staffY[lastVoice] - score.staffOffset, barX + score.halfStaffSpacing / 2.0F,
                  score.staffY[lastVoice] + score.staffSpacing * 4.0F - score.staffOffset + 1.0F, NoteResources.linePaint);
            canvas.drawLine(barX - score.halfStaffSpacing * 1.5F, score.staffY[lastVoice] - score.staffOffset, barX - score.halfStaffSpacing * 1.5F,
                  score.staffY[lastVoice] + score.staffSpacing * 4.0F - score.staffOffset, NoteResources.linePaint);
            break;
         case 4:
            for (int i = 0; i < score.voiceCount - 1; i++) {
               canvas.drawRect(barX - score.halfStaffSpacing / 2.0F, score.staffY[i] - score.staffOffset, barX + score.halfStaffSpacing / 2.0F,
                     score.staffY[i] + 12.0F * score.staffSpacing - score.staffOffset + 1.0F, NoteResources.linePaint);
               canvas.drawLine(barX + score.halfStaffSpacing * 1.5F, score.staffY[i] - score.staffOffset, barX + score.halfStaffSpacing * 1.5F,
                     score.staffY[i] + 12.0F * score.staffSpacing - score.staffOffset, NoteResources.linePaint);
               canvas.drawBitmap(NoteResources.repeatDot, barX + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                     score.staffY[i] + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
               canvas.drawBitmap(NoteResources.repeatDot, barX + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                     score.staffY[i] + 5.0F * score.halfStaffSpacing - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
               canvas.drawLine(barX - score.halfStaffSpacing * 1.5F, score.staffY[i] - score.staffOffset, barX - score.halfStaffSpacing * 1.5F,
                     score.staffY[i] + 12.0F * score.staffSpacing - score.staffOffset, NoteResources.linePaint);
               canvas.drawBitmap(NoteResources.repeatDot, barX - score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                     score.staffY[i] + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
               canvas.drawBitmap(NoteResources.repeatDot, barX - score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                     score.staffY[i] + 5.0F * score.halfStaffSpacing - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
            }
            canvas.drawRect(barX - score.halfStaffSpacing / 2.0F, score.staffY[lastVoice] - score.staffOffset, barX + score.halfStaffSpacing / 2.0F,
                  score.staffY[lastVoice] + score.staffSpacing * 4.0F - score.staffOffset + 1.0F, NoteResources.linePaint);
            canvas.drawLine(barX + score.halfStaffSpacing * 1.5F, score.staffY[lastVoice] - score.staffOffset, barX + score.halfStaffSpacing * 1.5F,
                  score.staffY[lastVoice] + score.staffSpacing * 4.0F - score.staffOffset, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.repeatDot, barX + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                  score.staffY[lastVoice] + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.repeatDot, barX + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                  score.staffY[lastVoice] + 5.0F * score.halfStaffSpacing - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
            canvas.drawLine(barX - score.halfStaffSpacing * 1.5F, score.staffY[lastVoice] - score.staffOffset, barX - score.halfStaffSpacing * 1.5F,
                  score.staffY[lastVoice] + score.staffSpacing * 4.0F - score.staffOffset, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.repeatDot, barX - score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                  score.staffY[lastVoice] + score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.repeatDot, barX - score.halfStaffSpacing * 3.0F - NoteResources.repeatDotRadiusAlt,
                  score.staffY[lastVoice] + 5.0F * score.halfStaffSpacing - NoteResources.repeatDotRadiusAlt - score.staffOffset, NoteResources.bitmapPaint);
            break;
         default:
            break;
      }
      // Bar numbers show rowIndex, plus 1 unless hasPickup.
      if (NoteResources.showBarNumbers) {
         // Bar numbers sit above the top staff, offset by -10 labelSize from its translate.
         canvas.save();
         canvas.translate(0.0F, score.staffY[0] - score.staffOffset);
         // With a pickup, the first column shows 0, so the first full bar is numbered 1.
         canvas.drawText("" + (score.hasPickup ? rowIndex : rowIndex + 1), offsetX,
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
      // offsetX is stored first, as in drawScoreView, for touch mapping.
      this.offsetX = offsetX;
      // The editing view shows one staff, the one holding score.staffIndex.
      int voice = score.staffIndex >> 1;
      if (isFirst) {
         // Lead-in bars in editing-view metrics (halfLineSpacing, lineSpacing) at headerEndXs.
         if (score.startsWithRepeat) {
            // The thick bar is halfLineSpacing wide, centred on the header end, and spans the four
            // staff spaces below topLineY plus one pixel.
            canvas.drawRect(headerEndXs[voice] + (offsetX - score.halfLineSpacing / 2.0F), score.topLineY,
                  headerEndXs[voice] + (offsetX + score.halfLineSpacing / 2.0F), 1.0F + (score.topLineY + score.lineSpacing * 4.0F),
                  NoteResources.linePaint);
            canvas.drawLine(headerEndXs[voice] + (offsetX + score.halfLineSpacing * 1.5F), score.topLineY,
                  headerEndXs[voice] + (offsetX + score.halfLineSpacing * 1.5F), 1.0F + (score.topLineY + score.lineSpacing * 4.0F),
                  NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.repeatDotAlt, offsetX + score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius + headerEndXs[voice],
                  score.topLineY + score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.repeatDotAlt, offsetX + score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius + headerEndXs[voice],
                  score.topLineY + score.halfLineSpacing * 5.0F - NoteResources.repeatDotRadius, NoteResources.bitmapPaint);
         }
         // Same header and accidental layout as drawScoreView, in editing-view metrics, with y measured
         // from score.topLineY.
         header:
         switch (score.staffClefs[voice]) {
            // The editing view uses clefX and keySigX with the ...Alt bitmaps, and the sharpStep
            // and flatStep metrics; each y offset equals the overview's with lineSpacing in place
            // of staffSpacing, shifted by topLineY.
            case 1:
               canvas.drawBitmap(NoteResources.trebleClefAlt, clefX + offsetX, score.topLineY - NoteResources.labelOffset * 1.5F, NoteResources.bitmapPaint);
               if (score.staffKeys[voice] > 0) {
                  switch (score.staffKeys[voice]) {
                     case 1:
                        break;
                     case 7:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + 6.0F * (NoteResources.sharpStep + NoteResources.sharpGap) + offsetX, score.topLineY + score.halfLineSpacing, NoteResources.bitmapPaint);
                     case 6:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) * 5.0F + offsetX, score.topLineY - score.lineSpacing, NoteResources.bitmapPaint);
                     case 5:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) * 4.0F + offsetX, score.topLineY + score.lineSpacing, NoteResources.bitmapPaint);
                     case 4:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) * 3.0F + offsetX, score.topLineY - score.halfLineSpacing, NoteResources.bitmapPaint);
                     case 3:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) * 2.0F + offsetX, score.topLineY - score.lineSpacing * 2.0F, NoteResources.bitmapPaint);
                     case 2:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) + offsetX, score.topLineY, NoteResources.bitmapPaint);
                        break;
                     default:
                        break header;
                  }
                  canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + offsetX, score.topLineY - score.lineSpacing * 1.5F, NoteResources.bitmapPaint);
                  break;
               }
               if (score.staffKeys[voice] < 0) {
                  switch (-score.staffKeys[voice]) {
                     case 1:
                        break;
                     case 7:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + 6.0F * (NoteResources.flatStep + NoteResources.flatGap) + offsetX, score.topLineY + 1.9F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 6:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) * 5.0F + offsetX, score.topLineY - 0.1F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 5:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) * 4.0F + offsetX, score.topLineY + 1.4F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 4:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) * 3.0F + offsetX, score.topLineY - 0.6F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 3:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) * 2.0F + offsetX, score.topLineY + 0.9F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 2:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) + offsetX, score.topLineY - 1.1F * score.lineSpacing, NoteResources.bitmapPaint);
                        break;
                     default:
                        break header;
                  }
                  canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + offsetX, score.topLineY + 0.4F * score.lineSpacing, NoteResources.bitmapPaint);
               }
               break;
            case 2:
               canvas.drawBitmap(NoteResources.bassClefAlt, clefX + offsetX, score.topLineY, NoteResources.bitmapPaint);
               if (score.staffKeys[voice] > 0) {
                  switch (score.staffKeys[voice]) {
                     case 1:
                        break;
                     case 7:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + 6.0F * (NoteResources.sharpStep + NoteResources.sharpGap) + offsetX, score.topLineY + score.halfLineSpacing * 3.0F, NoteResources.bitmapPaint);
                     case 6:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) * 5.0F + offsetX, score.topLineY, NoteResources.bitmapPaint);
                     case 5:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) * 4.0F + offsetX, score.topLineY + score.lineSpacing * 2.0F, NoteResources.bitmapPaint);
                     case 4:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) * 3.0F + offsetX, score.topLineY + score.halfLineSpacing, NoteResources.bitmapPaint);
                     case 3:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) * 2.0F + offsetX, score.topLineY - score.lineSpacing, NoteResources.bitmapPaint);
                     case 2:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) + offsetX, score.topLineY + score.lineSpacing, NoteResources.bitmapPaint);
                        break;
                     default:
                        break header;
                  }
                  canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + offsetX, score.topLineY - score.halfLineSpacing, NoteResources.bitmapPaint);
                  break;
               }
               if (score.staffKeys[voice] < 0) {
                  switch (-score.staffKeys[voice]) {
                     case 1:
                        break;
                     case 7:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + 6.0F * (NoteResources.flatStep + NoteResources.flatGap) + offsetX, score.topLineY + 2.9F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 6:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) * 5.0F + offsetX, score.topLineY + 0.9F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 5:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) * 4.0F + offsetX, score.topLineY + 2.4F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 4:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) * 3.0F + offsetX, score.topLineY + 0.4F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 3:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) * 2.0F + offsetX, score.topLineY + 1.9F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 2:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) + offsetX, score.topLineY - 0.1F * score.lineSpacing, NoteResources.bitmapPaint);
                        break;
                     default:
                        break header;
                  }
                  canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + offsetX, score.topLineY + 1.4F * score.lineSpacing, NoteResources.bitmapPaint);
               }
               break;
            case 4:
               canvas.drawBitmap(NoteResources.altoClefAlt, clefX + offsetX, score.topLineY, NoteResources.bitmapPaint);
               if (score.staffKeys[voice] > 0) {
                  switch (score.staffKeys[voice]) {
                     case 1:
                        break;
                     case 7:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + 6.0F * (NoteResources.sharpStep + NoteResources.sharpGap) + offsetX, score.topLineY + score.lineSpacing, NoteResources.bitmapPaint);
                     case 6:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) * 5.0F + offsetX, score.topLineY - score.halfLineSpacing, NoteResources.bitmapPaint);
                     case 5:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) * 4.0F + offsetX, score.topLineY + score.halfLineSpacing * 3.0F, NoteResources.bitmapPaint);
                     case 4:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) * 3.0F + offsetX, score.topLineY, NoteResources.bitmapPaint);
                     case 3:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) * 2.0F + offsetX, score.topLineY - score.halfLineSpacing * 3.0F, NoteResources.bitmapPaint);
                     case 2:
                        canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + (NoteResources.sharpStep + NoteResources.sharpGap) + offsetX, score.topLineY + score.halfLineSpacing, NoteResources.bitmapPaint);
                        break;
                     default:
                        break header;
                  }
                  canvas.drawBitmap(NoteResources.sharpBmpAlt, keySigX + offsetX, score.topLineY - score.lineSpacing, NoteResources.bitmapPaint);
                  break;
               }
               if (score.staffKeys[voice] < 0) {
                  switch (-score.staffKeys[voice]) {
                     case 1:
                        break;
                     case 7:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + 6.0F * (NoteResources.flatStep + NoteResources.flatGap) + offsetX, score.topLineY + 2.4F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 6:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) * 5.0F + offsetX, score.topLineY + 0.4F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 5:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) * 4.0F + offsetX, score.topLineY + 1.9F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 4:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) * 3.0F + offsetX, score.topLineY - 0.1F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 3:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) * 2.0F + offsetX, score.topLineY + 1.4F * score.lineSpacing, NoteResources.bitmapPaint);
                     case 2:
                        canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + (NoteResources.flatStep + NoteResources.flatGap) + offsetX, score.topLineY - 0.6F * score.lineSpacing, NoteResources.bitmapPaint);
                        break;
                     default:
                        break header;
                  }
                  canvas.drawBitmap(NoteResources.flatBmpAlt, keySigX + offsetX, score.topLineY + 0.9F * score.lineSpacing, NoteResources.bitmapPaint);
               }
               break;
            default:
               break;
         }
         // The time-signature digits use the same value lists as the overview, drawn at the
         // staff's timeSigXs entry.
         switch (score.beats) {
            case 1:
               canvas.drawBitmap(NoteResources.timeDigit1Alt, timeSigXs[voice] + offsetX, score.topLineY, NoteResources.bitmapPaint);
               break;
            case 2:
               canvas.drawBitmap(NoteResources.timeDigit2Alt, timeSigXs[voice] + offsetX, score.topLineY, NoteResources.bitmapPaint);
               break;
            case 3:
               canvas.drawBitmap(NoteResources.timeDigit3Alt, timeSigXs[voice] + offsetX, score.topLineY, NoteResources.bitmapPaint);
               break;
            case 4:
               canvas.drawBitmap(NoteResources.timeDigit4Alt, timeSigXs[voice] + offsetX, score.topLineY, NoteResources.bitmapPaint);
               break;
            case 5:
               canvas.drawBitmap(NoteResources.timeDigit5Alt, timeSigXs[voice] + offsetX, score.topLineY, NoteResources.bitmapPaint);
               break;
            case 6:
               canvas.drawBitmap(NoteResources.timeDigit6Alt, timeSigXs[voice] + offsetX, score.topLineY, NoteResources.bitmapPaint);
               break;
            case 7:
               canvas.drawBitmap(NoteResources.timeDigit7Alt, timeSigXs[voice] + offsetX, score.topLineY, NoteResources.bitmapPaint);
               break;
            case 9:
               canvas.drawBitmap(NoteResources.timeDigit9Alt, timeSigXs[voice] + offsetX, score.topLineY, NoteResources.bitmapPaint);
               break;
            case 11:
               canvas.drawBitmap(NoteResources.timeDigit11Alt, timeSigXs[voice] + offsetX, score.topLineY, NoteResources.bitmapPaint);
               break;
            case 12:
               canvas.drawBitmap(NoteResources.timeDigit12Alt, timeSigXs[voice] + offsetX, score.topLineY, NoteResources.bitmapPaint);
               break;
            default:
               break;
         }
         switch (score.beatUnit) {
            case 2:
               canvas.drawBitmap(NoteResources.timeDigit2Alt, timeSigXs[voice] + offsetX, score.topLineY + score.lineSpacing * 2.0F, NoteResources.bitmapPaint);
               break;
            case 4:
               canvas.drawBitmap(NoteResources.timeDigit4Alt, timeSigXs[voice] + offsetX, score.topLineY + score.lineSpacing * 2.0F, NoteResources.bitmapPaint);
               break;
            case 8:
               canvas.drawBitmap(NoteResources.timeDigit8Alt, timeSigXs[voice] + offsetX, score.topLineY + score.lineSpacing * 2.0F, NoteResources.bitmapPaint);
               break;
            default:
               break;
         }
      }
      // The selected row is drawn with the main paints, and then the paired row of the same staff
      // with the head paints, so the paired row is painted over it.
      for (Iterator notes = noteLists[score.staffIndex].iterator(); notes.hasNext();) {
         ScoreSymbol note = (ScoreSymbol) notes.next();
         note.draw(canvas, offsetX, NoteResources.bitmapPaint, NoteResources.notePaintAlt, NoteResources.guidePaint);
      }
      for (Iterator beams = beamLists[score.staffIndex].iterator(); beams.hasNext();) {
         Beam beam = (Beam) beams.next();
         beam.draw(canvas, offsetX, NoteResources.beamPaint);
      }
      // score.pairedStaffIndex names the other row of the selected staff; its beams use
      // beamPaintAlt.
      for (Iterator notes = noteLists[score.pairedStaffIndex].iterator(); notes.hasNext();) {
         ScoreSymbol note = (ScoreSymbol) notes.next();
         note.draw(canvas, offsetX, NoteResources.headPaintA, NoteResources.headPaintB, NoteResources.headShadePaint);
      }
      for (Iterator beams = beamLists[score.pairedStaffIndex].iterator(); beams.hasNext();) {
         Beam beam = (Beam) beams.next();
         beam.draw(canvas, offsetX, NoteResources.beamPaintAlt);
      }
      // Dynamics marks of this staff; borders are added only in deleteMode 1.
      for (Iterator ties = dynamicsLists[voice].iterator(); ties.hasNext();) {
         ComposerNote tie = (ComposerNote) ties.next();
         canvas.drawBitmap(tie.headBitmap, tie.x + offsetX, tie.y, NoteResources.bitmapPaint);
         if (tie.host.score.deleteMode == 1) {
            tie.drawBorder(canvas, offsetX);
         }
      }
      // closing barline of the staff
      float barX = partWidths[voice] + offsetX;
      // barX is the staff's right end; the bar shapes follow barlineType as in drawScoreView.
      switch (barlineType) {
         case 0:
            // A plain bar is a single line across the four staff spaces.
            canvas.drawLine(barX, score.topLineY, barX, score.lineSpacing * 4.0F + score.topLineY, NoteResources.linePaint);
            break;
         case 1:
            canvas.drawRect(barX - score.halfLineSpacing / 2.0F, score.topLineY, score.halfLineSpacing / 2.0F + barX,
                  1.0F + (score.topLineY + score.lineSpacing * 4.0F), NoteResources.linePaint);
            canvas.drawLine(score.halfLineSpacing * 1.5F + barX, score.topLineY, score.halfLineSpacing * 1.5F + barX,
                  score.lineSpacing * 4.0F + score.topLineY, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.repeatDotAlt, barX + score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius,
                  score.topLineY + score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.repeatDotAlt, barX + score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius,
                  score.topLineY + score.halfLineSpacing * 5.0F - NoteResources.repeatDotRadius, NoteResources.bitmapPaint);
            break;
         case 2:
            canvas.drawRect(barX - score.halfLineSpacing / 2.0F, score.topLineY, score.halfLineSpacing / 2.0F + barX,
                  1.0F + (score.topLineY + score.lineSpacing * 4.0F), NoteResources.linePaint);
            canvas.drawLine(barX - score.halfLineSpacing * 1.5F, score.topLineY, barX - score.halfLineSpacing * 1.5F,
                  score.lineSpacing * 4.0F + score.topLineY, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.repeatDotAlt, barX - score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius,
                  score.topLineY + score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.repeatDotAlt, barX - score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius,
                  score.topLineY + score.halfLineSpacing * 5.0F - NoteResources.repeatDotRadius, NoteResources.bitmapPaint);
            break;
         case 4:
            canvas.drawRect(barX - score.halfLineSpacing / 2.0F, score.topLineY, score.halfLineSpacing / 2.0F + barX,
                  1.0F + (score.topLineY + score.lineSpacing * 4.0F), NoteResources.linePaint);
            canvas.drawLine(score.halfLineSpacing * 1.5F + barX, score.topLineY, score.halfLineSpacing * 1.5F + barX,
                  score.lineSpacing * 4.0F + score.topLineY, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.repeatDotAlt, barX + score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius,
                  score.topLineY + score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.repeatDotAlt, barX + score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius,
                  score.topLineY + score.halfLineSpacing * 5.0F - NoteResources.repeatDotRadius, NoteResources.bitmapPaint);
            canvas.drawLine(barX - score.halfLineSpacing * 1.5F, score.topLineY, barX - score.halfLineSpacing * 1.5F,
                  score.lineSpacing * 4.0F + score.topLineY, NoteResources.linePaint);
            canvas.drawBitmap(NoteResources.repeatDotAlt, barX - score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius,
                  score.topLineY + score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius, NoteResources.bitmapPaint);
            canvas.drawBitmap(NoteResources.repeatDotAlt, barX - score.halfLineSpacing * 3.0F - NoteResources.repeatDotRadius,
                  score.topLineY + score.halfLineSpacing * 5.0F - NoteResources.repeatDotRadius, NoteResources.bitmapPaint);
         case 3:
            canvas.drawRect(barX - score.halfLineSpacing / 2.0F, score.topLineY, score.halfLineSpacing / 2.0F + barX,
                  1.0F + (score.topLineY + score.lineSpacing * 4.0F), NoteResources.linePaint);
            canvas.drawLine(barX - score.halfLineSpacing * 1.5F, score.topLineY, barX - score.halfLineSpacing * 1.5F,
                  score.lineSpacing * 4.0F + score.topLineY, NoteResources.linePaint);
            break;
         default:
            break;
      }
      // Bar number as in drawScoreView, drawn at the fixed barNumberY with the editing-view paint.
      if (NoteResources.showBarNumbers) {
         canvas.drawText("" + (score.hasPickup ? rowIndex : rowIndex + 1), offsetX, NoteResources.barNumberY,
               NoteResources.barNumberPaintAlt);
      }
   }

   /**
    * Draws the touch highlight for the current tool.
    */
   final void drawSelection(Canvas canvas, MotionEvent event)
   {
      // x and the strip edges are screen coordinates; left and right bound the no-hit strip, two
      // halfLineSpacings wide around the touch.
      float x = event.getX();
      float left = x - score.halfLineSpacing;
      float right = x + score.halfLineSpacing;
      // noteArea marks the touched staff position, noteRow - 1 to noteRow + 1 halfLineSpacings
      // below score.topLineY, across the staff width.
      RectF noteArea = new RectF(offsetX, score.topLineY + (score.noteRow - 1) * score.halfLineSpacing,
            offsetX + partWidths[score.staffIndex >> 1], score.topLineY + (score.noteRow + 1) * score.halfLineSpacing);
      RectF area;
      Paint notePaint;
      Paint areaPaint;
      // deleteMode 0 splits by tool: note placement, decoration or dynamics, or the edit tools.
      // Any other deleteMode goes to the final branch, which shades the hit note or the no-hit
      // strip.
      if (score.deleteMode == 0) {
         if (score.noteMode) {
            // Ledger guides are drawn first, under the shaded rectangles.
            drawGuideLines(canvas, left, right);
            RectF hitArea;
            Paint areaFill;
            Paint noteFill;
            // overflow picks the palette. With it, a miss paints both rects with selectPaint;
            // without it, a miss paints both with shadePaint.
            if (score.overflow) {
               if (score.noteTouched) {
                  hitArea = score.touchBounds;
                  areaFill = NoteResources.selectShade;
                  noteFill = NoteResources.shadePaint;
                  // On a hit, pitchTouched, replaceMode (refined by replaceOverflow) and noMerge
                  // are tested in that order, and the first that holds chooses the paints.
                  if (score.pitchTouched) {
                     noteFill = NoteResources.selectPaint;
                  } else if (score.replaceMode) {
                     noteFill = NoteResources.shadePaint;
                     if (score.replaceOverflow) {
                        noteFill = NoteResources.selectPaint;
                        areaFill = NoteResources.selectPaint;
                     }
                  } else if (score.noMerge) {
                     noteFill = NoteResources.selectPaint;
                     areaFill = NoteResources.selectPaint;
                  }
               } else {
                  // No hit: a full-height strip one halfLineSpacing either side of the touch.
                  hitArea = new RectF(left, 0.0F, right, score.screenHeight);
                  areaFill = NoteResources.selectPaint;
                  noteFill = NoteResources.selectPaint;
               }
            } else {
               noteFill = NoteResources.shadePaint;
               areaFill = NoteResources.selectShade;
               if (score.noteTouched) {
                  if (score.pitchTouched) {
                     noteFill = NoteResources.selectPaint;
                  } else if (score.replaceMode) {
                     noteFill = NoteResources.shadePaint;
                     if (score.replaceOverflow) {
                        noteFill = NoteResources.selectPaint;
                        areaFill = NoteResources.selectPaint;
                     }
                  } else if (score.noMerge) {
                     noteFill = NoteResources.selectPaint;
                     areaFill = NoteResources.selectPaint;
                  }
                  hitArea = score.touchBounds;
               } else {
                  hitArea = new RectF(left, 0.0F, right, score.screenHeight);
                  areaFill = NoteResources.shadePaint;
               }
            }
            // The hit area is drawn before the pitch band, so the band lies on top.
            canvas.drawRect(hitArea, areaFill);
            canvas.drawRect(noteArea, noteFill);
            return;
         }
         // Neither note nor tool mode: show decoration hits, or only a line at x for dynamic
         // types below 9.
         if (!score.toolMode) {
            // Decoration mode paints the plain strip on a miss; on a hit, the drawing depends on
            // decorationType and the flags from updateSelectionRange.
            if (score.decorationMode) {
               if (score.noteTouched) {
                  // decorationType other than -1 shades the hit range by decorationAllowed; -1 draws
                  // insertion markers when graceAllowed.
                  if (score.decorationType != -1) {
                     canvas.drawRect(score.touchBounds, score.decorationAllowed ? NoteResources.selectShade : NoteResources.hoverShade);
                     return;
                  }
                  if (score.graceAllowed) {
                     Paint noteFill;
                     if (score.decorationAllowed) {
                        if (score.graceAfter) {
                           // The gradient drawable fills clipRect, the half range on the grace
                           // note's side that updateSelectionRange computed; graceAfter picks the
                           // direction.
                           NoteItem.rightToLeftShade.setBounds(score.clipRect);
                           NoteItem.rightToLeftShade.draw(canvas);
                        } else {
                           NoteItem.leftToRightShade.setBounds(score.clipRect);
                           NoteItem.leftToRightShade.draw(canvas);
                        }
                        noteFill = NoteResources.shadePaint;
                     } else {
                        if (score.graceAfter) {
                           NoteItem.rightToLeftHighlight.setBounds(score.clipRect);
                           NoteItem.rightToLeftHighlight.draw(canvas);
                        } else {
                           NoteItem.leftToRightHighlight.setBounds(score.clipRect);
                           NoteItem.leftToRightHighlight.draw(canvas);
                        }
                        noteFill = NoteResources.selectPaint;
                     }
                     canvas.drawRect(noteArea, noteFill);
                     return;
                  }
                  // With graceAllowed false, the hit is shown as the plain strip at the touch.
                  canvas.drawRect(new RectF(left, 0.0F, right, score.screenHeight), NoteResources.selectPaint);
                  return;
               }
               canvas.drawRect(new RectF(left, 0.0F, right, score.screenHeight), NoteResources.selectPaint);
               return;
            }
            if (score.dynamicsMode && score.dynamicType < 9) {
               canvas.drawLine(x, 0.0F, x, score.screenHeight, NoteResources.shadePaint);
            }
            return;
         }
         // toolCode up to 2 shades only the hit area; higher modes also paint noteArea.
         if (score.noteTouched) {
            area = score.touchBounds;
            if (score.toolCode <= 2) {
               // dotBlocked, set by updateEditHover, switches the shade to selectPaint.
               canvas.drawRect(area, score.dotBlocked ? NoteResources.selectPaint : NoteResources.selectShade);
               return;
            }
            // Higher tool codes colour the pitch band: selectShade when the touched pitch lies on
            // the note or a chord member, selectPaint otherwise.
            notePaint = score.pitchTouched ? NoteResources.selectShade : NoteResources.selectPaint;
            areaPaint = NoteResources.shadePaint;
         } else {
            area = new RectF(left, 0.0F, right, score.screenHeight);
            if (score.toolCode <= 2) {
               canvas.drawRect(area, NoteResources.selectPaint);
               return;
            }
            areaPaint = NoteResources.selectPaint;
            notePaint = NoteResources.selectPaint;
         }
      } else if (score.noteTouched) {
         // Delete mode: a hit shades the note range and paints the band, with shadePaint when the
         // pitch lies on the note.
         area = score.touchBounds;
         areaPaint = NoteResources.selectShade;
         notePaint = NoteResources.selectPaint;
         if (score.pitchTouched) {
            notePaint = NoteResources.shadePaint;
         }
      } else {
         area = new RectF(left, 0.0F, right, score.screenHeight);
         areaPaint = NoteResources.selectPaint;
         notePaint = NoteResources.selectPaint;
      }
      // The edit-tool and delete cases that reach here draw the area first and then the band.
      canvas.drawRect(area, areaPaint);
      canvas.drawRect(noteArea, notePaint);
   }

   /**
    * Draws ledger lines above or below the staff at the touched position.
    */
   private void drawGuideLines(Canvas canvas, float left, float right)
   {
      // Touch position p lies p * halfLineSpacing below score.topLineY. Lines go at even positions from
      // 10 upward and from -2 downward, between the touch and the staff.
      if (score.noteRow >= 10) {
         // The first line goes at the touch position rounded up toward the staff to an even value,
         // and the loop steps two positions toward the staff down to 10. Example: noteRow 13 draws
         // at 12 and 10. Each line extends 5 units past the strip on both sides.
         for (int line = score.noteRow % 2 == 0 ? score.noteRow : score.noteRow - 1; line >= 10; line -= 2) {
            float y = score.topLineY + line * score.halfLineSpacing;
            canvas.drawLine(left - NoteResources.unit * 5, y, right + NoteResources.unit * 5, y, NoteResources.guidePaint);
         }
         return;
      }
      if (score.noteRow <= -2) {
         // Java's % gives -1 for odd negatives, so adding 1 rounds toward the staff. Example:
         // noteRow -5 draws at -4 and -2.
         for (int line = score.noteRow % 2 == 0 ? score.noteRow : score.noteRow + 1; line <= -2; line += 2) {
            float y = score.topLineY + line * score.halfLineSpacing;
            canvas.drawLine(left - NoteResources.unit * 5, y, right + NoteResources.unit * 5, y, NoteResources.guidePaint);
         }
      }
   }

   /**
    * Finds the dynamics mark under the touch point and marks it as picked.
    */
   final ComposerNote findDynamicAt(MotionEvent event)
   {
      // Touch x is made row-relative; y is used as is. Returns the first dynamics mark
      // containing the point, or null.
      float x = event.getX() - offsetX;
      float y = event.getY();
      // Only marks of the staff holding score.staffIndex are searched, in list order.
      Iterator iter = dynamicsLists[score.staffIndex >> 1].iterator();
      ComposerNote tie;
      while (iter.hasNext()) {
         tie = (ComposerNote) iter.next();
         if (tie.bounds.contains(x, y)) {
            // Both flags are set so that removeDynamic removes the mark rather than only releasing
            // it.
            tie.selected = true;
            tie.hovered = true;
            return tie;
         }
      }
      return null;
   }

   /**
    * Finishes the handling of a mark found by findDynamicAt: a picked mark is deleted, any other
    * is released.
    */
   final void removeDynamic(ComposerNote tie)
   {
      // A hovered dynamics mark is removed from the current staff's list; otherwise only its flags are
      // cleared.
      if (tie.hovered) {
         // Removal uses the current staff's list, so the mark must belong to that staff;
         // LinkedList.remove changes nothing if it is absent.
         dynamicsLists[score.staffIndex >> 1].remove(tie);
      } else {
         tie.selected = false;
         tie.hovered = false;
      }
   }

   final void beginDynamicDrag(MotionEvent event)
   {
      // dynamicsCursor must already be set over this staff's dynamics marks, in x order.
      pendingDynamic = new ComposerNote(this, score.dynamicType, score.staffIndex >> 1);
      dragX = event.getX() - offsetX;
      boolean searching = true;
      while (dynamicsCursor.hasNext() && searching) {
         ComposerNote tie = (ComposerNote) dynamicsCursor.next();
         // Stop before the first mark that starts right of the touch, less half the new mark's
         // width. Example: mark at 100, bodyWidth 40, new width 40: 80 to 160 counts as a hit.
         if (dragX < tie.x - pendingDynamic.bodyWidth / 2) {
            dynamicsCursor.previous();
            searching = false;
            continue;
         }
         // Inside that padded span: a hit, and the cursor is moved back before the mark.
         if (dragX <= tie.bodyWidth + tie.x + pendingDynamic.bodyWidth / 2) {
            // This method only ever sets dynamicReplace to true. A start outside every mark leaves
            // the flag's earlier value, and the cursor ends at the list end when no mark lies
            // right of the touch.
            score.dynamicReplace = true;
            dynamicsCursor.previous();
            searching = false;
         }
      }
   }

   /**
    * Follows a moving dynamics drag, shifting dynamicsCursor and recomputing dynamicReplace.
    */
   final void updateDynamicDrag(MotionEvent event, float prevX)
   {
      dragX = event.getX() - offsetX;
      // An unchanged x skips the search and keeps both the flag and the cursor.
      if (dragX != prevX) {
         // Steps back once so the mark found last is tested again.
         if (dynamicsCursor.hasPrevious()) {
            dynamicsCursor.previous();
         }
         boolean searching = true;
         while (dynamicsCursor.hasNext() && searching) {
            ComposerNote tie = (ComposerNote) dynamicsCursor.next();
            // Left of the padded span, the drag lies in the gap before this mark, so the mark is
            // put back and nothing is replaced.
            if (dragX < tie.x - pendingDynamic.bodyWidth / 2) {
               score.dynamicReplace = false;
               dynamicsCursor.previous();
               searching = false;
               continue;
            }
            if (dragX <= tie.bodyWidth + tie.x + pendingDynamic.bodyWidth / 2) {
               score.dynamicReplace = true;
               dynamicsCursor.previous();
               searching = false;
               continue;
            }
            // The drag lies right of this mark, so the search moves on. Reaching the end of the
            // list leaves the flag false.
            score.dynamicReplace = false;
         }
      }
   }

   /**
    * Moves noteIterator to the note under the touch and then runs updateSelection to set the hit
    * flags. noteIterator must already exist when this is called.
    */
   final void selectNoteAt(MotionEvent event)
   {
      // Moves noteIterator forward to the first note whose range (x - 0.3 unit to x + 1.3
      // unit) reaches x. It does not step back, so the cursor ends after that note.
      float x = event.getX() - offsetX;
      boolean searching = true;
      while (noteIterator.hasNext() && searching) {
         ScoreSymbol note = (ScoreSymbol) noteIterator.next();
         if (x < note.x - 0.3F * NoteResources.unit) {
            searching = false;
            continue;
         }
         if (x <= note.x + 1.3F * NoteResources.unit) {
            // This provisional hit is replaced by updateSelection, which clears and recomputes
            // noteTouched and touchBounds.
            score.noteTouched = true;
            score.touchBounds = new RectF(offsetX + note.x, 0.0F, note.x + offsetX + NoteResources.unit, score.screenHeight);
            searching = false;
         }
      }
      // prevX differs from the touch x by 0.1, so updateSelection's movement test passes.
      // noteIterator is non-null by now, so updateSelection does not call back into this method.
      updateSelection(event, event.getX() - 0.1F, 1.0F);
   }

   /**
    * Hit-tests the touch against the current row. On a hit noteIterator is left just before the hit
    * note, which the hover helpers read with next() and put back with previous().
    */
   final void updateSelection(MotionEvent event, float prevX, float prevY)
   {
      float x = event.getX() - offsetX;
      float y = event.getY();
      // Nothing is recomputed when the touch has not moved or the row is empty, so the flags from
      // the previous move remain.
      if ((event.getX() != prevX || y != prevY) && !noteLists[score.staffIndex].isEmpty()) {
         boolean searching = true;
         boolean advanced = false;
         // noteTouched is cleared first and set again only on a hit.
         score.noteTouched = false;
         ScoreSymbol note = (ScoreSymbol) noteLists[score.staffIndex].getFirst();
         // On first use the cursor is built and positioned by selectNoteAt, which itself runs this
         // method once before the code below continues.
         if (noteIterator == null) {
            noteIterator = noteLists[score.staffIndex].listIterator();
            selectNoteAt(event);
         }
         // step back to the previous chord head or single note
         while (noteIterator.hasPrevious()) {
            note = (ScoreSymbol) noteIterator.previous();
            if (note.getChordState() >= 0) {
               break;
            }
         }
         float start;
         float end;
         // Hit range in row coordinates: x - 0.3 unit to x + 1.3 unit; for a chord with a
         // displaced head it reaches x + 2.3 unit with stems up, or starts at x - 1.3 unit
         // otherwise. Example: unit 20, x 100 gives 94 to 126.
         if (note.getChordState() != 0 && note.hasSeconds()) {
            if (note.getStemDirection() == 1) {
               start = note.x - 0.3F * NoteResources.unit;
               end = note.x + 2.3F * NoteResources.unit;
            } else {
               start = note.x - 1.3F * NoteResources.unit;
               end = note.x + 1.3F * NoteResources.unit;
            }
         } else {
            start = note.x - 0.3F * NoteResources.unit;
            end = note.x + 1.3F * NoteResources.unit;
         }
         // Walks right while the touch lies past the current range. The first next() returns the
         // note just stepped back to, because ListIterator returns the same element from
         // previous() and then next().
         while (noteIterator.hasNext() && searching) {
            if (x > end) {
               note = (ScoreSymbol) noteIterator.next();
               if (note.getChordState() != 0 && note.hasSeconds()) {
                  if (note.getStemDirection() == 1) {
                     start = note.x - 0.3F * NoteResources.unit;
                     end = note.x + 2.3F * NoteResources.unit;
                  } else {
                     start = note.x - 1.3F * NoteResources.unit;
                     end = note.x + 1.3F * NoteResources.unit;
                  }
               } else {
                  start = note.x - 0.3F * NoteResources.unit;
                  end = note.x + 1.3F * NoteResources.unit;
               }
               advanced = true;
               continue;
            }
            // x lies within [start, end], so this is a hit.
            if (x >= start) {
               score.noteTouched = true;
               // touchBounds trims 0.3 unit from each end and adds offsetX. Example: offsetX 0,
               // start 94, end 126 and unit 20 give 100 to 120.
               score.touchBounds = new RectF(offsetX + start + 0.3F * NoteResources.unit, 0.0F, offsetX + end - 0.3F * NoteResources.unit, score.screenHeight);
               searching = false;
               // After advancing, the cursor is moved back so that the hit note is the next one
               // read.
               if (advanced) {
                  noteIterator.previous();
               }
               // The hover helper is chosen by mode: note placement and delete use
               // updateNoteHover, edit tools use updateEditHover, and decorations use
               // updateSelectionRange.
               if (score.deleteMode == 0) {
                  if (score.noteMode) {
                     updateNoteHover(y);
                     continue;
                  }
                  if (score.toolMode) {
                     updateEditHover();
                     continue;
                  }
                  if (score.decorationMode) {
                     updateSelectionRange(x, start, end);
                  }
                  continue;
               }
               updateNoteHover(y);
               continue;
            }
            // x lies before start, so there is no hit; the cursor returns before the note read
            // last.
            searching = false;
            if (advanced) {
               noteIterator.previous();
            }
         }
         // The loop above can end by exhausting the list while x is still inside the last note's
         // range, so the last note gets its own hit check here.
         if (!noteLists[score.staffIndex].isEmpty() && note == noteLists[score.staffIndex].getLast() && !(x > end)) {
            if (x >= start) {
               // At the end of the list the cursor steps back once, so that the last note is next.
               if (!noteIterator.hasNext()) {
                  noteIterator.previous();
               }
               score.noteTouched = true;
               score.touchBounds = new RectF(offsetX + start + 0.3F * NoteResources.unit, 0.0F, offsetX + end - 0.3F * NoteResources.unit, score.screenHeight);
               if (score.deleteMode == 0) {
                  if (score.noteMode) {
                     updateNoteHover(y);
                     return;
                  }
                  if (score.toolMode) {
                     updateEditHover();
                     return;
                  }
                  if (score.decorationMode) {
                     updateSelectionRange(x, start, end);
                  }
                  return;
               }
               updateNoteHover(y);
               return;
            }
            if (!noteIterator.hasNext()) {
               noteIterator.previous();
            }
         }
      }
   }

   /**
    * Updates the hover flags for the note under the cursor while placing a note.
    */
   private void updateNoteHover(float y)
   {
      // Reads the note after the cursor; every path ends with the cursor back before it.
      ScoreSymbol note = (ScoreSymbol) noteIterator.next();
      byte chordSize = note.getChordState();
      // Type differs from the note being placed: single notes set replaceMode, chords set noMerge.
      if (note.noteValue != score.pendingNote.noteValue) {
         if (chordSize == 0) {
            score.replaceMode = true;
            // replaceOverflow is set when swapping durations would overflow the row, only in deleteMode 0.
            // Example: 3.5 filled, measureLength 4, a 0.5 note replaced by 1: 1 - 0.5 + 3.5 = 4, not
            // over, so false.
            if (score.pendingNote.duration - note.duration + filledDurations[score.staffIndex] > score.measureLength && score.deleteMode == 0) {
               score.replaceOverflow = true;
            } else {
               score.replaceOverflow = false;
            }
            score.noMerge = false;
         } else if (chordSize != 0) {
            score.replaceMode = false;
            score.noMerge = true;
         }
      } else if (score.pendingNote.noteValue > 0 && score.pendingNote.noteValue <= 6) {
         // Same type within 1 to 6: both replace and merge flags are cleared, and only
         // pitchTouched is computed.
         score.replaceMode = false;
         score.noMerge = false;
         // pitchTouched is set when the note itself or one of its chord members lies on noteRow.
         if (note.staffPosition == score.noteRow) {
            score.pitchTouched = true;
         } else {
            // Chord members are searched only when y is above note.y + halfLineSpacing.
            if (chordSize > 0 && y < note.y + score.halfLineSpacing) {
               score.pitchTouched = false;
               // Walks the members forward and counts each step in stepped. At the first member on
               // noteRow it stops, then steps back stepped times and once more, so the cursor is
               // before the head again. Example: a hit on the second of three members takes 2
               // steps forward and 3 back.
               int remaining = chordSize;
               int stepped = 0;
               while (true) {
                  int next = remaining - 1;
                  if (remaining > 0) {
                     ScoreSymbol member = (ScoreSymbol) noteIterator.next();
                     stepped++;
                     if (member.staffPosition != score.noteRow) {
                        remaining = next;
                        continue;
                     }
                     score.pitchTouched = true;
                  }
                  while (true) {
                     int left = stepped - 1;
                     if (stepped <= 0) {
                        noteIterator.previous();
                        return;
                     }
                     noteIterator.previous();
                     stepped = left;
                  }
               }
            }
            // Reached when the chord search is skipped, for a single note or when y is not above
            // note.y + halfLineSpacing.
            score.pitchTouched = false;
         }
      } else {
         // Any other value clears both replace and merge flags.
         score.replaceMode = false;
         score.noMerge = false;
      }
      noteIterator.previous();
   }

   /**
    * Updates the hover flags for the note under the cursor while editing notes.
    */
   private void updateEditHover()
   {
      // Reads the note under the cursor and sets dotBlocked, or pitchTouched and accidentalTarget, by
      // toolCode; the cursor is put back on every path.
      byte stepped = 0;
      // Reads the note after the cursor; every path puts the cursor back before it.
      ScoreSymbol note = (ScoreSymbol) noteIterator.next();
      switch (score.toolCode) {
         case 1:
            score.dotBlocked = false;
            // Mode 1: types 6 and 12 always set dotBlocked. With getDotCount() 0, it is set when 0.5
            // * duration added to the filled width exceeds measureLength, e.g. filled 3.5 and
            // duration 1 give 4, not over 4.
            if (note.noteValue != 6 && note.noteValue != 12) {
               if (note.getDotCount() == 0) {
                  if (note.duration * 0.5F + filledDurations[score.staffIndex] > score.measureLength) {
                     score.dotBlocked = true;
                  }
               }
               break;
            }
            score.dotBlocked = true;
            break;
         case 2:
            score.dotBlocked = false;
            // Mode 2: types 5, 6, 11 and 12 always set it. getDotCount() 0 adds 0.75 * duration;
            // getDotCount() 1 adds duration / 6, e.g. 1.5 gives 0.25. Higher dot counts never set it.
            if (note.noteValue != 6 && note.noteValue != 12 && note.noteValue != 5 && note.noteValue != 11) {
               if (note.getDotCount() == 0 && filledDurations[score.staffIndex] + note.duration * 0.75F > score.measureLength) {
                  score.dotBlocked = true;
                  break;
               }
               if (note.getDotCount() == 1) {
                  if (note.duration / 6.0F + filledDurations[score.staffIndex] > score.measureLength) {
                     score.dotBlocked = true;
                  }
               }
               break;
            }
            score.dotBlocked = true;
            break;
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
            // Modes 3 to 7: for types up to 6, pitchTouched and accidentalTarget pick the head or the chord
            // member on noteRow.
            if (note.noteValue <= 6) {
               if (score.noteRow == note.staffPosition) {
                  score.pitchTouched = true;
                  score.accidentalTarget = note;
                  break;
               }
               score.pitchTouched = false;
               // Member search as in updateNoteHover: forward to the first member on noteRow, then
               // back to before the head; accidentalTarget then points at that member.
               byte remaining = note.getChordState();
               while (true) {
                  byte next = (byte) (remaining - 1);
                  if (remaining > 0) {
                     ScoreSymbol member = (ScoreSymbol) noteIterator.next();
                     stepped++;
                     if (score.noteRow != member.staffPosition) {
                        remaining = next;
                        continue;
                     }
                     score.pitchTouched = true;
                     score.accidentalTarget = member;
                  }
                  while (true) {
                     byte left = (byte) (stepped - 1);
                     if (stepped <= 0) {
                        noteIterator.previous();
                        return;
                     }
                     noteIterator.previous();
                     stepped = left;
                  }
               }
            }
            // Types above 6 leave pitchTouched and accidentalTarget unchanged.
            break;
         default:
            break;
      }
      noteIterator.previous();
   }

   /**
    * Decides whether the decoration chosen by score.decorationType fits the note under the cursor,
    * and sets the flags that drawSelection reads.
    */
   private void updateSelectionRange(float x, float start, float end)
   {
      // Sets the hit flags for the note under the cursor by decorationType, then puts the
      // cursor back.
      ScoreSymbol note = (ScoreSymbol) noteIterator.next();
      switch (score.decorationType) {
         case -3:
            // -3: needs type above 0 and no fermata.
            if (!note.hasFermata() && note.noteValue > 0) {
               score.decorationAllowed = true;
               break;
            }
            score.decorationAllowed = false;
            break;
         case -2:
            // -2: needs type 1 to 6 and no accent.
            if (note.noteValue <= 6 && !note.hasAccent() && note.noteValue > 0) {
               score.decorationAllowed = true;
               break;
            }
            score.decorationAllowed = false;
            break;
         case -1:
            // -1: grace note, valid only for types up to 6. The side is the half of [start, end]
            // that x falls in, and clipRect spans half a range width on that side. Example: start
            // 94, end 126: left 78 to 110, right 110 to 142, plus offsetX.
            if (note.noteValue <= 6) {
               score.graceAllowed = true;
               if (x <= (start + end) / 2.0F) {
                  if (note.noteValue <= 6) {
                     score.decorationAllowed = true;
                  } else {
                     score.decorationAllowed = false;
                  }
                  score.graceAfter = false;
                  score.clipRect = new Rect((int) (start - (end - start) / 2.0F + offsetX), 0, (int) ((start + end) / 2.0F + offsetX), score.screenHeight);
                  break;
               }
               if (note.noteValue <= 6) {
                  score.decorationAllowed = true;
               } else {
                  score.decorationAllowed = false;
               }
               score.graceAfter = true;
               score.clipRect = new Rect((int) ((start + end) / 2.0F + offsetX), 0, (int) ((end - start) / 2.0F + end + offsetX), score.screenHeight);
               break;
            }
            score.graceAllowed = false;
            break;
         case 1:
            // Values 1 to 9 all follow one rule: type 1 to 6 and getSymbolType() different from the
            // mode value.
            if (note.noteValue <= 6 && note.noteValue > 0 && note.getSymbolType() != 1) {
               score.decorationAllowed = true;
               break;
            }
            score.decorationAllowed = false;
            break;
         case 2:
            if (note.noteValue <= 6 && note.noteValue > 0 && note.getSymbolType() != 2) {
               score.decorationAllowed = true;
               break;
            }
            score.decorationAllowed = false;
            break;
         case 3:
            if (note.noteValue <= 6 && note.noteValue > 0 && note.getSymbolType() != 3) {
               score.decorationAllowed = true;
               break;
            }
            score.decorationAllowed = false;
            break;
         case 4:
            if (note.noteValue <= 6 && note.noteValue > 0 && note.getSymbolType() != 4) {
               score.decorationAllowed = true;
               break;
            }
            score.decorationAllowed = false;
            break;
         case 5:
            if (note.noteValue <= 6 && note.noteValue > 0 && note.getSymbolType() != 5) {
               score.decorationAllowed = true;
               break;
            }
            score.decorationAllowed = false;
            break;
         case 6:
            if (note.noteValue <= 6 && note.noteValue > 0 && note.getSymbolType() != 6) {
               score.decorationAllowed = true;
               break;
            }
            score.decorationAllowed = false;
            break;
         case 7:
            if (note.noteValue <= 6 && note.noteValue > 0 && note.getSymbolType() != 7) {
               score.decorationAllowed = true;
               break;
            }
            score.decorationAllowed = false;
            break;
         case 8:
            if (note.noteValue <= 6 && note.noteValue > 0 && note.getSymbolType() != 8) {
               score.decorationAllowed = true;
               break;
            }
            score.decorationAllowed = false;
            break;
         case 9:
            if (note.noteValue <= 6 && note.noteValue > 0 && note.getSymbolType() != 9) {
               score.decorationAllowed = true;
               break;
            }
            score.decorationAllowed = false;
            break;
         // Any other decorationType leaves every flag as it was.
         default:
            break;
      }
      noteIterator.previous();
   }

   /**
    * Clears both beam lists of the current staff and resets beam state on its notes.
    */
   final void regroupBeams()
   {
      int row;
      // row is the upper, even row of the staff holding staffIndex, and partner is the lower row.
      if (score.staffIndex % 2 == 0) {
         row = score.staffIndex;
      } else {
         row = score.staffIndex - 1;
      }
      int partner = row + 1;
      beamLists[row].clear();
      beamLists[partner].clear();
      // With the lower row empty, the upper row's stems are recomputed: single notes reset their
      // stem from their own y, chords decide from their average line.
      if (noteLists[partner].isEmpty()) {
         Iterator iterator = noteLists[row].iterator();
         ArrayList group = new ArrayList();
         ScoreSymbol previous = null;
         ScoreSymbol chordHead = null;
         while (iterator.hasNext()) {
            ScoreSymbol note = (ScoreSymbol) iterator.next();
            // Every note loses its beamed flag; createBeams sets it again for notes in beamed
            // groups.
            note.setBeamed(false);
            if (note.getChordState() == 0) {
               // A single note's stem is reset from its own y.
               note.setHeadY(note.y);
            } else if (note.getChordState() > 0) {
               // Integer average of the head and chord-top positions; a result of 4 or more gives
               // stems up. Example: positions 6 and 3 give 4, so stems go up; 5 and 2 give 3, so
               // they go down.
               if ((note.staffPosition + note.getChordTop().staffPosition) / 2 >= 4) {
                  note.setStemDirection((byte) 1);
                  note.setNormalSide(true);
                  previous = note;
                  chordHead = note;
               } else {
                  note.setStemDirection((byte) 2);
                  note.getChordTop().setNormalSide(true);
                  group.add(note);
                  chordHead = note;
               }
            } else {
               // Members follow their head's direction. With stems up, sides are set while walking
               // upward; with stems down, members are collected and their sides set from the chord
               // top downward.
               note.setStemDirection(chordHead.getStemDirection());
               if (chordHead.getStemDirection() == 1) {
                  // Stems up: a member within one position of the previous note flips to the other
                  // side.
                  if (Math.abs(previous.staffPosition - note.staffPosition) <= 1) {
                     note.setNormalSide(!previous.isNormalSide());
                  }
                  previous = note;
               } else if (chordHead.getStemDirection() == 2) {
                  group.add(note);
                  if (note == chordHead.getChordTop()) {
                     note.setNormalSide(true);
                     // From the top member down, each neighbouring pair within one position gets
                     // opposite sides.
                     for (int k = group.size() - 1; k > 0; k--) {
                        if (Math.abs(((ScoreSymbol) group.get(k - 1)).staffPosition - ((ScoreSymbol) group.get(k)).staffPosition) <= 1) {
                           ((ScoreSymbol) group.get(k - 1)).setNormalSide(!((ScoreSymbol) group.get(k)).isNormalSide());
                        }
                     }
                     group.clear();
                  }
               }
            }
            // A nonzero getAttachmentMode() requires getAttachments() to be non-null, since & evaluates both
            // index reads. Both grace notes lose their beam and take a stem from their own y.
            if (note.getAttachmentMode() != 0 && (note.getAttachments()[0] != null & note.getAttachments()[1] != null)) {
               note.getAttachments()[0].flagHidden = false;
               note.getAttachments()[0].setHeadY(note.getAttachments()[0].y);
               note.getAttachments()[1].flagHidden = false;
               note.getAttachments()[1].setHeadY(note.getAttachments()[1].y);
            }
         }
         return;
      }
      // With both rows filled, stems stay as they are; only beam flags and grace-note stems are
      // reset.
      for (Iterator iterator = noteLists[row].iterator(); iterator.hasNext();) {
         ScoreSymbol note = (ScoreSymbol) iterator.next();
         note.setBeamed(false);
         if (note.getAttachmentMode() != 0 && (note.getAttachments()[0] != null & note.getAttachments()[1] != null)) {
            note.getAttachments()[0].flagHidden = false;
            note.getAttachments()[0].setHeadY(note.getAttachments()[0].y);
            note.getAttachments()[1].flagHidden = false;
            note.getAttachments()[1].setHeadY(note.getAttachments()[1].y);
         }
      }
      for (Iterator iterator = noteLists[partner].iterator(); iterator.hasNext();) {
         ScoreSymbol note = (ScoreSymbol) iterator.next();
         note.setBeamed(false);
         if (note.getAttachmentMode() != 0 && (note.getAttachments()[0] != null & note.getAttachments()[1] != null)) {
            note.getAttachments()[0].flagHidden = false;
            note.getAttachments()[0].setHeadY(note.getAttachments()[0].y);
            note.getAttachments()[1].flagHidden = false;
            note.getAttachments()[1].setHeadY(note.getAttachments()[1].y);
         }
      }
   }

   /**
    * Recalculates the whole row: pads rows with rests, places notes, builds beams and positions
    * dynamics and wedges.
    * @param addDurations true to add the note durations to the filled widths first
    */
   final void recalculate(boolean addDurations)
   {
      // Each duration is rounded to 5 decimals before it is added, so a third adds 0.33333. Chord
      // members are skipped, so a chord counts once.
      if (addDurations) {
         for (int row = 0; row < score.rowCount; row++) {
            for (Iterator iterator = noteLists[row].iterator(); iterator.hasNext();) {
               ScoreSymbol note = (ScoreSymbol) iterator.next();
               if (note.getChordState() >= 0) {
                  filledDurations[row] = new BigDecimal(note.duration).setScale(5, BigDecimal.ROUND_HALF_UP).floatValue() + filledDurations[row];
               }
            }
         }
      }
      // isFirst is set only in layout's first-row branch, so this path is the first row with
      // hasPickup: rows are padded to the longest row instead of measureLength, and
      // pickupLength records that length.
      if (isFirst && score.hasPickup) {
         float longest = 0.0F;
         for (int row = 0; row < score.rowCount; row++) {
            longest = Math.max(longest, filledDurations[row]);
         }
         score.pickupLength = longest;
         for (int row = 0; row < score.rowCount; row++) {
            if (row % 2 == 0) {
               // An upper row is padded if partly filled, or if its lower row or the voice's dynamics
               // marks have content, so an empty upper row is filled completely. Example: longest 3, a
               // row at 2.5 gets one eighth rest.
               if (filledDurations[row] != 0.0F && filledDurations[row] < longest || !noteLists[row + 1].isEmpty() || !dynamicsLists[row >> 1].isEmpty()) {
                  addSpacers(row, longest - filledDurations[row], score.pickupLength);
               }
            } else if (filledDurations[row] != 0.0F && filledDurations[row] < longest) {
               // A lower row is padded only when it is partly filled; an empty lower row stays
               // empty.
               addSpacers(row, longest - filledDurations[row], score.pickupLength);
            }
         }
      } else {
         // Every other case pads each staff to measureLength by the same rules.
         for (int voice = 0; voice < score.voiceCount; voice++) {
            int upper = voice << 1;
            int lower = upper + 1;
            float missing = score.measureLength - filledDurations[upper];
            // Same rule against measureLength. Example: measureLength 4 and an empty upper row above a
            // non-empty lower row gets one whole rest.
            if (filledDurations[upper] != 0.0F && filledDurations[upper] < score.measureLength || !noteLists[lower].isEmpty() || !dynamicsLists[voice].isEmpty()) {
               addSpacers(upper, missing, score.measureLength);
            }
            float missingLower = score.measureLength - filledDurations[lower];
            if (filledDurations[lower] != 0.0F && filledDurations[lower] < score.measureLength) {
               addSpacers(lower, missingLower, score.measureLength);
            }
         }
      }
      // Start times must be set before placeNotes, which merges rows by start.
      for (int row = 0; row < score.rowCount; row++) {
         updateStartTimes(row);
      }
      // Stems are reassigned only when durations are not being re-added.
      if (!addDurations) {
         assignStemsForPair();
      }
      // Order matters: editing x first, then staff widths, overview x and totals; beams come last
      // because their slopes use x and width.
      placeNotes(-1);
      updatePartWidths();
      placeScoreNotes();
      updateScoreWidth();
      // Each row first gets beam codes from groupBeams, then Beam objects and stem slopes from
      // createBeams.
      for (int row = 0; row < score.rowCount; row++) {
         groupBeams(row);
         createBeams(row);
      }
      for (int voice = 0; voice < score.voiceCount; voice++) {
         Iterator ties = dynamicsLists[voice].iterator();
         while (ties.hasNext()) {
            ComposerNote tie = (ComposerNote) ties.next();
            // Dynamics marks whose middle lies beyond the staff width are removed; the others are
            // repositioned.
            if (tie.x + tie.bodyWidth / 2 < partWidths[voice]) {
               positionDynamic(tie);
               continue;
            }
            ties.remove();
         }
         // Overview x is updated after positionDynamic and before scoreY, whose overlap test reads
         // scoreX.
         for (Iterator iterator = dynamicsLists[voice].iterator(); iterator.hasNext();) {
            ComposerNote tie = (ComposerNote) iterator.next();
            tie.updateScoreX();
         }
         for (Iterator iterator = dynamicsLists[voice].iterator(); iterator.hasNext();) {
            ComposerNote tie = (ComposerNote) iterator.next();
            // The overview y is taken from both rows of the mark's pair, row trackIndex << 1 and
            // the row after it.
            float upperY = findDynamicYScaled(noteLists[tie.trackIndex << 1].iterator(), tie);
            float lowerY = findDynamicYScaled(noteLists[(tie.trackIndex << 1) + 1].iterator(), tie);
            // The larger y, lower on screen, of the two rows is kept.
            if (!(upperY > lowerY)) {
               upperY = lowerY;
            }
            tie.scoreY = upperY;
         }
         // keeps the wedges of this voice above the stems they span
         boolean found = false;
         for (Iterator slurs = score.wedgeLists[voice].iterator(); slurs.hasNext();) {
            SlurRenderer slur = (SlurRenderer) slurs.next();
            // wedgeLists[voice] is walked in order; once a wedge touching this row was handled, the
            // first wedge starting in a later row ends the walk.
            if (found && slur.anchors[0].rowIndex > rowIndex) {
               break;
            }
            // Wedge starting and ending in this row: only upper-row notes between its offsets can
            // lift yTop.
            if (slur.anchors[0] == this && slur.anchors[1] == this) {
               for (Iterator notes = noteLists[voice << 1].iterator(); notes.hasNext();) {
                  ScoreSymbol note = (ScoreSymbol) notes.next();
                  // Stems up use the stem end, stems down the note head, minus
                  // SlurRenderer.wedgeHeight; yTop only ever moves up (smaller y).
                  if (note.x + NoteResources.unit >= slur.startOffset && note.x <= slur.endOffset) {
                     if (note.getStemDirection() == 1) {
                        slur.yTop = Math.min(note.getStemEndY() - SlurRenderer.wedgeHeight, slur.yTop);
                        continue;
                     }
                     if (note.getStemDirection() == 2) {
                        slur.yTop = Math.min(note.y - SlurRenderer.wedgeHeight, slur.yTop);
                     }
                  }
               }
               found = true;
               continue;
            }
            // Wedge ending in this row: upper-row notes up to endOffset count.
            if (slur.anchors[0] != this) {
               if (slur.anchors[1] == this) {
                  for (Iterator notes = noteLists[voice << 1].iterator(); notes.hasNext();) {
                     ScoreSymbol note = (ScoreSymbol) notes.next();
                     if (note.x <= slur.endOffset) {
                        if (note.getStemDirection() == 1) {
                           slur.yTop = Math.min(note.getStemEndY() - SlurRenderer.wedgeHeight, slur.yTop);
                           continue;
                        }
                        if (note.getStemDirection() == 2) {
                           slur.yTop = Math.min(note.y - SlurRenderer.wedgeHeight, slur.yTop);
                        }
                     }
                  }
                  found = true;
               }
               continue;
            }
            // Wedge starting here and ending later: upper-row notes from startOffset to the row end
            // count, and the walk stops after it.
            for (Iterator notes = noteLists[voice << 1].iterator(); notes.hasNext();) {
               ScoreSymbol note = (ScoreSymbol) notes.next();
               if (note.x + NoteResources.unit >= slur.startOffset) {
                  if (note.getStemDirection() == 1) {
                     slur.yTop = Math.min(note.getStemEndY() - SlurRenderer.wedgeHeight, slur.yTop);
                     continue;
                  }
                  if (note.getStemDirection() == 2) {
                     slur.yTop = Math.min(note.y - SlurRenderer.wedgeHeight, slur.yTop);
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
      // Rebuilds beam codes for one row. Grace-note beams are created here directly; the other
      // beams are created later by createBeams from the codes.
      beamLists[row].clear();
      Iterator iterator = noteLists[row].iterator();
      ArrayList group = new ArrayList();
      // elapsed is the time since the last beat boundary, in duration units.
      float elapsed = 0.0F;
      ScoreSymbol previous = null;
      boolean flushed = false;
      while (iterator.hasNext()) {
         ScoreSymbol note = (ScoreSymbol) iterator.next();
         // Only heads and single notes count toward time and groups.
         if (note.getChordState() >= 0) {
            // A tuplet adds getDuration() times (actualNotes - 1) once, at its first note; its
            // other notes add nothing.
            if (note.getTuplet() != null && note.getTuplet().notes.get(0) == note) {
               elapsed += note.getDuration() * (note.getTuplet().actualNotes - 1);
            } else if (note.getTuplet() == null) {
               elapsed += note.duration;
            }
            group.add(note);
            // A change of tuplet between neighbours closes the group before this note and starts a
            // new group with it.
            if (previous != null && previous.getTuplet() != note.getTuplet()) {
               group.remove(note);
               groupBeam(group);
               // elapsed keeps only the part past the last whole beat, rounded to 5 decimals;
               // beatLength 1 and elapsed 1.5 give 0.5.
               elapsed = new BigDecimal(elapsed % score.beatLength).setScale(5, BigDecimal.ROUND_HALF_UP).floatValue();
               group.clear();
               group.add(note);
            } else if (elapsed > score.beatLength && (previous != null && previous.getTuplet() == null && note.getTuplet() == null || previous == null && note.getTuplet() == null)) {
               group.remove(note);
               groupBeam(group);
               elapsed = new BigDecimal(elapsed % score.beatLength).setScale(5, BigDecimal.ROUND_HALF_UP).floatValue();
               group.clear();
            } else if (elapsed == score.beatLength && (previous != null && previous.getTuplet() == null && note.getTuplet() == null || previous == null && note.getTuplet() == null)) {
               groupBeam(group);
               elapsed = new BigDecimal(elapsed % score.beatLength).setScale(5, BigDecimal.ROUND_HALF_UP).floatValue();
               group.clear();
            } else if (!iterator.hasNext()) {
               groupBeam(group);
               elapsed = new BigDecimal(elapsed % score.beatLength).setScale(5, BigDecimal.ROUND_HALF_UP).floatValue();
               group.clear();
               flushed = true;
            }
            // A note with two grace notes gets a two-level beam between them, built at once with
            // codes 1 and 3 on both levels.
            if (note.getAttachmentMode() != 0 && note.getAttachments()[0] != null && note.getAttachments()[1] != null) {
               NoteItem first = note.getAttachments()[0];
               NoteItem second = note.getAttachments()[1];
               first.beamStates[0] = 1;
               first.beamStates[1] = 1;
               second.beamStates[0] = 3;
               second.beamStates[1] = 3;
               float slope = 0.0F;
               float altSlope = 0.0F;
               // The grace beam rises or falls one halfLineSpacing across the pair, and equal
               // heights leave it flat. Example: 5 over 20 px gives a slope of 0.25.
               if (second.y > first.y) {
                  slope = score.halfLineSpacing / (second.x - first.x);
                  altSlope = score.halfStaffSpacing / (second.scoreX - first.scoreX);
               } else if (second.y < first.y) {
                  slope = -score.halfLineSpacing / (second.x - first.x);
                  altSlope = -score.halfStaffSpacing / (second.scoreX - first.scoreX);
               }
               // The grace note farther from the beam gets its stem tip moved onto the beam line,
               // using the other's tip: with stems up the lower one (larger y), with stems down
               // the higher one.
               if (first.stemDirection == 1) {
                  if (second.y > first.y) {
                     second.stemTip = first.stemTip + (second.x - first.x) * slope;
                     second.scoreStemTip = first.scoreStemTip + (second.scoreX - first.scoreX) * altSlope;
                  } else if (second.y < first.y) {
                     first.stemTip = second.stemTip + (first.x - second.x) * slope;
                     first.scoreStemTip = second.scoreStemTip + (first.scoreX - second.scoreX) * altSlope;
                  }
               } else if (second.y > first.y) {
                  first.stemTip = second.stemTip + (first.x - second.x) * slope;
                  first.scoreStemTip = second.scoreStemTip + (first.scoreX - second.scoreX) * altSlope;
               } else if (second.y < first.y) {
                  second.stemTip = first.stemTip + (second.x - first.x) * slope;
                  second.scoreStemTip = first.scoreStemTip + (second.scoreX - first.scoreX) * altSlope;
               }
               Beam upperBeam = new Beam(this, first, second);
               upperBeam.level = 0;
               upperBeam.buildPath(slope);
               upperBeam.buildScorePath(altSlope);
               // Both beams go into the list of the first grace note's index.
               beamLists[first.index].add(upperBeam);
               Beam lowerBeam = new Beam(this, first, second);
               lowerBeam.level = 1;
               lowerBeam.buildPath(slope);
               lowerBeam.buildScorePath(altSlope);
               beamLists[first.index].add(lowerBeam);
               // Flags are hidden because the beam replaces them.
               first.flagHidden = true;
               second.flagHidden = true;
            }
            previous = note;
         }
      }
      // Flushes the last group unless the last list element already did.
      if (!flushed) {
         groupBeam(group);
      }
   }

   /**
    * Pads a row with rests until it reaches the target width.
    */
   final void addSpacers(int row, float totalWidth, float target)
   {
      // Fills totalWidth greedily with rests of 4, 2, 1, 0.5, 0.25 and 0.125 duration units.
      // Example: 2.5 gives one half rest and one eighth rest.
      int steps = (int) (totalWidth / 4.0F);
      for (int i = 0; i < steps; i++) {
         appendRest(row, (byte) 7); // whole rest
      }

      // steps << 2 is steps times 4, the width already filled by whole rests.
      float rem = totalWidth - (steps << 2);
      steps = (int) (rem / 2.0F);
      for (int i = 0; i < steps; i++) {
         appendRest(row, (byte) 8); // half rest
      }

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

      // The row is recorded as target minus any remainder below 0.125; a remainder of 0 gives
      // exactly target.
      filledDurations[row] = target - (rem - steps / 8.0F);
   }

   /**
    * Adds one rest of the given type at the end of a row, with a provisional x; recalculate places
    * every note again after padding.
    */
   private void appendRest(int row, byte type)
   {
      ScoreNote rest = new ScoreNote(this, type, row);
      ScoreSymbol last;
      if (noteLists[row].isEmpty()) {
         last = null;
      } else {
         last = (ScoreSymbol) noteLists[row].getLast();
      }
      float x;
      // Rests always go at the end of the row. An empty row starts at its voice's columnStarts
      // entry; otherwise x is the last note's right edge, x + offsetX.
      if (last == null) {
         x = columnStarts[row >> 1];
      } else {
         x = last.offsetX + last.x;
      }
      rest.x = x;
      noteLists[row].add(rest);
   }

   /**
    * Writes the beam codes of one beam group.
    */
   private static void groupBeam(ArrayList group)
   {
      // Beam codes per level, as createBeams reads them: 1 opens a beam, 2 continues it, 3 closes
      // it, 4 is a stub to the right and 5 a stub to the left. Levels at or above a note's
      // getBeamCount() are not written.
      int i = 0;
      int size = group.size();
      // Two notes: shared levels get 1 and 3, extra levels of the first become 4, and extra levels
      // of the second become 5. Example: counts 1 and 2 give [1] and [3, 5]. A pair with a
      // beamless note writes nothing.
      if (size == 2) {
         ScoreSymbol first = (ScoreSymbol) group.get(0);
         ScoreSymbol second = (ScoreSymbol) group.get(1);
         byte firstCount = first.getBeamCount();
         byte secondCount = second.getBeamCount();
         if (firstCount > 0 && secondCount > 0) {
            byte countA = first.getBeamCount();
            byte countB = second.getBeamCount();
            if (countA == countB) {
               for (; i < countA; i++) {
                  first.getBeamStates()[i] = 1;
                  second.getBeamStates()[i] = 3;
               }
               return;
            }
            if (countA > countB) {
               for (; i < countB; i++) {
                  first.getBeamStates()[i] = 1;
                  second.getBeamStates()[i] = 3;
               }
               for (; i < countA; i++) {
                  first.getBeamStates()[i] = 4;
               }
               return;
            }
            if (countA < countB) {
               for (; i < countA; i++) {
                  first.getBeamStates()[i] = 1;
                  second.getBeamStates()[i] = 3;
               }
               for (; i < countB; i++) {
                  second.getBeamStates()[i] = 5;
               }
               return;
            }
         }
      } else if (size > 2) {
         // Groups of three or more: the first note opens the levels it shares with the second, and
         // restart records that the first note had no beams.
         ScoreSymbol first = (ScoreSymbol) group.get(0);
         ScoreSymbol second = (ScoreSymbol) group.get(1);
         byte prevCount = first.getBeamCount();
         byte secondCount = second.getBeamCount();
         boolean restart;
         if (prevCount > 0 && secondCount > 0) {
            if (prevCount <= secondCount) {
               for (int k = 0; k < prevCount; k++) {
                  first.getBeamStates()[k] = 1;
               }
               restart = false;
            } else {
               int k;
               for (k = 0; k < secondCount; k++) {
                  first.getBeamStates()[k] = 1;
               }
               for (; k < prevCount; k++) {
                  first.getBeamStates()[k] = 4;
               }
               restart = false;
            }
         } else {
            // restart stays false when only the second note is beamless, and the first note's
            // codes are then left unwritten.
            restart = prevCount == 0;
         }
         int index = 1;
         // Middle notes, from 1 to size - 3, are compared with the following note, and prevCount
         // is the previous note's count. Levels the previous note had continue (2), new shared
         // levels open (1), and levels the following note lacks close (3) or become stubs.
         while (index <= size - 3) {
            ScoreSymbol current = (ScoreSymbol) group.get(index);
            ScoreSymbol following = (ScoreSymbol) group.get(index + 1);
            byte currentCount = current.getBeamCount();
            byte followingCount = following.getBeamCount();
            if (currentCount > 0 && followingCount > 0) {
               if (currentCount > followingCount) {
                  if (restart) {
                     int k;
                     for (k = 0; k < followingCount; k++) {
                        current.getBeamStates()[k] = 1;
                     }
                     for (; k < currentCount; k++) {
                        current.getBeamStates()[k] = 4;
                     }
                  } else if (followingCount >= prevCount) {
                     int k;
                     for (k = 0; k < followingCount; k++) {
                        if (k < prevCount) {
                           current.getBeamStates()[k] = 2;
                        } else {
                           current.getBeamStates()[k] = 1;
                        }
                     }
                     for (; k < currentCount; k++) {
                        if (k < prevCount) {
                           current.getBeamStates()[k] = 3;
                        } else {
                           current.getBeamStates()[k] = 4;
                        }
                     }
                  } else {
                     int k;
                     for (k = 0; k < followingCount; k++) {
                        if (k < prevCount) {
                           current.getBeamStates()[k] = 2;
                        } else {
                           current.getBeamStates()[k] = 1;
                        }
                     }
                     for (; k < currentCount; k++) {
                        if (k < prevCount) {
                           current.getBeamStates()[k] = 3;
                        } else {
                           current.getBeamStates()[k] = 5;
                        }
                     }
                  }
               } else if (restart) {
                  for (int k = 0; k < currentCount; k++) {
                     current.getBeamStates()[k] = 1;
                  }
               } else {
                  for (int k = 0; k < currentCount; k++) {
                     if (k < prevCount) {
                        current.getBeamStates()[k] = 2;
                     } else {
                        current.getBeamStates()[k] = 1;
                     }
                  }
               }
               restart = false;
            } else if (currentCount == 0) {
               // A beamless note breaks the run, so the next beamed note opens fresh beams.
               restart = true;
            } else if (followingCount == 0) {
               int k;
               for (k = 0; k < prevCount; k++) {
                  if (k < currentCount) {
                     current.getBeamStates()[k] = 3;
                  }
               }
               for (; k < currentCount; k++) {
                  current.getBeamStates()[k] = 5;
               }
               restart = false;
            }
            index++;
            prevCount = currentCount;
         }
         // The last two notes are handled together; index is size - 2 here.
         ScoreSymbol current = (ScoreSymbol) group.get(index);
         ScoreSymbol last = (ScoreSymbol) group.get(index + 1);
         byte currentCount = current.getBeamCount();
         byte lastCount = last.getBeamCount();
         // Example: three eighths with counts 1, 1 and 1 end as 1, 2 and 3: the first opens, the
         // middle continues and the last closes.
         if (currentCount > 0 && lastCount > 0) {
            if (currentCount <= lastCount) {
               if (restart) {
                  for (; i < currentCount; i++) {
                     current.getBeamStates()[i] = 1;
                     last.getBeamStates()[i] = 3;
                  }
                  for (; i < lastCount; i++) {
                     last.getBeamStates()[i] = 5;
                  }
                  return;
               }
               for (; i < currentCount; i++) {
                  if (i < prevCount) {
                     current.getBeamStates()[i] = 2;
                  } else {
                     current.getBeamStates()[i] = 1;
                  }
                  last.getBeamStates()[i] = 3;
               }
               for (; i < lastCount; i++) {
                  last.getBeamStates()[i] = 5;
               }
               return;
            }
            if (restart) {
               for (; i < lastCount; i++) {
                  current.getBeamStates()[i] = 1;
                  last.getBeamStates()[i] = 3;
               }
               for (; i < currentCount; i++) {
                  current.getBeamStates()[i] = 4;
               }
               return;
            }
            if (lastCount >= prevCount) {
               for (; i < lastCount; i++) {
                  if (i < prevCount) {
                     current.getBeamStates()[i] = 2;
                  } else {
                     current.getBeamStates()[i] = 1;
                  }
                  last.getBeamStates()[i] = 3;
               }
               for (; i < currentCount; i++) {
                  if (i < prevCount) {
                     current.getBeamStates()[i] = 3;
                  } else {
                     current.getBeamStates()[i] = 4;
                  }
               }
               return;
            }
            for (; i < lastCount; i++) {
               if (i < prevCount) {
                  current.getBeamStates()[i] = 2;
               } else {
                  current.getBeamStates()[i] = 1;
               }
               last.getBeamStates()[i] = 3;
            }
            for (; i < currentCount; i++) {
               if (i < prevCount) {
                  current.getBeamStates()[i] = 3;
               } else {
                  current.getBeamStates()[i] = 5;
               }
            }
            return;
         }
         // A beamless last note makes the second-last note close its shared levels and stub the
         // rest to the left.
         if (currentCount != 0 && lastCount == 0) {
            int k;
            for (k = 0; k < prevCount; k++) {
               if (k < currentCount) {
                  current.getBeamStates()[k] = 3;
               }
            }
            for (; k < currentCount; k++) {
               current.getBeamStates()[k] = 5;
            }
         }
      }
   }

   /**
    * Builds the beams of a row from the beam codes and slopes the stems of each group.
    */
   final void createBeams(int row)
   {
      // Walks the row once, turning beam codes into Beam objects through a stack of open beams.
      // Each time the stack empties, the group just closed gets its stem direction and slope.
      Iterator iter = noteLists[row].iterator();
      ArrayList openBeams = new ArrayList();
      ArrayList beamedNotes = new ArrayList();
      // beamCount counts the Beam objects added since the last group closed, stubs included, so
      // the path loop can find them at the end of the list.
      int beamCount = 0;
      while (iter.hasNext()) {
         ScoreSymbol note = (ScoreSymbol) iter.next();
         byte[] beamCodes = note.getBeamStates();
         byte count = note.getBeamCount();
         // Chord members (getChordState() < 0) are skipped; only heads and single notes carry beam
         // codes.
         if (beamCodes != null && note.getChordState() >= 0) {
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
                  case 3: {
                     // A closing code pops the beam opened most recently, and its level is its
                     // position in the stack. Example: two beams opened at one note close as
                     // levels 1 and then 0.
                     int lastIdx = openBeams.size() - 1;
                     if (lastIdx >= 0) {
                        Beam finished = (Beam) openBeams.remove(lastIdx);
                        finished.endNote = note;
                        finished.level = lastIdx;
                        beamLists[row].add(finished);
                        beamCount++;
                        if (openBeams.isEmpty()) {
                           groupClosed = true;
                           hasBeam = true;
                           continue;
                        }
                        hasBeam = true;
                        continue;
                     }
                  }
                  // Code 3 with no open beam, and unknown codes, continue without marking the note
                  // as beamed.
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
               // Codes 1, 2, 4 and 5 mark the note as part of the current group.
               hasBeam = true;
            }
            if (hasBeam) {
               beamedNotes.add(note);
            }
            if (groupClosed) {
               int size = beamedNotes.size();
               int lowestIndex = 0;
               int highestIndex = 0;
               // Sentinels outside the view, replaced by any real y. maxY finds the lowest head
               // on screen; minY the highest, using the chord end for chords.
               float maxY = -100.0F;
               float minY = score.screenHeight + 100;
               for (int k = 0; k < size; k++) {
                  ScoreSymbol member = (ScoreSymbol) beamedNotes.get(k);
                  // Every note of the group is marked beamed again, after regroupBeams or earlier
                  // passes cleared it.
                  member.setBeamed(true);
                  if (member.y > maxY) {
                     maxY = member.y;
                     lowestIndex = k;
                  }
                  if (member.getChordTop() != null) {
                     member = member.getChordTop();
                  }
                  if (member.y < minY) {
                     minY = member.y;
                     highestIndex = k;
                  }
               }
               // reference starts as the lowest note and highest as the topmost; whichever lies
               // farther from bottomLineY gives its current stem direction to the whole group.
               ScoreSymbol reference = (ScoreSymbol) beamedNotes.get(lowestIndex);
               ScoreSymbol highest = (ScoreSymbol) beamedNotes.get(highestIndex);
               byte direction;
               // the note farthest from the middle line decides the stem direction
               if (Math.abs(reference.y + score.halfLineSpacing - score.bottomLineY)
                     >= (highest.getChordTop() == null ? Math.abs(highest.y + score.halfLineSpacing - score.bottomLineY)
                        : Math.abs(highest.getChordTop().y + score.halfLineSpacing - score.bottomLineY))) {
                  direction = reference.getStemDirection();
                  // On an upper row the highest note becomes the reference for stem lengths, even
                  // though the lowest one decided the direction.
                  if (row % 2 != 1) {
                     reference = highest;
                  }
                  if (reference.getStemDirection() != direction) {
                     // setBeamSide turns the reference to the group direction. A chord also
                     // updates its members, and its chord top passes its stem end back to the
                     // head.
                     reference.setBeamSide(direction);
                     if (reference.getChordState() > 0) {
                        // A chord head is followed in the list by its getChordState() members, so this
                        // sublist covers the head and the whole chord.
                        int index = noteLists[row].indexOf(reference);
                        applyChordStemDirection(reference, noteLists[row].subList(index, reference.getChordState() + index + 1).listIterator());
                     }
                     ScoreSymbol end = reference.getChordTop();
                     if (end != null) {
                        end.setBeamSide(direction);
                        reference.setStemEndY(end.getStemEndY());
                     }
                  }
               } else {
                  direction = highest.getStemDirection();
                  // A lower row, or an upper row with an empty lower row, uses the lowest note as
                  // the reference instead.
                  if (row % 2 != 0 || noteLists[row + 1].isEmpty()) {
                     highest = reference;
                  }
                  if (highest.getStemDirection() != direction) {
                     highest.setBeamSide(direction);
                     if (highest.getChordState() > 0) {
                        int index = noteLists[row].indexOf(highest);
                        applyChordStemDirection(highest, noteLists[row].subList(index, highest.getChordState() + index + 1).listIterator());
                     }
                  }
                  reference = highest;
               }
               ScoreSymbol firstNote = (ScoreSymbol) beamedNotes.get(0);
               ScoreSymbol lastNote = (ScoreSymbol) beamedNotes.get(size - 1);
               float slope;
               float altSlope;
               // Two notes: the beam rises or falls by exactly one halfLineSpacing over the pair, e.g.
               // 10 over 50 px gives slope 0.2; equal heights keep it flat. With stems up (1) the
               // chord ends are compared instead of the heads.
               if (size == 2) {
                  if (direction == 1) {
                     if (firstNote.getChordTop() != null) {
                        firstNote = firstNote.getChordTop();
                     }
                     if (lastNote.getChordTop() != null) {
                        lastNote = lastNote.getChordTop();
                     }
                  }
                  int k;
                  if (lastNote.y > firstNote.y) {
                     slope = score.halfLineSpacing / (lastNote.x - firstNote.x);
                     altSlope = score.halfStaffSpacing / (lastNote.scoreX - firstNote.scoreX);
                     k = 0;
                  } else if (lastNote.y < firstNote.y) {
                     slope = -score.halfLineSpacing / (lastNote.x - firstNote.x);
                     altSlope = -score.halfStaffSpacing / (lastNote.scoreX - firstNote.scoreX);
                     k = 0;
                  } else {
                     altSlope = 0.0F;
                     slope = 0.0F;
                     k = 0;
                  }
                  for (; k < size; k++) {
                     ScoreSymbol member = (ScoreSymbol) beamedNotes.get(k);
                     // Each other note takes the group direction, and its stem end is placed on
                     // the beam line through the reference. Example: reference stem end 200 at x
                     // 100, slope 0.2 and a note at x 150 give 210.
                     if (member != reference) {
                        if (member.getStemDirection() != direction) {
                           member.setBeamSide(direction);
                           if (member.getChordState() > 0) {
                              int index = noteLists[row].indexOf(member);
                              applyChordStemDirection(member, noteLists[row].subList(index, member.getChordState() + index + 1).listIterator());
                           }
                        }
                        member.setStemEndY(reference.getStemEndY() + (member.x - reference.x) * slope);
                        member.setScoreStemEndY(reference.getScoreStemEndY() + (member.scoreX - reference.scoreX) * altSlope);
                     }
                  }
               } else {
                  // the beam is sloped only when a long enough run moves in one direction
                  float steepness = (size << 1) / 3.0F;
                  int longestRun = 0;
                  int run = 0;
                  // run counts consecutive steps in one direction, positive downward on screen and
                  // negative upward. It resets on equal heights or a reversal, and longestRun
                  // keeps the largest magnitude seen.
                  for (int k = 1; k < size; k++) {
                     ScoreSymbol curNote = (ScoreSymbol) beamedNotes.get(k);
                     ScoreSymbol prevNote = (ScoreSymbol) beamedNotes.get(k - 1);
                     if (direction == 1) {
                        if (curNote.getChordTop() != null) {
                           curNote = curNote.getChordTop();
                        }
                        if (prevNote.getChordTop() != null) {
                           prevNote = prevNote.getChordTop();
                        }
                     }
                     if (curNote.y > prevNote.y) {
                        if (run >= 0) {
                           run++;
                        } else {
                           run = 1;
                        }
                     } else if (curNote.y < prevNote.y) {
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
                  // Steps are turned into a note count by adding one in the run's direction.
                  if (longestRun > 0) {
                     longestRun++;
                  } else if (longestRun < 0) {
                     longestRun--;
                  }
                  // The beam slopes only when that run of notes exceeds 2/3 of the group size, and
                  // then always by one halfLineSpacing from first to last note. Example: six notes need
                  // more than 4, i.e. five moving the same way; three notes need two steps in one
                  // direction.
                  if (longestRun > steepness) {
                     slope = score.halfLineSpacing / (lastNote.x - firstNote.x);
                     altSlope = score.halfStaffSpacing / (lastNote.scoreX - firstNote.scoreX);
                  } else if (longestRun < -steepness) {
                     slope = -score.halfLineSpacing / (lastNote.x - firstNote.x);
                     altSlope = -score.halfStaffSpacing / (lastNote.scoreX - firstNote.scoreX);
                  } else {
                     altSlope = 0.0F;
                     slope = 0.0F;
                  }
                  for (int k = 0; k < size; k++) {
                     ScoreSymbol member = (ScoreSymbol) beamedNotes.get(k);
                     if (member != reference) {
                        if (member.getStemDirection() != direction) {
                           member.setBeamSide(direction);
                           if (member.getChordState() > 0) {
                              int index = noteLists[row].indexOf(member);
                              applyChordStemDirection(member, noteLists[row].subList(index, member.getChordState() + index + 1).listIterator());
                           }
                        }
                        member.setStemEndY(reference.getStemEndY() + (member.x - reference.x) * slope);
                        member.setScoreStemEndY(reference.getScoreStemEndY() + (member.scoreX - reference.scoreX) * altSlope);
                     }
                  }
               }
               // the beams of this group are the last ones added to the row
               int total = beamLists[row].size();
               // Paths are built only now, after every stem end of the group is final.
               for (int k = 0; k < beamCount; k++) {
                  ((Beam) beamLists[row].get(total - k - 1)).buildPath(slope);
                  ((Beam) beamLists[row].get(total - k - 1)).buildScorePath(altSlope);
               }
               // Clears the group state for the next group.
               beamedNotes.clear();
               beamCount = 0;
            }
         }
      }
   }

   /**
    * Applies a beam stem direction to the members of a chord.
    */
   private void applyChordStemDirection(ScoreSymbol note, ListIterator iter)
   {
      // iter must start at the chord head and cover the head plus its getChordState() members. The
      // crossing flag is recomputed from scratch.
      note.setHasSeconds(false);
      // Stems up: the walk goes forward from the head. Each member gets beam side 1 and its normal
      // side, and any pair that flipSecondUp reports sets hasSeconds.
      if (note.getStemDirection() == 1) {
         note.setNormalSide(true);
         ScoreSymbol previous = (ScoreSymbol) iter.next();
         byte remaining = note.getChordState();
         while (true) {
            byte next = (byte) (remaining - 1);
            if (remaining <= 0) {
               // The head takes the stem end of the last member reached, the chord top.
               note.setStemEndY(previous.getStemEndY());
               return;
            }
            ScoreSymbol member = (ScoreSymbol) iter.next();
            member.setBeamSide((byte) 1);
            member.setNormalSide(true);
            if (ScoreTouchHandler.flipSecondUp(previous, member)) {
               note.setHasSeconds(true);
            }
            previous = member;
            remaining = next;
         }
      }
      // Stems down: a forward pass sets beam side 2 on each member, then a backward pass from the
      // top member to the head resets sides and tests each pair with flipSecondDown.
      if (note.getStemDirection() == 2) {
         iter.next();
         byte remaining = note.getChordState();
         while (true) {
            byte next = (byte) (remaining - 1);
            if (remaining <= 0) {
               byte back = note.getChordState();
               ScoreSymbol previous = (ScoreSymbol) iter.previous();
               previous.setNormalSide(true);
               while (true) {
                  byte nextBack = (byte) (back - 1);
                  if (back <= 0) {
                     return;
                  }
                  ScoreSymbol member = (ScoreSymbol) iter.previous();
                  member.setNormalSide(true);
                  if (ScoreTouchHandler.flipSecondDown(member, previous)) {
                     note.setHasSeconds(true);
                  }
                  previous = member;
                  back = nextBack;
               }
            }
            ((ScoreSymbol) iter.next()).setBeamSide((byte) 2);
            remaining = next;
         }
      }
   }

   /**
    * Updates the staff widths of the editing view and the scroll thumb.
    */
   final void updatePartWidths()
   {
      // Recomputes each staff's width from the last notes of its two rows.
      for (int voice = 0; voice < score.voiceCount; voice++) {
         float previous = partWidths[voice];
         float upperEnd;
         if (!noteLists[voice << 1].isEmpty()) {
            ScoreSymbol last = (ScoreSymbol) noteLists[voice << 1].getLast();
            upperEnd = last.offsetX + last.x;
         } else {
            // An empty row contributes 0, so the minimum width applies.
            upperEnd = 0.0F;
         }
         float lowerEnd;
         if (!noteLists[(voice << 1) + 1].isEmpty()) {
            ScoreSymbol last = (ScoreSymbol) noteLists[(voice << 1) + 1].getLast();
            lowerEnd = last.offsetX + last.x;
         } else {
            lowerEnd = 0.0F;
         }
         // Staff width is the right edge of the farther last note of the two rows, at least the
         // empty-staff width, plus endRepeatSpace.
         partWidths[voice] = Math.max(upperEnd, lowerEnd);
         if (partWidths[voice] < NoteResources.unit * 12 + columnStarts[voice] - NoteResources.baseOffset) {
            partWidths[voice] = NoteResources.unit * 12 + columnStarts[voice] - NoteResources.baseOffset;
         }
         partWidths[voice] += endRepeatSpace;
         // score.rowTotals changes only by the difference, so totals stay right on repeated calls.
         score.rowTotals[voice] += partWidths[voice] - previous;
         // Thumb: start = rowScroll / total * screenWidth, length = screenWidth * screenWidth /
         // total. Example: total 4000, screen 1000, scroll 500 gives 125 to 375. Each voice
         // overwrites it, so the last voice's total wins.
         score.cursorLeft = score.rowScroll / score.rowTotals[voice] * score.screenWidth;
         score.cursorRight = score.cursorLeft + score.screenWidth / score.rowTotals[voice] * score.screenWidth;
      }
   }

   /**
    * Updates the overview width of the row and the scroll thumb.
    */
   final void updateScoreWidth()
   {
      float previous = scoreWidth;
      float end = 0.0F;
      // Rows of all staves count, because the overview column has one shared width.
      for (LinkedList list : noteLists) {
         if (!list.isEmpty()) {
            ScoreSymbol last = (ScoreSymbol) list.getLast();
            end = Math.max(end, last.scoreOffsetX + last.scoreX);
         }
      }
      // Overview width: farthest note end over all rows, at least the empty width, plus
      // altEndRepeatSpace; totalWidth changes by the difference.
      scoreWidth = Math.max(end, NoteResources.unitAlt * 12 + scoreColumnStart - NoteResources.baseOffsetAlt) + altEndRepeatSpace;
      score.totalWidth += scoreWidth - previous;
      // Example: totalWidth 5000, screenWidth 1000 and columnScroll 1000 give a thumb from 200 to
      // 400.
      score.cursorLeft = score.columnScroll / score.totalWidth * score.screenWidth;
      score.cursorRight = score.cursorLeft + score.screenWidth / score.totalWidth * score.screenWidth;
   }

   /**
    * Sets the start time of every note in a row; chord members share their head's time.
    */
   final void updateStartTimes(int row)
   {
      ScoreSymbol head = null;
      // time accumulates the durations of heads and single notes. Example: durations 1, 0.5 and 1
      // give starts 0, 1 and 1.5.
      float time = 0.0F;
      for (Iterator iterator = noteLists[row].iterator(); iterator.hasNext();) {
         ScoreSymbol note = (ScoreSymbol) iterator.next();
         if (note.getChordState() >= 0) {
            // Rounded half up to four decimals so notes in different rows that start together
            // compare equal in placeNotes and placeScoreNotes. Example: 0.99999994 becomes 1.0.
            note.start = new BigDecimal(time).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();
            time += note.duration;
            head = note;
            continue;
         }
         // A member copies its head's start, so a row must begin with a head or a single note.
         note.start = head.start;
      }
   }

   /**
    * Places notes in the editing view with proper spacing.
    * @param voiceIndex specific voice or -1 for all voices
    */
   final void placeNotes(int voiceIndex)
   {
      int voice;
      // -1 places every staff; any other value places only that staff.
      if (voiceIndex == -1) {
         voice = 0;
      } else {
         voice = voiceIndex;
      }
      int end = voiceIndex == -1 ? score.voiceCount : voice + 1;
      // column collects notes that share a start time, across both rows, until the time changes.
      LinkedList column = new LinkedList();
      for (; voice < end; voice++) {
         int upper = voice << 1;
         int lower = upper + 1;
         // Both rows of the voice have notes: they are merged by start so the two rows share
         // one time grid. start must be current, as updateStartTimes sets it.
         if (!noteLists[upper].isEmpty() && !noteLists[lower].isEmpty()) {
            ListIterator upperIter = noteLists[upper].listIterator();
            ListIterator lowerIter = noteLists[lower].listIterator();
            ScoreSymbol upperChord = (ScoreSymbol) upperIter.next();
            ScoreSymbol lastLower = (ScoreSymbol) lowerIter.next();
            // The first notes of both rows start at the staff start plus their own leading space
            // and are then aligned to the larger. Example: start 100 and one accidental of 15 put
            // both at 115.
            upperChord.x = leadingSpace(upperChord) + columnStarts[voice];
            lastLower.x = leadingSpace(lastLower) + columnStarts[voice];
            upperChord.x = Math.max(upperChord.x, lastLower.x);
            lastLower.x = upperChord.x;
            upperChord.updateDecorationX();
            upperChord.layout();
            lastLower.updateDecorationX();
            lastLower.layout();
            ScoreSymbol lowerChord = lastLower;
            ScoreSymbol lastUpper = upperChord;
            while (true) {
               boolean hasUpper;
               ScoreSymbol next;
               if (upperIter.hasNext()) {
                  next = (ScoreSymbol) upperIter.next();
                  // upperChord and lowerChord track the latest chord head in each row, so members
                  // can copy its x.
                  if (next.getChordState() > 0) {
                     upperChord = next;
                  }
                  hasUpper = true;
               } else {
                  hasUpper = false;
                  next = null;
               }
               ScoreSymbol lowerNext;
               boolean hasLower;
               if (lowerIter.hasNext()) {
                  lowerNext = (ScoreSymbol) lowerIter.next();
                  if (lowerNext.getChordState() > 0) {
                     lowerChord = lowerNext;
                  }
                  hasLower = true;
               } else {
                  lowerNext = null;
                  hasLower = false;
               }
               // take the earlier of the two notes
               if (hasUpper && hasLower) {
                  // On equal starts the upper note goes first, and the unused note is pushed back
                  // for the next pass.
                  if (next.start <= lowerNext.start) {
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
               if (!column.isEmpty() && ((ScoreSymbol) column.getLast()).start != next.start) {
                  // column holds notes with one start time; when the time changes they all move to
                  // the largest x among them.
                  float widest = 0.0F;
                  for (ScoreSymbol member : (LinkedList<ScoreSymbol>) column) {
                     widest = Math.max(widest, member.x);
                  }
                  for (ScoreSymbol member : (LinkedList<ScoreSymbol>) column) {
                     member.x = widest;
                     member.updateDecorationX();
                     member.layout();
                  }
                  column.clear();
               }
               if (next != null) {
                  column.add(next);
               }
               ScoreSymbol other;
               ScoreSymbol own;
               // A note's index is its index in noteLists and tells which row next came from.
               // own is the last note placed in that row, other the last one in the other row.
               if (next.index == lastUpper.index) {
                  other = lastLower;
                  own = lastUpper;
               } else {
                  other = lastUpper;
                  own = lastLower;
               }
               if (next.getChordState() >= 0) {
                  float otherTrail = trailingSpace(other);
                  float ownTrail = trailingSpace(own);
                  float lead = leadingSpace(next);
                  // next starts while other still sounds, so x is interpolated over other's
                  // duration, but never left of own's right edge plus spacing. Example: other at x
                  // 100 with start 0 and duration 2, spacing 40, and next starting at 1 give 120.
                  if (next.start < other.start + other.duration) {
                     float proportional = (otherTrail + lead + other.offsetX) * Math.abs(other.start - next.start) / other.duration + other.x;
                     float afterOwn = lead + ownTrail + own.x;
                     next.x = Math.max(proportional, own.offsetX + afterOwn);
                  } else {
                     // Otherwise next goes after whichever of own and other ends farther right,
                     // plus its own leading space.
                     float ownEnd = ownTrail + own.x;
                     float ownRight = own.offsetX + ownEnd;
                     float otherEnd = otherTrail + other.x;
                     next.x = Math.max(ownRight, other.offsetX + otherEnd) + lead;
                  }
               } else if (next.index == lastUpper.index) {
                  // Chord members take the x of their row's current head.
                  next.x = upperChord.x;
               } else {
                  next.x = lowerChord.x;
               }
               next.updateDecorationX();
               next.layout();
               // The row's last-placed note becomes next.
               if (lastUpper.index == next.index) {
                  lastUpper = next;
                  continue;
               }
               lastLower = next;
            }
         } else if (!noteLists[upper].isEmpty()) {
            // Upper row alone: each head or single note follows the previous one's x and offsetX
            // plus both spacings, and members copy the head's x.
            Iterator iter = noteLists[upper].iterator();
            ScoreSymbol prev = (ScoreSymbol) iter.next();
            prev.x = leadingSpace(prev) + columnStarts[voice];
            prev.updateDecorationX();
            prev.layout();
            while (iter.hasNext()) {
               ScoreSymbol cur = (ScoreSymbol) iter.next();
               if (cur.getChordState() >= 0) {
                  float x = trailingSpace(prev) + leadingSpace(cur) + prev.x;
                  cur.x = prev.offsetX + x;
                  prev = cur;
               } else {
                  cur.x = prev.x;
               }
               cur.updateDecorationX();
               cur.layout();
            }
         } else if (!noteLists[lower].isEmpty()) {
            // Only the lower row has notes: the same spacing as for the upper row alone.
            Iterator iter = noteLists[lower].iterator();
            ScoreSymbol prev = (ScoreSymbol) iter.next();
            prev.x = leadingSpace(prev) + columnStarts[voice];
            prev.updateDecorationX();
            prev.layout();
            while (iter.hasNext()) {
               ScoreSymbol cur = (ScoreSymbol) iter.next();
               if (cur.getChordState() >= 0) {
                  float x = trailingSpace(prev) + leadingSpace(cur) + prev.x;
                  cur.x = prev.offsetX + x;
                  prev = cur;
               } else {
                  cur.x = prev.x;
               }
               cur.updateDecorationX();
               cur.layout();
            }
         }
         // The final group of simultaneous notes is aligned here, because no later start time
         // triggers it.
         if (!column.isEmpty()) {
            float widest = 0.0F;
            for (ScoreSymbol member : (LinkedList<ScoreSymbol>) column) {
               widest = Math.max(widest, member.x);
            }
            for (ScoreSymbol member : (LinkedList<ScoreSymbol>) column) {
               member.x = widest;
               member.updateDecorationX();
               member.layout();
            }
         }
         column.clear();
      }
   }

   /**
    * Space needed before a note in the editing view.
    */
   private static float leadingSpace(ScoreSymbol note)
   {
      // Accidental space, plus one unit for a grace note before the note (getAttachmentMode() 1 with
      // slot 1 set) and another when slot 0 is set too.
      float space = note.isAccidentalShown() ? NoteResources.accidentalSpace : 0;
      if (note.getAttachmentMode() == 1 && note.getAttachments() != null && note.getAttachments()[1] != null) {
         space += NoteResources.unit;
         if (note.getAttachments()[0] != null) {
            space += NoteResources.unit;
         }
      }
      return space;
   }

   /**
    * Space needed after a note in the editing view.
    */
   private static float trailingSpace(ScoreSymbol note)
   {
      float space;
      // Dot space (dotLeadA for one dot, dotLeadB for more), plus one unit per grace note after
      // the note (getAttachmentMode() 2, slot 0 required, slot 1 optional).
      if (note.getDotCount() == 0) {
         space = 0.0F;
      } else if (note.getDotCount() == 1) {
         space = NoteResources.dotLeadA;
      } else {
         space = NoteResources.dotLeadB;
      }
      if (note.getAttachmentMode() == 2 && note.getAttachments() != null && note.getAttachments()[0] != null) {
         space += NoteResources.unit;
         if (note.getAttachments()[1] != null) {
            space += NoteResources.unit;
         }
      }
      return space;
   }

   /**
    * Places the notes of all rows in the overview.
    */
   final void placeScoreNotes()
   {
      // Overview counterpart of placeNotes: merges all non-empty rows by start and sets
      // scoreX.
      LinkedList column = new LinkedList();
      // Counts the rows that have notes; a column whose rows are all empty places nothing.
      int used = 0;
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
               // The row number is read from the first note's index.
               rows[index] = ((ScoreSymbol) list.getFirst()).index;
               index++;
            }
         }
         ScoreSymbol chosen = null;
         // One iterator per non-empty row, indexed by the index stored on the row's first note.
         ListIterator[] iters = new ListIterator[rows.length];
         int slot = 0;
         for (int row : rows) {
            iters[slot] = noteLists[row].listIterator();
            slot++;
         }
         ScoreSymbol[] placed = new ScoreSymbol[rows.length];
         for (int j = 0; j < rows.length; j++) {
            placed[j] = (ScoreSymbol) iters[j].next();
         }
         // The first notes of all rows share one x: scoreColumnStart plus the largest leading space among
         // them.
         float lead = 0.0F;
         // Example: leading spaces 0 and 12 put every first note at scoreColumnStart + 12.
         for (int j = 0; j < rows.length; j++) {
            lead = Math.max(leadingSpaceScaled(placed[j]), lead);
         }
         for (int j = 0; j < rows.length; j++) {
            placed[j].scoreX = scoreColumnStart + lead;
            placed[j].updateDecorationX();
            placed[j].layout();
         }
         // chordHeads tracks each row's current head, so members take its scoreX.
         ScoreSymbol[] chordHeads = new ScoreSymbol[rows.length];
         for (int j = 0; j < rows.length; j++) {
            chordHeads[j] = placed[j];
         }
         while (true) {
            ScoreSymbol[] cur = new ScoreSymbol[rows.length];
            boolean[] hasNext = new boolean[rows.length];
            for (int j = 0; j < rows.length; j++) {
               if (iters[j].hasNext()) {
                  cur[j] = (ScoreSymbol) iters[j].next();
                  if (cur[j].getChordState() > 0) {
                     chordHeads[j] = cur[j];
                  }
                  hasNext[j] = true;
               }
            }
            // pick the earliest of the next notes
            float earliest = 100.0F;
            int minIdx = -1;
            for (int j = 0; j < rows.length; j++) {
               if (hasNext[j] && cur[j].start < earliest) {
                  earliest = cur[j].start;
                  chosen = cur[j];
                  minIdx = j;
               }
            }
            if (!column.isEmpty() && ((ScoreSymbol) column.getLast()).start != chosen.start) {
               float widest = 0.0F;
               for (ScoreSymbol member : (LinkedList<ScoreSymbol>) column) {
                  widest = Math.max(widest, member.scoreX);
               }
               for (ScoreSymbol member : (LinkedList<ScoreSymbol>) column) {
                  member.scoreX = widest;
                  member.updateDecorationX();
                  member.layout();
               }
               column.clear();
            }
            if (chosen != null) {
               column.add(chosen);
            }
            if (minIdx < 0) {
               break;
            }
            // Notes not chosen are put back for the next round.
            for (int j = 0; j < rows.length; j++) {
               if (hasNext[j] && j != minIdx) {
                  iters[j].previous();
               }
            }
            // The base x follows the chosen row's last placed note: its scoreX + scoreOffsetX + its
            // trailing space + the chosen note's leading space.
            if (chosen.getChordState() >= 0) {
               float ownTrail = trailingSpaceScaled(placed[minIdx]);
               float chosenLead = leadingSpaceScaled(chosen);
               float afterOwn = ownTrail + chosenLead + placed[minIdx].scoreX;
               float x = placed[minIdx].scoreOffsetX + afterOwn;
               // Each other row's last placed note yields x the way placeNotes does: interpolated
               // while that note still sounds, after both ends otherwise.
               for (int j = 0; j < rows.length; j++) {
                  if (chosen.index != placed[j].index) {
                     float otherTrail = trailingSpaceScaled(placed[j]);
                     float minTrail = trailingSpaceScaled(placed[minIdx]);
                     if (chosen.start < placed[j].start + placed[j].duration) {
                        x = Math.max((otherTrail + chosenLead + placed[j].scoreOffsetX) * Math.abs(placed[j].start - chosen.start) / placed[j].duration + placed[j].scoreX,
                              minTrail + chosenLead + placed[minIdx].scoreX + placed[minIdx].scoreOffsetX);
                     } else {
                        x = Math.max(minTrail + placed[minIdx].scoreX + placed[minIdx].scoreOffsetX, otherTrail + placed[j].scoreX + placed[j].scoreOffsetX) + chosenLead;
                     }
                  }
               }
               chosen.scoreX = x;
            } else {
               // Chord members take their chord head's scoreX.
               chosen.scoreX = chordHeads[minIdx].scoreX;
            }
            chosen.updateDecorationX();
            chosen.layout();
            // placed records the last note per row for the next spacing step.
            placed[minIdx] = chosen;
         }
         if (!column.isEmpty()) {
            float widest = 0.0F;
            for (ScoreSymbol member : (LinkedList<ScoreSymbol>) column) {
               widest = Math.max(widest, member.scoreX);
            }
            for (ScoreSymbol member : (LinkedList<ScoreSymbol>) column) {
               member.scoreX = widest;
               member.updateDecorationX();
               member.layout();
            }
         }
         column.clear();
      }
   }

   /**
    * Space needed before a note in the overview.
    */
   private static float leadingSpaceScaled(ScoreSymbol note)
   {
      // Overview version of leadingSpace, using accidentalSpaceAlt and unitAlt.
      float space = note.isAccidentalShown() ? NoteResources.accidentalSpaceAlt : 0;
      if (note.getAttachmentMode() == 1 && note.getAttachments() != null && note.getAttachments()[1] != null) {
         space += NoteResources.unitAlt;
         if (note.getAttachments()[0] != null) {
            space += NoteResources.unitAlt;
         }
      }
      return space;
   }

   /**
    * Space needed after a note in the overview.
    */
   private static float trailingSpaceScaled(ScoreSymbol note)
   {
      float space;
      // Overview version of trailingSpace, using dotLeadAltA, dotLeadAltB and unitAlt.
      if (note.getDotCount() == 0) {
         space = 0.0F;
      } else if (note.getDotCount() == 1) {
         space = NoteResources.dotLeadAltA;
      } else {
         space = NoteResources.dotLeadAltB;
      }
      if (note.getAttachmentMode() == 2 && note.getAttachments() != null && note.getAttachments()[0] != null) {
         space += NoteResources.unitAlt;
         if (note.getAttachments()[1] != null) {
            space += NoteResources.unitAlt;
         }
      }
      return space;
   }

   /**
    * Resets stem directions and chord head sides for the current row pair.
    */
   final void assignStems()
   {
      // When the current row is a lower, odd row and is empty, the paired row gets every stem up
      // and its rests raised.
      if (score.staffIndex % 2 == 1) {
         if (noteLists[score.staffIndex].isEmpty()) {
            ScoreSymbol previous = null;
            for (Iterator iterator = noteLists[score.pairedStaffIndex].iterator(); iterator.hasNext();) {
               ScoreSymbol note = (ScoreSymbol) iterator.next();
               note.raiseRest();
               note.setStemDirection((byte) 1);
               if (note.getChordState() > 0) {
                  note.setNormalSide(true);
                  previous = note;
                  continue;
               }
               // A member within one position of the previous note flips sides; any other member
               // takes the normal side.
               if (note.getChordState() == -1) {
                  if (previous.staffPosition - note.staffPosition != 1 && previous.staffPosition - note.staffPosition != -1) {
                     note.setNormalSide(true);
                  } else {
                     note.setNormalSide(!previous.isNormalSide());
                  }
                  previous = note;
               }
            }
         }
      } else if (noteLists[score.pairedStaffIndex].isEmpty()) {
         Iterator iterator = noteLists[score.staffIndex].iterator();
         ArrayList group = new ArrayList();
         ScoreSymbol previous = null;
         ScoreSymbol chordHead = null;
         while (iterator.hasNext()) {
            ScoreSymbol note = (ScoreSymbol) iterator.next();
            note.resetRestPosition();
            if (note.getChordState() == 0) {
               note.setHeadY(note.y);
               continue;
            }
            if (note.getChordState() > 0) {
               if ((note.staffPosition + note.getChordTop().staffPosition) / 2 >= 4) {
                  note.setStemDirection((byte) 1);
                  note.setNormalSide(true);
                  previous = note;
                  chordHead = note;
                  continue;
               }
               note.setStemDirection((byte) 2);
               note.getChordTop().setNormalSide(true);
               group.clear();
               group.add(note);
               chordHead = note;
               continue;
            }
            note.setStemDirection(chordHead.getStemDirection());
            if (chordHead.getStemDirection() == 1) {
               if (previous.staffPosition - note.staffPosition != 1 && previous.staffPosition - note.staffPosition != -1) {
                  note.setNormalSide(true);
               } else {
                  note.setNormalSide(!previous.isNormalSide());
               }
               previous = note;
               continue;
            }
            if (chordHead.getStemDirection() == 2) {
               group.add(note);
               if (note == chordHead.getChordTop()) {
                  note.setNormalSide(true);
                  for (int k = group.size() - 1; k > 0; k--) {
                     // Unlike regroupBeams, members that are not seconds are reset to the normal
                     // side here.
                     if (Math.abs(((ScoreSymbol) group.get(k - 1)).staffPosition - ((ScoreSymbol) group.get(k)).staffPosition) == 1) {
                        ((ScoreSymbol) group.get(k - 1)).setNormalSide(!((ScoreSymbol) group.get(k)).isNormalSide());
                     } else {
                        ((ScoreSymbol) group.get(k - 1)).setNormalSide(true);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Used by recalculate: when the current row is a lower row and is empty, recomputes the upper
    * row's stems with the same rules as the upper-row branch of assignStems.
    */
   private void assignStemsForPair()
   {
      if (score.staffIndex % 2 == 1 && noteLists[score.staffIndex].isEmpty()) {
         Iterator iterator = noteLists[score.staffIndex - 1].iterator();
         ArrayList group = new ArrayList();
         ScoreSymbol previous = null;
         ScoreSymbol chordHead = null;
         while (iterator.hasNext()) {
            ScoreSymbol note = (ScoreSymbol) iterator.next();
            note.resetRestPosition();
            if (note.getChordState() == 0) {
               note.setHeadY(note.y);
               continue;
            }
            if (note.getChordState() > 0) {
               if ((note.staffPosition + note.getChordTop().staffPosition) / 2 >= 4) {
                  note.setStemDirection((byte) 1);
                  note.setNormalSide(true);
                  previous = note;
                  chordHead = note;
                  continue;
               }
               note.setStemDirection((byte) 2);
               note.getChordTop().setNormalSide(true);
               group.clear();
               group.add(note);
               chordHead = note;
               continue;
            }
            note.setStemDirection(chordHead.getStemDirection());
            if (chordHead.getStemDirection() == 1) {
               if (Math.abs(previous.staffPosition - note.staffPosition) == 1) {
                  note.setNormalSide(!previous.isNormalSide());
               } else {
                  note.setNormalSide(true);
               }
               previous = note;
               continue;
            }
            if (chordHead.getStemDirection() == 2) {
               group.add(note);
               if (note == chordHead.getChordTop()) {
                  note.setNormalSide(true);
                  for (int k = group.size() - 1; k > 0; k--) {
                     if (Math.abs(((ScoreSymbol) group.get(k - 1)).staffPosition - ((ScoreSymbol) group.get(k)).staffPosition) == 1) {
                        ((ScoreSymbol) group.get(k - 1)).setNormalSide(!((ScoreSymbol) group.get(k)).isNormalSide());
                     } else {
                        ((ScoreSymbol) group.get(k - 1)).setNormalSide(true);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Same as the lower-row branch of assignStems: with the current lower row empty, every note of
    * the paired row gets stems up and raised rests.
    */
   final void assignStemsUp()
   {
      if (score.staffIndex % 2 == 1 && noteLists[score.staffIndex].isEmpty()) {
         ScoreSymbol previous = null;
         for (Iterator iterator = noteLists[score.pairedStaffIndex].iterator(); iterator.hasNext();) {
            ScoreSymbol note = (ScoreSymbol) iterator.next();
            note.raiseRest();
            note.setStemDirection((byte) 1);
            if (note.getChordState() > 0) {
               note.setNormalSide(true);
               previous = note;
               continue;
            }
            if (note.getChordState() == -1) {
               if (previous.staffPosition - note.staffPosition != 1 && previous.staffPosition - note.staffPosition != -1) {
                  note.setNormalSide(true);
               } else {
                  note.setNormalSide(!previous.isNormalSide());
               }
               previous = note;
            }
         }
      }
   }

   /**
    * Sets a dynamics mark's editing-view y from both rows of the current staff.
    */
   final void positionDynamic(ComposerNote tie)
   {
      // The dynamics mark's y in the editing view is the lower (larger) of the two rows' positions in the
      // current pair.
      if (score.staffIndex % 2 == 0) {
         float upper = findDynamicY(noteLists[score.staffIndex].iterator(), tie);
         float lower = findDynamicY(noteLists[score.staffIndex + 1].iterator(), tie);
         tie.setY(!(upper > lower) ? lower : upper);
      } else {
         float current = findDynamicY(noteLists[score.staffIndex].iterator(), tie);
         float partner = findDynamicY(noteLists[score.staffIndex - 1].iterator(), tie);
         tie.setY(!(current > partner) ? partner : current);
      }
   }

   /**
    * Finds the y position of a dynamics mark in the editing view, below the note it overlaps.
    */
   private float findDynamicY(Iterator notes, ComposerNote tie)
   {
      // Default is six lineSpacings below score.topLineY, used when no note overlaps the mark.
      float y = score.lineSpacing * 6.0F + score.topLineY;
      // Only the first overlapping note counts.
      while (notes.hasNext()) {
         ScoreSymbol note = (ScoreSymbol) notes.next();
         // Overlap test between centers: the mark's middle and the note's (x + unit / 2) lie
         // within half their combined widths. Example: mark at 100, width 40, unit 20: notes with
         // x 80 to 140 overlap.
         if (Math.abs(tie.x + tie.bodyWidth / 2 - (note.x + NoteResources.unit / 2)) <= tie.bodyWidth / 2 + NoteResources.unit / 2) {
            // Stems down: the mark goes one lineSpacing below the stem end when that end lies
            // below the default. Stems up: two lineSpacings below the head when the head plus one
            // spacing passes the default. Example: topLineY 100 and lineSpacing 10 give a default
            // of 160, and a stem-up head at 155 gives 175.
            y = note.getStemDirection() == 2
                  ? note.getStemEndY() > score.topLineY + score.lineSpacing * 6.0F ? note.getStemEndY() + score.lineSpacing : score.topLineY + score.lineSpacing * 6.0F
                  : note.y + score.lineSpacing > score.topLineY + score.lineSpacing * 6.0F ? note.y + score.lineSpacing * 2.0F : score.topLineY + score.lineSpacing * 6.0F;
            break;
         }
      }
      return y;
   }

   /**
    * Finds the y position of a dynamics mark in the overview, below the note it overlaps.
    */
   private float findDynamicYScaled(Iterator notes, ComposerNote tie)
   {
      // Overview version of findDynamicY with staffSpacing, scoreX and getScoreStemEndY(); y is
      // relative to the staff top.
      float y = 6.0F * score.staffSpacing;
      while (notes.hasNext()) {
         ScoreSymbol note = (ScoreSymbol) notes.next();
         // The overlap test uses the mark's iconHeight as its width, where findDynamicY uses
         // bodyWidth.
         if (Math.abs(tie.scoreX + tie.iconHeight / 2 - (note.scoreX + NoteResources.unitAlt / 2)) <= tie.iconHeight / 2 + NoteResources.unitAlt / 2) {
            y = note.getStemDirection() == 2
                  ? note.getScoreStemEndY() > score.staffSpacing * 6.0F ? note.getScoreStemEndY() + score.staffSpacing : score.staffSpacing * 6.0F
                  : note.scoreY + score.staffSpacing > score.staffSpacing * 6.0F ? note.scoreY + score.staffSpacing * 2.0F : score.staffSpacing * 6.0F;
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
         // super.clone copies fields as they are. Note, dynamics and beam lists are replaced below, but
         // columnStarts, partWidths, timeSigXs, scoreTimeSigXs, headerEndXs and both cursors stay
         // shared with the original.
         copy = (StaffRow) super.clone();
         // The arrays are copied first and each slot is then replaced by a new list, so the copy
         // shares no note list with the original.
         copy.noteLists = noteLists.clone();
         for (int row = 0; row < score.rowCount; row++) {
            copy.noteLists[row] = new LinkedList();
            Iterator iterator = noteLists[row].iterator();
            ScoreSymbol chordCopy = null;
            ScoreSymbol chordHead = null;
            while (iterator.hasNext()) {
               ScoreSymbol note = (ScoreSymbol) iterator.next();
               // Each note is cloned and its measure is pointed at the copy.
               ScoreSymbol noteCopy = (ScoreSymbol) note.clone();
               noteCopy.measure = copy;
               copy.noteLists[row].add(noteCopy);
               // Chord state drives relinking: a head starts a pending pair, and its clone
               // receives the cloned chord top when the original top is reached.
               if (note.getChordState() == 0) {
                  chordCopy = null;
                  chordHead = null;
                  continue;
               }
               if (note.getChordState() > 0) {
                  chordCopy = noteCopy;
                  chordHead = note;
                  continue;
               }
               // relink the copied chord head to its copied last member
               if (chordHead.getChordTop() == note) {
                  chordCopy.setChordTop(noteCopy);
                  chordCopy = null;
                  chordHead = null;
               }
            }
         }
         copy.dynamicsLists = dynamicsLists.clone();
         for (int voice = 0; voice < score.voiceCount; voice++) {
            copy.dynamicsLists[voice] = new LinkedList();
            for (Iterator iterator = dynamicsLists[voice].iterator(); iterator.hasNext();) {
               ComposerNote tie = (ComposerNote) iterator.next();
               // Dynamics marks and beams are cloned one by one into fresh lists.
               copy.dynamicsLists[voice].add((ComposerNote) tie.clone());
            }
         }
         // filledDurations gets its own array.
         copy.filledDurations = filledDurations.clone();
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
      return copy;
   }

   /**
    * Sets the offset the touch methods subtract, without drawing.
    */
   final void setOffsetX(float offsetX)
   {
      this.offsetX = offsetX;
   }
}
