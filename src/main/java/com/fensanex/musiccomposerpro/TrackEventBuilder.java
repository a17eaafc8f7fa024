/*
 * Turns the dynamics marks and wedges of one channel into timed controller messages for each
 * measure. addVelocityEvents and addWedgeEvents both locate a mark's horizontal score offset among
 * the symbols of the channel's note list. They then convert it into a position in measure units by
 * linear interpolation between two neighbouring symbols. Single marks go to noteEvents, and each
 * wedge becomes 13 stepped events in pendingEvents tagged with a measure index.
 * collectSortedEvents is then called per row; it merges the matching pending events and all
 * noteEvents into sortedEvents, ordered by position, with negative positions clamped to zero.
 */
package com.fensanex.musiccomposerpro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Collects the controller messages of one channel and orders them by their
 * position inside a measure.
 */
public final class TrackEventBuilder {

	/**
	 * Events from addVelocityEvents. Their measure is never set, and collectSortedEvents adds all
	 * of them on every call.
	 */
	private ArrayList noteEvents;
	/**
	 * Wedge steps from addWedgeEvents, each tagged with its measure index. collectSortedEvents
	 * removes the ones it takes.
	 */
	private ArrayList pendingEvents;
	/**
	 * Output of collectSortedEvents. Nothing here clears it, so each call appends after the events
	 * of earlier rows.
	 */
	LinkedList sortedEvents;
	/**
	 * Indexes dynamicsLists and wedgeLists directly and noteLists at channel << 1, so channel 3
	 * reads note list 6.
	 */
	private int channel;
	/**
	 * Lowercase hex of channelMap[channel] with no padding, so a mapped value of 10 gives "a" and
	 * every message starts "ba 07".
	 */
	private String channelHex;
	private ScoreTouchHandler state;
	/**
	 * Set by addVelocityEvents from the row passed in and read only there.
	 */
	private LinkedList[] eventLists;
	/**
	 * Set by addWedgeEvents from state.wedgeLists, so wedges come from the shared state rather
	 * than from a row.
	 */
	private LinkedList[] segmentLists;

	public TrackEventBuilder(int channel, ScoreTouchHandler state) {
		this.noteEvents = new ArrayList();
		this.pendingEvents = new ArrayList();
		this.sortedEvents = new LinkedList();
		this.channel = channel;
		this.state = state;
		// The channelMap lookup happens here, so a channel out of the array's range throws at
		// construction.
		this.channelHex = Integer.toHexString(MidiWriter.channelMap[this.channel]);
	}

