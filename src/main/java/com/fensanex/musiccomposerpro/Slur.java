/*
 * Computes and paints a curve between two notes, either in the unscaled layout (drawSlur) or the
 * scaled one (drawScaledSlur). Unless detachSlur ends the call early, each draw chooses up or down
 * from the start note's list index and the stem directions. It then finds both endpoints, adds the
 * widths of any rows between them, and builds a crescent Path of length len along the x axis. The
 * canvas is translated to the start point and rotated by the computed angle before the path is
 * painted. setMetrics must run first, and the endpoint and angle fields are overwritten on every
 * call.
 */
package com.fensanex.musiccomposerpro;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

/**
 * A curve drawn between notes[0] and notes[1]. Kind 1 is placed from stem directions and chord top notes.
 * Any other kind first goes through detachSlur, which stops drawing when an end is null. Shape
 * metrics are static and shared by every instance.
 */
public final class Slur implements Cloneable {
	/**
	 * Set only through setMetrics and zero until then. drawSlur reads staffOffsetUp for kind 1 and
	 * staffOffsetDown for other kinds, and uses curveDepth and maxCurveHeight for both;
	 * drawScaledSlur uses the note offsets and the Alt pair in the same roles.
	 */
	private static float staffOffsetUp, staffOffsetDown, curveDepth, maxCurveHeight, noteOffsetUp, noteOffsetDown, curveDepthAlt, maxCurveHeightAlt;
	
	/**
	 * Unscaled endpoints from the latest drawSlur call; each call overwrites them before use, so
	 * they carry no meaning between draws.
	 */
	private float startX, startY, endX, endY;
	/**
	 * Scaled endpoints, written the same way by drawScaledSlur and visible to the rest of the
	 * package.
	 */
	float scaledStartX, scaledStartY, scaledEndX, scaledEndY;
	
	/**
	 * Rotation in degrees from the start point toward the end point, recomputed by every draw
	 * before canvas.rotate.
	 */
	private float angle;
	
	/**
	 * Index 0 is the start note and index 1 the end; detachSlur treats a null entry as a lost end.
	 */
	ScoreNote2[] notes = new ScoreNote2[2];
	
	byte kind;
	int slurNumber;
	int lineIndex;
	int voiceIndex;
	
	/**
	 * Rebuilt from scratch on each draw, in a local frame where the start is the origin and the
	 * end lies at (len, 0) on the x axis.
	 */
	private Path curve;
	
	/**
	 * Must run before any draw, since every offset, depth and height cap comes from these fields.
	 */
	static void setMetrics(float staffOffsetUp, float staffOffsetDown, float curveDepth, float maxCurveHeight, float noteOffsetUp, float noteOffsetDown, float curveDepthAlt, float maxCurveHeightAlt){
		Slur.staffOffsetUp = staffOffsetUp;
		Slur.staffOffsetDown = staffOffsetDown;
		Slur.curveDepth = curveDepth;
		Slur.maxCurveHeight = maxCurveHeight;
		Slur.noteOffsetUp = noteOffsetUp;
		Slur.noteOffsetDown = noteOffsetDown;
		Slur.curveDepthAlt = curveDepthAlt;
		Slur.maxCurveHeightAlt = maxCurveHeightAlt;
	}
	
	/**
	 * Stores the ends as given and gives each instance its own Path, which every draw resets.
	 */
	Slur(byte slurKind, ScoreNote2 startNote, ScoreNote2 endNote){
		kind = slurKind;
		notes[0] = startNote;
		notes[1] = endNote;
		curve = new Path();
	}
	
	/**
	 * Compares kind and both ends by reference, not by equals. slurNumber, lineIndex, voiceIndex
	 * and geometry are ignored, so two separate Slur objects on the same notes match.
	 */
	final boolean matches(Slur otherSlur){
		return kind == otherSlur.kind && (notes[0] == otherSlur.notes[0] && notes[1] == otherSlur.notes[1]);
	}
	
