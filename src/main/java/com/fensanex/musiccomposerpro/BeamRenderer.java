/*
 * Draws the tuplet mark for a group of ScoreSymbol notes on an Android Canvas: either a number
 * bitmap alone, or a bracket Path with a gap that the number fills. The constructor counts notes
 * whose getChordState() is at least 0 and calls updateBitmaps. updateBitmaps copies the triplet or
 * quintuplet bitmaps and sizes from NoteResources and increments a per-voice counter on the first
 * note's score. drawTuplet and drawTupletHighlighted lay out from x, y and getStemEndY with the up
 * or down bitmap, while drawScoreTuplet uses scoreX, scoreY, getScoreStemEndY and the alt bitmap.
 * All three rebuild the one shared path, and clone gives each copy its own Path and note list.
 */
package com.fensanex.musiccomposerpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Iterator;

public final class BeamRenderer implements Cloneable {
	/**
	 * Raw list of ScoreSymbol elements. Every draw method casts each element and reads
	 * notes.get(0) first, so the list must hold at least one note; that first note's measure
	 * supplies the row offset and score values.
	 */
	ArrayList notes;
	/**
	 * Count of notes with getChordState() >= 0, and only the values 3 and 5 select bitmaps in
	 * updateBitmaps. Being a byte, it wraps negative past 127 counted notes.
	 */
	byte actualNotes;
	/**
	 * One Path reused by all three draw methods. Each bracket branch calls reset() before adding
	 * segments, while the number-only branch leaves it untouched.
	 */
	private Path path;
	/**
	 * bitmapUp is drawn by drawTuplet, bitmapDown by drawTupletHighlighted and bitmapAlt by
	 * drawScoreTuplet. The first two share bitmapWidth and bitmapHeight, and the alt one has its
	 * own pair.
	 */
	private Bitmap bitmapUp;
	private Bitmap bitmapAlt;
	private int altBitmapWidth;
	private int altBitmapHeight;
	private int bitmapWidth;
	private int bitmapHeight;
	private Bitmap bitmapDown;

	/**
	 * Creates only the Path: notes stays null and no bitmaps are chosen, so notes and bitmaps must
	 * be set before any draw call.
	 */
	BeamRenderer() {
		path = new Path();
	}

	/**
	 * Only notes with getChordState() >= 0 are counted, so actualNotes picks the bitmap set and can be
	 * lower than the list size.
	 */
	BeamRenderer(ArrayList group) {
		// The caller's list is kept, not copied, so later edits to group change what this renderer
		// draws.
		notes = group;
		path = new Path();
		for(Object noteElement:group){
			if(((ScoreSymbol) noteElement).getChordState() >= 0) {
				actualNotes++;
			}
		}
		// Must follow the count, because updateBitmaps switches on actualNotes.
		updateBitmaps();
	}
	

	
	/**
	 * Each call also increments the per-voice tuplet counter for the first note's voice, so a second
	 * call on the same group counts it twice.
	 */
	final void updateBitmaps() {
		// Any count other than 3 or 5, such as 2 or 4, leaves every bitmap field unchanged (null
		// on a fresh instance) and increments no counter.
		switch (actualNotes) {
		default:
			break;

		// The counter array on the first note's score is indexed by that note's voice, so voice
		// must be a valid index there. Case 5 does the same with quintupletCounts.
		case 3:
			bitmapUp = NoteResources.tripletBitmapUp;
			bitmapDown = NoteResources.tripletBitmapDown;
			bitmapWidth = NoteResources.tripletBitmapWidth;
			bitmapHeight = NoteResources.tripletBitmapHeight;
			bitmapAlt = NoteResources.tripletBitmapAlt;
			altBitmapWidth = NoteResources.tripletAltBitmapWidth;
			altBitmapHeight = NoteResources.tripletAltBitmapHeight;
			((ScoreSymbol) notes.get(0)).measure.score.tripletCounts[((ScoreSymbol) notes.get(0)).voice]++;
			break;

		case 5:
			bitmapUp = NoteResources.quintupletBitmapUp;
			bitmapDown = NoteResources.quintupletBitmapDown;
			bitmapWidth = NoteResources.quintupletBitmapWidth;
			bitmapHeight = NoteResources.quintupletBitmapHeight;
			bitmapAlt = NoteResources.quintupletBitmapAlt;
			altBitmapWidth = NoteResources.quintupletAltBitmapWidth;
			altBitmapHeight = NoteResources.quintupletAltBitmapHeight;
			((ScoreSymbol) notes.get(0)).measure.score.quintupletCounts[((ScoreSymbol) notes.get(0)).voice]++;
			break;
		}
	}

