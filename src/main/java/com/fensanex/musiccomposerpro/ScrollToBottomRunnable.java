/*
 * Scrolls the activity's scrollView to its bottom when it runs.
 */
package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Posted by addNote, so it runs once the new row is in itemContainer: scrolls it into view.
 */
final class ScrollToBottomRunnable implements Runnable
{
	private CreateActivity activity;

	ScrollToBottomRunnable(CreateActivity activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		// FOCUS_DOWN scrolls to the end, where addNote appends rows.
		activity.scrollView.fullScroll(View.FOCUS_DOWN);
	}
}
