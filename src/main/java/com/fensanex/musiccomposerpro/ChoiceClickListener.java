/*
 * Stores the index of the tapped item of a single-choice dialog in the editor's singleChoiceIndex,
 * replacing any earlier pick.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;

final class ChoiceClickListener implements DialogInterface.OnClickListener {

	private EditActivity editor;
	
	ChoiceClickListener(EditActivity activity) {
		editor = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		editor.singleChoiceIndex = which;
	}
}
