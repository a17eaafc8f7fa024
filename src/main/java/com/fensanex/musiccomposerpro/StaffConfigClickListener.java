/*
 * Handles the staff configuration buttons for the staff row selected in staffLayout. Up and down
 * move it with editor.moveStaff. When the staff's instrument has staff type 3, staffClefs links it
 * with a neighbour and both move together. Paste and visibility raise or lower the staff's key.
 * Delete asks for confirmation, cut and copy open the instrument list with request codes 2 and 1,
 * and cancel closes the panel.
 */
package com.fensanex.musiccomposerpro;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

final class StaffConfigClickListener implements View.OnClickListener {
	
	StaffConfigClickListener(EditActivity activity, LinearLayout layout) {
		editor = activity;
		staffLayout = layout;
	}

	private EditActivity editor;
	private final LinearLayout staffLayout;

	public final void onClick(View v) {
		// Step of a move: 2 when the neighbouring staff is of type 3, else 1
		int span = 2;
		// Set before the switch, so a click that changes nothing, such as up on the top staff,
		// still marks the score unsaved.
		EditActivity.unsaved = true;
		switch (v.getId()) {
			case R.id.cutcopypaste_up: {
				// The row's position in staffLayout is used as the staff index into the
				// scoreHandler arrays, so the layout order must match the staff order.
				int cursor = staffLayout.indexOfChild(editor.selectedView);
				// A staff not of type 3 moves alone, and nothing happens at the top row.
				if (NoteResources.instrumentStaffTypes[editor.scoreHandler.staffInstruments[cursor]] != 3) {
					if (cursor > 0) {
						int step = NoteResources.instrumentStaffTypes[editor.scoreHandler.staffInstruments[cursor - 1]] != 3 ? 1 : span;
						editor.moveStaff(staffLayout, cursor, step, true);
					}
					break;
				}
				// staffClefs 1 moves this staff together with the one below it. Value 2 moves
				// it together with the one above.
				if (editor.scoreHandler.staffClefs[cursor] == 1) {
					// The upper staff of a pair moves first, then its partner below, each by the
					// same span, so the pair stays adjacent.
					if (cursor > 0) {
						// span stays 2 only when the staff above the pair is also of type 3.
						if (NoteResources.instrumentStaffTypes[editor.scoreHandler.staffInstruments[cursor - 1]] != 3) {
							span = 1;
						}
						editor.moveStaff(staffLayout, cursor, span, true);
						editor.moveStaff(staffLayout, cursor + 1, span, true);
					}
					break;
				}
				// cursor > 1 makes sure the staff at cursor - 2 exists before it is read; the
				// upper partner at cursor - 1 moves first.
				if (editor.scoreHandler.staffClefs[cursor] == 2 && cursor > 1) {
					if (NoteResources.instrumentStaffTypes[editor.scoreHandler.staffInstruments[cursor - 2]] != 3) {
						span = 1;
					}
					editor.moveStaff(staffLayout, cursor - 1, span, true);
					editor.moveStaff(staffLayout, cursor, span, true);
				}
				break;
			}
			case R.id.cutcopypaste_down: {
				int cursor = staffLayout.indexOfChild(editor.selectedView);
				if (NoteResources.instrumentStaffTypes[editor.scoreHandler.staffInstruments[cursor]] != 3) {
					if (cursor < staffLayout.getChildCount() - 1) {
						int step = NoteResources.instrumentStaffTypes[editor.scoreHandler.staffInstruments[cursor + 1]] != 3 ? 1 : span;
						editor.moveStaff(staffLayout, cursor, step, false);
					}
					break;
				}
				// Moving down reverses the order: the lower staff at cursor + 1 moves before this
				// one, and cursor < count - 2 requires a staff below the pair.
				if (editor.scoreHandler.staffClefs[cursor] == 1) {
					if (cursor < staffLayout.getChildCount() - 2) {
						if (NoteResources.instrumentStaffTypes[editor.scoreHandler.staffInstruments[cursor + 2]] != 3) {
							span = 1;
						}
						editor.moveStaff(staffLayout, cursor + 1, span, false);
						editor.moveStaff(staffLayout, cursor, span, false);
					}
					break;
				}
				// Here this staff is the lower of the pair; it moves before its upper partner at
				// cursor - 1.
				if (editor.scoreHandler.staffClefs[cursor] == 2 && cursor < staffLayout.getChildCount() - 1) {
					if (NoteResources.instrumentStaffTypes[editor.scoreHandler.staffInstruments[cursor + 1]] != 3) {
						span = 1;
					}
					editor.moveStaff(staffLayout, cursor, span, false);
					editor.moveStaff(staffLayout, cursor - 1, span, false);
				}
				break;
			}
			case R.id.cutcopypaste_delete:
				editor.showWarningDialog();
				break;
			// The request code, 2 for cut and 1 for copy, is what tells the two apart when the
			// result comes back.
			case R.id.cutcopypaste_cut:
				editor.startActivityForResult(new Intent(editor, InstrumentListActivity.class), 2);
				break;
			case R.id.cutcopypaste_copy:
				editor.startActivityForResult(new Intent(editor, InstrumentListActivity.class), 1);
				break;
			case R.id.cutcopypaste_paste: {
				int index = staffLayout.indexOfChild(editor.selectedView);
				// staffKeys stays within -7..7. A change refreshes row 0's layout and the line
				// table and key signature for this staff, then copies the value to the item view.
				if (editor.scoreHandler.staffKeys[index] < 7) {
					editor.scoreHandler.staffKeys[index] ++;
					editor.scoreHandler.columns.get(0).refreshLayout();
					editor.scoreHandler.fillLineTable(index);
					editor.scoreHandler.applyKeySignature(index);
					StaffConfigItemView item = (StaffConfigItemView) editor.selectedView.findViewById(R.id.staff_config_item);
					item.keySignature = editor.scoreHandler.staffKeys[index];
				}
				// Redrawn even when the key was already at 7 and nothing changed.
				editor.selectedView.invalidate();
				break;
			}
			case R.id.cutcopypaste_visibility: {
				int index = staffLayout.indexOfChild(editor.selectedView);
				// Same refresh steps as raising the key, with -7 as the floor; for example, a key
				// of -7 stays -7.
				if (editor.scoreHandler.staffKeys[index] > -7) {
					editor.scoreHandler.staffKeys[index] --;
					editor.scoreHandler.columns.get(0).refreshLayout();
					editor.scoreHandler.fillLineTable(index);
					editor.scoreHandler.applyKeySignature(index);
					StaffConfigItemView item = (StaffConfigItemView) editor.selectedView.findViewById(R.id.staff_config_item);
					item.keySignature = editor.scoreHandler.staffKeys[index];
				}
				editor.selectedView.invalidate();
				break;
			}
			// Closes the panel; earlier changes are kept, since each button applied its change at
			// once.
			case R.id.cutcopypaste_cancel:
				editor.closeStaffConfig();
				break;
			default:
				break;
		}
	}
}