	/**
	 * Adds one event per dynamics-list entry of this channel. Each is placed by interpolating the
	 * entry's scoreX between the symbols of the channel's note list, at index channel << 1.
	 */
	final void addVelocityEvents(StaffRow row) {
		// 4.0f is multiplied first, so the division is done in float: beats 6 over beatUnit 8
		// gives 3.0, and 3 over 4 also gives 3.0.
		float len = 4.0f * this.state.beats / this.state.beatUnit;
		this.eventLists = row.dynamicsLists;
		// Runs once per dynamics entry of the channel, so an empty list adds nothing.
		for (Iterator noteIter = this.eventLists[this.channel].iterator(); noteIter.hasNext();) {
			ComposerNote noteState = (ComposerNote) noteIter.next();
			NoteEvent velocityEvent = new NoteEvent(this);
			// Each entry is placed against the same row's note list, so a mark only interpolates
			// between symbols of this row.
			LinkedList segmentList = row.noteLists[this.channel << 1];
			Iterator segmentIter = segmentList.iterator();
			ScoreSymbol neighbour = null;
			ScoreSymbol anchor = null;
			// After the scan, anchor is the last symbol whose scoreX is at or below the offset and
			// neighbour the first above it.
			while (segmentIter.hasNext()) {
				neighbour = (ScoreSymbol) segmentIter.next();
				if (neighbour.scoreX <= noteState.scoreX) {
					// Every later symbol at or below the offset replaces the earlier one, so among
					// equal scoreX values the later symbol becomes the anchor.
					anchor = neighbour;
					continue;
				}
				if (neighbour.scoreX > noteState.scoreX) {
					break;
				}
			}
			// Equal means the scan reached the end without passing the offset: the last symbol is
			// the anchor and there is no right neighbour.
			if (anchor == neighbour) {
				neighbour = null;
			}
			// The offset lies before the first symbol. Anchor on the first symbol and take as
			// neighbour the one after its chordState index, else index 1. An empty
			// list throws here.
			if (anchor == null) {
				anchor = (ScoreSymbol) segmentList.get(0);
				// The class checks are exact, so a subclass of ScoreNote2 or SymbolItem takes the
				// last branch and uses index 1.
				if (anchor.getClass().equals(ScoreNote2.class)) {
					int nextIndex = ((ScoreNote2) anchor).chordState;
					if (segmentList.size() > nextIndex + 1) {
						nextIndex = nextIndex + 1;
						neighbour = (ScoreSymbol) segmentList.get(nextIndex);
					} else {
						neighbour = null;
					}
				} else if (anchor.getClass().equals(SymbolItem.class)) {
					int nextIndex = ((SymbolItem) anchor).chordState;
					if (segmentList.size() > nextIndex + 1) {
						nextIndex = nextIndex + 1;
						neighbour = (ScoreSymbol) segmentList.get(nextIndex);
					} else {
						neighbour = null;
					}
				} else if (segmentList.size() > 1) {
					neighbour = (ScoreSymbol) segmentList.get(1);
				} else {
					neighbour = null;
				}
			}
			// Linear interpolation: anchor at scoreX 100, start 1.0, length 0.5 and neighbour
			// at scoreX 140 put offset 120 at 0.5*20/40 + 1.0 = 1.25.
			float position = anchor.start == 0.0f || neighbour == null ? 0.0f : anchor.duration * (noteState.scoreX - anchor.scoreX) / (neighbour.scoreX - anchor.scoreX) + anchor.start;
			// A symbol at start 0 scales by the neighbour's start instead, so halfway between
			// gives half of neighbour.start.
			if (anchor.start == 0.0f && neighbour != null) {
				position = (noteState.scoreX - anchor.scoreX) / (neighbour.scoreX - anchor.scoreX) * neighbour.start;
			}
			// No right neighbour: the rest of the measure, len - start, is spread over the space
			// up to scoreWidth.
			if (neighbour == null) {
				position = (len - anchor.start) * (noteState.scoreX - anchor.scoreX) / (row.scoreWidth - anchor.scoreX);
				position = anchor.start + position;
			}
			velocityEvent.position = position;
			velocityEvent.message = "b" + this.channelHex + " 07";
			// The value appended depends on the mark's type. A type outside 1 to 8 leaves the
			// message with no value field.
			switch (noteState.type) {
				case 1: {
					velocityEvent.message = String.valueOf(velocityEvent.message) + " 50";
					break;
				}
				case 2: {
					velocityEvent.message = String.valueOf(velocityEvent.message) + " 5a";
					break;
				}
				case 3: {
					velocityEvent.message = String.valueOf(velocityEvent.message) + " 64";
					break;
				}
				case 4: {
					velocityEvent.message = String.valueOf(velocityEvent.message) + " 6e";
					break;
				}
				case 5: {
					velocityEvent.message = String.valueOf(velocityEvent.message) + " 46";
					break;
				}
				case 6: {
					velocityEvent.message = String.valueOf(velocityEvent.message) + " 3c";
					break;
				}
				case 7: {
					velocityEvent.message = String.valueOf(velocityEvent.message) + " 32";
					break;
				}
				case 8: {
					velocityEvent.message = String.valueOf(velocityEvent.message) + " 28";
					break;
				}
				default:
					break;
			}
			this.noteEvents.add(velocityEvent);
		}
	}

