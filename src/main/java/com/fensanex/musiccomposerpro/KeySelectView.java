/*
 * Staff preview whose look depends only on accidentalCount, beats and beatType, with sizes and
 * bitmaps from NoteResources. onMeasure must run before onDraw, because onDraw reads the width and
 * lineTop it stores.
 */
package com.fensanex.musiccomposerpro;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a five-line staff with a clef, a key signature and a time signature. A positive
 * accidentalCount draws sharps and a negative one draws flats; CreateActivity keeps it within
 * -7..7.
 */
public class KeySelectView extends View {

    /**
     * These defaults draw a signature with no accidentals and a 4/4 time.
     */
    byte accidentalCount = 0;
    byte beats = 4;
    byte beatType = 4;

    /**
     * viewWidth, viewHeight and lineTop are set only in onMeasure. Until then they are zero.
     */
    private float lineTop;
    private int viewWidth;
    private int viewHeight;

    public KeySelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
    	
        // Staff lines run from marginX to marginX short of the right edge.
        final float left = NoteResources.marginX;
        final float right = viewWidth - NoteResources.marginX;
    	
    	canvas.drawLine(left, lineTop, right,
    			lineTop, NoteResources.linePaint);
    	canvas.drawLine(left, lineTop + NoteResources.lineSpacing, right,
    			lineTop + NoteResources.lineSpacing, NoteResources.linePaint);
    	canvas.drawLine(left, lineTop + NoteResources.lineSpacing * 2, right,
    			lineTop + NoteResources.lineSpacing * 2, NoteResources.linePaint);
    	canvas.drawLine(left, lineTop + NoteResources.lineSpacing * 3, right,
    			lineTop + NoteResources.lineSpacing * 3, NoteResources.linePaint);
    	canvas.drawLine(left, lineTop + NoteResources.lineSpacing * 4, right,
    			lineTop + NoteResources.lineSpacing * 4, NoteResources.linePaint);
    	
        // x moves left to right: the clef starts at 2 * marginX, then comes the key signature,
        // then the time signature.
        float x = NoteResources.marginX * 2;
    	// The clef's top sits 1.5 line spaces above the top line.
    	canvas.drawBitmap(NoteResources.clefBitmap, x, lineTop - NoteResources.lineSpacing * 1.5f, null);
    	x += NoteResources.clefWidth + NoteResources.marginX;
    	
