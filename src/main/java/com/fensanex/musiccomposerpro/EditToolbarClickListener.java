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
			case R.id.editDeleteButton:
				activity.editPanel.startAnimation(activity.slideOutAnimation);
				activity.editPanel.setVisibility(View.INVISIBLE);
				if (activity.score.selectedRow != null) {
					for (int c=0; c < activity.score.columnCount; c++) {
						// Take the row's heights out of the column offsets and total height before
						// removing it; nothing happens when no row is selected.
						activity.score.columnOffsets[c] -= activity.score.selectedRow.columnHeights[c];
					}
					activity.score.totalHeight -= activity.score.selectedRow.rowHeight;
					activity.score.removeRow(activity.score.selectedRow);
					activity.scoreView.invalidate();
				}
				return;
			
			// Apply button handler
			// Remove the edit panel from the view and apply the changes
			case R.id.editApplyButton:
				activity.score.applyEdit();
				activity.editPanel.startAnimation(activity.slideOutAnimation);
				activity.editPanel.setVisibility(View.INVISIBLE);
				activity.scoreView.invalidate();
				return;
			
			case R.id.undoButton:
				// prepareEdit runs before undo; the view is redrawn only when undo reports a
				// change.
				activity.prepareEdit();
				if (UndoHistory.undo(activity.score)) {
					activity.scoreView.invalidate();
				}
				return;
				
			case R.id.arrangement1Button:
				activity.prepareEdit();
				// Toggles displayMode between 0 and 1; any other value stays as it is, but the
				// layout is still updated.
				if (activity.score.displayMode == 0) {
					activity.score.displayMode = 1;
					v.setBackgroundResource(R.drawable.btn_green);
				} else if (activity.score.displayMode == 1) {
					activity.score.displayMode = 0;
					v.setBackgroundResource(R.drawable.btn_gray);
				}
				activity.score.updateLayout();
				activity.scoreView.invalidate();
				return;
				
			// Layout button handler
			case R.id.layoutViewButton:
				activity.prepareEdit();
				// Even and odd layoutMode differ only in the low bit, so this flips orientation
				// while keeping layoutMode >> 1; e.g. 2 becomes 3 and back.
				if (activity.score.layoutMode % 2 == 0) {
					activity.score.previousLayoutMode = activity.score.layoutMode;
					activity.score.layoutMode++;
					((ImageView)v).setImageResource(R.drawable.layout_horizontal);
				} else {
					activity.score.previousLayoutMode = activity.score.layoutMode;
					activity.score.layoutMode--;
					((ImageView)v).setImageResource(R.drawable.layout_vertical);
				}
				// A running playback task is cancelled and loses its callback whenever the layout
				// changes.
				if (activity.score.playbackTask != null) {
					activity.score.playbackTask.cancel();
					activity.score.playbackTask.callback = null;
				}
				activity.scoreView.invalidate();
				return;
				
			// Start playing music
			case R.id.playButton:
				// Reset the layout and back to the initial position
				// Save the new playback position
				activity.showDialog(6);
				if (activity.score.playbackTask != null) {
					activity.score.playbackTask.setActive(false);
				}
				
				// Playback restarts from startPosition; when scrolled, scroll back past the top by
				// scrollMargin and flag scrolling, otherwise send message 4 at once.
				activity.score.applyRowLayout(activity.score.layoutMode >> 1);
				activity.stopButton.setVisibility(View.INVISIBLE);
				activity.score.playPosition = activity.score.startPosition;
				
				if (activity.score.scrollOffset > 0) {
					activity.score.scrollBy(-activity.score.scrollOffset - NoteResources.scrollMargin);
					activity.score.scrolling = true;
				} else {
					activity.handler.sendEmptyMessage(4);
				}
				return;
				
			// Tie button handler
			case R.id.tieButton:
				// The first row has no previous row, so it toggles firstRowFlag; other rows toggle
				// the previous row's beamMode between 0/1 or 2/4.
				if (activity.score.selectedRow == activity.score.rows.get(0)) {
					if (activity.score.firstRowFlag) {
						activity.score.firstRowFlag = false;
						activity.beamIcon.setImageResource(R.drawable.beam_hide);
					} else {
						activity.score.firstRowFlag = true;
						activity.beamIcon.setImageResource(R.drawable.beam_show);
					}
					activity.score.selectedRow.refreshLayout();
					
					for (int c = 0; c < activity.score.noteCount; c++) {
						activity.score.selectedRow.layoutColumnTies(c);
						activity.score.selectedRow.createBeams(c);
					}
				} else {
					StaffRow prevRow=(StaffRow) activity.score.rows.get(activity.score.rows.indexOf(activity.score.selectedRow) - 1);
					if (prevRow.beamMode == 0) {
						prevRow.beamMode = 1;
						activity.beamIcon.setImageResource(R.drawable.beam_show);
					} else if (prevRow.beamMode == 1) {
						prevRow.beamMode = 0;
						activity.beamIcon.setImageResource(R.drawable.beam_hide);
					} else if (prevRow.beamMode == 2) {
						prevRow.beamMode = 4;
						activity.beamIcon.setImageResource(R.drawable.beam_show);
					} else if (prevRow.beamMode == 4) {
						prevRow.beamMode = 2;
						activity.beamIcon.setImageResource(R.drawable.beam_hide);
					}

					prevRow.refreshLayout();					
					activity.score.selectedRow.refreshLayout();
					
					for (int c = 0; c < activity.score.noteCount; c++) {
						activity.score.selectedRow.layoutColumnTies(c);
						activity.score.selectedRow.createBeams(c);
					}
				}
				EditActivity.modified = true;
				activity.scoreView.invalidate();
				return;
				
			// Flag button handler
			case R.id.flagButton:
				// Cycle the beam mode of the currently selected row
				if (activity.score.selectedRow.beamMode == 0) {
					// Mode pairs 0/2 and 1/4 swap, and 3 moves to 2.
					activity.score.selectedRow.beamMode = 2;
					activity.flagIcon.setImageResource(R.drawable.beam_show);
				} else if (activity.score.selectedRow.beamMode == 2) {
					activity.score.selectedRow.beamMode = 0;
					activity.flagIcon.setImageResource(R.drawable.nobeam_show);
				} else if (activity.score.selectedRow.beamMode == 1) {
					activity.score.selectedRow.beamMode = 4;
					activity.flagIcon.setImageResource(R.drawable.beam_show);
				} else if (activity.score.selectedRow.beamMode == 4) {
					activity.score.selectedRow.beamMode = 1;
					activity.flagIcon.setImageResource(R.drawable.nobeam_show);
				} else if (activity.score.selectedRow.beamMode == 3) {
					activity.score.selectedRow.beamMode = 2;
					activity.flagIcon.setImageResource(R.drawable.beam_show);					
				}
				
				// The bottom row uses its own modes and icons
				if (activity.score.selectedRow.rowIndex == activity.score.rows.size() - 1) {
					// On the last row a resulting 0 is replaced by 3, so that row alternates
					// between 2 and 3.
					if (activity.score.selectedRow.beamMode == 0) {
						activity.score.selectedRow.beamMode = 3;
						activity.flagIcon.setImageResource(R.drawable.nobeam_show);
					} else if (activity.score.selectedRow.beamMode == 2) {
						activity.flagIcon.setImageResource(2130837737);
					}
				}
				
				activity.score.selectedRow.refreshLayout();
				
				EditActivity.modified = true;
				activity.scoreView.invalidate();
				return;
		}
	}
}
