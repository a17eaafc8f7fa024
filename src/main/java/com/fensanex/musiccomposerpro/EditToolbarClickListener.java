package com.fensanex.musiccomposerpro;

import android.view.View;
import android.widget.ImageView;

/**
 * One click handler for the whole edit toolbar; it dispatches on view id and redraws the score
 * after each change.
 */
final class EditToolbarClickListener implements View.OnClickListener {
	
	private EditActivity activity;

	EditToolbarClickListener(EditActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		
			// Delete button handler
			// Remove the selected row from the score
			case R.id.toolbar_button1:
				activity.columnToolbar.startAnimation(activity.hideAnimation);
				activity.columnToolbar.setVisibility(View.INVISIBLE);
				if (activity.scoreHandler.selectedColumn != null) {
					for (int c=0; c < activity.scoreHandler.voiceCount; c++) {
						// Take the row's widths out of the row totals and total width before
						// removing it; nothing happens when no row is selected.
						activity.scoreHandler.rowTotals[c] -= activity.scoreHandler.selectedColumn.partWidths[c];
					}
					activity.scoreHandler.totalWidth -= activity.scoreHandler.selectedColumn.scoreWidth;
					activity.scoreHandler.removeColumn(activity.scoreHandler.selectedColumn);
					activity.scoreView.invalidate();
				}
				return;
			
			// Apply button handler
			// Remove the edit panel from the view and apply the changes
			case R.id.toolbar_button2:
				activity.scoreHandler.applyEdit();
				activity.columnToolbar.startAnimation(activity.hideAnimation);
				activity.columnToolbar.setVisibility(View.INVISIBLE);
				activity.scoreView.invalidate();
				return;
			
			case R.id.toolbar_button3:
				// hideAllScrollViews runs before undo; the view is redrawn only when undo reports a
				// change.
				activity.hideAllScrollViews();
				if (UndoHistory.undo(activity.scoreHandler)) {
					activity.scoreView.invalidate();
				}
				return;
				
			case R.id.toolbar_button4:
				activity.hideAllScrollViews();
				// Toggles screenMode between 0 and 1; any other value stays as it is, but the
				// layout is still updated.
				if (activity.scoreHandler.screenMode == 0) {
					activity.scoreHandler.screenMode = 1;
					v.setBackgroundResource(R.drawable.btn_green);
				} else if (activity.scoreHandler.screenMode == 1) {
					activity.scoreHandler.screenMode = 0;
					v.setBackgroundResource(R.drawable.btn_gray);
				}
				activity.scoreHandler.updateLayout();
				activity.scoreView.invalidate();
				return;
				
			// Layout button handler
			case R.id.toolbar_button5:
				activity.hideAllScrollViews();
				// Even and odd staffIndex differ only in the low bit, so this flips between the two
				// lists of the staff while keeping staffIndex >> 1; e.g. 2 becomes 3 and back.
				if (activity.scoreHandler.staffIndex % 2 == 0) {
					activity.scoreHandler.pairedStaffIndex = activity.scoreHandler.staffIndex;
					activity.scoreHandler.staffIndex++;
					((ImageView)v).setImageResource(R.drawable.layout_horizontal);
				} else {
					activity.scoreHandler.pairedStaffIndex = activity.scoreHandler.staffIndex;
					activity.scoreHandler.staffIndex--;
					((ImageView)v).setImageResource(R.drawable.layout_vertical);
				}
				activity.scoreView.invalidate();
				return;
				
			// Start playing music
			case R.id.toolbar_button6:
				// Reset the layout and back to the initial position
				// Save the new playback position
				activity.showDialog(6);
				
				// Playback restarts from firstVisibleColumn; when scrolled, scroll back past the top by
				// scrollMargin and flag notifyEnd, otherwise send message 4 at once.
				activity.scoreHandler.fillSpacers(activity.scoreHandler.staffIndex >> 1);
				// The MIDI reads each wedge's score-view span, which only updateWedges lays out.
				activity.scoreHandler.updateWedges();
				activity.editToolbar.setVisibility(View.INVISIBLE);
				activity.scoreHandler.playPosition = activity.scoreHandler.firstVisibleColumn;
				
				if (activity.scoreHandler.scrollOffset > 0) {
					activity.scoreHandler.startFlingScroll(-activity.scoreHandler.scrollOffset - NoteResources.scrollMargin);
					activity.scoreHandler.notifyEnd = true;
				} else {
					activity.handler.sendEmptyMessage(4);
				}
				return;
				
			// Mode button handler
			// Switch between input (deleteMode 0) and delete mode (deleteMode 1)
			case R.id.mode_button:
				if (activity.scoreHandler.deleteMode == 0) {
					activity.scoreHandler.deleteMode = 1;
					v.setBackgroundResource(R.drawable.evbar_enabled);
				} else {
					activity.scoreHandler.deleteMode = 0;
					v.setBackgroundResource(R.drawable.evbar_disabled);
				}
				activity.scoreHandler.updateInputMode();
				return;
				
			// Tie button handler
			case R.id.toolbar_button7:
				// The first row has no previous row, so it toggles startsWithRepeat; other rows toggle
				// the previous row's barlineType between 0/1 or 2/4.
				if (activity.scoreHandler.selectedColumn == activity.scoreHandler.columns.get(0)) {
					if (activity.scoreHandler.startsWithRepeat) {
						activity.scoreHandler.startsWithRepeat = false;
						activity.leftBarButton.setImageResource(R.drawable.beam_hide);
					} else {
						activity.scoreHandler.startsWithRepeat = true;
						activity.leftBarButton.setImageResource(R.drawable.beam_show);
					}
					activity.scoreHandler.selectedColumn.refreshLayout();
					
					for (int c = 0; c < activity.scoreHandler.rowCount; c++) {
						activity.scoreHandler.selectedColumn.groupBeams(c);
						activity.scoreHandler.selectedColumn.createBeams(c);
					}
				} else {
					StaffRow prevRow=activity.scoreHandler.columns.get(activity.scoreHandler.columns.indexOf(activity.scoreHandler.selectedColumn) - 1);
					if (prevRow.barlineType == 0) {
						prevRow.barlineType = 1;
						activity.leftBarButton.setImageResource(R.drawable.beam_show);
					} else if (prevRow.barlineType == 1) {
						prevRow.barlineType = 0;
						activity.leftBarButton.setImageResource(R.drawable.beam_hide);
					} else if (prevRow.barlineType == 2) {
						prevRow.barlineType = 4;
						activity.leftBarButton.setImageResource(R.drawable.beam_show);
					} else if (prevRow.barlineType == 4) {
						prevRow.barlineType = 2;
						activity.leftBarButton.setImageResource(R.drawable.beam_hide);
					}

					prevRow.refreshLayout();					
					activity.scoreHandler.selectedColumn.refreshLayout();
					
					for (int c = 0; c < activity.scoreHandler.rowCount; c++) {
						activity.scoreHandler.selectedColumn.groupBeams(c);
						activity.scoreHandler.selectedColumn.createBeams(c);
					}
				}
				EditActivity.unsaved = true;
				activity.scoreView.invalidate();
				return;
				
			// Flag button handler
			case R.id.toolbar_button8:
				// Cycle the barline type of the currently selected row
				if (activity.scoreHandler.selectedColumn.barlineType == 0) {
					// Mode pairs 0/2 and 1/4 swap, and 3 moves to 2.
					activity.scoreHandler.selectedColumn.barlineType = 2;
					activity.rightBarButton.setImageResource(R.drawable.beam_show);
				} else if (activity.scoreHandler.selectedColumn.barlineType == 2) {
					activity.scoreHandler.selectedColumn.barlineType = 0;
					activity.rightBarButton.setImageResource(R.drawable.nobeam_show);
				} else if (activity.scoreHandler.selectedColumn.barlineType == 1) {
					activity.scoreHandler.selectedColumn.barlineType = 4;
					activity.rightBarButton.setImageResource(R.drawable.beam_show);
				} else if (activity.scoreHandler.selectedColumn.barlineType == 4) {
					activity.scoreHandler.selectedColumn.barlineType = 1;
					activity.rightBarButton.setImageResource(R.drawable.nobeam_show);
				} else if (activity.scoreHandler.selectedColumn.barlineType == 3) {
					activity.scoreHandler.selectedColumn.barlineType = 2;
					activity.rightBarButton.setImageResource(R.drawable.beam_show);					
				}
				
				// The bottom row uses its own modes and icons
				if (activity.scoreHandler.selectedColumn.rowIndex == activity.scoreHandler.columns.size() - 1) {
					// On the last row a resulting 0 is replaced by 3, so that row alternates
					// between 2 and 3.
					if (activity.scoreHandler.selectedColumn.barlineType == 0) {
						activity.scoreHandler.selectedColumn.barlineType = 3;
						activity.rightBarButton.setImageResource(R.drawable.nobeam_show);
					} else if (activity.scoreHandler.selectedColumn.barlineType == 2) {
						activity.rightBarButton.setImageResource(R.drawable.text_justify_left);
					}
				}
				
				activity.scoreHandler.selectedColumn.refreshLayout();
				
				EditActivity.unsaved = true;
				activity.scoreView.invalidate();
				return;
		}
	}
}
