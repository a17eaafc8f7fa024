/*
 * Polls the player in a loop and keeps the score's play cursor on the symbol being played. Each
 * entry of midiExporter.events is an array of a start time and a ScoreSymbol, and one list
 * iterator over them lives across passes, so each search resumes where the last one stopped. Each
 * pass picks the active symbol, moves playCursorX, starts an auto scroll at the screen edge and
 * rewinds the scroll state when playback goes back a row. All of this goes through
 * editor.scoreHandler, and the loop ends once its playing flag is false.
 */
package com.fensanex.musiccomposerpro;

import java.util.ListIterator;

/**
 * Follows the player position while music is playing, moves the score cursor
 * to the matching symbol and scrolls the score when needed.
 */
final class PlaybackCursorThread extends Thread {
	private EditActivity editor;
	private ListIterator markerIterator;
	private ScoreSymbol previousSymbol;
	private int lastPosition;

	PlaybackCursorThread(EditActivity activity) {
		super();
		this.editor = activity;
		this.markerIterator = activity.midiExporter.events.listIterator();
		if (!activity.midiExporter.events.isEmpty()) {
			activity.scoreHandler.activeSymbol = (ScoreSymbol) ((Object[]) activity.midiExporter.events.getFirst())[1];
			activity.scoreView.invalidate();
		}
	}

	@Override
	public final void run() {
		while (this.editor.scoreHandler.playing) {
			this.lastPosition = this.editor.player.getCurrentPosition();
			boolean isLastSegment = true;

			while (this.markerIterator.hasNext()) {
				Object[] entry = (Object[]) this.markerIterator.next();
				if (this.lastPosition < (Integer) entry[0]) {
					// next returned the first marker later than the position. This previous call
					// returns that same entry, and the second call steps to the one before it,
					// which becomes active. The iterator is left before that entry, so the next
					// pass reads it again.
					entry = (Object[]) this.markerIterator.previous();
					if (this.markerIterator.hasPrevious()) {
						entry = (Object[]) this.markerIterator.previous();
					}
					this.editor.scoreHandler.activeSymbol = (ScoreSymbol) entry[1];
					isLastSegment = false;
					break;
				}
			}

			// Set when no marker lies later than the player position. events must not be empty,
			// or getLast throws.
			if (isLastSegment) {
				this.editor.scoreHandler.activeSymbol = (ScoreSymbol) ((Object[]) this.editor.midiExporter.events.getLast())[1];
			}

			if (!this.editor.scoreHandler.autoScrolling && this.editor.scoreHandler.activeSymbol != null) {
				float oldCursorX = this.editor.scoreHandler.playCursorX;
				float symbolX = this.editor.scoreHandler.touchMode == 1
						? this.editor.scoreHandler.activeSymbol.x
						: this.editor.scoreHandler.activeSymbol.scoreX;
				this.editor.scoreHandler.playCursorX = this.editor.scoreHandler.activeSymbol.measure.offsetX + symbolX;
				// postInvalidate is used because this code is not on the UI thread, and a redraw
				// is requested only when the cursor actually moved.
				if (oldCursorX != this.editor.scoreHandler.playCursorX) {
					this.editor.scoreView.postInvalidate();
				}
			}

			if (this.editor.scoreHandler.playCursorX >= this.editor.scoreHandler.screenWidth) {
				// While autoScrolling is set, the cursor update above is skipped.
				this.editor.scoreHandler.autoScrolling = true;
				// The scroll target keeps a margin left of the cursor: columnMargin in touchMode 1
				// and rowMargin otherwise.
				this.editor.scoreHandler
						.startAutoScroll(this.editor.scoreHandler.playCursorX
								- (this.editor.scoreHandler.touchMode == 1 ? NoteResources.columnMargin
										: NoteResources.rowMargin));
			}

			// A lower rowIndex than on the last pass means playback went back. The view restarts
			// one column before the active one, or at 0.
			if (this.previousSymbol != null && this.editor.scoreHandler.activeSymbol != null
					&& this.editor.scoreHandler.activeSymbol.measure.rowIndex < this.previousSymbol.measure.rowIndex) {
				this.editor.scoreHandler.resetScrollState();
				this.editor.scoreHandler.firstVisibleColumn = this.editor.scoreHandler.activeSymbol.measure.rowIndex == 0
						? this.editor.scoreHandler.activeSymbol.measure.rowIndex
						: this.editor.scoreHandler.activeSymbol.measure.rowIndex - 1;

				if (this.editor.scoreHandler.touchMode == 2) {
					// The scroll is the width of every column before firstVisibleColumn plus that
					// column's width less the margin. With widths 100, 120 and 90, rowMargin 10
					// and firstVisibleColumn 2, scrollOffset is 80 and columnScroll is 300.
					this.editor.scoreHandler.scrollOffset = this.editor.scoreHandler.columns.get(this.editor.scoreHandler.firstVisibleColumn).scoreWidth
							- NoteResources.rowMargin;
					this.editor.scoreHandler.columnScroll = 0.0f;

					for (int c = 0; c < this.editor.scoreHandler.firstVisibleColumn; ++c) {
						this.editor.scoreHandler.columnScroll += this.editor.scoreHandler.columns.get(c).scoreWidth;
					}

					this.editor.scoreHandler.columnScroll += this.editor.scoreHandler.scrollOffset;
				} else {
					// This is the same sum using each column's partWidths entry at staffIndex >>
					// 1, so staff indexes 2 and 3 share entry 1.
					this.editor.scoreHandler.scrollOffset = this.editor.scoreHandler.columns.get(this.editor.scoreHandler.firstVisibleColumn).partWidths[this.editor.scoreHandler.staffIndex >> 1]
							- NoteResources.columnMargin;
					this.editor.scoreHandler.rowScroll = 0.0f;

					for (int c = 0; c < this.editor.scoreHandler.firstVisibleColumn; ++c) {
						this.editor.scoreHandler.rowScroll += this.editor.scoreHandler.columns.get(c).partWidths[this.editor.scoreHandler.staffIndex >> 1];
					}

					this.editor.scoreHandler.rowScroll += this.editor.scoreHandler.scrollOffset;
				}
			}

			this.previousSymbol = this.editor.scoreHandler.activeSymbol;

			// The 20 ms pause paces the polling. An interrupt only ends the sleep early, never the
			// loop.
			try {
				Thread.sleep(20L);
			} catch (InterruptedException ignored) {}
		}
	}
}
