package com.fensanex.musiccomposerpro;

import java.util.ListIterator;

/**
 * Follows the player position while music is playing, moves the score cursor
 * to the matching symbol and scrolls the score when needed.
 */
final class PlaybackCursorThread extends Thread {
	private EditActivity editor;
	/**
	 * Kept across loop passes, so each search resumes where the last one stopped.
	 */
	private ListIterator markerIterator;
	private ScoreSymbol previousSegment;
	private int lastPosition;

	PlaybackCursorThread(EditActivity activity) {
		super();
		this.editor = activity;
		this.markerIterator = activity.timeline.markers.listIterator();
		if (!activity.timeline.markers.isEmpty()) {
			activity.scoreHandler.currentSymbol = (ScoreSymbol) ((Object[]) activity.timeline.markers.getFirst())[1];
			activity.scoreView.invalidate();
		}
	}

	@Override
	public final void run() {
		while (this.editor.scoreHandler.playing) {
			this.lastPosition = this.editor.mediaPlayer.getCurrentPosition();
			boolean isLastSegment = true;

			// Markers are {Integer time, ScoreSymbol} pairs. On the first marker later than the
			// player position, stepping back leaves the iterator before the last marker not later
			// than it. That marker becomes current and is read again next pass.
			while (this.markerIterator.hasNext()) {
				Object[] entry = (Object[]) this.markerIterator.next();
				if (this.lastPosition < (Integer) entry[0]) {
					entry = (Object[]) this.markerIterator.previous();
					if (this.markerIterator.hasPrevious()) {
						entry = (Object[]) this.markerIterator.previous();
					}
					this.editor.scoreHandler.currentSymbol = (ScoreSymbol) entry[1];
					break;
				}
				isLastSegment = false;
			}

			// Set when no marker was passed in this pass. markers must not be empty, or getLast
			// throws.
			if (isLastSegment) {
				this.editor.scoreHandler.currentSymbol = (ScoreSymbol) ((Object[]) this.editor.timeline.markers.getLast())[1];
			}

			if (!this.editor.scoreHandler.scrolling && this.editor.scoreHandler.currentSymbol != null) {
				float oldCursorX = this.editor.scoreHandler.cursorX;
				ScoreTouchHandler handler = this.editor.scoreHandler;
				float symbolX = this.editor.scoreHandler.touchMode == 1
						? this.editor.scoreHandler.currentSymbol.x
						: this.editor.scoreHandler.currentSymbol.width;
				handler.cursorX = this.editor.scoreHandler.currentSymbol.score.offsetX + symbolX;
				if (oldCursorX != this.editor.scoreHandler.cursorX) {
					// postInvalidate because this thread is not the UI thread, and only when the
					// cursor moved.
					this.editor.scoreView.postInvalidate();
				}
			}

			if (this.editor.scoreHandler.cursorX >= this.editor.scoreHandler.screenWidth) {
				// While scrolling is set, the cursor update above is skipped.
				this.editor.scoreHandler.scrolling = true;
				this.editor.scoreHandler
						.startAutoScroll(this.editor.scoreHandler.cursorX
								- (this.editor.scoreHandler.touchMode == 1 ? NoteResources.columnMargin
										: NoteResources.rowMargin));
			}

			// The current symbol sits in an earlier row than before, so scroll to the row before
			// it, or to row 0.
			if (this.previousSegment != null && this.editor.scoreHandler.currentSymbol != null
					&& this.editor.scoreHandler.currentSymbol.score.rowIndex < this.previousSegment.score.rowIndex) {
				this.editor.scoreHandler.resetScrollState();
				this.editor.scoreHandler.columnIndex = this.editor.scoreHandler.currentSymbol.score.rowIndex == 0
						? this.editor.scoreHandler.currentSymbol.score.rowIndex
						: this.editor.scoreHandler.currentSymbol.score.rowIndex - 1;

				if (this.editor.scoreHandler.touchMode == 2) {
					this.editor.scoreHandler.scrollOffset = ((StaffRow) this.editor.scoreHandler.rows.get(this.editor.scoreHandler.columnIndex)).rowHeight
							- NoteResources.rowMargin;
					this.editor.scoreHandler.rowOffsetTotal = 0.0f;

					for (int c = 0; c < this.editor.scoreHandler.columnIndex; ++c) {
						this.editor.scoreHandler.rowOffsetTotal += ((StaffRow) this.editor.scoreHandler.rows.get(c)).rowHeight;
					}

					// Total is all earlier row heights plus this offset. Heights 300 and 320, row
					// height 280 and margin 20 give 300 + 320 + 260 = 880.
					this.editor.scoreHandler.rowOffsetTotal += this.editor.scoreHandler.scrollOffset;
				} else {
					this.editor.scoreHandler.scrollOffset = ((StaffRow) this.editor.scoreHandler.rows.get(this.editor.scoreHandler.columnIndex)).columnHeights[this.editor.scoreHandler.staffIndex >> 1]
							- NoteResources.columnMargin;
					this.editor.scoreHandler.columnOffsetTotal = 0.0f;

					for (int c = 0; c < this.editor.scoreHandler.columnIndex; ++c) {
						this.editor.scoreHandler.columnOffsetTotal += ((StaffRow) this.editor.scoreHandler.rows.get(c)).columnHeights[this.editor.scoreHandler.staffIndex >> 1];
					}

					this.editor.scoreHandler.columnOffsetTotal += this.editor.scoreHandler.scrollOffset;
				}
			}

			this.previousSegment = this.editor.scoreHandler.currentSymbol;

			try {
				// Polls about 50 times a second. Interrupts are ignored, so the loop ends only
				// when playing turns false.
				Thread.sleep(20L);
			} catch (InterruptedException ignored) {}
		}
	}
}
