/*
 * Click handler for one row's delete button, holding the row it removes and the activity whose
 * lists it updates.
 */
package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Undoes one addNote: removes its row from itemContainer and the entry at the same index from
 * selectedNotes, which addNote fills in step.
 */
final class RemoveNoteListener implements View.OnClickListener
{
	private CreateActivity activity;
	private View row;

	RemoveNoteListener(CreateActivity activity, View row)
	{
		this.activity = activity;
		this.row = row;
	}

	public final void onClick(View v)
	{
		// The index is read before removeView, because the row is no longer a child afterwards.
		// remove(int) then drops the entry at that position, not a matching Byte value.
		int index = activity.itemContainer.indexOfChild(row);
		activity.itemContainer.removeView(row);
		activity.selectedNotes.remove(index);
		activity.noteCount--;
	}
}