	/**
	 * Works in three stages. It picks up or down, then computes both endpoints in the notes' own
	 * measure coordinates plus the widths of the rows in between, then builds the curve along the
	 * x axis and paints it through a translated and rotated canvas. Every branch ends by setting
	 * angle and curve, which the shared tail below relies on.
	 */
	final void drawSlur(Canvas canvas, boolean attachedToNote, Paint paint){
		boolean slurUp = false;
		// Up or down: on an even index whose neighbouring odd list is empty, the curve goes up
		// when the stem directions differ or both equal 2. An even index with a non-empty neighbour always
		// goes up, and an odd index always goes down. For even indices, index + 1 must be a valid
		// noteLists index.
		if(kind == 1){		
			if(notes[0].index % 2 == 0 && notes[0].measure.noteLists[notes[0].index + 1].isEmpty()){
				if(notes[0].getStemDirection() == notes[1].getStemDirection()){
					if(notes[0].getStemDirection() == 2)
						slurUp = true;
					else
						slurUp = false;
				}
				else
					slurUp = true;
			}
			else if(notes[0].index % 2 == 0)
				slurUp = true;
			ScoreNote2 startNote, endNote;
			// Upward curves anchor on the chord top note when one exists.
			if(slurUp){
				if(notes[0].getChordTopNote() == null)
					startNote = notes[0];
				else
					startNote = notes[0].getChordTopNote();
				if(notes[1].getChordTopNote() == null)
					endNote = notes[1];
				else
					endNote = notes[1].getChordTopNote();
				// With stem direction 1 the start sits one note width further right (1.5 instead of 0.5
				// widths).
				if(notes[0].getStemDirection() == 1){
					startX = startNote.x + 1.5f * NoteResources.noteWidth;
					startY = startNote.y - staffOffsetUp;
					endX = endNote.x + 0.5f * NoteResources.noteWidth;
					endY = endNote.y - staffOffsetUp;
					// Rows are found by searching score.columns for the measure object. When both
					// notes share a measure, rowIndex equals endRowIndex and offsetX stays 0.
					int rowIndex = notes[0].measure.score.columns.indexOf(notes[0].measure);
					int rowCount = notes[0].measure.score.columns.size();
					int endRowIndex = notes[1].measure.score.columns.indexOf(notes[1].measure);
					float offsetX = 0;
					// When the end note is on a later row, this voice's part width in each row from
					// the start row up to, but not including, the end row is added, so rdx spans
					// the break. index >> 1 maps two note lists to one voice. The loop also stops
					// at rowCount.
					while(rowIndex != endRowIndex && rowIndex < rowCount){
						offsetX += notes[0].measure.score.columns.get(rowIndex).partWidths[notes[0].index >> 1];
						rowIndex++;
					}
					// Example: startX 10, endX 40, the same row so offsetX is 0, and dy 0 give rdx
					// 30, len 30 and acos(1) = 0 degrees. A curve across one row break also adds
					// that row's part width to rdx.
					float rdx = endX - startX + offsetX;
					float dy = endY - startY;
					float len = (float) Math.sqrt(rdx*rdx + dy*dy);
					
					// Math.acos returns 0 to 180 degrees, so the sign is set by hand: a rising end
					// (smaller y, since y grows downward) gives a negative angle, which rotates
					// the curve upward.
					angle = (float) Math.acos(rdx/len);
					if(endY < startY)
						angle = -angle;
					angle =  (float) Math.toDegrees(angle);
					curve.reset();
					
					// The arch height is a quarter of the length, capped: len 80 gives cpy 20, or
					// 12 if maxCurveHeight is 12.
					float cpy = len / 4;
					if(cpy > maxCurveHeight)
						cpy = maxCurveHeight;
					
					// With no moveTo after reset, the path starts at (0, 0). Control points at 1/8
					// and 7/8 of len, pulled to -cpy, bow this outer edge above the axis.
					curve.cubicTo(len / 8, -cpy, len - len / 8, -cpy, len, 0);
					// The return edge runs back to the origin with its control points curveDepth
					// lower, closing a crescent. A cubic reaches 3/4 of its control height at the
					// middle, so cpy 12 and curveDepth 4 put the two edges 9 and 6 above the axis.
					curve.cubicTo(len - len / 8, -cpy + curveDepth, len / 8, -cpy + curveDepth, 0, 0);
				}
				else{
					// Any stem direction other than 1 anchors both ends half a note width right of
					// their x.
					startX = startNote.x + 0.5f * NoteResources.noteWidth;
					startY = startNote.y - staffOffsetUp;
					endX = endNote.x + 0.5f * NoteResources.noteWidth;
					endY = endNote.y - staffOffsetUp;
					int rowIndex = notes[0].measure.score.columns.indexOf(notes[0].measure);
					int rowCount = notes[0].measure.score.columns.size();
					int endRowIndex = notes[1].measure.score.columns.indexOf(notes[1].measure);
					float offsetX = 0;
					while(rowIndex != endRowIndex && rowIndex < rowCount){
						offsetX += notes[0].measure.score.columns.get(rowIndex).partWidths[notes[0].index >> 1];
						rowIndex++;
					}
													
					float rdx = endX - startX + offsetX;
					float dy = endY - startY;
					final float len = (float) Math.sqrt(rdx*rdx + dy*dy);
					
					angle = (float) Math.acos(rdx/len);
					if(endY < startY)
						angle = -angle;
					angle = (float) Math.toDegrees(angle);
					
					curve.reset();
					
					float cpy = len / 4;
					if(cpy > maxCurveHeight)
						cpy = maxCurveHeight;
					curve.cubicTo(len / 8, -cpy, len - len / 8, -cpy, len, 0);
					curve.cubicTo(len - len / 8, -cpy + curveDepth, len / 8, -cpy + curveDepth, 0, 0);
				}
			}
			else{
				// Downward curves use the notes themselves and sit below the staff, shifted by
				// lineSpacing.
				startX = notes[0].x + 0.5f * NoteResources.noteWidth;
				startY = notes[0].y + notes[0].measure.score.lineSpacing + staffOffsetUp;
				// Both outer branches give the same result. Only notes[1]'s stem direction decides whether
				// the end sits half a note width right of its x (direction 1) or left of it.
				if(notes[0].getStemDirection() == 1){
					if(notes[1].getStemDirection() == 1){
						endX = notes[1].x + 0.5f * NoteResources.noteWidth;
						endY = notes[1].y + notes[0].measure.score.lineSpacing + staffOffsetUp;
					}
					else{
						endX = notes[1].x - 0.5f * NoteResources.noteWidth;
						endY = notes[1].y + notes[0].measure.score.lineSpacing + staffOffsetUp;
					}
				}
				else{
					if(notes[1].getStemDirection() == 1){
						endX = notes[1].x + 0.5f * NoteResources.noteWidth;
						endY = notes[1].y + notes[0].measure.score.lineSpacing + staffOffsetUp;
					}
					else{
						endX = notes[1].x - 0.5f * NoteResources.noteWidth;
						endY = notes[1].y + notes[0].measure.score.lineSpacing + staffOffsetUp;
					}
				}
				int rowIndex = notes[0].measure.score.columns.indexOf(notes[0].measure);
				int rowCount = notes[0].measure.score.columns.size();
				int endRowIndex = notes[1].measure.score.columns.indexOf(notes[1].measure);
				float offsetX = 0;
				while(rowIndex != endRowIndex && rowIndex < rowCount){
					offsetX += notes[0].measure.score.columns.get(rowIndex).partWidths[notes[0].index >> 1];
					rowIndex++;
				}
				// rdx may be negative when the end lies left of the start; acos then gives more
				// than 90 degrees, so the rotated curve points back to the left.
				float rdx = endX - startX + offsetX;
				float dy = endY - startY;
				final float len = (float) Math.sqrt(rdx*rdx + dy*dy);
				
				angle = (float) Math.acos(rdx/len);
				if(endY < startY)
					angle = -angle;
				angle = (float) Math.toDegrees(angle);
				
				curve.reset();
				
				float cpy = len / 4;
				if(cpy > maxCurveHeight)
					cpy = maxCurveHeight;
				
				// Mirror of the upward shape: positive cpy bows the outer edge below the axis, and
				// the return edge sits curveDepth higher.
				curve.cubicTo(len / 8, cpy, len - len / 8, cpy, len, 0);
				curve.cubicTo(len - len / 8, cpy - curveDepth, len / 8, cpy - curveDepth, 0, 0);
			}
		}
		else{
			// A true result returns before canvas.save, so a slur with a lost end paints nothing
			// and leaves the canvas untouched.
			if(Slur.detachSlur(this))
				return;
			if(notes[0].index % 2 == 0 && notes[0].measure.noteLists[notes[0].index + 1].isEmpty()){
				if(notes[0].getStemDirection() == notes[1].getStemDirection()){
					if(notes[0].getStemDirection() == 2)
						slurUp = true;
					else
						slurUp = false;
				}
				else
					slurUp = true;
			}
			else if(notes[0].index % 2 == 0)
				slurUp = true;
			
			ScoreNote2 startNote, endNote;
			if(slurUp){
				// Non-1 kinds ignore chord top notes and stem-based x shifts. The start is one
				// full note width right of its note, the end sits exactly at its note's x, and
				// staffOffsetDown lifts both.
				startNote = notes[0];
				endNote = notes[1];
				startX = startNote.x + NoteResources.noteWidth;
				startY = startNote.y - staffOffsetDown;
				endX = endNote.x;
				endY = endNote.y - staffOffsetDown;
				int rowIndex = notes[0].measure.score.columns.indexOf(notes[0].measure);
				int rowCount = notes[0].measure.score.columns.size();
				int endRowIndex = notes[1].measure.score.columns.indexOf(notes[1].measure);
				float offsetX = 0;
				while(rowIndex != endRowIndex && rowIndex < rowCount){
					offsetX += notes[0].measure.score.columns.get(rowIndex).partWidths[notes[0].index >> 1];
					rowIndex++;
				}
				float rdx = endX - startX + offsetX;
				float dy = endY - startY;
				float len = (float) Math.sqrt(rdx * rdx + dy * dy);
				
				angle = (float) Math.acos(rdx / len);
				if(endY < startY)
					angle = -angle;
				angle =  (float) Math.toDegrees(angle);
				
				curve.reset();
				
				float cpy = len / 4;
				if(cpy > maxCurveHeight)
					cpy = maxCurveHeight;
				
				curve.cubicTo(len / 8, -cpy, len - len / 8, -cpy, len, 0);
				curve.cubicTo(len - len / 8, -cpy + curveDepth, len / 8, -cpy + curveDepth, 0, 0);
			}
			else{
				// The downward variant adds lineSpacing and staffOffsetDown to both y values, and
				// takes the end x from notes[1] unchanged.
				startX = notes[0].x + NoteResources.noteWidth;
				startY = notes[0].y + notes[0].measure.score.lineSpacing + staffOffsetDown;
				endX = notes[1].x;
				endY = notes[1].y + notes[0].measure.score.lineSpacing + staffOffsetDown;
				int rowIndex = notes[0].measure.score.columns.indexOf(notes[0].measure);
				int rowCount = notes[0].measure.score.columns.size();
				int endRowIndex = notes[1].measure.score.columns.indexOf(notes[1].measure);
				float offsetX = 0;
				while(rowIndex != endRowIndex && rowIndex < rowCount){
					offsetX += notes[0].measure.score.columns.get(rowIndex).partWidths[notes[0].index >> 1];
					rowIndex++;
				}
				float rdx = endX - startX + offsetX;
				float dy = endY - startY;
				float len = (float) Math.sqrt(rdx * rdx + dy * dy);
				
				angle = (float) Math.acos(rdx / len);
				if(endY < startY)
					angle = -angle;
				angle = (float) Math.toDegrees(angle);
				
				curve.reset();
				
				float cpy = len / 4;
				if(cpy > maxCurveHeight)
					cpy = maxCurveHeight;
				
				curve.cubicTo(len / 8, cpy, len - len / 8, cpy, len, 0);
				curve.cubicTo(len - len / 8, cpy - curveDepth, len / 8, cpy - curveDepth, 0, 0);
			}
		}
		// save and restore bracket the translate and rotate, so later drawing on this canvas is
		// not shifted.
		canvas.save();
		if(!attachedToNote){
			// When not attached, placement starts from the current row's offsetX. It subtracts
			// this voice's part width for each row from the one before the current row back to the
			// slur's own row.
			float offsetX = 0;
			int i = notes[0].measure.score.firstVisibleColumn;
			int j = notes[0].measure.score.columns.indexOf(notes[0].measure);
			offsetX = notes[0].measure.score.columns.get(i).offsetX;
			i--;
			// Example: first visible row 3 with offsetX 500, slur row 1, and part widths of 200 in
			// rows 2 and 1. The loop runs for i = 2 and 1, leaving 100. If the slur starts on the
			// first visible row, the loop does not run.
			while(i >= 0 && i >= j){
				offsetX -= notes[0].measure.score.columns.get(i).partWidths[notes[0].index >> 1];
				i--;
			}
			canvas.translate(startX + offsetX, startY);
		}
		else
			canvas.translate(startX + notes[0].measure.offsetX, startY);
		// Rotation turns about the start point, so the path's x axis now points at the end point.
		canvas.rotate(angle);
		
		// selectedPaint is used only when highlight type 4 is active and the highlighted list
		// holds this exact object; ArrayList.contains uses equals, which Slur does not override.
		if(NoteResources.highlightType == 4 && ((ArrayList) NoteResources.highlighted).contains(this)){
			canvas.drawPath(curve, NoteResources.selectedPaint);
		}
		else
			canvas.drawPath(curve, paint);
		canvas.restore();
	}
	
