/*
 * Draws one staff row preview from state that callers set through setState and setLabel before
 * invalidating the view. onMeasure caches the view size and the y of the top staff line. onDraw
 * then combines those with shared sizes and bitmaps from NoteResources to draw the lines, the clef
 * image, the key signature and the label. The text size and the label space come from the owning
 * EditActivity's screen height. The selection frame appears when EditActivity.selectedView is this
 * view's parent, which StaffItemClickListener sets.
 */
package com.fensanex.musiccomposerpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preview of one staff row. It draws five staff lines, an image chosen by clef, the
 * key-signature accidentals, an optional "1"/"2" label and a selection frame.
 */
public class StaffConfigItemView extends View {
	
	/**
	 * Clefs 1, 2 and 4 each have an image and a key signature layout; any other value draws only
	 * the lines.
	 */
	private byte clef;
	private EditActivity activity;
	/**
	 * 0 draws no label and uses full-width lines; 1 or 2 draws that digit; any other value draws
	 * no digit but still shortens the lines.
	 */
	private byte labelIndex;
	/**
	 * Signed count of accidentals, read directly by StaffNoteListener when it copies the value to
	 * a paired row. Only nonzero values from -7 to 7 draw accidentals, and only for clefs 1, 2 and
	 * 4.
	 */
	byte keySignature;
	private int measuredHeight;
	private int measuredWidth;
	/**
	 * Y of the top staff line, recomputed on each measure pass.
	 */
	private float lineOffset;
	private Paint textPaint, linePaint;
	
	public StaffConfigItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be the EditActivity, since its scoreHandler and selectedView are read
		// here and in onDraw; any other context fails this cast.
		activity = (EditActivity) context;
		
