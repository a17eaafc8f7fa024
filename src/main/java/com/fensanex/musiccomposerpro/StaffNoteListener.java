/*
 * Carries one dialog choice into both the row views in container and the scoreHandler arrays,
 * using position as the index for both. Each branch updates the labels, staffInstruments and the
 * clefs through setStaffClef; when a clef changed, it regroups beams and recalculates every
 * column. The inserting branches also inflate a row, wire it to activity.staffItemClickListener
 * and call insertStaffRow. A refused choice shows a toast and returns early, skipping the final
 * bracket marking and redraw.
 */
package com.fensanex.musiccomposerpro;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Applies an instrument chosen from the dialog to the row at position. Label 1 marks the first row of a
 * pair and label 2 the second. singleChoiceIndex 0 inserts a new second row after it, 1 pairs with the
 * existing next row, 2 inserts a new first row before it, and 3 pairs with the previous row.
 */
final class StaffNoteListener implements DialogInterface.OnClickListener {
	private EditActivity activity;
	/**
	 * Index of the selected row in container and in the scoreHandler arrays; it is final, so later
	 * insertions do not update it.
	 */
	private final int position;
	private final int instrument;
	private final LinearLayout container;

	StaffNoteListener(EditActivity activity, int instrument, int position,
			LinearLayout container) {
		this.activity = activity;
		this.instrument = instrument;
		this.position = position;
		this.container = container;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The selected row keeps its name label and becomes the first row of the pair. The new row
		// takes clef 2 and the selected row's key signature, and its name label is left as
		// inflated.
		if (activity.singleChoiceIndex == 0) {
			((TextView) activity.selectedView.findViewById(R.id.instrument_label))
					.setText(NoteResources.instrumentNames[instrument]);
			activity.scoreHandler.staffInstruments[position] = (byte) instrument;
			StaffConfigItemView clickedItem = (StaffConfigItemView) activity.selectedView
					.findViewById(R.id.staff_config_item);
			clickedItem.setLabel((byte) 1);
			// Rows are regrouped and recalculated, and the view state is changed, only when
			// setStaffClef reports a change.
			if (activity.scoreHandler.setStaffClef(position, (byte) 1)) {
				clickedItem.setState((byte) 1, clickedItem.keySignature);
				for (StaffRow row : activity.scoreHandler.columns) {
					row.regroupBeams();
					row.recalculate(false);
				}
			}
			activity.selectedView.invalidate();
			
			// Inflated without a parent, then added at position + 1 so it sits directly below the
			// selected row.
			View newRow = activity.getLayoutInflater().inflate(
					R.layout.staff_item, null);
			StaffConfigItemView staffItem = (StaffConfigItemView) newRow
					.findViewById(R.id.staff_config_item);
			staffItem.setLabel((byte) 2);
			staffItem.setState((byte) 2, clickedItem.keySignature);
			container.addView(newRow, position + 1);
			// Each of the three tappable children gets the activity's shared click listener.
			newRow.findViewById(R.id.instrument_label).setOnClickListener(
					activity.staffItemClickListener);
			newRow.findViewById(R.id.staff_config_item).setOnClickListener(
					activity.staffItemClickListener);
			newRow.findViewById(R.id.instrument_visibility).setOnClickListener(
					activity.staffItemClickListener);
			
			// The instrument is written after insertStaffRow, at the same index that call
			// received.
			activity.insertStaffRow(position + 1, instrument, 2);
			activity.scoreHandler.staffInstruments[position+1] = (byte) instrument;
			newRow.invalidate();
		} else if (activity.singleChoiceIndex == 1) {
			// a following item is needed to pair with
			if (position == container.getChildCount() - 1) {
				Toast.makeText(
						activity,
						R.string.unable_to_expand_note,
						Toast.LENGTH_LONG).show();
				return;
			} else {
				// Refused when the next row's instrument already has staff type 3, leaving both
				// rows unchanged.
				if (NoteResources.instrumentStaffTypes[activity.scoreHandler.staffInstruments[position + 1]] == 3) {
					Toast.makeText(activity,
							R.string.unable_to_expand_beyond_sixteenth_note,
							Toast.LENGTH_LONG).show();
					return;

				} else {
					((TextView) activity.selectedView.findViewById(R.id.instrument_label))
							.setText(NoteResources.instrumentNames[instrument]);
					activity.scoreHandler.staffInstruments[position] = (byte) instrument;
					StaffConfigItemView clickedItem = (StaffConfigItemView) activity.selectedView
							.findViewById(R.id.staff_config_item);
					clickedItem.setLabel((byte) 1);
					// Set by either setStaffClef call, so beams are regrouped and columns
					// recalculated at most once for both rows.
					boolean restructureNotes = false;
					if (activity.scoreHandler.setStaffClef(position, (byte) 1)) {
						clickedItem.setState((byte) 1, clickedItem.keySignature);
						restructureNotes = true;
					}
					activity.selectedView.invalidate();
					
					View otherRow = container.getChildAt(position + 1);
					TextView otherLabel = (TextView) otherRow.findViewById(R.id.instrument_label);
					
					// Only the first row of a pair shows the instrument label.
					otherLabel.setText("");
					// The next row takes this instrument too and becomes the second row of the
					// pair.
					activity.scoreHandler.staffInstruments[position+1] = (byte) instrument;
					StaffConfigItemView otherItem = (StaffConfigItemView) otherRow
							.findViewById(R.id.staff_config_item);
					otherItem.setLabel((byte) 2);
					if (activity.scoreHandler.setStaffClef(position + 1,
							(byte) 2)) {
						otherItem.setState((byte) 2, otherItem.keySignature);
						restructureNotes = true;
					}
					otherRow.invalidate();
					if (restructureNotes) {
						for (StaffRow row : activity.scoreHandler.columns) {
							row.regroupBeams();
							row.recalculate(false);
						}
					}
				}
			}
		} else if (activity.singleChoiceIndex == 2) {
			((TextView) activity.selectedView.findViewById(R.id.instrument_label))
			.setText("");
			// Mirror of choice 0: the selected row becomes the second row of a pair and loses its
			// name label. The new first row is inserted in front of it, which moves the selected
			// row to position + 1.
			activity.scoreHandler.staffInstruments[position] = (byte) instrument;
			
			StaffConfigItemView clickedItem = (StaffConfigItemView) activity.selectedView
					.findViewById(R.id.staff_config_item);
			clickedItem.setLabel((byte) 2);
			if (activity.scoreHandler.setStaffClef(position, (byte) 2)) {
				clickedItem.setState((byte) 2, clickedItem.keySignature);
				for (StaffRow row : activity.scoreHandler.columns) {
					row.regroupBeams();
					row.recalculate(false);
				}
			}
			activity.selectedView.invalidate();
			
			View newRow = activity.getLayoutInflater().inflate(
					R.layout.staff_item, null);
			((TextView)newRow.findViewById(R.id.instrument_label)).setText(NoteResources.instrumentNames[instrument]);
			StaffConfigItemView staffItem = (StaffConfigItemView) newRow
					.findViewById(R.id.staff_config_item);
			staffItem.setLabel((byte) 1);
			staffItem.setState((byte) 1, clickedItem.keySignature);
			// Inserted at position, so the selected row now sits one index later in container.
			container.addView(newRow, position);
			newRow.findViewById(R.id.instrument_label).setOnClickListener(
					activity.staffItemClickListener);
			newRow.findViewById(R.id.staff_config_item).setOnClickListener(
					activity.staffItemClickListener);
			newRow.findViewById(R.id.instrument_visibility).setOnClickListener(
					activity.staffItemClickListener);
			
			// The instrument is written after insertStaffRow, at the index passed to it, which in
			// container now belongs to the new first row.
			activity.insertStaffRow(position, instrument, 1);
			activity.scoreHandler.staffInstruments[position] = (byte) instrument;
			newRow.invalidate();
		} else if (activity.singleChoiceIndex == 3) {
			// The first row has no previous row to pair with.
			if (position == 0) {
				Toast.makeText(
						activity,
						R.string.unable_to_expand_note_backward,
						Toast.LENGTH_LONG).show();
				return;
			} else {
				// Refused when the previous row's instrument already has staff type 3.
				if (NoteResources.instrumentStaffTypes[activity.scoreHandler.staffInstruments[position - 1]] == 3) {
					Toast.makeText(activity,
							R.string.unable_to_expand_beyond_sixteenth_note_backward,
							Toast.LENGTH_LONG).show();
					return;

				} else {
					((TextView) activity.selectedView.findViewById(R.id.instrument_label))
							.setText("");
					activity.scoreHandler.staffInstruments[position] = (byte) instrument;
					boolean restructureNotes = false;
					StaffConfigItemView clickedItem = (StaffConfigItemView) activity.selectedView.findViewById(R.id.staff_config_item);
					clickedItem.setLabel((byte) 2);
					if (activity.scoreHandler.setStaffClef(position, (byte) 2)) {
						clickedItem.setState((byte) 2, clickedItem.keySignature);
						restructureNotes = true;
					}
					activity.selectedView.invalidate();
					
					// The previous row becomes the first row of the pair and shows the instrument
					// name.
					View otherRow = container.getChildAt(position - 1);
					((TextView) otherRow
							.findViewById(R.id.instrument_label))
							.setText(NoteResources.instrumentNames[instrument]);
					activity.scoreHandler.staffInstruments[position - 1] = (byte) instrument;
					StaffConfigItemView otherItem = (StaffConfigItemView) otherRow.findViewById(R.id.staff_config_item);
					otherItem.setLabel((byte) 1);
					if (activity.scoreHandler.setStaffClef(position - 1,
							(byte) 1)) {
						otherItem.setState((byte) 1, otherItem.keySignature);
						restructureNotes = true;
					}
					otherRow.invalidate();
					if (restructureNotes) {
						for (StaffRow row : activity.scoreHandler.columns) {
							row.regroupBeams();
							row.recalculate(false);
						}
					}
				}
			}
		}
		// Reached by every branch that does not return early, including a singleChoiceIndex
		// outside 0 to 3, which changes nothing else.
		activity.scoreHandler.markBracketGroups();
		activity.scoreView.invalidate();
	}
}