	/**
	 * Draws with bitmapUp. It first scans every note to track minY, maxY and the balance of stem
	 * directions. It then either draws the number alone when no counted note is unbeamed, or
	 * builds the bracket path and centres the number in its gap.
	 */
	final void drawTuplet(Canvas canvas, Paint paint, Paint bracketPaint) {
		// Only this first note's row offsetX is added to every horizontal coordinate below.
		StaffRow row = ((ScoreSymbol) notes.get(0)).measure;
		float baseY = row.score.bottomLineY;

		// Both trackers start at the middle line (bottomLineY), so the bracket never sits below it in minY
		// or above it in maxY.
		float minY = baseY;
		float maxY = baseY;

		// untied stays true only if no note has stem direction 1 or 2, and anyUnbeamed turns true
		// on the first counted note that is not beamed.
		boolean untied = true;
		int tiedNotes = 0;
		boolean anyUnbeamed = false;
		// Direction 1 notes push minY up via getStemEndY(), other notes via y, and direction 2 notes
		// push maxY down. tiedNotes ends as (direction 1 count) minus (direction 2 count).
		for(Object noteElement: notes)
		{
			ScoreSymbol note = (ScoreSymbol) noteElement;
			switch (note.getStemDirection())
			{
			case 1:
				untied = false;
				tiedNotes++;
				minY = Math.min(minY, note.getStemEndY());
				break;
			default:
				minY = Math.min(minY, note.y);
				break;
			case 2:
				untied = false;
				maxY = Math.max(maxY, note.getStemEndY());
				tiedNotes--;
				break;
			}
			if (((ScoreSymbol) noteElement).getChordState() >= 0 && !((ScoreSymbol) noteElement).isBeamed())
			{
				anyUnbeamed = true;
			}
		}

		// Reached when every counted note is beamed, or when none is counted.
		if(anyUnbeamed == false){
			ScoreSymbol firstNote = (ScoreSymbol) notes.get(0);
			ScoreSymbol lastNote = null;
			// Walks back to the last counted note. If no note is counted, the loop runs to index 0
			// and lastNote ends as the first note, so it is never null for a non-empty list.
			for(int i = notes.size()-1;i>=0;i--){
				lastNote = (ScoreSymbol) notes.get(i);
				if(lastNote.getChordState() >= 0){
					break;
				}
			}

			// The number is centred between the first and last stemmed notes. bitmapWidth / 2 is
			// integer division, so a width of 15 shifts it by 7. With stem direction 1 it sits 1.5 bitmap
			// heights above the midpoint, otherwise 0.5 heights below.
			if(firstNote.getStemDirection() == 1){
				canvas.drawBitmap(bitmapUp,
						(firstNote.x + lastNote.x + NoteResources.noteHeadWidth)/ 2.0F - (float) (bitmapWidth / 2) + row.offsetX,
						(firstNote.getStemEndY() + lastNote.getStemEndY())/ 2.0F - 1.5F * (float)bitmapHeight, paint);
			}else{
				canvas.drawBitmap(bitmapUp,
						(firstNote.x + lastNote.x + NoteResources.noteHeadWidth)/ 2.0F - (float) (bitmapWidth / 2) + row.offsetX,
						(firstNote.getStemEndY() + lastNote.getStemEndY())/ 2.0F + 0.5F * (float)bitmapHeight , paint);
			}
			return;
		}
		
		float beamStart =0;
		float beamEnd =0;
		float beamSpan =0;
		// The untied and net-direction-1 branches are identical. The horizontal line sits one bitmap
		// height above minY, and its end hooks drop by halfLineSpacing.
		if(untied){
			minY -= bitmapHeight;
			path.reset();
			beamStart = ((ScoreSymbol) notes.get(0)).x;
			// Unlike the number-only branch above, the bracket end uses the list's last element
			// whatever its chord state, and reaches noteHeadWidth past its x.
			beamEnd = ((ScoreSymbol) notes.get(notes.size() - 1)).x + NoteResources.noteHeadWidth ;
			beamSpan = beamEnd- beamStart;
			// The path starts halfLineSpacing below the line, which gives the bracket a short
			// vertical hook at its start.
			path.moveTo(beamStart + row.offsetX, minY + row.score.halfLineSpacing);
			path.lineTo(beamStart + row.offsetX, minY);
			
			// Each half runs to bitmapWidth short of the span's midpoint, leaving a gap two bitmap
			// widths wide. Start 100, end 160 and width 12 give segments from 100 to 118 and from
			// 142 to 160, with the gap centred on 130.
			path.lineTo(beamStart + row.offsetX+beamSpan/2 - bitmapWidth, minY);
			path.moveTo(beamEnd + row.offsetX -(beamSpan/2 - bitmapWidth), minY);
			path.lineTo(beamEnd + row.offsetX, minY);
			path.lineTo(beamEnd + row.offsetX, minY + row.score.halfLineSpacing);
					
		}else if(tiedNotes >=0){
			minY -= bitmapHeight;
			path.reset();
			beamStart = ((ScoreSymbol) notes.get(0)).x;
			beamEnd = ((ScoreSymbol) notes.get(notes.size() - 1)).x + NoteResources.noteHeadWidth ;
			beamSpan = beamEnd- beamStart;
			path.moveTo(beamStart + row.offsetX, minY + row.score.halfLineSpacing);
			path.lineTo(beamStart + row.offsetX, minY);
			
			path.lineTo(beamStart + row.offsetX+beamSpan/2 - bitmapWidth, minY);
			path.moveTo(beamEnd + row.offsetX -(beamSpan/2 - bitmapWidth), minY);
			path.lineTo(beamEnd + row.offsetX, minY);
			path.lineTo(beamEnd + row.offsetX, minY + row.score.halfLineSpacing);
			
		}else{
			// More direction 2 notes than direction 1: the line moves one bitmap height past maxY, and the
			// hooks turn back by halfLineSpacing.
			maxY += bitmapHeight;
			path.reset();
			beamStart = ((ScoreSymbol) notes.get(0)).x;
			beamEnd = ((ScoreSymbol) notes.get(notes.size() - 1)).x + NoteResources.noteHeadWidth ;
			beamSpan = beamEnd- beamStart;
			path.moveTo(beamStart+row.offsetX, maxY - row.score.halfLineSpacing);
			path.lineTo(beamStart+row.offsetX, maxY);
			path.lineTo(beamStart + row.offsetX+beamSpan/2 - bitmapWidth, maxY);
			path.moveTo(beamEnd + row.offsetX -(beamSpan/2 - bitmapWidth), maxY);
			path.lineTo(beamEnd + row.offsetX, maxY);
			path.lineTo(beamEnd +row.offsetX, maxY - row.score.halfLineSpacing);		
		}
		
		
		// The number is drawn after the bracket so it sits on top. Its top lies bitmapHeight / 2
		// above the line using integer division, so a height of 15 places it 7 above.
		canvas.drawPath(path, bracketPaint);
		// The bracket sits above the notes unless more notes have their stems down
		canvas.drawBitmap(bitmapUp, beamStart + beamSpan/2.0F - (float)(bitmapWidth/2) + row.offsetX, (untied || tiedNotes >= 0 ? minY : maxY) - bitmapHeight/2 , paint);
	}