		linePaint= new Paint();
		linePaint.setColor(Color.CYAN);
		linePaint.setStrokeWidth(4f);
		
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		// 2.5/40 of the screen height is one sixteenth, so a screen 1280 pixels tall gives
		// 80-pixel text; the same length reserves the label space in onDraw.
		textPaint.setTextSize(2.5f*activity.scoreHandler.screenHeight/40f);
	}

	final void setState(byte clef, byte accidental) {
		this.clef = clef;
		this.keySignature = accidental;
	}
	
	final void setLabel(byte kind){
		this.labelIndex = kind;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredHeight = getMeasuredHeight();
		measuredWidth = getMeasuredWidth();
		// Centers the five lines on the view: the top line sits two gaps above the middle, so with
		// a height of 200 and a gap of 20 the lines fall at 60, 80, 100, 120 and 140.
		lineOffset = measuredHeight / 2f - NoteResources.lineGap * 2;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float drawX = NoteResources.margin; 
		float drawY;
		float endX;
		
		// With a label, the lines end one text size earlier, leaving a free column where the digit
		// is drawn.
		if(labelIndex==0)
			endX = measuredWidth-NoteResources.margin;
		else
			endX = measuredWidth-NoteResources.margin-2.5f*activity.scoreHandler.screenHeight/40f;
		
		canvas.drawLine(drawX, lineOffset, endX, lineOffset, NoteResources.staffLinePaint);
		canvas.drawLine(drawX, lineOffset + NoteResources.lineGap, endX, lineOffset + NoteResources.lineGap, NoteResources.staffLinePaint);
		canvas.drawLine(drawX, lineOffset + NoteResources.lineGap * 2, endX, lineOffset + NoteResources.lineGap * 2, NoteResources.staffLinePaint);
		canvas.drawLine(drawX, lineOffset + NoteResources.lineGap * 3, endX, lineOffset + NoteResources.lineGap * 3, NoteResources.staffLinePaint);
		canvas.drawLine(drawX, lineOffset + NoteResources.lineGap * 4, endX, lineOffset + NoteResources.lineGap * 4, NoteResources.staffLinePaint);
		
		drawX = NoteResources.margin*2;
		// A clef other than 1, 2 or 4 draws no image and no accidentals, and drawX stays at
		// twice the margin.
		if (clef == 1) {
			// Only the treble image starts above the top line, by one and a half gaps; the other
			// two images start on it.
			drawY = lineOffset - NoteResources.lineGap * 1.5f;
			canvas.drawBitmap(NoteResources.previewTrebleClef, drawX, drawY, null);
			// After an image, drawX moves past it plus one margin, so the accidentals start to the
			// right of the clef.
			drawX += NoteResources.previewTrebleClefWidth + NoteResources.margin;
		} else if (clef == 4) {
			drawY = lineOffset;
			canvas.drawBitmap(NoteResources.previewAltoClef, drawX, drawY, null);
			drawX += NoteResources.previewAltoClefWidth + NoteResources.margin;
		} else if (clef == 2) {
			drawY = lineOffset;
			canvas.drawBitmap(NoteResources.previewBassClef, drawX, drawY, null);
			drawX += NoteResources.previewBassClefWidth + NoteResources.margin;
		}
		// key signature: positive values are sharps, negative values are flats
		switch (clef) {
		case 4:
			// The kth symbol sits at drawX + (width + spacing) * (k - 1); only the vertical
			// offsets differ between clefs.
			if (keySignature > 0) {
				// Cases fall through, so entering at n draws symbols n down to 1. A value of 3
				// draws the third, second and first sharps at 2, 1 and 0 steps from drawX. Values
				// of 0, or above 7, match nothing and draw no symbols.
				switch (keySignature) {
				case 7:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 6, lineOffset + NoteResources.lineGap, null);
				case 6:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 5, lineOffset - NoteResources.lineGap / 2f, null);
				case 5:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 4, lineOffset + NoteResources.lineGap * 3 / 2f, null);
				case 4:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 3, lineOffset, null);
				case 3:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 2, lineOffset - NoteResources.lineGap * 3 / 2f, null);
				case 2:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing), lineOffset + NoteResources.lineGap / 2f, null);
				case 1:
					canvas.drawBitmap(NoteResources.sharpImage, drawX, lineOffset - NoteResources.lineGap, null);
				}
			} else if (keySignature < 0) {
				// Negation makes the flat count positive, so -2 enters case 2 and draws two flats
				// by the same fall-through.
				switch (-keySignature) {
				case 7:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 6, lineOffset + NoteResources.lineGap * 2.4f, null);
				case 6:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 5, lineOffset + NoteResources.lineGap * 0.4f, null);
				case 5:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 4, lineOffset + NoteResources.lineGap * 1.9f, null);
				case 4:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 3, lineOffset - NoteResources.lineGap * 0.1f, null);
				case 3:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 2, lineOffset + NoteResources.lineGap * 1.4f, null);
				case 2:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 1, lineOffset - NoteResources.lineGap * 0.6f, null);
				case 1:
					canvas.drawBitmap(NoteResources.flatImage, drawX, lineOffset + NoteResources.lineGap * 0.9f, null);
				}
			}
			break;
		// Same layout as above, with vertical offsets specific to this clef.
		case 2:
			// Every offset here is the clef 1 offset plus one full gap: the first sharp sits at
			// -0.5 gap against -1.5, and the first flat at 1.4 against 0.4.
			if (keySignature > 0) {
				switch (keySignature) {
				case 7:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 6, lineOffset + NoteResources.lineGap * 3f / 2f, null);
				case 6:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 5, lineOffset, null);
				case 5:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 4, lineOffset + NoteResources.lineGap * 2, null);
				case 4:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 3, lineOffset + NoteResources.lineGap / 2f, null);
				case 3:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 2, lineOffset - NoteResources.lineGap, null);
				case 2:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing), lineOffset + NoteResources.lineGap, null);
				case 1:
					canvas.drawBitmap(NoteResources.sharpImage, drawX, lineOffset - NoteResources.lineGap / 2f, null);
				}
			} else if (keySignature < 0) {
				switch (-keySignature) {
				case 7:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 6, lineOffset + NoteResources.lineGap * 2.9f, null);
				case 6:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 5, lineOffset + NoteResources.lineGap * 0.9f, null);
				case 5:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 4, lineOffset + NoteResources.lineGap * 2.4f, null);
				case 4:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 3, lineOffset + NoteResources.lineGap * 0.4f, null);
				case 3:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 2, lineOffset + NoteResources.lineGap * 1.9f, null);
				case 2:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 1, lineOffset - NoteResources.lineGap * 0.1f, null);
				case 1:
					canvas.drawBitmap(NoteResources.flatImage, drawX, lineOffset + NoteResources.lineGap * 1.4f, null);
				}
			}
			break;
		case 1:
			// Offsets are in gaps from the top line, with negative values above it. Here the first
			// sharp sits at -1.5 and the first flat at 0.4, and the other two clefs add a constant
			// to these offsets.
			if (keySignature > 0) {
				switch (keySignature) {
				case 7:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 6, lineOffset + NoteResources.lineGap / 2, null);
				case 6:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 5, lineOffset - NoteResources.lineGap, null);
				case 5:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 4, lineOffset + NoteResources.lineGap, null);
				case 4:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 3, lineOffset - NoteResources.lineGap / 2, null);
				case 3:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing) * 2, lineOffset - NoteResources.lineGap * 2, null);
				case 2:
					canvas.drawBitmap(NoteResources.sharpImage, drawX + (NoteResources.sharpWidth +
							NoteResources.sharpSpacing), lineOffset, null);
				case 1:
					canvas.drawBitmap(NoteResources.sharpImage, drawX, lineOffset - NoteResources.lineGap * 1.5f, null);
				}
			} else if (keySignature < 0) {
				switch (-keySignature) {
				case 7:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 6, lineOffset + NoteResources.lineGap * 1.9f, null);
				case 6:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 5, lineOffset - NoteResources.lineGap * 0.1f, null);
				case 5:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 4, lineOffset + NoteResources.lineGap * 1.4f, null);
				case 4:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 3, lineOffset - NoteResources.lineGap * 0.6f, null);
				case 3:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 2, lineOffset + NoteResources.lineGap * 0.9f, null);
				case 2:
					canvas.drawBitmap(NoteResources.flatImage, drawX + (NoteResources.flatWidth +
							NoteResources.flatSpacing) * 1, lineOffset - NoteResources.lineGap * 1.1f, null);
				case 1:
					canvas.drawBitmap(NoteResources.flatImage, drawX, lineOffset + NoteResources.lineGap * 0.4f, null);
				}
			}
			break;
		}
		// The digit starts one text size from the right edge, inside the space kept free above.
		// Its baseline is (height + 2/3 of the text size) / 2, so a height of 200 and a text size
		// of 80 give about 126.7; this lowers the baseline by a third of the text size so the
		// digit sits near the vertical middle.
		if(labelIndex==1)
			canvas.drawText("1",measuredWidth-2.5f*activity.scoreHandler.screenHeight/40f, 
					(measuredHeight+2.5f*activity.scoreHandler.screenHeight/40f*2/3)/2, textPaint);
		else if(labelIndex==2)
			canvas.drawText("2", measuredWidth-2.5f*activity.scoreHandler.screenHeight/40f, 
					(measuredHeight+2.5f*activity.scoreHandler.screenHeight/40f*2/3)/2, textPaint);
		
		// The check compares against the parent because selectedView holds the whole row, not this
		// preview. The frame is inset by half a margin on each side.
		if(activity.selectedView==this.getParent()){
			canvas.drawRect(NoteResources.margin/2, NoteResources.margin/2, 
					measuredWidth-NoteResources.margin/2, measuredHeight-NoteResources.margin/2, 
					NoteResources.selectionPaint);
		}
	}
}