    	if (accidentalCount > 0) {
    		// There are no breaks, so cases fall through. A count of 3 draws sharps 3, 2 and 1,
    		// each at x plus (its position minus 1) times (sharpWidth + sharpGap), at its own
    		// height.
    		switch (accidentalCount) {
    			case 7:
    				canvas.drawBitmap(NoteResources.sharpBitmap, x + 6 * (NoteResources.sharpWidth + NoteResources.sharpGap),
    						lineTop + NoteResources.lineSpacing / 2, null);
    			case 6:
    				canvas.drawBitmap(NoteResources.sharpBitmap, x + 5 * (NoteResources.sharpWidth + NoteResources.sharpGap),
    						lineTop - NoteResources.lineSpacing, null);
    			case 5:
    				canvas.drawBitmap(NoteResources.sharpBitmap, x + 4 * (NoteResources.sharpWidth + NoteResources.sharpGap),
    						lineTop + NoteResources.lineSpacing, null);
    			case 4:
    				canvas.drawBitmap(NoteResources.sharpBitmap, x + 3 * (NoteResources.sharpWidth + NoteResources.sharpGap),
    						lineTop - NoteResources.lineSpacing / 2, null);
    			case 3:
    				canvas.drawBitmap(NoteResources.sharpBitmap, x + 2 * (NoteResources.sharpWidth + NoteResources.sharpGap),
    						lineTop - (NoteResources.lineSpacing << 1), null);
    			case 2:
    				canvas.drawBitmap(NoteResources.sharpBitmap, x + 1 * (NoteResources.sharpWidth + NoteResources.sharpGap),
    						lineTop, null);
    			case 1:
    				canvas.drawBitmap(NoteResources.sharpBitmap, x,
    						lineTop - NoteResources.lineSpacing * 1.5f, null);
    		}
    		// x moves past all the sharps plus one line space. With count 3, sharpWidth 10,
    		// sharpGap 2 and lineSpacing 8, x grows by 3 * 12 + 8 = 44.
    		x += accidentalCount * (NoteResources.sharpWidth + NoteResources.sharpGap) + NoteResources.lineSpacing;
    	} else if (accidentalCount < 0) {
    		// The count is negated so -3 selects case 3, and the same fall-through draws flats 3,
    		// 2 and 1.
    		switch (-accidentalCount) {
    			case 7:
    				canvas.drawBitmap(NoteResources.flatBitmap, x + 6 * (NoteResources.flatWidth + NoteResources.flatGap),
    						lineTop + NoteResources.lineSpacing * 1.9f, null);
    			case 6:
    				canvas.drawBitmap(NoteResources.flatBitmap, x + 5 * (NoteResources.flatWidth + NoteResources.flatGap),
    						lineTop - NoteResources.lineSpacing * .1f, null);
    			case 5:
    				canvas.drawBitmap(NoteResources.flatBitmap, x + 4 * (NoteResources.flatWidth + NoteResources.flatGap),
    						lineTop + NoteResources.lineSpacing * 1.4f, null);
    			case 4:
    				canvas.drawBitmap(NoteResources.flatBitmap, x + 3 * (NoteResources.flatWidth + NoteResources.flatGap),
    						lineTop - NoteResources.lineSpacing * .6f, null);
    			case 3:
    				canvas.drawBitmap(NoteResources.flatBitmap, x + 2 * (NoteResources.flatWidth + NoteResources.flatGap),
    						lineTop + NoteResources.lineSpacing * .9f, null);
    			case 2:
    				canvas.drawBitmap(NoteResources.flatBitmap, x + 1 * (NoteResources.flatWidth + NoteResources.flatGap),
    						lineTop - NoteResources.lineSpacing * 1.1f, null);
    			case 1:
    				canvas.drawBitmap(NoteResources.flatBitmap, x,
    						lineTop + NoteResources.lineSpacing * .4f, null);
    		}
    		// Same advance as for sharps, using the flat width and gap.
    		x += -accidentalCount * (NoteResources.flatWidth + NoteResources.flatGap) + NoteResources.lineSpacing;
    	}
    	
    	// beats values without a case here, such as 8 or 10, draw nothing.
    	switch (beats) {
    		case 1:
    			canvas.drawBitmap(NoteResources.previewDigit1, x, lineTop, null);
    			break;
    		case 2:
    			canvas.drawBitmap(NoteResources.previewDigit2, x, lineTop, null);
    			break;
    		case 3:
    			canvas.drawBitmap(NoteResources.previewDigit3, x, lineTop, null);
    			break;
    		case 4:
    			canvas.drawBitmap(NoteResources.previewDigit4, x, lineTop, null);
    			break;
    		case 5:
    			canvas.drawBitmap(NoteResources.previewDigit5, x, lineTop, null);
    			break;
    		case 6:
    			canvas.drawBitmap(NoteResources.previewDigit6, x, lineTop, null);
    			break;
    		case 7:
    			canvas.drawBitmap(NoteResources.previewDigit7, x, lineTop, null);
    			break;
    		case 9:
    			canvas.drawBitmap(NoteResources.previewDigit9, x, lineTop, null);
    			break;
    		case 11:
    			canvas.drawBitmap(NoteResources.previewDigit11, x, lineTop, null);
    			break;
    		case 12:
    			canvas.drawBitmap(NoteResources.previewDigit12, x, lineTop, null);
    			break;
    	}
    	
    	// Only 2, 4 and 8 draw. The beatType digit shares x with the beats digit and sits two line
    	// spaces lower.
    	switch (beatType) {
    		case 2:
    			canvas.drawBitmap(NoteResources.previewDigit2, x, lineTop + NoteResources.lineSpacing * 2, null);
    			break;
    		case 4:
    			canvas.drawBitmap(NoteResources.previewDigit4, x, lineTop + NoteResources.lineSpacing * 2, null);
    			break;
    		case 8:
    			canvas.drawBitmap(NoteResources.previewDigit8, x, lineTop + NoteResources.lineSpacing * 2, null);
    			break;
    	}
    }
    
    /**
     * Measured sizes are read only after super.onMeasure has set them. lineTop centres the four
     * line spaces of the staff: height 200 with lineSpacing 10 gives lineTop 80 and lines from 80
     * to 120 around 100.
     */
    protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        lineTop = viewHeight / 2f - NoteResources.lineSpacing * 2;
    }
}