	/**
	 * Same layout as drawTuplet, but drawn with bitmapDown.
	 */
	final void drawTupletHighlighted(Canvas canvas, Paint paint, Paint bracketPaint) {
		// Repeats drawTuplet's scan and branch choice line for line, so a layout change in one
		// must be copied to the other for the normal and highlighted marks to match.
		StaffRow row = ((ScoreSymbol) notes.get(0)).measure;
		float baseY = row.score.bottomLineY;

		float minY = baseY;
		float maxY = baseY;

		boolean untied = true;
		int tiedNotes = 0;
		boolean anyUnbeamed = false;
		for(Object noteElement: notes)
		{
			ScoreSymbol note = (ScoreSymbol) noteElement;
			switch (note.getStemDirection())
			{
			case 1:
				untied = false;
				tiedNotes++;
				minY = Math.min(minY, note.getStemEndY());
				break;
			default:
				minY = Math.min(minY, note.y);
				break;
			case 2:
				untied = false;
				maxY = Math.max(maxY, note.getStemEndY());
				tiedNotes--;
				break;
			}
			if (((ScoreSymbol) noteElement).getChordState() >= 0 && !((ScoreSymbol) noteElement).isBeamed())
			{
				anyUnbeamed = true;
			}
		}

		if(anyUnbeamed == false){
			ScoreSymbol firstNote = (ScoreSymbol) notes.get(0);
			ScoreSymbol lastNote = null;
			// Same fallback as drawTuplet: with no counted note, lastNote ends as notes.get(0).
			for(int i = notes.size()-1;i>=0;i--){
				lastNote = (ScoreSymbol) notes.get(i);
				if(lastNote.getChordState() >= 0){
					break;
				}
			}

			if(firstNote.getStemDirection() == 1){
				canvas.drawBitmap(bitmapDown,
						(firstNote.x + lastNote.x + NoteResources.noteHeadWidth)/ 2.0F - (float) (bitmapWidth / 2) + row.offsetX,
						(firstNote.getStemEndY() + lastNote.getStemEndY())/ 2.0F - 1.5F * (float)bitmapHeight, paint);
			}else{
				canvas.drawBitmap(bitmapDown,
						(firstNote.x + lastNote.x + NoteResources.noteHeadWidth)/ 2.0F - (float) (bitmapWidth / 2) + row.offsetX,
						(firstNote.getStemEndY() + lastNote.getStemEndY())/ 2.0F + 0.5F * (float)bitmapHeight , paint);
			}
			return;
		}
		
		float beamStart =0;
		float beamEnd =0;
		float beamSpan =0;
		if(untied){
			minY -= bitmapHeight;
			path.reset();
			beamStart = ((ScoreSymbol) notes.get(0)).x;
			beamEnd = ((ScoreSymbol) notes.get(notes.size() - 1)).x + NoteResources.noteHeadWidth ;
			beamSpan = beamEnd- beamStart;
			path.moveTo(beamStart + row.offsetX, minY + row.score.halfLineSpacing);
			path.lineTo(beamStart + row.offsetX, minY);
			
			path.lineTo(beamStart + row.offsetX+beamSpan/2 - bitmapWidth, minY);
			path.moveTo(beamEnd + row.offsetX -(beamSpan/2 - bitmapWidth), minY);
			path.lineTo(beamEnd + row.offsetX, minY);
			path.lineTo(beamEnd + row.offsetX, minY + row.score.halfLineSpacing);
					
		}else if(tiedNotes >=0){
			minY -= bitmapHeight;
			path.reset();
			beamStart = ((ScoreSymbol) notes.get(0)).x;
			beamEnd = ((ScoreSymbol) notes.get(notes.size() - 1)).x + NoteResources.noteHeadWidth ;
			beamSpan = beamEnd- beamStart;
			path.moveTo(beamStart + row.offsetX, minY + row.score.halfLineSpacing);
			path.lineTo(beamStart + row.offsetX, minY);
			
			path.lineTo(beamStart + row.offsetX+beamSpan/2 - bitmapWidth, minY);
			path.moveTo(beamEnd + row.offsetX -(beamSpan/2 - bitmapWidth), minY);
			path.lineTo(beamEnd + row.offsetX, minY);
			path.lineTo(beamEnd + row.offsetX, minY + row.score.halfLineSpacing);
			
		}else{
			maxY += bitmapHeight;
			path.reset();
			beamStart = ((ScoreSymbol) notes.get(0)).x;
			beamEnd = ((ScoreSymbol) notes.get(notes.size() - 1)).x + NoteResources.noteHeadWidth ;
			beamSpan = beamEnd- beamStart;
			path.moveTo(beamStart+row.offsetX, maxY - row.score.halfLineSpacing);
			path.lineTo(beamStart+row.offsetX, maxY);
			path.lineTo(beamStart + row.offsetX+beamSpan/2 - bitmapWidth, maxY);
			path.moveTo(beamEnd + row.offsetX -(beamSpan/2 - bitmapWidth), maxY);
			path.lineTo(beamEnd + row.offsetX, maxY);
			path.lineTo(beamEnd +row.offsetX, maxY - row.score.halfLineSpacing);		
		}
		
		
		canvas.drawPath(path, bracketPaint);
		// bitmapDown is placed with bitmapWidth and bitmapHeight, the sizes copied for the whole
		// triplet or quintuplet set.
		canvas.drawBitmap(bitmapDown, beamStart + beamSpan/2.0F - (float)(bitmapWidth/2) + row.offsetX, (untied || tiedNotes >= 0 ? minY : maxY) - bitmapHeight/2 , paint);
	}

