package com.fensanex.musiccomposerpro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Static undo state for the editor. Each undoStack entry is a VoiceSnapshot holding the rows one
 * edit touches, plus a hairpin list and tuplet counters. undo restores entries last-in, first-out.
 */
public final class UndoHistory {
	static BeamRenderer lastClonedBeam;

	/**
	 * The newest snapshot is at the end, and undo removes it from there.
	 */
	static LinkedList undoStack = new LinkedList();
	static LinkedList pendingSlurCopies = new LinkedList();
	static LinkedList pendingTieCopies = new LinkedList();

	/**
	 * Drops every undo step without changing the score view background.
	 */
	static void clearUndoHistory() {
		undoStack.clear();
		NoteResources.clearHighlight();
	}

	/**
	 * Does what clearUndoHistory does, and also sets the background that undo shows once the stack
	 * is empty.
	 */
	static void resetHistoryAndBackground(ScoreTouchHandler touchHandler) {
		undoStack.clear();
		NoteResources.clearHighlight();
		touchHandler.activity.toolbarButton3.setBackgroundResource(R.drawable.undo_empty_bg);
	}

	/**
	 * Call this before changing staffRow, because the snapshot pushed here is what undo restores.
	 * Rows holding linked notes are saved too. Every snapshot also clears pendingSlurCopies and
	 * pendingTieCopies, sets the background shown while undo is possible, and marks EditActivity
	 * unsaved.
	 */
	static void snapshotColumn(ScoreTouchHandler touchHandler, StaffRow staffRow) {
		VoiceSnapshot voiceSnapshot = new VoiceSnapshot(touchHandler);
		collectConnectedNotes(touchHandler, voiceSnapshot, staffRow);
		voiceSnapshot.sortAndCopy();
		voiceSnapshot.wedges = voiceSnapshot.copyWedges(touchHandler);
		undoStack.add(voiceSnapshot);
		pendingSlurCopies.clear();
		pendingTieCopies.clear();
		touchHandler.activity.toolbarButton3.setBackgroundResource(R.drawable.evbar_disabled);
		EditActivity.unsaved = true;
	}

	/**
	 * Both rows go into one snapshot, so a single undo restores them together. A row reached twice
	 * is saved once.
	 */
	static void snapshotColumnPair(ScoreTouchHandler touchHandler, StaffRow staffRow, StaffRow otherRow) {
		VoiceSnapshot voiceSnapshot = new VoiceSnapshot(touchHandler);
		collectConnectedNotes(touchHandler, voiceSnapshot, staffRow);
		collectConnectedNotes(touchHandler, voiceSnapshot, otherRow);
		voiceSnapshot.sortAndCopy();
		voiceSnapshot.wedges = voiceSnapshot.copyWedges(touchHandler);
		undoStack.add(voiceSnapshot);
		pendingSlurCopies.clear();
		pendingTieCopies.clear();
		touchHandler.activity.toolbarButton3.setBackgroundResource(R.drawable.evbar_disabled);
		EditActivity.unsaved = true;
	}

	/**
	 * Snapshots touchHandler.currentColumn, which must not be null here.
	 */
	static void snapshotCurrentColumn(ScoreTouchHandler touchHandler) {
		VoiceSnapshot voiceSnapshot = new VoiceSnapshot(touchHandler);
		collectConnectedNotes(touchHandler, voiceSnapshot, touchHandler.currentColumn);
		voiceSnapshot.sortAndCopy();
		voiceSnapshot.wedges = voiceSnapshot.copyWedges(touchHandler);
		undoStack.add(voiceSnapshot);
		pendingSlurCopies.clear();
		pendingTieCopies.clear();
		touchHandler.activity.toolbarButton3.setBackgroundResource(R.drawable.evbar_disabled);
		EditActivity.unsaved = true;
	}

	static void snapshotColumnRange(ScoreTouchHandler touchHandler, StaffRow startRow, StaffRow endRow) {
		VoiceSnapshot voiceSnapshot = new VoiceSnapshot(touchHandler);
		// Covers rows from startRow to endRow inclusive, by rowIndex. If startRow comes after
		// endRow, no rows are collected, but a snapshot is still pushed.
		for (int rowIndex = startRow.rowIndex; rowIndex <= endRow.rowIndex; rowIndex++) {
			collectConnectedNotes(touchHandler, voiceSnapshot, touchHandler.columns.get(rowIndex));
		}
		voiceSnapshot.sortAndCopy();
		voiceSnapshot.wedges = voiceSnapshot.copyWedges(touchHandler);
		undoStack.add(voiceSnapshot);
		pendingSlurCopies.clear();
		pendingTieCopies.clear();
		touchHandler.activity.toolbarButton3.setBackgroundResource(R.drawable.evbar_disabled);
		EditActivity.unsaved = true;
	}