	/**
	 * Same placement as drawSlur, but it reads the notes' scoreX and scoreY fields as scaled
	 * coordinates. It uses scoreWidth for row steps and the Alt and note-offset metrics. Selection
	 * paint is never applied here.
	 */
	final void drawScaledSlur(Canvas canvas, boolean attachedToNote, Paint paint){
		boolean slurUp = false;
		if(kind == 1){		
			if(notes[0].index % 2 == 0 && notes[0].measure.noteLists[notes[0].index + 1].isEmpty()){
				if(notes[0].getStemDirection() == notes[1].getStemDirection()){
					if(notes[0].getStemDirection() == 2)
						slurUp = true;
					else
						slurUp = false;
				}
				else
					slurUp = true;
			}
			else if(notes[0].index % 2 == 0)
				slurUp = true;
			ScoreNote2 startNote, endNote;
			if(slurUp){
				if(notes[0].getChordTopNote() == null)
					startNote = notes[0];
				else
					startNote = notes[0].getChordTopNote();
				if(notes[1].getChordTopNote() == null)
					endNote = notes[1];
				else
					endNote = notes[1].getChordTopNote();
				if(notes[0].getStemDirection() == 1){
					scaledStartX = startNote.scoreX + 1.5f * NoteResources.scaledNoteWidth;
					scaledStartY = startNote.scoreY - noteOffsetUp;
					scaledEndX = endNote.scoreX + 0.5f * NoteResources.scaledNoteWidth;
					scaledEndY = endNote.scoreY - noteOffsetUp;
					int rowIndex = notes[0].measure.score.columns.indexOf(notes[0].measure);
					int rowCount = notes[0].measure.score.columns.size();
					int endRowIndex = notes[1].measure.score.columns.indexOf(notes[1].measure);
					float offsetX = 0;
					while(rowIndex != endRowIndex && rowIndex < rowCount){
						// Each row crossed adds that row's scoreWidth, not a per-voice part width,
						// so the result does not depend on the voice index.
						offsetX += notes[0].measure.score.columns.get(rowIndex).scoreWidth;
						rowIndex++;
					}
					float rdx = scaledEndX - scaledStartX + offsetX;
					float dy = scaledEndY - scaledStartY;
					float len = (float) Math.sqrt(rdx*rdx + dy*dy);
					
					angle = (float) Math.acos(rdx/len);
					if(scaledEndY < scaledStartY)
						angle = -angle;
					angle =  (float) Math.toDegrees(angle);
					curve.reset();
					
					// The scaled arch is capped by maxCurveHeightAlt and thickened by
					// curveDepthAlt, not by the unscaled pair.
					float cpy = len / 4;
					if(cpy > maxCurveHeightAlt)
						cpy = maxCurveHeightAlt;
					
					curve.cubicTo(len / 8, -cpy, len - len / 8, -cpy, len, 0);
					curve.cubicTo(len - len / 8, -cpy + curveDepthAlt, len / 8, -cpy + curveDepthAlt, 0, 0);
				}
				else{
					scaledStartX = startNote.scoreX + 0.5f * NoteResources.scaledNoteWidth;
					scaledStartY = startNote.scoreY - noteOffsetUp;
					scaledEndX = endNote.scoreX + 0.5f * NoteResources.scaledNoteWidth;
					scaledEndY = endNote.scoreY - noteOffsetUp;
					int rowIndex = notes[0].measure.score.columns.indexOf(notes[0].measure);
					int rowCount = notes[0].measure.score.columns.size();
					int endRowIndex = notes[1].measure.score.columns.indexOf(notes[1].measure);
					float offsetX = 0;
					while(rowIndex != endRowIndex && rowIndex < rowCount){
						offsetX += notes[0].measure.score.columns.get(rowIndex).scoreWidth;
						rowIndex++;
					}
													
					float rdx = scaledEndX - scaledStartX + offsetX;
					float dy = scaledEndY - scaledStartY;
					final float len = (float) Math.sqrt(rdx*rdx + dy*dy);
					
					angle = (float) Math.acos(rdx/len);
					if(scaledEndY < scaledStartY)
						angle = -angle;
					angle = (float) Math.toDegrees(angle);
					
					curve.reset();
					
					float cpy = len / 4;
					if(cpy > maxCurveHeightAlt)
						cpy = maxCurveHeightAlt;
					curve.cubicTo(len / 8, -cpy, len - len / 8, -cpy, len, 0);
					curve.cubicTo(len - len / 8, -cpy + curveDepthAlt, len / 8, -cpy + curveDepthAlt, 0, 0);
				}
			}
			else{
				scaledStartX = notes[0].scoreX + 0.5f * NoteResources.scaledNoteWidth;
				// Downward scaled curves shift by the score's staffSpacing where drawSlur uses
				// lineSpacing.
				scaledStartY = notes[0].scoreY + notes[0].measure.score.staffSpacing + noteOffsetUp;
				if(notes[0].getStemDirection() == 1){
					if(notes[1].getStemDirection() == 1){
						scaledEndX = notes[1].scoreX + 0.5f * NoteResources.scaledNoteWidth;
						scaledEndY = notes[1].scoreY + notes[0].measure.score.staffSpacing + noteOffsetUp;
					}
					else{
						scaledEndX = notes[1].scoreX - 0.5f * NoteResources.scaledNoteWidth;
						scaledEndY = notes[1].scoreY + notes[0].measure.score.staffSpacing + noteOffsetUp;
					}
				}
				else{
					if(notes[1].getStemDirection() == 1){
						scaledEndX = notes[1].scoreX + 0.5f * NoteResources.scaledNoteWidth;
						scaledEndY = notes[1].scoreY + notes[0].measure.score.staffSpacing + noteOffsetUp;
					}
					else{
						scaledEndX = notes[1].scoreX - 0.5f * NoteResources.scaledNoteWidth;
						scaledEndY = notes[1].scoreY + notes[0].measure.score.staffSpacing + noteOffsetUp;
					}
				}
				int rowIndex = notes[0].measure.score.columns.indexOf(notes[0].measure);
				int rowCount = notes[0].measure.score.columns.size();
				int endRowIndex = notes[1].measure.score.columns.indexOf(notes[1].measure);
				float offsetX = 0;
				while(rowIndex != endRowIndex && rowIndex < rowCount){
					offsetX += notes[0].measure.score.columns.get(rowIndex).scoreWidth;
					rowIndex++;
				}
				float rdx = scaledEndX - scaledStartX + offsetX;
				float dy = scaledEndY - scaledStartY;
				final float len = (float) Math.sqrt(rdx*rdx + dy*dy);
				
				angle = (float) Math.acos(rdx/len);
				if(scaledEndY < scaledStartY)
					angle = -angle;
				angle = (float) Math.toDegrees(angle);
				
				curve.reset();
				
				float cpy = len / 4;
				if(cpy > maxCurveHeightAlt)
					cpy = maxCurveHeightAlt;
				
				curve.cubicTo(len / 8, cpy, len - len / 8, cpy, len, 0);
				curve.cubicTo(len - len / 8, cpy - curveDepthAlt, len / 8, cpy - curveDepthAlt, 0, 0);
			}
		}
		else{
			// As in drawSlur, a lost end stops the draw before any canvas state changes.
			if(Slur.detachSlur(this))
				return;
			if(notes[0].index % 2 == 0 && notes[0].measure.noteLists[notes[0].index + 1].isEmpty()){
				if(notes[0].getStemDirection() == notes[1].getStemDirection()){
					if(notes[0].getStemDirection() == 2)
						slurUp = true;
					else
						slurUp = false;
				}
				else
					slurUp = true;
			}
			else if(notes[0].index % 2 == 0)
				slurUp = true;
			
			ScoreNote2 startNote, endNote;
			if(slurUp){
				startNote = notes[0];
				endNote = notes[1];
				scaledStartX = startNote.scoreX + NoteResources.scaledNoteWidth;
				// noteOffsetDown plays the role here that staffOffsetDown has in drawSlur.
				scaledStartY = startNote.scoreY - noteOffsetDown;
				scaledEndX = endNote.scoreX;
				scaledEndY = endNote.scoreY - noteOffsetDown;
				int rowIndex = notes[0].measure.score.columns.indexOf(notes[0].measure);
				int rowCount = notes[0].measure.score.columns.size();
				int endRowIndex = notes[1].measure.score.columns.indexOf(notes[1].measure);
				float offsetX = 0;
				while(rowIndex != endRowIndex && rowIndex < rowCount){
					offsetX += notes[0].measure.score.columns.get(rowIndex).scoreWidth;
					rowIndex++;
				}
				float rdx = scaledEndX - scaledStartX + offsetX;
				float dy = scaledEndY - scaledStartY;
				float len = (float) Math.sqrt(rdx * rdx + dy * dy);
				
				angle = (float) Math.acos(rdx / len);
				if(scaledEndY < scaledStartY)
					angle = -angle;
				angle =  (float) Math.toDegrees(angle);
				
				curve.reset();
				
				float cpy = len / 4;
				if(cpy > maxCurveHeightAlt)
					cpy = maxCurveHeightAlt;
				
				curve.cubicTo(len / 8, -cpy, len - len / 8, -cpy, len, 0);
				curve.cubicTo(len - len / 8, -cpy + curveDepthAlt, len / 8, -cpy + curveDepthAlt, 0, 0);
			}
			else{
				scaledStartX = notes[0].scoreX + NoteResources.scaledNoteWidth;
				scaledStartY = notes[0].scoreY + notes[0].measure.score.staffSpacing + noteOffsetDown;
				scaledEndX = notes[1].scoreX;
				scaledEndY = notes[1].scoreY + notes[0].measure.score.staffSpacing + noteOffsetDown;
				int rowIndex = notes[0].measure.score.columns.indexOf(notes[0].measure);
				int rowCount = notes[0].measure.score.columns.size();
				int endRowIndex = notes[1].measure.score.columns.indexOf(notes[1].measure);
				float offsetX = 0;
				while(rowIndex != endRowIndex && rowIndex < rowCount){
					offsetX += notes[0].measure.score.columns.get(rowIndex).scoreWidth;
					rowIndex++;
				}
				float rdx = scaledEndX - scaledStartX + offsetX;
				float dy = scaledEndY - scaledStartY;
				float len = (float) Math.sqrt(rdx * rdx + dy * dy);
				
				angle = (float) Math.acos(rdx / len);
				if(scaledEndY < scaledStartY)
					angle = -angle;
				angle = (float) Math.toDegrees(angle);
				
				curve.reset();
				
				float cpy = len / 4;
				if(cpy > maxCurveHeightAlt)
					cpy = maxCurveHeightAlt;
				
				curve.cubicTo(len / 8, cpy, len - len / 8, cpy, len, 0);
				curve.cubicTo(len - len / 8, cpy - curveDepthAlt, len / 8, cpy - curveDepthAlt, 0, 0);
			}
		}
		canvas.save();
		if(!attachedToNote){
			float offsetX = 0;
			int i = notes[0].measure.score.firstVisibleColumn;
			int j = notes[0].measure.score.columns.indexOf(notes[0].measure);
			// The unattached shift walks back through the same rows as drawSlur, subtracting each
			// row's scoreWidth.
			offsetX = notes[0].measure.score.columns.get(i).offsetX;
			i--;
			while(i >= 0 && i >= j){
				offsetX -= notes[0].measure.score.columns.get(i).scoreWidth;
				i--;
			}
			canvas.translate(scaledStartX + offsetX, scaledStartY);
		}
		else
			canvas.translate(scaledStartX + notes[0].measure.offsetX, scaledStartY);
		canvas.rotate(angle);
		
		canvas.drawPath(curve, paint);
		canvas.restore();
	}
	
