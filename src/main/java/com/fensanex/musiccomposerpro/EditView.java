package com.fensanex.musiccomposerpro;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drawing and touch handling are passed straight to activity.scoreHandler. scoreHandler must be set
 * before the first draw or touch.
 */
public class EditView extends View {

    private EditActivity activity;
    
    /**
     * The context must be an EditActivity, or this cast throws during inflation.
     */
    public EditView(Context context, AttributeSet attr) {
        super(context, attr);
        this.activity = (EditActivity) context;
    }

    protected void onDraw(Canvas canvas) {
    	activity.scoreHandler.drawScore(canvas);
    }

    public boolean onTouchEvent(MotionEvent event) {
    	return activity.scoreHandler.onTouchEvent(event);
    }
}