	private static void collectConnectedNotes(ScoreTouchHandler touchHandler, VoiceSnapshot voiceSnapshot, StaffRow staffRow) {
		// The rowIndex set ends the recursion. Without it, rows linked to each other would call
		// back and forth without end.
		if (!voiceSnapshot.visitedRowIndexes.add(staffRow.rowIndex)) {
			return;
		}
		voiceSnapshot.items.add(staffRow);
		// Scans every voice list of the row, from noteLists[0] to noteLists[rowCount - 1].
		for (int listIndex = 0; listIndex < touchHandler.rowCount; listIndex++) {
			for (Iterator iterator = staffRow.noteLists[listIndex].iterator(); iterator.hasNext();) {
				ScoreSymbol scoreSymbol = (ScoreSymbol) iterator.next();
				// Rows holding notes linked to this one are saved as well
				if (scoreSymbol.getSlurs() != null && !scoreSymbol.getSlurs().isEmpty()) {
					for (Slur slur : (ArrayList<Slur>) scoreSymbol.getSlurs()) {
						// The linked partner is whichever end of the link is not this symbol.
						ScoreSymbol chordSymbol = slur.notes[0] == scoreSymbol ? slur.notes[1] : slur.notes[0];
						collectConnectedNotes(touchHandler, voiceSnapshot, chordSymbol.measure);
					}
				}
				if (scoreSymbol.getTies() != null) {
					Slur[] slurs = scoreSymbol.getTies();
					// Either slot of the two-slot slurs array may be null.
					if (slurs[0] != null) {
						ScoreSymbol slurSymbol = slurs[0].notes[0] == scoreSymbol ? slurs[0].notes[1] : slurs[0].notes[0];
						collectConnectedNotes(touchHandler, voiceSnapshot, slurSymbol.measure);
					}
					if (slurs[1] != null) {
						ScoreSymbol slurSymbol = slurs[1].notes[0] == scoreSymbol ? slurs[1].notes[1] : slurs[1].notes[0];
						collectConnectedNotes(touchHandler, voiceSnapshot, slurSymbol.measure);
					}
				}
			}
		}
	}

	/**
	 * Restores the newest snapshot. When there is nothing to undo, it returns false and changes
	 * nothing.
	 */
	static boolean undo(ScoreTouchHandler touchHandler) {
		if (!undoStack.isEmpty()) {
			VoiceSnapshot voiceSnapshot = (VoiceSnapshot) undoStack.removeLast();
			touchHandler.pendingColumnGroup = voiceSnapshot;
			for (StaffRow staffRow : voiceSnapshot.items) {
				// The row is laid out again first, because its new part width is compared with
				// the replaced row's width below.
				staffRow.placeNotes(-1);
				staffRow.updatePartWidths();
				staffRow.placeScoreNotes();
				staffRow.updateScoreWidth();
				StaffRow previousRow = touchHandler.columns.set(staffRow.rowIndex, staffRow);
				// The part-width total at slot staffIndex >> 1 moves by the width change; staves 4
				// and 5 both use slot 2. For example, a restored width of 120 over a replaced 100
				// adds 20.
				touchHandler.rowTotals[touchHandler.staffIndex >> 1] += staffRow.partWidths[touchHandler.staffIndex >> 1] - previousRow.partWidths[touchHandler.staffIndex >> 1];
				// currentColumn and lastColumn are repointed by rowIndex, so they refer to the
				// restored row objects instead of the replaced ones.
				if (touchHandler.currentColumn != null) {
					if (touchHandler.currentColumn.rowIndex == staffRow.rowIndex) {
						touchHandler.currentColumn = staffRow;
					}
				}
				if (touchHandler.lastColumn != null) {
					if (touchHandler.lastColumn.rowIndex == staffRow.rowIndex) {
						touchHandler.lastColumn = staffRow;
					}
				}
			}
			// The whole hairpin list saved for voiceIndex replaces the current one.
			touchHandler.wedgeLists[voiceSnapshot.voiceIndex] = voiceSnapshot.wedges;
			LinkedList[] staffSlots = touchHandler.wedgeLists;
			// Restored rows are different objects. Every renderer in every slot therefore re-reads
			// both anchors from rows by rowIndex.
			for (int slotIndex = 0, slotCount = staffSlots.length; slotIndex < slotCount; slotIndex++) {
				for (Iterator iterator = staffSlots[slotIndex].iterator(); iterator.hasNext();) {
					SlurRenderer slurRenderer = (SlurRenderer) iterator.next();
					slurRenderer.anchors[0] = touchHandler.columns.get(slurRenderer.anchors[0].rowIndex);
					slurRenderer.anchors[1] = touchHandler.columns.get(slurRenderer.anchors[1].rowIndex);
				}
			}
			// The tuplet counts go back to the values held in the snapshot.
			touchHandler.tripletCounts = voiceSnapshot.tripletCounts;
			touchHandler.quintupletCounts = voiceSnapshot.quintupletCounts;
			// When the last step is undone, the background returns to the one shown with no
			// history.
			if (undoStack.isEmpty()) {
				touchHandler.activity.toolbarButton3.setBackgroundResource(R.drawable.undo_empty_bg);
			}
			NoteResources.clearHighlight();
			return true;
		}
		return false;
	}
}