	// Returns true when the slur lacks an end note and must not be drawn; a slur with one end left is removed from that note.
	private static boolean detachSlur(Slur s){
		// When both ends are gone there is no note left to update.
		if(s.notes[0] == null && s.notes[1] == null)
			return true;
		else if(s.notes[0] == null){
			// If endTies exists but neither slot holds this slur, the note's tieState is left
			// untouched.
			if(s.notes[1].endTies != null){
				// After clearing its slot, the note's tieState follows the slot still in use: 2 if
				// slot 1 holds a slur, 1 if slot 0 does, 0 if neither does.
				if(s == s.notes[1].endTies[0]){
					// The slur's own notes array is not changed, so later calls still return true.
					// Since this slur is then in neither slot, those calls take the bare return
					// true.
					s.notes[1].endTies[0] = null;
					if(s.notes[1].endTies[1] != null){
						s.notes[1].tieState = 2;
						return true;
					}
				}
				else if(s == s.notes[1].endTies[1]){
					s.notes[1].endTies[1] = null;
					if(s.notes[1].endTies[0] != null){
						s.notes[1].tieState = 1;
						return true;
					}
				}
				else
					return true;
			}
			// Reached when the note has no endTies array, or when the slot just cleared left the
			// other slot empty. Example: endTies [this, other] becomes [null, other] with tieState
			// 2, while [this, null] becomes [null, null] with tieState 0.
			s.notes[1].tieState = 0;
			return true;
		}
		else if(s.notes[1] == null){
			// Mirror for a missing end note: the surviving start note's endTies slots and tieState
			// are updated by the same rules.
			if(s.notes[0].endTies != null){
				if(s == s.notes[0].endTies[0]){
					s.notes[0].endTies[0] = null;
					if(s.notes[0].endTies[1] != null){
						s.notes[0].tieState = 2;
						return true;
					}
				}
				else if(s == s.notes[0].endTies[1]){
					s.notes[0].endTies[1] = null;
					if(s.notes[0].endTies[0] != null){
						s.notes[0].tieState = 1;
						return true;
					}
				}
				else
					return true;
			}
			s.notes[0].tieState = 0;
			return true;
		}
		// false only when both ends are present, which is the only case where drawing continues.
		return false;
	}
	
	/**
	 * Copies the scalar fields through Object.clone, then gives the copy its own Path and its own
	 * notes array, which still points at the same note objects. Slur implements Cloneable, so
	 * super.clone does not throw here.
	 */
	@Override
	public final Object clone(){
		Slur theClone = null;
		try {
			theClone = (Slur)super.clone();
			theClone.curve = new Path(this.curve);
			theClone.notes = this.notes.clone();
		} catch (CloneNotSupportedException e) {}
		return theClone;
	}
}