	/**
	 * Adds 13 evenly spaced events per wedge of this channel, running from the start anchor's row
	 * to the end anchor's row. Their values step through a fixed table.
	 */
	final void addWedgeEvents() {
		float len = 4.0f * this.state.beats / this.state.beatUnit;
		this.segmentLists = this.state.wedgeLists;
		for (Iterator glideIter = this.segmentLists[this.channel].iterator(); glideIter.hasNext();) {
			SlurRenderer glideState = (SlurRenderer) glideIter.next();
			// The start point is interpolated at startOffsetAlt in the row of anchors[0], using
			// the same scan and fallbacks as addVelocityEvents.
			LinkedList segmentList = glideState.anchors[0].noteLists[this.channel << 1];
			Iterator segmentIter = segmentList.iterator();
			ScoreSymbol neighbour = null;
			ScoreSymbol anchor = null;
			while (segmentIter.hasNext()) {
				neighbour = (ScoreSymbol) segmentIter.next();
				if (neighbour.scoreX <= glideState.startOffsetAlt) {
					anchor = neighbour;
					continue;
				}
				if (neighbour.scoreX > glideState.startOffsetAlt) {
					break;
				}
			}
			if (anchor == neighbour) {
				neighbour = null;
			}
			if (anchor == null) {
				anchor = (ScoreSymbol) segmentList.get(0);
				if (anchor.getClass().equals(ScoreNote2.class)) {
					int nextIndex = ((ScoreNote2) anchor).chordState;
					if (segmentList.size() > nextIndex + 1) {
						nextIndex = nextIndex + 1;
						neighbour = (ScoreSymbol) segmentList.get(nextIndex);
					} else {
						neighbour = null;
					}
				} else if (anchor.getClass().equals(SymbolItem.class)) {
					int nextIndex = ((SymbolItem) anchor).chordState;
					if (segmentList.size() > nextIndex + 1) {
						nextIndex = nextIndex + 1;
						neighbour = (ScoreSymbol) segmentList.get(nextIndex);
					} else {
						neighbour = null;
					}
				} else if (segmentList.size() > 1) {
					neighbour = (ScoreSymbol) segmentList.get(1);
				} else {
					neighbour = null;
				}
			}
			float position = anchor.start == 0.0f || neighbour == null ? 0.0f : anchor.duration * (glideState.startOffsetAlt - anchor.scoreX) / (neighbour.scoreX - anchor.scoreX) + anchor.start;
			if (anchor.start == 0.0f && neighbour != null) {
				position = (glideState.startOffsetAlt - anchor.scoreX) / (neighbour.scoreX - anchor.scoreX) * neighbour.start;
			}
			if (neighbour == null) {
				// In the open-ended case, the rest of the measure is spread up to the start row's
				// scoreWidth.
				position = (len - anchor.start) * (glideState.startOffsetAlt - anchor.scoreX) / (glideState.anchors[0].scoreWidth - anchor.scoreX);
				position = anchor.start + position;
			}
			float startPos = position;
			// Second pass: the end point is found at endOffsetAlt in the row of anchors[1] and
			// measured within that row.
			segmentList = glideState.anchors[1].noteLists[this.channel << 1];
			segmentIter = segmentList.iterator();
			neighbour = null;
			anchor = null;
			while (segmentIter.hasNext()) {
				neighbour = (ScoreSymbol) segmentIter.next();
				if (neighbour.scoreX <= glideState.endOffsetAlt) {
					anchor = neighbour;
					continue;
				}
				if (neighbour.scoreX > glideState.endOffsetAlt) {
					break;
				}
			}
			if (anchor == neighbour) {
				neighbour = null;
			}
			if (anchor == null) {
				anchor = (ScoreSymbol) segmentList.get(0);
				if (anchor.getClass().equals(ScoreNote2.class)) {
					int nextIndex = ((ScoreNote2) anchor).chordState;
					if (segmentList.size() > nextIndex + 1) {
						nextIndex = nextIndex + 1;
						neighbour = (ScoreSymbol) segmentList.get(nextIndex);
					} else {
						neighbour = null;
					}
				} else if (anchor.getClass().equals(SymbolItem.class)) {
					int nextIndex = ((SymbolItem) anchor).chordState;
					if (segmentList.size() > nextIndex + 1) {
						nextIndex = nextIndex + 1;
						neighbour = (ScoreSymbol) segmentList.get(nextIndex);
					} else {
						neighbour = null;
					}
				} else if (segmentList.size() > 1) {
					neighbour = (ScoreSymbol) segmentList.get(1);
				} else {
					neighbour = null;
				}
			}
			position = anchor.start == 0.0f || neighbour == null ? 0.0f : anchor.duration * (glideState.endOffsetAlt - anchor.scoreX) / (neighbour.scoreX - anchor.scoreX) + anchor.start;
			if (anchor.start == 0.0f && neighbour != null) {
				position = (glideState.endOffsetAlt - anchor.scoreX) / (neighbour.scoreX - anchor.scoreX) * neighbour.start;
			}
			if (neighbour == null) {
				position = (len - anchor.start) * (glideState.endOffsetAlt - anchor.scoreX) / (glideState.anchors[1].scoreWidth - anchor.scoreX);
				position = anchor.start + position;
			}
			float endPos = position;
			// Row indexes are positions in state.columns, the same numbering that
			// collectSortedEvents compares measure against.
			int startRow = this.state.columns.indexOf(glideState.anchors[0]);
			// Number of measures the wedge crosses. The span below adds every full measure in
			// between.
			int measuresApart = this.state.columns.indexOf(glideState.anchors[1]) - startRow;
			float span;
			// With len 4, startPos 3, endPos 1 and three measures apart, span is 1 + 2*4 + (4 - 3) = 10. One
			// measure apart it is 1 + 1 = 2.
			if (measuresApart == 0) {
				span = endPos - startPos;
			} else if (measuresApart == 1) {
				span = endPos + (len - startPos);
			} else {
				measuresApart--;
				span = endPos + (measuresApart * len + (len - startPos));
			}
			// the wedge is split into 13 evenly spaced steps
			float stepLength = span / 12.0f;
			for (int step = 0; step < 13; step++) {
				NoteEvent velocityEvent = new NoteEvent(this);
				// Step 0 sits at startPos and step 12 at startPos + span, the end point. A span of 10 gives a
				// step of 10/12.
				velocityEvent.position = step * stepLength + startPos;
				// A position up to len, with exactly len included, stays in the start row at that
				// position.
				if (velocityEvent.position <= len) {
					velocityEvent.measure = this.state.columns.indexOf(glideState.anchors[0]);
				} else {
					int measures = (int) (velocityEvent.position / len);
					velocityEvent.position = velocityEvent.position - measures * len;
					// Folding subtracts whole measures. Position 13 with len 4 becomes measure
					// startRow + 3 at 1, the wedge's end in the three-measures-apart example.
					velocityEvent.measure = measures + this.state.columns.indexOf(glideState.anchors[0]);
				}
				velocityEvent.message = "b" + this.channelHex + " 07";
				// Direction 1 walks the value table upward from step 0, and direction 2 walks the
				// same values downward, so step 0 of one equals step 12 of the other. Any other
				// direction appends no value.
				if (glideState.direction == 1) {
					switch (step) {
						case 0: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 32";
							break;
						}
						case 1: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 37";
							break;
						}
						case 2: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 3c";
							break;
						}
						case 3: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 41";
							break;
						}
						case 4: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 46";
							break;
						}
						case 5: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 4b";
							break;
						}
						case 6: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 50";
							break;
						}
						case 7: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 55";
							break;
						}
						case 8: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 5a";
							break;
						}
						case 9: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 5f";
							break;
						}
						case 10: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 64";
							break;
						}
						case 11: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 69";
							break;
						}
						case 12: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 6e";
							break;
						}
						default:
							break;
					}
				}
				if (glideState.direction == 2) {
					switch (step) {
						case 0: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 6e";
							break;
						}
						case 1: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 69";
							break;
						}
						case 2: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 64";
							break;
						}
						case 3: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 5f";
							break;
						}
						case 4: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 5a";
							break;
						}
						case 5: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 55";
							break;
						}
						case 6: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 50";
							break;
						}
						case 7: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 4b";
							break;
						}
						case 8: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 46";
							break;
						}
						case 9: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 41";
							break;
						}
						case 10: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 3c";
							break;
						}
						case 11: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 37";
							break;
						}
						case 12: {
							velocityEvent.message = String.valueOf(velocityEvent.message) + " 32";
							break;
						}
						default:
							break;
					}
				}
				// Stays pending until collectSortedEvents is called with the row that matches its
				// measure.
				this.pendingEvents.add(velocityEvent);
			}
		}
	}

	/**
	 * Moves this row's pending wedge events plus all noteEvents into sortedEvents, earliest
	 * position first.
	 */
	final void collectSortedEvents(StaffRow row) {
		new NoteEvent(this);
		ArrayList rowEvents = new ArrayList();
		// Only events whose measure equals this row's index are taken; the others stay for later
		// rows.
		Iterator pendingIter = this.pendingEvents.iterator();
		while (pendingIter.hasNext()) {
			NoteEvent event = (NoteEvent) pendingIter.next();
			if (event.measure != this.state.columns.indexOf(row)) continue;
			rowEvents.add(event);
			// The iterator is recreated after each removal, because the old one would throw
			// ConcurrentModificationException on its next call once the list has changed.
			this.pendingEvents.remove(event);
			pendingIter = this.pendingEvents.iterator();
		}
		rowEvents.addAll(this.noteEvents);
		int earliestIdx = 0;
		// Selection sort: each pass removes the smallest position. Ties are taken with <=, so the
		// last of equal positions wins, and positions 2, 1, 1 come out as the third event, then
		// the second, then the first.
		while (!rowEvents.isEmpty()) {
			float earliestPos = ((NoteEvent) rowEvents.get(0)).position;
			NoteEvent pick = null;
			Iterator candidateIter = rowEvents.iterator();
			while (candidateIter.hasNext()) {
				NoteEvent candidate = (NoteEvent) candidateIter.next();
				if (candidate.position > earliestPos) continue;
				earliestIdx = rowEvents.indexOf(candidate);
				pick = candidate;
				earliestPos = pick.position;
			}
			this.sortedEvents.add(rowEvents.remove(earliestIdx));
		}
		// Interpolation gives a negative position when an offset lies left of the first symbol,
		// because the fallback anchor then sits right of it; such events are moved to 0. The loop
		// covers all of sortedEvents, earlier rows included.
		int j = 0;
		while (j < this.sortedEvents.size()) {
			if (((NoteEvent) this.sortedEvents.get(j)).position < 0.0f) {
				((NoteEvent) this.sortedEvents.get(j)).position = 0.0f;
			}
			++j;
		}
	}
}