	/**
	 * Alt layout uses staffSpacing * 2 as the starting height. It also uses getScoreStemEndY()/scoreY for
	 * vertical, scoreX for horizontal, and the alt head width, bitmap sizes and hook height.
	 */
	final void drawScoreTuplet(Canvas canvas, Paint paint, Paint bracketPaint) {
		StaffRow row = ((ScoreSymbol) notes.get(0)).measure;
		// Starting both trackers here means minY never exceeds this value and maxY never falls
		// below it; a staffSpacing of 12 gives 24.
		float baseY = row.score.staffSpacing * 2.0F;

		float minY = baseY;
		float maxY = baseY;
		boolean untied = true;
		int tiedNotes = 0;
		boolean anyUnbeamed = false;
		ScoreSymbol note;
		// The update clause runs after each body, so it tests the note just read. anyUnbeamed works
		// as in drawTuplet.
		for (Iterator iterator = notes.iterator(); iterator.hasNext(); anyUnbeamed |= note
				.getChordState() >= 0 && !note.isBeamed())
		{
			note = (ScoreSymbol) iterator.next();
			switch (note.getStemDirection())
			{
			case 1:
				untied = false;
				tiedNotes++;
				minY = Math.min(minY, note.getScoreStemEndY());
				break;
			default:
				minY = Math.min(minY, note.scoreY);
				break;
			case 2:
				untied = false;
				tiedNotes--;
				maxY = Math.max(maxY, note.getScoreStemEndY());
				break;
			}
		}

		// No unbeamed stemmed note: only the number bitmap is drawn, centred between the first and
		// last stemmed notes as in drawTuplet.
		if (anyUnbeamed == false) {
			ScoreSymbol firstNote = (ScoreSymbol) notes.get(0);
			ScoreSymbol lastNote = null;
			// Same backward search as drawTuplet, falling back to the first note when none is
			// counted.
			for(int j = notes.size() -1;j>=0;--j){
				lastNote = (ScoreSymbol) notes.get(j);
				if(lastNote.getChordState()>=0){
					break;
				}
			}
			if (firstNote.getStemDirection() == 1)
			{
				canvas.drawBitmap(bitmapAlt, (firstNote.scoreX
						+ lastNote.scoreX + NoteResources.altNoteHeadWidth) / 2.0F
						- (float) (altBitmapWidth / 2) + row.offsetX,(firstNote.getScoreStemEndY() + lastNote.getScoreStemEndY()) / 2.0F
								- (1.5F * (float) altBitmapHeight), paint);
			} else
			{
				canvas.drawBitmap(bitmapAlt, (firstNote.scoreX + lastNote.scoreX + NoteResources.altNoteHeadWidth)
						/ 2.0F - (float) (altBitmapWidth / 2) + row.offsetX, (firstNote.getScoreStemEndY() + lastNote.getScoreStemEndY()) / 2.0F
								+ (0.5F * (float) altBitmapHeight), paint);
			}
			return;
		}
		
		// Here beamSpan is local to each branch, so the number's position below recomputes it as
		// beamEnd - beamStart.
		float beamStart = 0.0F;
		float beamEnd = 0.0F;
		// The untied and net-direction-1 branches are identical: the line sits altBitmapHeight above
		// minY. The else branch places it altBitmapHeight past maxY, with hooks turned back.
		if (untied)
		{
			minY -= altBitmapHeight;
			path.reset();
			beamStart = ((ScoreSymbol) notes.get(0)).scoreX;
			beamEnd = ((ScoreSymbol) notes.get(notes.size() - 1)).scoreX + NoteResources.altNoteHeadWidth;
			float beamSpan = beamEnd - beamStart;
			// Hooks are halfStaffSpacing long, the alt counterpart of halfLineSpacing.
			path.moveTo(beamStart + row.offsetX, minY + row.score.halfStaffSpacing);
			path.lineTo(beamStart + row.offsetX, minY);
			path.lineTo(beamStart + row.offsetX + beamSpan / 2.0F - (float) altBitmapWidth, minY);
			path.moveTo(((beamEnd + row.offsetX) - (beamSpan / 2.0F - (float) altBitmapWidth)), minY);
			path.lineTo(beamEnd + row.offsetX, minY);
			path.lineTo(beamEnd + row.offsetX, minY + row.score.halfStaffSpacing);
		} else if (tiedNotes >= 0)
		{
			minY -= altBitmapHeight;
			path.reset();
			beamStart = ((ScoreSymbol) notes.get(0)).scoreX;
			beamEnd = ((ScoreSymbol) notes.get(notes.size() - 1)).scoreX + NoteResources.altNoteHeadWidth;
			float beamSpan = beamEnd - beamStart;
			path.moveTo(beamStart + row.offsetX, minY + row.score.halfStaffSpacing);
			path.lineTo(beamStart + row.offsetX, minY);
			path.lineTo(beamStart + row.offsetX + beamSpan / 2.0F - (float) altBitmapWidth, minY);
			path.moveTo(((beamEnd + row.offsetX) - (beamSpan / 2.0F - (float) altBitmapWidth)), minY);
			path.lineTo(beamEnd + row.offsetX, minY);
			path.lineTo(beamEnd + row.offsetX, minY + row.score.halfStaffSpacing);
		} else
		{
			maxY += altBitmapHeight;
			path.reset();
			beamStart = ((ScoreSymbol) notes.get(0)).scoreX;
			beamEnd = ((ScoreSymbol) notes.get(notes.size() - 1)).scoreX + NoteResources.altNoteHeadWidth;
			float beamSpan = beamEnd - beamStart;
			path.moveTo(beamStart + row.offsetX, maxY - row.score.halfStaffSpacing);
			path.lineTo(beamStart + row.offsetX, maxY);
			path.lineTo(beamStart + row.offsetX + beamSpan / 2.0F - (float) altBitmapWidth, maxY);
			path.moveTo(((beamEnd + row.offsetX) - (beamSpan / 2.0F - (float) altBitmapWidth)), maxY);
			path.lineTo(beamEnd + row.offsetX, maxY);
			path.lineTo(beamEnd + row.offsetX, maxY - row.score.halfStaffSpacing);
		}
		canvas.drawPath(path, bracketPaint);
		// altBitmapHeight / 2 is integer division, as in the other layout, so the bitmap's top
		// lies that many units above the chosen line.
		canvas.drawBitmap(bitmapAlt, (beamStart + (beamEnd - beamStart) / 2.0F - (float) (altBitmapWidth / 2)) + row.offsetX,
						(untied || tiedNotes >= 0 ? minY : maxY) - altBitmapHeight / 2, paint);
	}
	
	@Override
	public final Object clone(){
		BeamRenderer beam = null;
		try{
			// Object.clone copies every field shallowly, so the copy shares the bitmaps and copies
			// the counts and sizes; the two fields below are then replaced.
			beam = (BeamRenderer)super.clone();
			// A separate Path lets the copy reset and rebuild its bracket without disturbing the
			// original's.
			beam.path = new Path(path);
			// The list itself is copied but its ScoreSymbol elements are shared, so adding or
			// removing notes in one does not affect the other.
			beam.notes = (ArrayList)notes.clone();
		}catch(CloneNotSupportedException e){
			// Object.clone throws this only for classes that do not implement Cloneable, and this
			// class does implement it.
			return null;
		}
		return beam;
	}
}
