package com.fensanex.musiccomposerpro;

import android.view.View;

/**
 * Routes taps on the twelve note-type buttons to EditActivity.applyNoteType, passing the matching
 * noteTypeN field, a type code and a fixed int.
 */
final class NoteTypeClickListener implements View.OnClickListener {
	NoteTypeClickListener(EditActivity activity) {
		this.activity = activity;
	}

	private EditActivity activity;

	@Override
	public final void onClick(View view) {
		// Type codes do not follow button order: note_type5 sends 1, note_type11 sends 7 and
		// note_type7 sends 9. Match by code, not position. Ids not listed do nothing.
		switch (view.getId()) {

		case R.id.note_type1:
			activity.applyNoteType(activity.noteType1, (byte) 3, 2130837542);
			break;

		case R.id.note_type2:
			activity.applyNoteType(activity.noteType2, (byte) 4, 2130837540);
			break;

		case R.id.note_type3:
			activity.applyNoteType(activity.noteType3, (byte) 5, 2130837538);
			break;

		case R.id.note_type4:
			activity.applyNoteType(activity.noteType4, (byte) 6, 2130837539);
			break;

		case R.id.note_type5:
			activity.applyNoteType(activity.noteType5, (byte) 1, 2130837549);
			break;

		case R.id.note_type6:
			activity.applyNoteType(activity.noteType6, (byte) 2, 2130837541);
			break;

		case R.id.note_type7:
			activity.applyNoteType(activity.noteType7, (byte) 9, 2130837547);
			break;

		case R.id.note_type8:
			activity.applyNoteType(activity.noteType8, (byte) 10, 2130837545);
			break;

		case R.id.note_type9:
			activity.applyNoteType(activity.noteType9, (byte) 11, 2130837543);
			break;

		case R.id.note_type10:
			activity.applyNoteType(activity.noteType10, (byte) 12, 2130837544);
			break;

		case R.id.note_type11:
			activity.applyNoteType(activity.noteType11, (byte) 7, 2130837548);
			break;

		case R.id.note_type12:
			activity.applyNoteType(activity.noteType12, (byte) 8, 2130837546);
			break;
		}
	}
}
