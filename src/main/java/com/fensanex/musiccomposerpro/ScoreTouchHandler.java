/*
 * Holds the editable score as a list of StaffRow columns, each with two note lists per voice, plus
 * one wedge list per voice, and turns touches into edits and scrolling. In part mode onTouchEvent
 * handles press, move and release itself. The press positions currentColumn.noteIterator, and the
 * release runs insertion, deletion, accidental, slur, tie, tuplet, decoration or dynamics code
 * that works at that iterator. Scroll strips, score mode and playback go through the
 * GestureDetector callbacks. drawScore paints one frame and keeps scroll animations going by
 * invalidating the view. Edits push an UndoHistory snapshot, then refresh the column's timing and
 * widths.
 */
package com.fensanex.musiccomposerpro;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

/**
 * Touch, gesture and drawing controller of the score editor. touchMode 1 edits the part of one
 * voice and measures columns by partWidths[staffIndex >> 1]. Every other mode draws the whole
 * score and measures columns by scoreWidth. A chord is stored in a note list as a head whose
 * getChordState() counts its members. The members follow it with getChordState() -1, lowest note
 * first, so the head has the largest y. Most list walks below depend on this layout.
 */
public final class ScoreTouchHandler implements GestureDetector.OnGestureListener {

	static float scaleOneStaff;
	static float scaleScoreView;
	/**
	 * Values stored in bracketMarks by markBracketGroups. A 0 there means the voice is neither the
	 * first nor the last of a bracketed run.
	 */
	static byte BRACKET_START = 1;
	static byte BRACKET_END = 2;
	/**
	 * Cleared at the end of every drawScore pass in both modes, so anything queued in it lasts for
	 * a single frame.
	 */
	static ArrayList pendingDrawables = new ArrayList<>();
	static float ONE_STAFF_SCALE_STEP = 0.2F;
	static float SCORE_VIEW_SCALE_STEP = 0.5F;

	/**
	 * For each elapsed millisecond, the decelerate branch of drawScore moves scrollSpeed this much
	 * toward zero. A fling at 2 px/ms drawn every 16 ms loses 0.08 px/ms per frame.
	 */
	private static final float DECAY_RATE = 0.005f;
	/**
	 * Once the speed's magnitude drops to this many px/ms, deceleration ends through
	 * resetScrollState.
	 */
	private static final float DECAY_THRESHOLD = 0.01f;
	/**
	 * Divisor that turns a distance into a speed in px/ms, so an auto or fling scroll of any
	 * length takes about 200 ms. A distance of 600 px gives 3 px/ms.
	 */
	private static final float PLAYBACK_EASE = 200f;

	String lyricist;
	String arranger;
	String copyright;
	/**
	 * One instrument index per voice, looked up in NoteResources.instrumentStaffTypes by
	 * markBracketGroups and countParts.
	 */
	byte[] staffInstruments;
	/**
	 * Per-voice value changed through setStaffClef. countParts counts a voice whose value is 1.
	 */
	byte[] staffClefs;
	/**
	 * Per-voice flags. drawScore grows the array when voiceCount outgrows it.
	 */
	boolean[] staffHidden;
	/**
	 * Per-voice BRACKET_START, BRACKET_END or 0, rebuilt from scratch by markBracketGroups.
	 */
	byte[] bracketMarks;
	int exportStartBar;
	byte[] staffKeys; // key signature per staff
	/**
	 * Per voice, seven entries of 0, 1 or -1 written by fillLineTable and indexed by a note's
	 * getStaffLine(). They supply the alteration of notes that carry no sign of their own.
	 */
	byte[][] lineTable;
	/**
	 * Time signature parts. initLayout derives measureLength and beatLength from them.
	 */
	byte beats;
	byte beatUnit;
	/**
	 * Bar length in quarter units, beats * 4 / beatUnit, so 3/4 and 6/8 both give 3. Note
	 * insertions compare filledDurations against it.
	 */
	float measureLength;
	/**
	 * Length used when spacers fill the first column while hasPickup is set. A value of 0 or less
	 * falls back to measureLength.
	 */
	float pickupLength;
	boolean sticky;
	/**
	 * Ordered bar columns. Each column's rowIndex must equal its index in this list, and
	 * removeColumn and insertColumnBefore restore that after changing it.
	 */
	ArrayList<StaffRow> columns;
	/**
	 * Line gap of the score view, height / scaleScoreView. halfStaffSpacing is half of it.
	 */
	float staffSpacing;
	float halfStaffSpacing;
	/**
	 * y of the top line of each voice's staff in the score view, before staffOffset is subtracted.
	 */
	float[] staffY;
	/**
	 * Line gap of the part view, height / scaleOneStaff. halfLineSpacing, half of it, is the unit
	 * that noteRow counts.
	 */
	float lineSpacing;
	float halfLineSpacing;
	/**
	 * y of the top of the five part-view guide lines. noteRow counts half-line steps down from
	 * here.
	 */
	float topLineY;
	/**
	 * Two line spacings below topLineY, which puts it on the middle guide line at half the screen
	 * height.
	 */
	float bottomLineY;
	boolean startsWithRepeat;
	String fileName;
	RectF touchBounds;
	Rect clipRect;
	/**
	 * Chooses where a grace note from decoration -1 attaches: attachment slot 2 when set, 1
	 * otherwise. The value is also copied to the grace note's stealTimePrevious.
	 */
	boolean graceAfter;
	boolean decorationAllowed;
	/**
	 * Set by prepareNewNote when the new note would make the bar too long. insertNoteAtCursor then
	 * inserts nothing between notes, and ACTION_UP and a change of column clear it.
	 */
	boolean overflow;
	boolean pitchTouched;
	boolean replaceMode;
	boolean replaceOverflow;
	boolean noMerge;
	boolean dotBlocked;
	boolean graceAllowed;
	/**
	 * Columns whose widths ACTION_UP re-measures after an edit. It is set back to null once they
	 * have been processed.
	 */
	VoiceSnapshot pendingColumnGroup;
	/**
	 * Note that accidental tool codes 3 to 7 alter. applyAccidental clears it after each use,
	 * whether or not anything changed.
	 */
	ScoreSymbol accidentalTarget;
	/**
	 * Beat length in quarter units: 2 for beatUnit 2, 1 for 4 and 0.5 for 8.
	 */
	float beatLength;
	/**
	 * 1 while a part-mode touch scrolls from the bottom strip, 2 while it edits. initLayout starts
	 * it at 2.
	 */
	private byte touchRegion;
	private boolean inDrag;
	/**
	 * The press or move event that drawScore hands to drawSelection for drag feedback.
	 */
	private MotionEvent lastEvent;
	/**
	 * Index of the last column drawn in the latest score-mode frame. onScroll uses it to stop
	 * forward scrolling at the end of the score.
	 */
	private int visibleIndex;
	/**
	 * Animation flags read by drawScore. Part mode checks autoScrolling, flinging, decelerating
	 * and edgeScroll in that order. Score mode checks autoScrolling, decelerating and flinging.
	 * Only one of them advances per frame.
	 */
	private boolean flinging;
	private boolean decelerating;
	private boolean edgeScroll;
	/**
	 * Signed distance that a fling or auto scroll should cover. Its sign chooses the forward or
	 * backward stopping test.
	 */
	private float targetDistance;
	/**
	 * Scroll speed in pixels per millisecond. Positive values move toward later columns.
	 */
	private float scrollSpeed;
	/**
	 * Clock reading of the previous animation frame. Each frame's step is the elapsed milliseconds
	 * times scrollSpeed.
	 */
	private long lastFrameTime;
	boolean hasPickup;
	/**
	 * One list of SlurRenderer (hairpin wedges) per voice, kept in left-to-right order; updateSelection and
	 * trimColumns rely on that order.
	 */
	LinkedList[] wedgeLists; // hairpins
	/**
	 * Per-voice counts of 3-note and 5-note tuplet groups, lowered by removeFromGroup and
	 * removeColumn.
	 */
	int[] tripletCounts;
	int[] quintupletCounts;
	/**
	 * Column chosen by a score-mode tap. drawScore outlines it, and a second tap inside it opens
	 * part mode.
	 */
	StaffRow selectedColumn;
	/**
	 * Left and right x of the scroll indicator bar at the bottom of the screen, recomputed on
	 * every frame.
	 */
	float cursorLeft;
	float cursorRight;
	/**
	 * Total part-view width per voice. It is the denominator of the part-mode indicator.
	 */
	float[] rowTotals;
	float totalWidth;
	/**
	 * Part-mode distance scrolled from the score start, in pixels. The indicator's left edge is
	 * rowScroll / rowTotals * screenWidth.
	 */
	float rowScroll;
	/**
	 * Score-mode counterpart of rowScroll, measured against totalWidth.
	 */
	float columnScroll;
	boolean playing;
	/**
	 * x of the playback line. During auto scroll drawScore takes it from activeSymbol on every
	 * frame.
	 */
	float playCursorX;
	/**
	 * When set, the end of a backward fling sends message 4 to the activity's handler and clears
	 * the flag.
	 */
	boolean notifyEnd;
	int screenMode;
	boolean autoScrolling;
	/**
	 * Symbol currently being played. It must be non-null while autoScrolling, since drawScore
	 * reads its measure on each frame.
	 */
	ScoreSymbol activeSymbol;
	/**
	 * Vertical scroll of the score view, subtracted from every staffY. With three or more voices
	 * layoutMetrics starts it at six spacings and onScroll keeps it within 0 to staffRange.
	 */
	float staffOffset;
	/**
	 * Note built by prepareNewNote for the coming insert. deleteNote also uses its y to pick which
	 * chord note to remove.
	 */
	ScoreSymbol pendingNote;
	/**
	 * Set when the press hit an existing note. The release code then expects noteIterator to sit
	 * right before that note.
	 */
	boolean noteTouched;
	/**
	 * When set, a dynamics mark placed on release replaces the one at the cursor instead of being
	 * added. Release and each column change clear it.
	 */
	boolean dynamicReplace;
	/**
	 * Length code of new notes: 6 or less builds a ScoreNote2, 7 to 12 a ScoreNote.
	 */
	byte newNoteValue;
	/**
	 * Running sum of the steps of the current scroll, compared with targetDistance.
	 */
	private float scrolledDistance;
	private int frameCount;
	/**
	 * How far staffOffset may grow: the distance from the second staff's top to the last one's, or
	 * 0 with fewer than three voices.
	 */
	private float staffRange;
	/**
	 * Touches at or below this y use the scroll strip in part mode. The guide line is drawn here
	 * when drawTouchLine is on.
	 */
	private float bottomGuideY;
	/**
	 * Dragging above this y hides the edit toolbar until release.
	 */
	private float topGuideY;
	/**
	 * Last handled touch position. onScroll takes its deltas from these rather than from the
	 * detector's distances.
	 */
	private float touchX;
	private float touchY;
	/**
	 * Whether a wedge may start at the press (rangeStart) and end at the current finger position
	 * (rangeEnd). addSlurBetween needs both.
	 */
	private boolean rangeStart;
	private boolean rangeEnd;
	/**
	 * Dynamics mark picked by a delete-mode press. It is removed on release.
	 */
	private ComposerNote pendingDynamic;
	private StaffRow pendingColumn;
	/**
	 * Wedge picked by a delete-mode press. Release removes it only if it is still hovered.
	 */
	private SlurRenderer pendingSlur;
	/**
	 * Position in the voice's wedge list left by updateSelection. addSlurBetween inserts the new
	 * wedge there.
	 */
	private ListIterator slurIterator;
	/**
	 * Press x relative to startColumn's offsetX, so the range start follows its column while the
	 * view scrolls.
	 */
	private float rangeOffset;
	/**
	 * The wedges just before and just after the press, which updateDragBounds uses as limits for
	 * the range end.
	 */
	private SlurRenderer prevSlur;
	private SlurRenderer nextSlur;
	/**
	 * Columns of the press and of the release in two-point drags.
	 */
	private StaffRow startColumn;
	private StaffRow endColumn;
	/**
	 * Input kinds. In input mode the release is handled by the first of noteMode, toolMode,
	 * decorationMode and dynamicsMode that is set.
	 */
	boolean noteMode;
	/**
	 * Tool selector used by applyAccidental: 1 and 2 set dots, 3 to 7 alterations, 8 a slur, 9
	 * ties, 10 a tuplet.
	 */
	byte toolCode;
	boolean toolMode;
	/**
	 * Decoration selector for the touched note: -3 fermata, -2 accent, -1 grace note, 1 to 9 a
	 * symbol type.
	 */
	byte decorationType;
	boolean decorationMode;
	/**
	 * Dynamics selector: 8 or less places a mark, 9 or more drags a wedge.
	 */
	byte dynamicType;
	boolean dynamicsMode;
	/**
	 * 1 is part editing of one voice and 2 is the score view. setTouchMode and onSingleTapUp
	 * change it.
	 */
	byte touchMode;
	/**
	 * 0 for input, 1 for delete.
	 */
	byte deleteMode;
	/**
	 * Column under the current part-mode touch. Its noteIterator is the cursor that all the edit
	 * methods share.
	 */
	StaffRow currentColumn;
	/**
	 * Column of the previous release. The next release re-measures it if the touch moved to
	 * another column.
	 */
	StaffRow lastColumn;
	/**
	 * Touched height in half-line steps below topLineY, rounded. A y of 920 with topLineY 800 and
	 * a half spacing of 40 gives 3.
	 */
	int noteRow;
	/**
	 * Index of the edited note list, always voice * 2 here. staffIndex >> 1 gives the voice used
	 * for widths, wedges and lineTable.
	 */
	int staffIndex;
	/**
	 * The other list of the same voice, staffIndex + 1.
	 */
	int pairedStaffIndex;
	/**
	 * Number of note lists per column, two per voice.
	 */
	int rowCount;
	int voiceCount;
	/**
	 * Index of the column drawn first at the left edge.
	 */
	int firstVisibleColumn;
	/**
	 * Pixel distance from the left edge of column firstVisibleColumn to the left screen edge. It is
	 * negative only at column 0, where the lead-in before the first column shows. The lead-in
	 * reaches down to -unitWidth in part mode and to at most -screenWidth in score mode, where the
	 * title page shows.
	 */
	float scrollOffset;
	String songTitle;
	String songSubtitle;
	String composerName;
	String software;
	int tempo;
	int playPosition; // the column playback starts from
	/**
	 * Columns drawn in the current frame. Wedge and highlight code test membership, and the list
	 * is cleared at the end of each pass.
	 */
	private ArrayList visibleColumns = new ArrayList<>();
	/**
	 * True when one touch picks a single spot. It is false only for the two-point ranges selected
	 * by updateInputMode.
	 */
	private boolean simpleInput = true;
	EditActivity activity;
	private GestureDetector gestureDetector;
	/**
	 * Display size read once in the constructor. layoutMetrics is called with screenHeight.
	 */
	int screenHeight;
	int screenWidth;

	
	/**
	 * Marks each run of two or more consecutive voices whose staff kind is not 3 with a start and
	 * an end. Kinds 1, 1, 3, 1 give START on voice 0 and END on voice 1, and the lone voice 3
	 * stays unmarked. Fewer than two voices leave all marks zero.
	 */
	final void markBracketGroups() {
		bracketMarks = new byte[voiceCount];
		if(voiceCount >= 2) {
			int run = 0;
			for(int i = 0; i < voiceCount; i++) {
				// A voice of kind 3 ends the current run and is never marked itself.
				if(NoteResources.instrumentStaffTypes[staffInstruments[i]] == 3) {
					if(run > 1) {
						bracketMarks[i-run] = BRACKET_START;
						bracketMarks[i-1] = BRACKET_END;
					}
					run = 0;
				}
				else run++;
			}
			// A run that reaches the last voice has no kind-3 voice to close it, so it is closed
			// here.
			if(run > 1) {
				bracketMarks[voiceCount-run] = BRACKET_START;
				bracketMarks[voiceCount-1] = BRACKET_END;
			}
		}
	}

	
	// marks which of the seven staff steps the key signature raises or lowers
	final void fillLineTable(int idx) {
		// All seven entries are cleared first, so a key of 0 or outside ±7 leaves the row empty.
		for(int i = 0; i < 7; i++)
			lineTable[idx][i] = 0;
		
		// The cases have no break, so each key also sets every entry of the smaller keys. Key 3
		// sets entries 4, 0 and 3.
		if(staffKeys[idx] > 0) {
			switch(staffKeys[idx]) {
			case 7:
				lineTable[idx][6] = 1;
			case 6:
				lineTable[idx][2] = 1;
			case 5:
				lineTable[idx][5] = 1;
			case 4:
				lineTable[idx][1] = 1;
			case 3:
				lineTable[idx][4] = 1;
			case 2:
				lineTable[idx][0] = 1;
			case 1:
				lineTable[idx][3] = 1;
			default:
				break;
			}
		}
		else if(staffKeys[idx] < 0) {
			// Same fall-through for negative keys. Key -2 sets entries 2 and 6 to -1.
			switch(staffKeys[idx]) {
			case -7:
				lineTable[idx][3] = -1;
			case -6:
				lineTable[idx][0] = -1;
			case -5:
				lineTable[idx][4] = -1;
			case -4:
				lineTable[idx][1] = -1;
			case -3:
				lineTable[idx][5] = -1;
			case -2:
				lineTable[idx][2] = -1;
			case -1:
				lineTable[idx][6] = -1;
			default:
				break;
			}
		}
	}		
	
	
	// reapplies the key signature and the accidentals carried through each bar
	final void applyKeySignature(int rowIdx) {
		// Every column is processed, for both lists of voice rowIdx. lineTable[rowIdx] must
		// already hold the new key.
		for(StaffRow column : columns) {
			for(int j = 0; j <= 1; j++) {
				// Keyed by pitch and staff line joined as a string. It holds the accidental code
				// of the latest sign on that step in this list, so a sign's effect lasts to the
				// end of the list.
				Map symbolTable = new HashMap<>();
				ScoreSymbol stemHead = null;
				for(Iterator i = column.noteLists[(rowIdx << 1) + j].iterator(); i.hasNext();) {
					ScoreSymbol note = (ScoreSymbol)i.next();
					// Only values of 6 or less, the ScoreNote2 notes, carry alterations.
					if(note.noteValue <= 6) {
						if(note.getAccidental() != 0) {
							// A sign that only repeats the key's alteration is dropped, unless an
							// earlier sign on that step in this list is in force. For example, a
							// sign with alter 1 on a step whose key entry is 1, with no earlier
							// sign, loses it.
							if(note.getAlter() == lineTable[rowIdx][note.getStaffLine()]) {
								if(((Byte)symbolTable.get("" + (int)note.getPitch() + (int)note.getStaffLine())) == null)
									note.setAccidental((byte)0);
							}
							else symbolTable.put("" + (int)note.getPitch() + (int)note.getStaffLine(), note.getAccidental());
						}
						else {
							// A note without a sign takes the alteration of the latest sign on its
							// step, or the key's entry when there is none.
							Byte sign = (Byte)symbolTable.get("" + (int)note.getPitch() + (int)note.getStaffLine());
							if(sign != null) {
								// Accidental codes 1 to 5 stand for the alterations 1, -1, 0, 2
								// and -2 as kept in alter. applyAccidental uses the same
								// pairs for toolCode 3 to 7.
								switch(sign) {
								case 1:
									note.setAlter((byte)1); break;
								case 2:
									note.setAlter((byte)-1); break;
								case 3: 
									note.setAlter((byte)0); break;
								case 4: 
									note.setAlter((byte)2); break;
								case 5:
									note.setAlter((byte)-2); break;
								default: break;
								}
							}
							else note.setAlter(lineTable[rowIdx][note.getStaffLine()]);
						}
						
						// Only the chord head (getChordState() >= 0) carries accidentalShown. It is set
						// from the head's own sign and then raised by any member that has a sign.
						// The list must start with a head, or stemHead is still null when a member
						// is reached.
						if(note.getChordState() >= 0) {
							if(note.getAccidental() == 0)
								note.setAccidentalShown(false);
							else note.setAccidentalShown(true);
							stemHead = note;
							continue;
						}
						if(note.getAccidental() != 0) {
							stemHead.setAccidentalShown(true);
						}
					}
				}
			}
			
			// Beams are regrouped and the column is re-measured after its alterations change.
			column.regroupBeams();
			column.recalculate(false);
		}
	}

	
	/**
	 * Counts the voices whose staffClefs entry is 1 or whose kind is not 3.
	 */
	final int countParts() {
		int count = 0;
		for(int i = 0; i < voiceCount; i++) {
			if(staffClefs[i] == 1 || NoteResources.instrumentStaffTypes[staffInstruments[i]] != 3)
				count++;
		}
		return count;
	}


	/**
	 * Returns false when nothing changed. On a change, the voice's notes are re-laid through setHeadY,
	 * and every other voice's empty first list gets a bar of spacers.
	 */
	final boolean setStaffClef(int idx, byte state) {
		if(staffClefs[idx] != state) {
			staffClefs[idx] = state;
			
			for(StaffRow column : columns) {
				// Voices other than idx only receive spacers, and only in an empty first list.
				for(int j = 0; j < (voiceCount << 1); j++) {
					if(j == (idx << 1) || j == ((idx << 1) + 1)) {
						for(Iterator i = column.noteLists[j].iterator(); i.hasNext();) {
							ScoreSymbol note = (ScoreSymbol)i.next();
							// Each note's y is rebuilt from its stored pitch after staffClefs was
							// updated, and setHeadY re-applies that y.
							note.positionFromPitch();
							note.setHeadY(note.y);
						}
					}
					else if(j % 2 == 0 && column.noteLists[j].isEmpty())
						column.addSpacers(j, measureLength, measureLength);
				}
			}
			
			return true;
		}
		return false;
	}

	
	/**
	 * Long presses are turned off, so a held finger keeps delivering scroll events. The display
	 * size read here reaches layoutMetrics through initLayout.
	 */
	ScoreTouchHandler(EditActivity a) {
		activity = a;
		gestureDetector = new GestureDetector(a, this);
		gestureDetector.setIsLongpressEnabled(false);
		
		DisplayMetrics displayMetrics = a.getResources().getDisplayMetrics();
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;
	}

	
	/**
	 * layoutMetrics reads voiceCount, so voiceCount is assigned first. staffKeys must already
	 * hold one key per voice. wedgeLists gets rowSize >> 1 lists, one per voice, since each voice
	 * has two note lists.
	 */
	final void initLayout(int rowSize, int voiceSize) {
		rowCount = rowSize;
		voiceCount = voiceSize;
		layoutMetrics(screenHeight);
		staffIndex = 0; 
		pairedStaffIndex = 1;
		
		staffHidden = new boolean[voiceSize];
		columns = new ArrayList<>();
		
		tripletCounts = new int[voiceSize];
		quintupletCounts = new int[voiceSize];
		wedgeLists = new LinkedList[rowSize >> 1];
		for (int i = 0; i < rowSize >> 1; i++)
			wedgeLists[i] = new LinkedList<>();
		
		rowTotals = new float[voiceSize];
		lineTable = new byte[voiceSize][7];
		
		// Needs staffKeys filled, since each row copies its voice's key.
		for(int j = 0; j < voiceSize; j++)
			fillLineTable(j);
		
		// Beat units other than 2, 4 and 8 leave beatLength unchanged.
		switch(beatUnit) {
		case 2:
			beatLength = 2; break;
		case 4:
			beatLength = 1; break;
		case 8:
			beatLength = 0.5f; break;
		default: break;
		}
		
		// Computed from the same beats and beatUnit as beatLength. A time of 2/2 gives 4.
		measureLength = beats * 4f / beatUnit;
		touchRegion = 2;
	}
	
	
	/**
	 * Adds columns until their widths cover the screen, always at least one. The last gets
	 * barlineType 3, the trailing mark used in score mode.
	 */
	final void appendColumns() {
		StaffRow newColumn;
		// The test runs before a width is added, so the first column is always made. With
		// screenWidth 1080 and columns 400 wide, columns are added at covered 0, 400 and 800, and
		// the loop stops at 1200, leaving three.
		for(float covered = 0; covered <= screenWidth; covered += newColumn.scoreWidth) {
			newColumn = new StaffRow(this);
			columns.add(newColumn);
			newColumn.layout(false); 
		}
		columns.get(columns.size() - 1).barlineType = 3;
		firstVisibleColumn = 0;
		scrollOffset = 0;
	}


	/**
	 * Stops every scroll animation and clears its counters. edgeScroll is left alone; ACTION_UP
	 * clears it. Zeroing frameCount lets the next auto scroll read the clock on its first frame.
	 */
	final void resetScrollState() {
		autoScrolling = false;
		flinging = false;
		decelerating = false;
		scrolledDistance = 0;
		frameCount = 0;
	}
	
	
	/**
	 * lastFrameTime is not set here; drawScore sets it on the first frame, while frameCount is 0.
	 * The frame loop stops once scrolledDistance reaches dist, so a dist of 0 or less ends on the
	 * first frame.
	 */
	final void startAutoScroll(float dist) {
		autoScrolling = true;
		targetDistance = dist; 
		scrollSpeed = dist/PLAYBACK_EASE;
	}
	
	/**
	 * The argument is a distance in pixels, stored as the target; the speed covers it in about
	 * PLAYBACK_EASE milliseconds. A negative value scrolls backward. ACTION_UP uses it to bring an
	 * added note into view.
	 */
	final void startFlingScroll(float speed) {
		lastFrameTime = System.currentTimeMillis();
		flinging = true;
		targetDistance = speed;
		scrollSpeed = speed/PLAYBACK_EASE;
	}
	
	
	/**
	 * speed is in px per ms and keeps its sign; drawScore shrinks its magnitude by DECAY_RATE per
	 * ms. lastFrameTime is set so the first step covers only the time since the fling.
	 */
	private void startDecelerate(float speed) {
		lastFrameTime = System.currentTimeMillis();
		decelerating = true;
		scrollSpeed = speed;
		
		// next frame
		activity.scoreView.invalidate();
	}
	
	
	/**
	 * Moves the part view by 2% of the screen width per frame, 21.6 px on a 1080 px screen, while
	 * the finger stays near an edge. At column 0 the lead-in stops at one unitWidth, and rowScroll
	 * follows the clamp.
	 */
	private void scrollStep(boolean fwd) {
		float step = fwd ? 0.02f * screenWidth : -0.02f * screenWidth;
		scrollOffset += step;
		if(firstVisibleColumn == 0 && scrollOffset < -NoteResources.unitWidth) {
			scrollOffset = -NoteResources.unitWidth;
			rowScroll = scrollOffset;
		}
		else {
			rowScroll += step;
			// check for crossovers
			float width = columns.get(firstVisibleColumn).partWidths[staffIndex >> 1];
			int count = columns.size();
			// Advances firstVisibleColumn while the offset covers the whole current column, carrying the
			// remainder forward. With widths 300 and 250 and an offset of 620, the index moves on
			// two columns and 70 is left. It never passes the last column, so there scrollOffset
			// may exceed that column's width.
			while(scrollOffset >= width) {
				firstVisibleColumn++;
				scrollOffset -= width;
				if(firstVisibleColumn >= count-1)
					break;
				width = columns.get(firstVisibleColumn).partWidths[staffIndex >> 1];
				if(scrollOffset < width)
					break;
			}
			
			while(scrollOffset < 0 && firstVisibleColumn > 0) {
				firstVisibleColumn--;
				scrollOffset += columns.get(firstVisibleColumn).partWidths[staffIndex >> 1];
				if(scrollOffset < 0 && firstVisibleColumn > 0)
					continue;
				break;
			}
		}
	}

	
	/**
	 * Paints one frame. Part mode shows voice staffIndex >> 1 and adds columns as the screen needs
	 * them. Score mode shows all staves and stops at the last column. Both then advance one
	 * running scroll animation by the elapsed time and invalidate the view, so frames keep coming
	 * until the animation ends.
	 */
	final void drawScore(Canvas g) {
		// The first frame of an auto scroll takes the clock as its start, so its first step is
		// near zero.
		if(autoScrolling && frameCount++ == 0)
			lastFrameTime = System.currentTimeMillis();
		
		if(touchMode == 1) {
			// In the lead-in at column 0, the guide lines start where the first column begins.
			float startOffset = 0;
			if(scrollOffset < 0)
				startOffset = -scrollOffset;
			
			// guide lines
			g.drawLine(startOffset, screenHeight / 2.0F, screenWidth, screenHeight / 2.0F, NoteResources.staffLinePaint);
			g.drawLine(startOffset, screenHeight / 2.0F + lineSpacing, screenWidth, screenHeight / 2.0F + lineSpacing, NoteResources.staffLinePaint);
			g.drawLine(startOffset, screenHeight / 2.0F + lineSpacing * 2, screenWidth, screenHeight / 2.0F + lineSpacing * 2, NoteResources.staffLinePaint);
			g.drawLine(startOffset, screenHeight / 2.0F - lineSpacing, screenWidth, screenHeight / 2.0F - lineSpacing, NoteResources.staffLinePaint);
			g.drawLine(startOffset, screenHeight / 2.0F - lineSpacing * 2, screenWidth, screenHeight / 2.0F - lineSpacing * 2, NoteResources.staffLinePaint);
			
			// The first column starts scrollOffset pixels left of the screen edge, or to the right
			// of it while the lead-in shows.
			float xOfs = -scrollOffset;
			int n = firstVisibleColumn;
			while(xOfs < screenWidth) {
				StaffRow column = columns.get(n);
				column.drawNotes(g, xOfs);
				visibleColumns.add(column);
				xOfs += column.partWidths[staffIndex >> 1];
				n++;
				// When drawing reaches the end of the list, a laid-out column is appended, so the
				// next pass of the loop always has a column to draw.
				if(n == columns.size()) {
					StaffRow newColumn = new StaffRow(this);
					columns.add(newColumn);
					newColumn.layout(false); 
				}
			}
			
			int size = columns.size();
			// Up to three columns past the screen edge still get an offsetX, so wedges anchored
			// there are placed from current values.
			for(int i = 0; i < 3 && n < size; n++, i++) {
				StaffRow column = columns.get(n);
				column.setOffsetX(xOfs);
				xOfs += column.partWidths[staffIndex >> 1];
			}
			
			// Only the edited voice's wedges are drawn in part mode.
			for(Iterator i = wedgeLists[(staffIndex >> 1)].iterator(); i.hasNext();) {
				SlurRenderer slur = (SlurRenderer)i.next();
				// visiblePart records which part of the wedge is on screen: 1 the start, 2 the end,
				// 3 a span crossing the screen with both ends off it, 0 none. The case 9 highlight
				// below reads it, so this loop must run first.
				if(visibleColumns.contains(slur.anchors[0])) {
					slur.drawConnector(g, true, 0);
					slur.visiblePart = 1;
				}
				else if(visibleColumns.contains(slur.anchors[1])) {
					slur.drawConnector(g, false, 0);
					slur.visiblePart = 2;
				}
				else if(((StaffRow)visibleColumns.get(0)).rowIndex > slur.anchors[0].rowIndex &&
						((StaffRow)visibleColumns.get(0)).rowIndex < slur.anchors[1].rowIndex) {
					// For a wedge crossing the whole screen, the start anchor's x is found by
					// walking left from the first visible column, subtracting column widths until
					// the anchor.
					float minOffset = ((StaffRow)visibleColumns.get(0)).offsetX;
					if(((StaffRow)visibleColumns.get(0)).rowIndex > 0) {
						for(int j = ((StaffRow)visibleColumns.get(0)).rowIndex - 1; j >= 0; j--) {
							minOffset -= columns.get(j).partWidths[staffIndex >> 1];
							if(columns.get(j) == slur.anchors[0])
								break;
						}
					}
					
					slur.drawConnector(g, true, minOffset);
					slur.visiblePart = 3;
				}
				else slur.visiblePart = 0;
			}
			
			// The touch guide is hidden while playing and while dragging.
			if(NoteResources.drawTouchLine && !playing && !inDrag) {
				g.drawLine(0, bottomGuideY, screenWidth, bottomGuideY, NoteResources.guideLinePaint);
			}
			
			// position cursor
			cursorLeft = rowScroll / rowTotals[staffIndex >> 1] * screenWidth;
			cursorRight = cursorLeft + screenWidth / rowTotals[staffIndex >> 1] * screenWidth;
			g.drawRect(cursorLeft, NoteResources.partCursorTop, cursorRight, screenHeight, NoteResources.cursorPaint);
			
			// editing
			if(inDrag) {
				// Wedge ranges draw a line at the start and a fill to the finger. The blocked
				// paints are used when updateSelection or updateDragBounds refused either end.
				if(dynamicsMode && dynamicType >= 9 && deleteMode == 0) {
					if(rangeStart && rangeEnd) {
						g.drawLine(rangeOffset + startColumn.offsetX, 0, rangeOffset + startColumn.offsetX, screenHeight, NoteResources.rangePaint);
						g.drawRect(Math.min(rangeOffset + startColumn.offsetX, touchX), 0, Math.max(rangeOffset + startColumn.offsetX, touchX), 
								screenHeight, NoteResources.rangeFillPaint);
					}
					else {
						g.drawLine(rangeOffset + startColumn.offsetX, 0, rangeOffset + startColumn.offsetX, screenHeight, NoteResources.blockedRangePaint);
						g.drawRect(Math.min(rangeOffset + startColumn.offsetX, touchX), 0, Math.max(rangeOffset + startColumn.offsetX, touchX), 
								screenHeight, NoteResources.blockedRangeFillPaint);
					}
				}
				else if(toolMode && toolCode >= 8 && deleteMode == 0) {
					g.drawLine(rangeOffset + startColumn.offsetX, 0, rangeOffset + startColumn.offsetX, screenHeight, NoteResources.rangePaint);
					g.drawLine(touchX, 0, touchX, screenHeight, NoteResources.rangePaint);
					g.drawRect(Math.min(rangeOffset + startColumn.offsetX, touchX), 0, Math.max(rangeOffset + startColumn.offsetX, touchX), 
							screenHeight, NoteResources.rangeFillPaint);
				}
				else {
					// Other drags let the column draw the pending note at lastEvent.
					currentColumn.drawSelection(g, lastEvent);
				}
			}
			
			final ArrayList visCols = visibleColumns;
			// highlightType tells what NoteResources.highlighted holds: a note for 1, 3, 6 and 7,
			// a note list for 2, a dynamics mark for 8 and a wedge for 9. Each is drawn only when
			// its column is on screen this frame, and other types draw nothing here.
			if(NoteResources.highlighted != null) {
				switch(NoteResources.highlightType) {
				case 1: {
					ScoreSymbol sym = (ScoreSymbol)NoteResources.highlighted;
					if(visCols.contains(sym.measure))
						sym.draw(g, sym.measure.offsetX, NoteResources.highlightHeadPaint, NoteResources.highlightNotePaint, NoteResources.highlightLinePaint, 1);
					break;
				}
				case 2:
					// For a list, only the first entry's column is tested.
					if(visCols.contains(((ScoreSymbol)((ArrayList)NoteResources.highlighted).get(0)).measure)) {
						for(ScoreSymbol note : (ArrayList<ScoreSymbol>)NoteResources.highlighted) {
							note.draw(g, note.measure.offsetX, NoteResources.highlightHeadPaint, NoteResources.highlightGroupPaint, NoteResources.staffLinePaint, 2);
						}
					}
					break;
				case 3: {
					ScoreSymbol sym = (ScoreSymbol)NoteResources.highlighted;
					if(visCols.contains(sym.measure))
						sym.draw(g, sym.measure.offsetX, NoteResources.highlightHeadPaint, NoteResources.highlightGroupPaint, NoteResources.staffLinePaint, 3);
					break;
				}
				case 6: {
					ScoreSymbol sym = (ScoreSymbol)NoteResources.highlighted;
					if(visCols.contains(sym.measure))
						sym.draw(g, sym.measure.offsetX, NoteResources.highlightHeadPaint, NoteResources.highlightGroupPaint, NoteResources.staffLinePaint, 6);
					break;
				}
				case 7: {
					ScoreSymbol sym = (ScoreSymbol)NoteResources.highlighted;
					if(visCols.contains(sym.measure))
						sym.draw(g, sym.measure.offsetX, NoteResources.highlightHeadPaint, NoteResources.highlightGroupPaint, NoteResources.staffLinePaint, 7);
					break;
				}
				case 8: {
					ComposerNote tie = (ComposerNote)NoteResources.highlighted;
					if(visCols.contains(tie.owner))
						tie.draw(g, tie.owner.offsetX);
					break;
				}
				case 9: {
					SlurRenderer slur = (SlurRenderer)NoteResources.highlighted;
					if(slur.visiblePart == 1) {
						slur.drawHighlighted(g, true);
						break;
					}
					if(slur.visiblePart == 2) {
						slur.drawHighlighted(g, false);
						break;
					}
					if(slur.visiblePart == 3)
						slur.drawHighlighted(g, true);
					break;
				}
				default:
					break;
				}
			}
			
			// Cleared only after the wedge and highlight code, which test it.
			visibleColumns.clear();
			pendingDrawables.clear();
			
			// PLAYBACK
			if(this.autoScrolling) {
				long thisTime = System.currentTimeMillis();
				// Speeds are in pixels per millisecond, so each step is elapsed ms times speed.
				// scrolledDistance sums the steps, and the scroll ends once it reaches targetDistance.
				float inc = (thisTime - lastFrameTime) * scrollSpeed;
				scrolledDistance += inc;
				if(scrolledDistance >= targetDistance) {
					resetScrollState();
				}
				else {
					// Only reached with a positive speed, so only forward crossings of column
					// edges are checked.
					scrollOffset += inc;
					if(firstVisibleColumn == 0 && scrollOffset < -NoteResources.unitWidth) {
						scrollOffset = -NoteResources.unitWidth;
						rowScroll = scrollOffset;
					}
					else {
						rowScroll += inc;
						// check for crossovers
						float width = columns.get(firstVisibleColumn).partWidths[staffIndex >> 1];
						int count = columns.size();
						while(scrollOffset >= width) {
							firstVisibleColumn++;
							scrollOffset -= width;
							if(firstVisibleColumn >= count-1)
								break;
							width = columns.get(firstVisibleColumn).partWidths[staffIndex >> 1];
							if(scrollOffset < width)
								break;
						}
					}
				}
				
				lastFrameTime = thisTime;
				
				// next frame
				activity.scoreView.invalidate();
				
				// Read after the scroll step, so the play line follows the played note as the
				// columns move.
				playCursorX = activeSymbol.measure.offsetX + activeSymbol.x;
			}
			else if(this.flinging) {
				long thisTime = System.currentTimeMillis();
				float step = (thisTime - lastFrameTime) * scrollSpeed;
				scrolledDistance += step;
				// The target's sign picks the stopping test: at or beyond the target in its own
				// direction.
				if(targetDistance > 0) {
					if(scrolledDistance >= targetDistance) {
						resetScrollState();
					}
					else {
						scrollOffset += step;
						if(firstVisibleColumn == 0 && scrollOffset < -NoteResources.unitWidth) {
							scrollOffset = -NoteResources.unitWidth;
							rowScroll = scrollOffset;
						}
						else {
							rowScroll += step;
							// check for crossovers
							float width = columns.get(firstVisibleColumn).partWidths[staffIndex >> 1];
							int count = columns.size();
							while(scrollOffset >= width) {
								firstVisibleColumn++;
								scrollOffset -= width;
								if(firstVisibleColumn >= count-1)
									break;
								width = columns.get(firstVisibleColumn).partWidths[staffIndex >> 1];
								if(scrollOffset < width)
									break;
							}
						}
					}
				}
				else if(targetDistance < 0) {
					// Only the end of a backward fling can notify the activity.
					if(scrolledDistance <= targetDistance) {
						resetScrollState();
						if(notifyEnd) {
							activity.handler.sendEmptyMessage(4);
							notifyEnd = false;
						}
					}
					else {
						scrollOffset += step;
						if(firstVisibleColumn == 0 && scrollOffset < -NoteResources.unitWidth) {
							scrollOffset = -NoteResources.unitWidth;
							rowScroll = scrollOffset;
						}
						else {
							rowScroll += step;
							// check for crossovers
							if(scrollOffset < 0 && firstVisibleColumn > 0) {
								do {
									firstVisibleColumn--;
									scrollOffset += columns.get(firstVisibleColumn).partWidths[staffIndex >> 1];
								} while(scrollOffset < 0 && firstVisibleColumn > 0);
							}
						}
					}
				}
				
				lastFrameTime = thisTime;
				
				// next frame
				activity.scoreView.invalidate();
			}
			else if(this.decelerating) {
				long thisTime = System.currentTimeMillis();
				// decelerate over time
				if(scrollSpeed > 0) {
					float decay = (thisTime - lastFrameTime) * DECAY_RATE;
					scrollSpeed -= decay;
					float step = (thisTime - lastFrameTime) * scrollSpeed;	
					if(scrollSpeed <= DECAY_THRESHOLD) {
						resetScrollState();
					}
					else {
						scrollOffset += step;
						if(firstVisibleColumn == 0 && scrollOffset < -NoteResources.unitWidth) {
							scrollOffset = -NoteResources.unitWidth;
							rowScroll = scrollOffset;
						}
						else {
							rowScroll += step;
							// check for crossovers
							float width = columns.get(firstVisibleColumn).partWidths[staffIndex >> 1];
							int count = columns.size();
							while(scrollOffset >= width) {
								firstVisibleColumn++;
								scrollOffset -= width;
								if(firstVisibleColumn >= count-1)
									break;
								width = columns.get(firstVisibleColumn).partWidths[staffIndex >> 1];
								if(scrollOffset < width)
									break;
							}
						}
					}
				}
				else {
					float decay = (thisTime - lastFrameTime) * DECAY_RATE;
					scrollSpeed += decay;
					float step = (thisTime - lastFrameTime) * scrollSpeed;
					if(scrollSpeed >= -DECAY_THRESHOLD) {
						resetScrollState();
					}
					else {
						scrollOffset += step;
						if(firstVisibleColumn == 0 && scrollOffset < -NoteResources.unitWidth) {
							scrollOffset = -NoteResources.unitWidth;
							rowScroll = scrollOffset;
						}
						else {
							rowScroll += step;
							// check for crossovers
							if(scrollOffset < 0 && firstVisibleColumn > 0) {
								do  {
									firstVisibleColumn--;
									scrollOffset += columns.get(firstVisibleColumn).partWidths[staffIndex >> 1];
								} while(scrollOffset < 0 && firstVisibleColumn > 0);
							}
						}
					}
				}
				lastFrameTime = thisTime;
				
				// next frame
				activity.scoreView.invalidate();
			}
			else if(edgeScroll) {
				// move slightly
				if(touchX > screenWidth * 0.9f) {
					scrollStep(true);
				}
				else if(touchX < screenWidth * 0.1f) {
					scrollStep(false);
				}
				
				// Invalidating keeps frames coming for as long as edgeScroll stays set, even while
				// the finger does not move.
				activity.scoreView.invalidate();
			}
		}
		else {
			// voiceCount may have grown since staffHidden was sized. Existing flags are kept and
			// new voices start false.
			if(staffHidden.length < voiceCount) {
				boolean[] drawn = new boolean[voiceCount];
				for(int j = 0; j < staffHidden.length; j++)
					drawn[j] = staffHidden[j];
				staffHidden = drawn;
			}
			// Once the view is scrolled a full screen width into the lead-in, the title page is
			// drawn with the canvas shifted to the horizontal centre. An empty title shows
			// "Untitled".
			if(scrollOffset <= -screenWidth) {
				g.save();
				g.translate(screenWidth / 2, 0);
				g.drawText(songTitle.equals("") ? "Untitled" : songTitle, 0, screenHeight * 3 / 10, NoteResources.titlePaint);
				g.drawText(songSubtitle, 0, screenHeight / 4 + NoteResources.textUnit * 6, NoteResources.subtitlePaint);
				g.drawText("Composed by " + composerName, 0, screenHeight * 3 / 4, NoteResources.composerPaint);
				g.restore();
			}

			// Unlike part mode, no column is added here. The loop ends at the screen edge or at
			// the end of the list.
			float xOfs = -scrollOffset;
			int n = firstVisibleColumn;
			boolean endReached;

			while(true) {
				if(!(xOfs < screenWidth)) {
					endReached = false;
					break;
				}
				// endReached tells drawStaffLines whether the last column was reached, so staff lines
				// end at its right edge instead of at the screen edge.
				if(n >= columns.size()) {
					// end reached
					endReached = true;
					break;
				}
				StaffRow column = columns.get(n);
				column.drawScoreView(g, xOfs);
				visibleIndex = n;
				// The border spans from four spacings above the first staff to eight below the
				// last, the same band that hitTestColumn accepts.
				if(column == selectedColumn) {
					// display border
					g.drawRect(-staffSpacing + xOfs, staffY[0] - 4 * staffSpacing - staffOffset, 
							column.scoreWidth + staffSpacing + xOfs, staffY[voiceCount - 1] + 8 * staffSpacing - staffOffset, NoteResources.selectionPaint);
				}
				visibleColumns.add(column);
				xOfs += column.scoreWidth;
				n++;
			}

			int size = columns.size();
			// As in part mode, three more columns get an offsetX for wedges anchored beyond the
			// screen.
			for(int i = 0; i < 3 && n < size; n++, i++) {
				StaffRow column = columns.get(n);
				column.setOffsetX(xOfs);
				xOfs += column.scoreWidth;
			}

			drawStaffLines(g, endReached);
			
			// Each voice's wedges are drawn with the canvas moved to that staff's top, so their y
			// values are relative to the staff.
			for(int voice = 0; voice < voiceCount; voice++) {
				Iterator slurs = wedgeLists[voice].iterator();
				
				g.save();
				g.translate(0, staffY[voice] - staffOffset);
				while(slurs.hasNext()) {
					SlurRenderer slur = (SlurRenderer)slurs.next();
					if(visibleColumns.contains(slur.anchors[0])) {
						slur.drawConnectorAlt(g, true, 0);
						slur.visiblePart = 1;
					}
					else if(visibleColumns.contains(slur.anchors[1])) {
						slur.drawConnectorAlt(g, false, 0);
						slur.visiblePart = 2;
					}
					else if(!visibleColumns.isEmpty() && ((StaffRow)visibleColumns.get(0)).rowIndex > slur.anchors[0].rowIndex &&
							((StaffRow)visibleColumns.get(0)).rowIndex < slur.anchors[1].rowIndex) {
						float minOffset = ((StaffRow)visibleColumns.get(0)).offsetX;
						if(((StaffRow)visibleColumns.get(0)).rowIndex > 0) {
							for(int j = ((StaffRow)visibleColumns.get(0)).rowIndex - 1; j >= 0; j--) {
								minOffset -= columns.get(j).scoreWidth;
								if(columns.get(j) == slur.anchors[0])
									break;
							}
						}
						
						slur.drawConnectorAlt(g, true, minOffset);
						slur.visiblePart = 3;
					}
					else slur.visiblePart = 0;
				}
				
				g.restore();
			}
	
			// position cursor
			cursorLeft = columnScroll / totalWidth * screenWidth;
			cursorRight = cursorLeft + screenWidth / totalWidth * screenWidth;
			g.drawRect(cursorLeft, NoteResources.scoreCursorTop, cursorRight, screenHeight, NoteResources.cursorPaint);
			this.visibleColumns.clear();
			pendingDrawables.clear();

			// PLAYBACK
			if(this.autoScrolling) {
				long thisTime = System.currentTimeMillis();
				float inc = (thisTime - lastFrameTime) * scrollSpeed;
				scrolledDistance += inc;
				if(scrolledDistance >= targetDistance) {
					resetScrollState();
				}
				else {
					scrollOffset += inc;
					columnScroll += inc;
					float width = columns.get(firstVisibleColumn).scoreWidth;
					int count = columns.size();
					while(scrollOffset >= width) {
						firstVisibleColumn++;
						scrollOffset -= width;
						if(firstVisibleColumn >= count-1)
							break;
						width = columns.get(firstVisibleColumn).scoreWidth;
						if(scrollOffset < width)
							break;
					}
				}
				
				lastFrameTime = thisTime;
				
				// next frame
				activity.scoreView.invalidate();

				playCursorX = activeSymbol.measure.offsetX + activeSymbol.scoreX;
			}
			else if(this.decelerating) {
				long thisTime = System.currentTimeMillis();
				// decelerate over time
				if(scrollSpeed > 0) {
					float decay = (thisTime - lastFrameTime) * DECAY_RATE;
					scrollSpeed -= decay;
					float step = (thisTime - lastFrameTime) * scrollSpeed;	
					if(scrollSpeed <= DECAY_THRESHOLD) {
						resetScrollState();
					}
					else {
						scrollOffset += step;
						// Deceleration may reach back to the title page at -screenWidth, while a
						// fling stops at -scoreMargin.
						if(firstVisibleColumn == 0 && scrollOffset < -screenWidth) {
							scrollOffset = -screenWidth;
							columnScroll = scrollOffset;
						}
						else {
							int count = columns.size();
							if(firstVisibleColumn < count) {
								columnScroll += step;
								float width = columns.get(firstVisibleColumn).scoreWidth;
								while(scrollOffset >= width) {
									firstVisibleColumn++;
									scrollOffset -= width;
									if(firstVisibleColumn >= count-1)
										break;
									width = columns.get(firstVisibleColumn).scoreWidth;
									if(scrollOffset < width)
										break;
								}
							}
							else {
								// When firstVisibleColumn no longer indexes a column because the list
								// shrank, the view parks at the end of the last column and the
								// animation stops.
								firstVisibleColumn = count - 1;
								scrollOffset = columns.get(firstVisibleColumn).scoreWidth;
								resetScrollState();
							}
						}
					}
				}
				else {
					float decay = (thisTime - lastFrameTime) * DECAY_RATE;
					scrollSpeed += decay;
					float step = (thisTime - lastFrameTime) * scrollSpeed;
					if(scrollSpeed >= -DECAY_THRESHOLD) {
						resetScrollState();
					}
					else {
						scrollOffset += step;
						if(firstVisibleColumn == 0 && scrollOffset < -screenWidth) {
							scrollOffset = -screenWidth;
							columnScroll = scrollOffset;
						}
						else {
							columnScroll += step;
							// check for crossovers
							if(scrollOffset < 0 && firstVisibleColumn > 0) {
								do  {
									firstVisibleColumn--;
									scrollOffset += columns.get(firstVisibleColumn).scoreWidth;
								} while(scrollOffset < 0 && firstVisibleColumn > 0);
							}
						}
					}
				}
				lastFrameTime = thisTime;

				// next frame
				activity.scoreView.invalidate();
			}
			else if(this.flinging) {
				long thisTime = System.currentTimeMillis();
				float step = (thisTime - lastFrameTime) * scrollSpeed;
				scrolledDistance += step;
				if(targetDistance > 0) {
					if(scrolledDistance >= targetDistance) {
						resetScrollState();
					}
					else {
						scrollOffset += step;
						if(firstVisibleColumn == 0 && scrollOffset < -NoteResources.scoreMargin) {
							scrollOffset = -NoteResources.scoreMargin;
							columnScroll = scrollOffset;
						}
						else {
							columnScroll += step;
							// check for crossovers
							float width = columns.get(firstVisibleColumn).scoreWidth;
							int count = columns.size();
							while(scrollOffset >= width) {
								firstVisibleColumn++;
								scrollOffset -= width;
								if(firstVisibleColumn >= count-1)
									break;
								width = columns.get(firstVisibleColumn).scoreWidth;
								if(scrollOffset < width)
									break;
							}
						}
					}
				}
				else if(targetDistance < 0) {
					if(scrolledDistance <= targetDistance) {
						resetScrollState();
						if(notifyEnd) {
							activity.handler.sendEmptyMessage(4);
							notifyEnd = false;
						}
					}
					else {
						scrollOffset += step;
						if(firstVisibleColumn == 0 && scrollOffset < -NoteResources.scoreMargin) {
							scrollOffset = -NoteResources.scoreMargin;
							columnScroll = scrollOffset;
						}
						else {
							columnScroll += step;
							// check for crossovers
							if(scrollOffset < 0 && firstVisibleColumn > 0) {
								do {
									firstVisibleColumn--;
									scrollOffset += columns.get(firstVisibleColumn).scoreWidth;
								} while(scrollOffset < 0 && firstVisibleColumn > 0);
							}
						}
					}
				}
				
				lastFrameTime = thisTime;
				
				// next frame
				activity.scoreView.invalidate();
			}
		}
		
		// While playing is set during playback, the play cursor is drawn at playCursorX in
		// both modes.
		if(this.playing)
			g.drawLine(playCursorX, 0, playCursorX, screenHeight, NoteResources.playCursorPaint);
	}
	

	/**
	 * Draws five lines per staff, staffSpacing apart, from each staffY shifted up by staffOffset.
	 * They start where the first column begins when the lead-in shows. They end at the screen edge
	 * or, when endReached, at the right edge of the last column, whose offsetX must be current for
	 * this frame.
	 */
	private void drawStaffLines(Canvas g, boolean endReached) { 
		float xOfs = 0, xMax = screenWidth;
		if(scrollOffset < 0)
			xOfs = -scrollOffset;
		if(endReached) // end reached
			xMax = columns.get(columns.size() - 1).offsetX + columns.get(columns.size() - 1).scoreWidth;

		for(float top : staffY) {
			g.drawLine(xOfs, top - staffOffset, xMax, top - staffOffset, NoteResources.staffLinePaint); // top line
			g.drawLine(xOfs, staffSpacing + top - staffOffset, xMax, staffSpacing + top - staffOffset, NoteResources.staffLinePaint);
			g.drawLine(xOfs, staffSpacing * 2 + top - staffOffset, xMax, staffSpacing * 2 + top - staffOffset, NoteResources.staffLinePaint);
			g.drawLine(xOfs, staffSpacing * 3 + top - staffOffset, xMax, staffSpacing * 3 + top - staffOffset, NoteResources.staffLinePaint);
			g.drawLine(xOfs, staffSpacing * 4 + top - staffOffset, xMax, staffSpacing * 4 + top - staffOffset, NoteResources.staffLinePaint);
		}
	}
	
	final void setTouchMode(byte mode) {
		touchMode = mode;
	}
	
	
	/**
	 * scaleOneStaff and scaleScoreView must be set to non-zero values before this runs. They divide the
	 * screen height into the line spacings of the part view and the score view. voiceCount is read
	 * below, so initLayout assigns it first.
	 */
	final void layoutMetrics(int height) {
		// A height of 1920 with scaleOneStaff 24 gives lineSpacing 80 and topLineY 800.
		lineSpacing = height / scaleOneStaff;
		halfLineSpacing = lineSpacing / 2;
		
		topLineY = height / 2.0F - lineSpacing * 2;
		bottomLineY = topLineY + lineSpacing * 2;
		
		// With a height of 1920 and spacing 80, bottomGuideY is 1920 - 1600 / 4 = 1520 and
		// topGuideY is 240.
		bottomGuideY = height - (height - lineSpacing * 4) / 4;
		topGuideY = lineSpacing * 3;
		
		staffSpacing = height / scaleScoreView;
		halfStaffSpacing = staffSpacing / 2;
		
		staffY = new float[voiceCount];
		// A single staff is centred, so its middle line lands on half the height.
		if(voiceCount == 1) {
			staffOffset = 0;
			staffY[0] = height / 2.0F - staffSpacing * 2;
		}
		else if(voiceCount == 2) {
			// Two staves sit 8 spacings above and 4 below the centre, 12 spacings apart.
			staffOffset = 0;
			staffY[0] = height / 2.0F - 8 * staffSpacing;
			staffY[1] = height / 2.0F + staffSpacing * 4;
		}
		else if(voiceCount >= 3) {
			// From three voices on, the staves keep a 12-spacing pitch below the first one, and
			// the view starts shifted up by six spacings.
			staffY[0] = height / 2.0F - 8 * staffSpacing;
			staffOffset = 6 * staffSpacing;
			
			for(int i = 1; i < voiceCount; i++) {
				staffY[i] = staffY[i-1] + 12 * staffSpacing;
			}
		}
		
		// Four voices with spacing 20 sit 240 apart, so staffRange is 480, which lets the last
		// staff be scrolled up to the second one's place.
		if(voiceCount >= 3)
			staffRange = staffY[voiceCount - 1] - staffY[1];
		else staffRange = 0;
		
		// Wedge and slur sizes are handed over here, so a later call with a new height updates
		// them as well.
		SlurRenderer.setLayoutValues(1.4f * lineSpacing, 1.4f * staffSpacing, topLineY - lineSpacing * 2);
		
		Slur.setMetrics(halfLineSpacing * 3 / 4, halfLineSpacing / 2, halfLineSpacing / 2, 5f * lineSpacing,
				halfStaffSpacing * 3 / 4, halfStaffSpacing / 2, halfStaffSpacing / 2, 5f * staffSpacing);
	}


	/**
	 * In part mode, press, move and release are handled here. Score mode passes every event to the
	 * gesture detector. While playing, every part-mode event also goes to the detector, so a tap
	 * stops playback. Events handled here return true.
	 */
	final boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch(touchMode) {
		case 1:
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				if(playing) {
					return gestureDetector.onTouchEvent(event);
				}
				// The strip below bottomGuideY scrolls (touchRegion 1). In delete mode (deleteMode
				// 1), touching a dynamics mark there turns the touch into an edit (touchRegion 2) so the mark
				// can be removed.
				if(y >= bottomGuideY) {
					touchRegion = 1;
					if(deleteMode == 1) {
						currentColumn = columnAt(event);
						pendingDynamic = currentColumn.findDynamicAt(event);
						if(pendingDynamic != null) {
							pendingColumn = currentColumn;
							inDrag = false;
							touchRegion = 2;
						}
					}
				}
				else touchRegion = 2;
				
				activity.hideAllScrollViews();
				
				// The simple path picks a single spot. The other path records where a range or a
				// dynamics drag starts.
				if(touchRegion == 2) {
					if(simpleInput) {
						inDrag = true;
						pitchTouched = false;
						replaceMode = false;
						noMerge = false;
						// Beams of a newly entered column are regrouped before its notes are
						// picked.
						StaffRow oldColumn = currentColumn;
						currentColumn = columnAt(event);
						if(oldColumn != currentColumn)
							currentColumn.regroupBeams();
						
						// Per-touch flags are reset and pendingNote is rebuilt for the touched
						// column before selectNoteAt runs.
						prepareNewNote();
						lastEvent = event;
						noteRow = Math.round((y - topLineY) / halfLineSpacing);
						// selectNoteAt starts from a fresh iterator over the voice's first list.
						currentColumn.noteIterator = currentColumn.noteLists[staffIndex].listIterator();
						currentColumn.selectNoteAt(event);
						
						touchX = x;
						touchY = y;
						// In delete mode a touched dynamics mark or wedge is held for removal on release.
						// inDrag is cleared so drawScore skips the drag drawing.
						if(deleteMode == 1) {
							if(pendingDynamic == null) {
								pendingDynamic = currentColumn.findDynamicAt(event);
								if(pendingDynamic != null) {
									pendingColumn = currentColumn;
									inDrag = false;
								}
							}
							else {
								inDrag = false;
							}
							
							// check wedges
							float slurX = event.getX();
							float slurY = event.getY();
							Iterator i = wedgeLists[(staffIndex >> 1)].iterator();
							SlurRenderer slur;
							while(true) {
								if(!i.hasNext()) {
									slur = null;
									break;
								}
								slur = (SlurRenderer)i.next();
								// The wedge hit box spans from the start anchor to the end anchor,
								// taken at their offsets, and is SlurRenderer.wedgeHeight tall from
								// yTop. Only the first wedge hit is taken.
								if(new RectF(slur.anchors[0].offsetX + slur.startOffset, slur.yTop, slur.anchors[1].offsetX + slur.endOffset, 
										slur.yTop + SlurRenderer.wedgeHeight).contains(slurX, slurY)) {
									slur.selected = true;
									slur.hovered = true;
									break;
								}
							}
							// A picked wedge only matters on release when no dynamics mark was
							// picked, since ACTION_UP tests pendingDynamic first.
							pendingSlur = slur;
							if(pendingSlur != null) {
								pendingColumn = currentColumn;
								inDrag = false;
							}
						}
					}
					else {
						inDrag = true;
						currentColumn = columnAt(event);
						lastEvent = event;
						
						// Marks of type 8 or less start a drag through the column's dynamics
						// cursor for this voice.
						if(dynamicsMode) {
							if(dynamicType < 9) {
								currentColumn.dynamicsCursor = currentColumn.dynamicsLists[staffIndex >> 1].listIterator();
								currentColumn.beginDynamicDrag(event);
							}
							else {
								// updateSelection decides whether a wedge range may start here.
								// rangeOffset is kept relative to the start column so it stays
								// valid while the view scrolls.
								startColumn = currentColumn;
								updateSelection(event);
								rangeOffset = x - startColumn.offsetX;
							}
						}
						else if (toolMode && toolCode >= 8) {
							startColumn = currentColumn;
							rangeOffset = x - startColumn.offsetX;
						}
						
						touchX = x;
						touchY = y;
					}
					
					activity.scoreView.invalidate();
					break;
				}
				if(touchRegion == 1) {
					return gestureDetector.onTouchEvent(event);
				}
				break;
			}
			if(event.getAction() == MotionEvent.ACTION_MOVE) {
				if(playing) {
					return gestureDetector.onTouchEvent(event);
				}
				if(touchRegion == 2) {
					// Dragging near the top hides the edit toolbar, and release shows it again.
					if(y < topGuideY) {
						activity.editToolbar.setVisibility(View.INVISIBLE);
					}

					if(simpleInput) {
						inDrag = true;
						StaffRow oldColumn = currentColumn;
						currentColumn = columnAt(event);
						noteRow = Math.round((y - topLineY) / halfLineSpacing);
						
						// updateSelection receives the previous touch position, so touchX and
						// touchY are updated only after it.
						if(oldColumn == currentColumn) {
							currentColumn.updateSelection(event, touchX, touchY);
							touchX = x;
							touchY = y;
						}
						else {
							// Entering another column drops the old column's cursor and restarts
							// the pick in the new column.
							inDrag = true;
							noteTouched = false;
							overflow = false;
							
							if(oldColumn != null)
								oldColumn.noteIterator = null;
							
							// The note and its overflow check are rebuilt for the new column,
							// whose filledDurations differs.
							prepareNewNote();
							currentColumn.noteIterator = currentColumn.noteLists[staffIndex].listIterator();
							currentColumn.selectNoteAt(event);
						}

						// In delete mode a held mark or wedge is only hit-tested as the finger
						// moves, and inDrag stays off.
						if(pendingDynamic != null) {
							inDrag = false;
							pendingDynamic.checkTouch(event);
						}
						if(pendingSlur != null) {
							inDrag = false;
							pendingSlur.hitTest(event);
						}
					}
					else {
						inDrag = true;
						StaffRow oldColumn = currentColumn;
						currentColumn = columnAt(event);
						
						if(oldColumn == currentColumn) {
							if(dynamicsMode) {
								if(dynamicType < 9) {
									currentColumn.updateDynamicDrag(event, touchX);
								}
								else {
									// The outer tenth of the screen on either side turns edge
									// scrolling on, which drawScore applies on every frame. Moving
									// back toward the middle turns it off.
									if(x > screenWidth * 0.9f) {
										edgeScroll = true;
									}
									else if(x < screenWidth * 0.1f) {
										edgeScroll = true;
									}
									else if(edgeScroll)
										edgeScroll = false;
									
									updateDragBounds(event);
								}
							}
							else if(toolMode && (toolCode == 8 || toolCode == 9 || toolCode == 10)) {
								if(x > screenWidth * 0.9f) {
									edgeScroll = true;
								}
								else if(x < screenWidth * 0.1f) {
									edgeScroll = true;
								}
								else if(edgeScroll)
									edgeScroll = false;
							}
							
							// touchX is updated only after the drag step, so updateDynamicDrag
							// above still receives the previous x.
							touchX = x;
							touchY = y;
						}
						else {
							oldColumn.noteIterator = null;
							
							if(dynamicsMode) {
								if(dynamicType < 9) {
									currentColumn.dynamicsCursor = currentColumn.dynamicsLists[staffIndex >> 1].listIterator();
									dynamicReplace = false;
									currentColumn.beginDynamicDrag(event); 
								}
								else {
									if(x > screenWidth * 0.9f) {
										edgeScroll = true;
									}
									else if(x < screenWidth * 0.1f) {
										edgeScroll = true;
									}
									else if(edgeScroll)
										edgeScroll = false;
									
									updateDragBounds(event);
								}
							}
							else if(toolMode && (toolCode == 8 || toolCode == 9 || toolCode == 10)) {
								if(x > screenWidth * 0.9f) {
									edgeScroll = true;
								}
								else if(x < screenWidth * 0.1f) {
									edgeScroll = true;
								}
								else if(edgeScroll)
									edgeScroll = false;
							}
						}
					}
				}
				else if(touchRegion == 1) {
					return gestureDetector.onTouchEvent(event);
				}
				
				activity.scoreView.invalidate();
				break;
			}
			if(event.getAction() == MotionEvent.ACTION_UP) {
				if(playing)
					return gestureDetector.onTouchEvent(event);
				if(touchRegion == 2) {
					if(this.activity.editToolbar.getVisibility() != View.VISIBLE) {
						activity.editToolbar.setVisibility(View.VISIBLE);
						activity.editToolbar.startAnimation(activity.showAnimation);
					}
					
					if(lastColumn != null && lastColumn != currentColumn)
						currentColumn.regroupBeams();
					
					ScoreSymbol addedSymbol;
					// deleteMode 0 is input. Any other value is delete mode, where the release
					// removes what ACTION_DOWN picked.
					if(this.deleteMode == 0) {
						if(noteMode) {
							// Stem directions of the column are reset before a note is placed.
							currentColumn.assignStemsUp();
							addedSymbol = insertNoteAtCursor();
						}
						else if(toolMode) {
							applyAccidental();
							addedSymbol = null;
						}
						else if(decorationMode) {
							// When the touched note's class must change, it is replaced in the
							// list through noteIterator.set. A note with symbol type 0 is wrapped
							// in a SymbolItem to carry symbol type 1 to 9. A decorated note is
							// turned back into a plain ScoreNote2 for types -1 to -3. Otherwise
							// the note changes in place.
							if(noteTouched) {
								// next() yields the touched note. The previous() after the switch
								// puts the iterator back before it, or before the note that
								// replaced it.
								ScoreSymbol sn = (ScoreSymbol)currentColumn.noteIterator.next();
								switch(decorationType) {
								case -3:
									if(!sn.hasFermata()) {
										// A snapshot is pushed only when the decoration actually
										// changes something.
										UndoHistory.snapshotCurrentColumn(this);
										if(sn.getSymbolType() == 0) {
											sn.setAccent(false);
											sn.setFermata(true);
											sn.setTuplet((byte)0, null);
											sn.updateDecorationY();
											NoteResources.setHighlight(sn, 7);
											break;
										}
										ScoreNote2 plain = new ScoreNote2((SymbolItem)sn);
										plain.setAccent(false);
										plain.setFermata(true);
										plain.setTuplet((byte)0, null);
										plain.updateDecorationY();
										currentColumn.noteIterator.set(plain);
										NoteResources.setHighlight(plain, 7);
									}
									break;
								case -2:
									if(sn.noteValue <= 6 && !sn.hasAccent()) {
										UndoHistory.snapshotCurrentColumn(this);
										if(sn.getSymbolType() == 0) {
											sn.setAccent(true);
											sn.setFermata(false);
											sn.setTuplet((byte)0, null);
											sn.updateDecorationY();
											NoteResources.setHighlight(sn, 7);
											break;
										}
										ScoreNote2 plain = new ScoreNote2((SymbolItem)sn);
										plain.setAccent(true);
										plain.setFermata(false);
										plain.setTuplet((byte)0, null);
										plain.updateDecorationY();
										currentColumn.noteIterator.set(plain);
										NoteResources.setHighlight(plain, 7);
									}
									break;
								case -1:
									if(sn.noteValue <= 6) {
										UndoHistory.snapshotCurrentColumn(this);
										if(sn.getSymbolType() != 0) {
											sn = new ScoreNote2((SymbolItem)sn);
											currentColumn.noteIterator.set(sn);
										}
										
										sn.setAccent(false);
										sn.setFermata(false);
										
										NoteItem noteItem = new NoteItem(currentColumn, (byte)-1);
										// The grace head sits half a half-line below the row that
										// a new note would take. noteRow 3, a half spacing of 40
										// and topLineY 800 give 900.
										noteItem.setHeadY(topLineY + noteRow * halfLineSpacing - halfLineSpacing / 2.0F);
										if(graceAfter)
											sn.addAttachment((byte)2, noteItem);
										else sn.addAttachment((byte)1, noteItem);
										noteItem.stealTimePrevious = graceAfter;
										// The column is re-placed because the grace note takes
										// width.
										currentColumn.placeNotes(staffIndex >> 1);
										currentColumn.updatePartWidths();
										NoteResources.setHighlight(sn, 7);
									}
									break;
								// Cases 1 to 9 share one pattern: accent, fermata and the tuplet
								// link are cleared, and highlight type 1 marks the result. Values
								// above 6 and notes that already have that type are left as they
								// are.
								case 1:
									if(sn.noteValue <= 6 && sn.getSymbolType() != 1) {
										UndoHistory.snapshotCurrentColumn(this);
										if(sn.getSymbolType() == 0) {
											SymbolItem decorated = new SymbolItem((ScoreNote2)sn, (byte)1);
											decorated.updateDecorationY();
											decorated.setAccent(false);
											decorated.setFermata(false);
											decorated.setTuplet((byte)0, null);
											currentColumn.noteIterator.set(decorated);
											NoteResources.setHighlight(decorated, 1);
											break;
										}
										sn.setSymbolType((byte)1);
										sn.updateDecorationY();
										sn.setAccent(false);
										sn.setFermata(false);
										sn.setTuplet((byte)0, null);
										NoteResources.setHighlight(sn, 1);
									}
									break;	
								case 2:
									if(sn.noteValue <= 6 && sn.getSymbolType() != 2) {
										UndoHistory.snapshotCurrentColumn(this);
										if(sn.getSymbolType() == 0) {
											SymbolItem decorated = new SymbolItem((ScoreNote2)sn, (byte)2);
											decorated.updateDecorationY();
											decorated.setAccent(false);
											decorated.setFermata(false);
											decorated.setTuplet((byte)0, null);
											currentColumn.noteIterator.set(decorated);
											NoteResources.setHighlight(decorated, 1);
											break;
										}
										sn.setSymbolType((byte)2);
										sn.updateDecorationY();
										sn.setAccent(false);
										sn.setFermata(false);
										sn.setTuplet((byte)0, null);
										NoteResources.setHighlight(sn, 1);
									}
									break;
								case 3:
									if(sn.noteValue <= 6 && sn.getSymbolType() != 3) {
										// Types 3 and 4 refuse a note already in a tuplet,
										// and tuplets in turn refuse notes with these two symbol
										// types.
										if(sn.getTuplet() == null) {
											UndoHistory.snapshotCurrentColumn(this);
											if(sn.getSymbolType() == 0) {
												SymbolItem decorated = new SymbolItem((ScoreNote2)sn, (byte)3);
												decorated.updateDecorationY();
												decorated.setAccent(false);
												decorated.setFermata(false);
												decorated.setTuplet((byte)0, null);
												currentColumn.noteIterator.set(decorated);
												NoteResources.setHighlight(decorated, 1);
												break;
											}
											sn.setSymbolType((byte)3);
											sn.updateDecorationY();
											sn.setAccent(false);
											sn.setFermata(false);
											sn.setTuplet((byte)0, null);
											NoteResources.setHighlight(sn, 1);
											break;
										}
										Toast.makeText(activity, R.string.note_error_lyric_combine, Toast.LENGTH_LONG).show();
									}
									break;	
								case 4:
									if(sn.noteValue <= 6 && sn.getSymbolType() != 4) {
										if(sn.getTuplet() == null) {
											UndoHistory.snapshotCurrentColumn(this);
											if(sn.getSymbolType() == 0) {
												SymbolItem decorated = new SymbolItem((ScoreNote2)sn, (byte)4);
												decorated.updateDecorationY();
												decorated.setAccent(false);
												decorated.setFermata(false);
												decorated.setTuplet((byte)0, null);
												currentColumn.noteIterator.set(decorated);
												NoteResources.setHighlight(decorated, 1);
												break;
											}
											sn.setSymbolType((byte)4);
											sn.updateDecorationY();
											sn.setAccent(false);
											sn.setFermata(false);
											sn.setTuplet((byte)0, null);
											NoteResources.setHighlight(sn, 1);
											break;
										}
										Toast.makeText(activity, R.string.note_error_lyric_combine, Toast.LENGTH_LONG).show();
									}
									break;	
								case 5:
									if(sn.noteValue <= 6 && sn.getSymbolType() != 5) {
										UndoHistory.snapshotCurrentColumn(this);
										if(sn.getSymbolType() == 0) {
											SymbolItem decorated = new SymbolItem((ScoreNote2)sn, (byte)5);
											decorated.updateDecorationY();
											decorated.setAccent(false);
											decorated.setFermata(false);
											decorated.setTuplet((byte)0, null);
											currentColumn.noteIterator.set(decorated);
											NoteResources.setHighlight(decorated, 1);
											break;
										}
										sn.setSymbolType((byte)5);
										sn.updateDecorationY();
										sn.setAccent(false);
										sn.setFermata(false);
										sn.setTuplet((byte)0, null);
										NoteResources.setHighlight(sn, 1);
									}
									break;	
								case 6:
									if(sn.noteValue <= 6 && sn.getSymbolType() != 6) {
										UndoHistory.snapshotCurrentColumn(this);
										if(sn.getSymbolType() == 0) {
											SymbolItem decorated = new SymbolItem((ScoreNote2)sn, (byte)6);
											decorated.updateDecorationY();
											decorated.setAccent(false);
											decorated.setFermata(false);
											decorated.setTuplet((byte)0, null);
											currentColumn.noteIterator.set(decorated);
											NoteResources.setHighlight(decorated, 1);
											break;
										}
										sn.setSymbolType((byte)6);
										sn.updateDecorationY();
										sn.setAccent(false);
										sn.setFermata(false);
										sn.setTuplet((byte)0, null);
										NoteResources.setHighlight(sn, 1);
									}
									break;	
								case 7:
									if(sn.noteValue <= 6 && sn.getSymbolType() != 7) {
										UndoHistory.snapshotCurrentColumn(this);
										if(sn.getSymbolType() == 0) {
											SymbolItem decorated = new SymbolItem((ScoreNote2)sn, (byte)7);
											decorated.updateDecorationY();
											decorated.setAccent(false);
											decorated.setFermata(false);
											decorated.setTuplet((byte)0, null);
											currentColumn.noteIterator.set(decorated);
											NoteResources.setHighlight(decorated, 1);
											break;
										}
										sn.setSymbolType((byte)7);
										sn.updateDecorationY();
										sn.setAccent(false);
										sn.setFermata(false);
										sn.setTuplet((byte)0, null);
										NoteResources.setHighlight(sn, 1);
									}
									break;	
								case 8:
									if(sn.noteValue <= 6 && sn.getSymbolType() != 8) {
										UndoHistory.snapshotCurrentColumn(this);
										if(sn.getSymbolType() == 0) {
											SymbolItem decorated = new SymbolItem((ScoreNote2)sn, (byte)8);
											decorated.updateDecorationY();
											decorated.setAccent(false);
											decorated.setFermata(false);
											decorated.setTuplet((byte)0, null);
											currentColumn.noteIterator.set(decorated);
											NoteResources.setHighlight(decorated, 1);
											break;
										}
										sn.setSymbolType((byte)8);
										sn.updateDecorationY();
										sn.setAccent(false);
										sn.setFermata(false);
										sn.setTuplet((byte)0, null);
										NoteResources.setHighlight(sn, 1);
									}
									break;	
								case 9:
									if(sn.noteValue <= 6 && sn.getSymbolType() != 9) {
										UndoHistory.snapshotCurrentColumn(this);
										if(sn.getSymbolType() == 0) {
											SymbolItem decorated = new SymbolItem((ScoreNote2)sn, (byte)9);
											decorated.updateDecorationY();
											decorated.setAccent(false);
											decorated.setFermata(false);
											decorated.setTuplet((byte)0, null);
											currentColumn.noteIterator.set(decorated);
											NoteResources.setHighlight(decorated, 1);
											break;
										}
										sn.setSymbolType((byte)9);
										sn.updateDecorationY();
										sn.setAccent(false);
										sn.setFermata(false);
										sn.setTuplet((byte)0, null);
										NoteResources.setHighlight(sn, 1);
									}
									break;	
								default: break;
								}
								
								currentColumn.noteIterator.previous();
							}
							addedSymbol = null;
						}
						else if(dynamicsMode) {
							// Marks of type 8 or less need at least one note in either list of the
							// voice.
							if(dynamicType <= 8) {
								if(currentColumn.noteLists[staffIndex].isEmpty() && currentColumn.noteLists[pairedStaffIndex].isEmpty()) {
									Toast.makeText(this.activity, R.string.note_error_tie, Toast.LENGTH_LONG).show();
									addedSymbol = null;
								}
								else {
									UndoHistory.snapshotCurrentColumn(this);
									// The new dynamics mark is centred on the drag start.
									currentColumn.pendingDynamic.setX(currentColumn.dragX - currentColumn.pendingDynamic.bodyWidth / 2);
									// set() changes the element that next() or previous() last
									// returned. After the look-ahead, the two previous() calls
									// bring it back onto the mark being replaced. If the following
									// mark starts within one mark width, nothing is replaced.
									if(dynamicReplace) {
										currentColumn.dynamicsCursor.next();
										boolean isMatched;
										if(currentColumn.dynamicsCursor.hasNext()) { 
											if(((ComposerNote)currentColumn.dynamicsCursor.next()).x - currentColumn.pendingDynamic.x <= currentColumn.pendingDynamic.bodyWidth) {
												isMatched = false;
											}
											else {
												currentColumn.dynamicsCursor.previous();
												currentColumn.dynamicsCursor.previous();
												isMatched = true;
											}
										}
										else isMatched = true;
										
										if(isMatched) {
											currentColumn.positionDynamic(currentColumn.pendingDynamic); 
											currentColumn.pendingDynamic.owner = currentColumn;
											currentColumn.dynamicsCursor.set(currentColumn.pendingDynamic); 
											NoteResources.setHighlight(currentColumn.pendingDynamic, 8);
										}
									}
									else { 
										currentColumn.positionDynamic(currentColumn.pendingDynamic);
										currentColumn.pendingDynamic.owner = currentColumn;
										currentColumn.dynamicsCursor.add(currentColumn.pendingDynamic); 
										NoteResources.setHighlight(currentColumn.pendingDynamic, 8);
									}
									
									currentColumn.pendingDynamic = null;
									addedSymbol = null;
								}
							}
							else {
								// A wedge ends at the release column.
								endColumn = currentColumn;
								addSlurBetween();
								addedSymbol = null;
							}
						}
						else addedSymbol = null;
					}
					else if(pendingDynamic == null && pendingSlur == null) { // delete mode
						deleteNote();
						addedSymbol = null;
					}
					else if(pendingDynamic != null) {
						// The mark's own column is snapshotted, which may differ from
						// currentColumn.
						UndoHistory.snapshotColumn(this, pendingColumn);
						pendingColumn.removeDynamic(pendingDynamic);
						NoteResources.clearHighlight();
						pendingDynamic = null;
						addedSymbol = null;
					}
					else {
						if(pendingSlur != null) {
							// A wedge spanning two columns snapshots both of its ends.
							if(pendingSlur.anchors[0] == pendingSlur.anchors[1])
								UndoHistory.snapshotColumn(this, pendingSlur.anchors[0]);
							else UndoHistory.snapshotColumnPair(this, pendingSlur.anchors[0], pendingSlur.anchors[1]);
							
							SlurRenderer slur = pendingSlur;
							// A wedge whose hovered flag was cleared during the drag is only
							// deselected.
							if(slur.hovered) {
								wedgeLists[staffIndex >> 1].remove(slur);
							}
							else {
								slur.selected = false;
								slur.hovered = false;
							}
							NoteResources.clearHighlight();
							pendingSlur = null;
						}
						addedSymbol = null;
					}
					
					// Per-gesture state is reset and both cursors are dropped, so the next press
					// starts fresh.
					inDrag = false;
					noteTouched = false;
					dynamicReplace = false;
					overflow = false;
					currentColumn.noteIterator = null;
					currentColumn.dynamicsCursor = null;
					
					// keep editing uninterrupted
					float grown = 0;
					// Columns touched earlier in the edit are re-measured here. grown sums how much
					// the ones left of the current column grew, because addedSymbol's offsetX was
					// taken before they grew. For example, a lastColumn that became 30 px wider
					// puts the new note 30 px further right.
					if(lastColumn != null && lastColumn != currentColumn) {
						float oldWidth = lastColumn.partWidths[staffIndex >> 1];
						lastColumn.recalculate(false);
						if(lastColumn.rowIndex < currentColumn.rowIndex)
							grown = lastColumn.partWidths[staffIndex >> 1] - oldWidth;
					}
					if(pendingColumnGroup != null) {
						for(StaffRow column : pendingColumnGroup.items) {
							if(column != lastColumn && column != currentColumn) {
								float oldWidth = column.partWidths[staffIndex >> 1];
								column.recalculate(false);
								if(column.rowIndex < currentColumn.rowIndex)
									grown = column.partWidths[staffIndex >> 1] - oldWidth + grown;
							}
						}
						pendingColumnGroup = null;
					}
					
					lastColumn = currentColumn;
					
					// On a 1080 px screen, a note whose column is at 900 with grown 30 and x 200
					// lies at 1130, past the edge, so a fling of 1130 - 540 = 590 px brings it to
					// mid-screen.
					if(NoteResources.autoScrollWhenAddNote && addedSymbol != null) {
						if(addedSymbol.measure.offsetX + grown + addedSymbol.x + addedSymbol.offsetX > screenWidth) {
							startFlingScroll(addedSymbol.measure.offsetX + grown + addedSymbol.x - 0.5f * screenWidth);
						}
						else if(addedSymbol.measure.offsetX + grown + addedSymbol.x < NoteResources.unitWidth * 5) {
							// A note within five unit widths of the left edge scrolls back so that
							// it sits five units in.
							startFlingScroll(addedSymbol.measure.offsetX + grown + addedSymbol.x - NoteResources.unitWidth * 5);
						}
					}
					
					edgeScroll = false;
					activity.scoreView.invalidate();
					break;
				}
				if(touchRegion == 1) {
					return gestureDetector.onTouchEvent(event);
				}
			}
			break;
		case 2:
			return gestureDetector.onTouchEvent(event);
		default:
			break;
		}

		return true;
	}
	
	
	/**
	 * Records where the finger went down, since onScroll measures each step from touchX and touchY
	 * rather than from the detector's distances. During playback the values are left alone.
	 */
	@Override
	public final boolean onDown(MotionEvent event) {
		if(!playing) {
			touchX = event.getX();
			touchY = event.getY();
		}
		
		return true;
	}

	/**
	 * Velocity is in pixels per second, so dividing by 1000 gives px per ms. It is negated, so a
	 * leftward swipe with negative velocity scrolls toward later columns.
	 */
	@Override
	public final boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		if(!playing) {
			startDecelerate(-velocityX / 1000f);
		}
		
		return true;
	}

	@Override
	public final void onLongPress(MotionEvent event) {
	}

	/**
	 * Part mode scrolls horizontally. Score mode also scrolls vertically when there are three or
	 * more staves. Each step is the difference from the previous touch, after which touchX and
	 * touchY move to the new point.
	 */
	@Override
	public final boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
		if(!playing) {
			if(touchMode == 1) {
				scrollOffset += touchX - event2.getX();
				if(firstVisibleColumn == 0 && scrollOffset < -NoteResources.unitWidth) {
					scrollOffset = -NoteResources.unitWidth;
					rowScroll = scrollOffset;
				}
				else {
					rowScroll += touchX - event2.getX();
					// check for crossovers
					float width = columns.get(firstVisibleColumn).partWidths[staffIndex >> 1];
					int count = columns.size();
					// A step wider than several columns crosses all of them, stopping at the last
					// column.
					if(scrollOffset >= width) {
						do {
							firstVisibleColumn++;
							scrollOffset -= width;
							if(firstVisibleColumn >= count-1)
								break;
							width = columns.get(firstVisibleColumn).partWidths[staffIndex >> 1];
						} while(scrollOffset >= width);
					}
					else if(scrollOffset < 0 && firstVisibleColumn > 0) {
						do {
							firstVisibleColumn--;
							scrollOffset += columns.get(firstVisibleColumn).partWidths[staffIndex >> 1];
						} while(scrollOffset < 0 && firstVisibleColumn > 0);
					}
				}
				touchX = event2.getX();
			}
			else {
				// staffOffset follows a finger moving up: dragging up by 30 px adds 30, clamped to
				// 0..staffRange.
				if(voiceCount >= 3) {
					staffOffset += touchY - event2.getY();
					if(staffOffset < 0)
						staffOffset = 0;
					else if(staffOffset > staffRange)
						staffOffset = staffRange; 
				}

				// stop scrolling forward once the last column is fully shown
				if(visibleIndex < columns.size() - 1 || !(screenWidth - columns.get(columns.size()-1).offsetX > columns.get(columns.size()-1).scoreWidth + NoteResources.scoreMargin)
						|| !(touchX > event2.getX())) {
					// Reached unless the last column was drawn last frame, it already ends
					// scoreMargin short of the screen edge, and the finger moves left. Backward
					// steps always get here.
					scrollOffset += touchX - event2.getX();
					// The score view's lead-in reaches back a full screen width, where the title
					// page shows.
					if(firstVisibleColumn == 0 && scrollOffset < -screenWidth) {
						scrollOffset = -screenWidth;
						columnScroll = scrollOffset;
					}
					else {
						columnScroll += touchX - event2.getX();
						// check for crossovers
						float width;
						// firstVisibleColumn can point past the list after columns were removed. The
						// view then parks on the last column and this event moves nothing.
						try {
							width = columns.get(firstVisibleColumn).scoreWidth;
						} catch(IndexOutOfBoundsException ex) {
							firstVisibleColumn = columns.size() - 1;
							return true;
						}
						int count = columns.size();
						if(scrollOffset >= width && firstVisibleColumn < count-1) {
							do {
								firstVisibleColumn++;
								scrollOffset -= width;
								if(firstVisibleColumn >= count-1)
									break;
								width = columns.get(firstVisibleColumn).scoreWidth;
							} while(scrollOffset >= width);
						}
						else if(scrollOffset < 0 && firstVisibleColumn > 0) {
							do {
								firstVisibleColumn--;
								scrollOffset += columns.get(firstVisibleColumn).scoreWidth;
							} while(scrollOffset < 0 && firstVisibleColumn > 0);
						}
					}
				}
				touchX = event2.getX();
				touchY = event2.getY();
			}
			
			activity.scoreView.invalidate();
		}
		return true;
	}

	@Override
	public final void onShowPress(MotionEvent event) {
	}

	/**
	 * In score mode a tap stops playback, opens the settings dialog on the title page, selects a
	 * column, or enters part mode when it falls inside the selected column. In part mode a tap
	 * only stops playback; edits come through onTouchEvent.
	 */
	@Override
	public final boolean onSingleTapUp(MotionEvent event) {
		if(touchMode == 2) {
			if(playing) {
				playing = false;
				activity.player.stop();
				activity.scoreView.invalidate();
			}
			else if (scrollOffset <= -screenWidth) {
				activity.showSettingsDialog();
			}
			else {
				if(selectedColumn == null) {
					// Selecting a column also shows the column toolbar.
					selectedColumn = hitTestColumn(event);
					if(selectedColumn != null && activity.columnToolbar.getVisibility() != View.VISIBLE) {
						activity.columnToolbar.setVisibility(View.VISIBLE);
						activity.columnToolbar.startAnimation(activity.fadeInAnimation);
					}
				}
				else if(event.getX() > selectedColumn.offsetX && event.getX() < selectedColumn.offsetX + selectedColumn.scoreWidth
						&& event.getY() >= staffY[0] - 4 * staffSpacing - staffOffset
						&& event.getY() <= staffY[voiceCount - 1] + staffSpacing * 8 - staffOffset) {
					// enter part mode
					scrollOffset = 0;
					// Part mode opens with the selected column at the left edge. rowScroll is
					// rebuilt as the sum of the part widths before it, so widths 300 and 250
					// before it give 550.
					firstVisibleColumn = columns.indexOf(selectedColumn);
					rowScroll = 0;
					for(int i = 0; i < firstVisibleColumn; i++) {
						rowScroll = columns.get(i).partWidths[staffIndex >> 1] + rowScroll;
					}
					cursorLeft = rowScroll / rowTotals[staffIndex >> 1] * screenWidth;
					cursorRight = cursorLeft + screenWidth / rowTotals[staffIndex >> 1] * screenWidth;
					selectedColumn = null;
					
					// The tapped staff picks the edited voice: the first one whose band ends below
					// the tap. pairedStaffIndex is then staffIndex + 1, since staffIndex is even.
					for(int voiceIdx = 0; voiceIdx < voiceCount; voiceIdx++) {
						if(event.getY() < staffY[voiceIdx] + staffSpacing * 8 - staffOffset) {
							staffIndex = voiceIdx << 1;
							pairedStaffIndex = ((staffIndex % 2) == 0) ? staffIndex + 1 : staffIndex - 1;
							break;
						}
					}
					
					StaffRow trailingColumn = columns.get(columns.size() - 1);
					// Score mode marks the trailing column with barlineType 3. Part mode uses 0
					// there, and trimColumns sets 3 back.
					if(trailingColumn.barlineType == 3)
						trailingColumn.barlineType = 0; 
					
					touchMode = 1;
					activity.modeButton.setImageResource(R.drawable.pencil_stroke);
					activity.columnToolbar.setVisibility(View.INVISIBLE);
					activity.columnToolbar.startAnimation(activity.hideAnimation);
					activity.editToolbar.setVisibility(View.VISIBLE);
					activity.editToolbar.startAnimation(activity.showAnimation);
					
					// A help overlay is added while the firsttime_editview setting is unset or
					// true, and its click listener handles dismissal.
					if(activity.settings.getBoolean("firsttime_editview", true)) {
						activity.contentRoot.addView(activity.helpOverlay);
						activity.helpOverlay.setOnClickListener(new TutorialDismissListener(this));
					}
				}
				else {
					// A tap elsewhere selects another column. If it hits none, the selection is
					// cleared and the column toolbar is hidden.
					selectedColumn = hitTestColumn(event);
					if(selectedColumn == null) {
						activity.columnToolbar.setVisibility(View.INVISIBLE);
						activity.columnToolbar.startAnimation(activity.hideAnimation);
					}
				}
				
				activity.scoreView.invalidate();
			}
		}
		else if(playing) {
			playing = false;
			activity.player.stop();
			activity.editToolbar.setVisibility(View.VISIBLE);
			activity.editToolbar.startAnimation(activity.showAnimation);
			
			if(currentColumn != null)
				currentColumn.regroupBeams();
			
			activity.scoreView.invalidate();
		}
		return true;
	}
	
	
	// finds the wedges around the touch point that limit a new wedge
	private void updateSelection(MotionEvent event) {
		// Finds the first wedge of this voice that does not end before the touch. If the touch lies
		// before that wedge, the range may start: nextSlur is that wedge and prevSlur is the one
		// before it. If the touch lies inside the wedge, rangeStart is false. slurIterator is left
		// between prevSlur and nextSlur, which is where addSlurBetween inserts, so wedgeLists stays
		// in left-to-right order.
		prevSlur = null;
		nextSlur = null;
		slurIterator = wedgeLists[staffIndex >> 1].listIterator();
		StaffRow column = columnAt(event);
		float offsetX = event.getX() - column.offsetX;
		rangeStart = true;
		rangeEnd = true;
		while(slurIterator.hasNext()) {
			SlurRenderer slur = (SlurRenderer)slurIterator.next();
			// Skips wedges that end before the touch: those whose end column is earlier, or is
			// this column with the touch past endOffset.
			if(column.rowIndex >= slur.anchors[1].rowIndex && (column != slur.anchors[1] || !(offsetX <= slur.endOffset)))
				continue;
			
			// The touch lies before this wedge when its column precedes the start column, or is
			// the start column with offsetX before startOffset.
			if(column.rowIndex <= slur.anchors[0].rowIndex && (column != slur.anchors[0] || !(offsetX >= slur.startOffset)))
				rangeStart = true;
			else rangeStart = false;
			
			// Stepping back puts the cursor before the found wedge, where a new wedge would go.
			slurIterator.previous();
			
			if(rangeStart) {
				// Each next() and previous() pair reads a neighbour without moving the cursor.
				nextSlur = (SlurRenderer)slurIterator.next();
				slurIterator.previous();
				
				if(slurIterator.hasPrevious()) {
					prevSlur = (SlurRenderer)slurIterator.previous();
					slurIterator.next();
				}
				else prevSlur = null;
			}
			return;
		}
		
		// No wedge ends after the touch, so the last wedge bounds the range on the left and the
		// iterator stays at the end of the list.
		if(wedgeLists[staffIndex >> 1].isEmpty())
			prevSlur = null;
		else {
			prevSlur = (SlurRenderer)wedgeLists[staffIndex >> 1].getLast();
			nextSlur = null;
		}
	}
	
	
	/**
	 * Keeps rangeEnd current while a wedge is dragged. Moving right, the finger must stay before
	 * nextSlur's start; moving left, after prevSlur's end. Without a neighbour on that side any
	 * point is allowed, and a finger exactly at the start leaves rangeEnd as it was. Nothing
	 * changes while rangeStart is false.
	 */
	private void updateDragBounds(MotionEvent event) {
		if(rangeStart) {
			StaffRow column = columnAt(event);
			float x = event.getX();
			if(x > rangeOffset + startColumn.offsetX) {
				if(nextSlur != null) {
					if(column.rowIndex < nextSlur.anchors[0].rowIndex || 
							(column == nextSlur.anchors[0] && (x - column.offsetX < nextSlur.startOffset)))
						rangeEnd = true;
					else
						rangeEnd = false;
				}
				else
					rangeEnd = true;
			}
			else if (x < rangeOffset + startColumn.offsetX) {
				if(prevSlur != null) {
					if(column.rowIndex > prevSlur.anchors[1].rowIndex || 
							(column == prevSlur.anchors[1] && (x - column.offsetX > prevSlur.endOffset)))
						rangeEnd = true;
					else
						rangeEnd = false;
				}
				else
					rangeEnd = true;
			}
		}
	}
	
	
	/**
	 * Walks right edges from the first visible column until one lies at or past the touch x. With
	 * firstVisibleColumn of width 300, scrollOffset 100 and a next width of 250, x 350 passes the
	 * edge at 200 and lands in the next column, whose edge is 450. The walk is not bounded by the
	 * list size, so it relies on part mode keeping columns past the screen edge.
	 */
	private StaffRow columnAt(MotionEvent event) {
		int index = firstVisibleColumn;
		float right = columns.get(index).partWidths[staffIndex >> 1] - scrollOffset;
		for(; event.getX() > right; 
				right += columns.get(index).partWidths[staffIndex >> 1])
			index++;
			
		return columns.get(index);
	}
	
	
	/**
	 * Returns null for taps in the lead-in, past the last column, or outside the band from 4
	 * spacings above the first staff to 8 below the last. On a hit, the left bar button follows
	 * the previous column's barlineType, or startsWithRepeat for the first column. The right one follows this
	 * column's barlineType, with its own icons for the trailing column.
	 */
	private StaffRow hitTestColumn(MotionEvent event) {
		int index = firstVisibleColumn;
		if(scrollOffset < 0 && event.getX() < -scrollOffset)
			return null;
		
		// find hit column
		float right = columns.get(index).scoreWidth - scrollOffset;
		while(event.getX() > right) {
			// Running past the last column means the tap was to the right of the score.
			try {
				index++;
				right += columns.get(index).scoreWidth;
			}
			catch(IndexOutOfBoundsException ex) {
				return null;
			}
		}
		
		if(event.getY() >= staffY[0] - 4 * staffSpacing - staffOffset && 
				event.getY() <= staffY[voiceCount - 1] + 8 * staffSpacing - staffOffset) {
			// update toolbar state
			if(index > 0) {
				switch(columns.get(index - 1).barlineType) {
				case 0: this.activity.leftBarButton.setImageResource(R.drawable.text_justify_none); break;
				case 1: this.activity.leftBarButton.setImageResource(R.drawable.text_justify_filled); break;
				case 2: this.activity.leftBarButton.setImageResource(R.drawable.text_justify_none); break;
				case 3: this.activity.leftBarButton.setImageResource(R.drawable.text_justify_none); break;
				case 4: this.activity.leftBarButton.setImageResource(R.drawable.text_justify_filled); break;
				default: break;
				}
			}
			else if(startsWithRepeat) {
				this.activity.leftBarButton.setImageResource(R.drawable.text_justify_filled);
			}
			else {
				this.activity.leftBarButton.setImageResource(R.drawable.text_justify_none);
			}
			switch(columns.get(index).barlineType) {
			case 0: this.activity.rightBarButton.setImageResource(R.drawable.text_justify_right); break;
			case 1: this.activity.rightBarButton.setImageResource(R.drawable.text_justify_right); break;
			case 2: this.activity.rightBarButton.setImageResource(R.drawable.text_justify_filled); break;
			case 4: this.activity.rightBarButton.setImageResource(R.drawable.text_justify_filled); break;
			default: break;
			}
			if(index == columns.size() - 1) { 
				switch(columns.get(index).barlineType) {
				case 2: this.activity.rightBarButton.setImageResource(R.drawable.text_justify_left); break;
				case 3: this.activity.rightBarButton.setImageResource(R.drawable.text_justify_right); break;
				default: break;
				}
			}
			return columns.get(index);
		}
		
		return null;
	}
	
	
	/**
	 * A noteValue of 6 or less builds a ScoreNote2 and 7 to 12 a ScoreNote; other values keep the
	 * previous pendingNote. overflow marks a note that would not fit. With measureLength 4,
	 * filledDurations 3.5 and duration 1 it is set, and insertNoteAtCursor then adds nothing.
	 */
	private void prepareNewNote() {
		// A newNoteValue above 12 keeps the pendingNote from an earlier touch, which must then
		// exist.
		if(newNoteValue <= 6)
			pendingNote = new ScoreNote2(currentColumn, newNoteValue);
		else if(newNoteValue <= 12)
			pendingNote = new ScoreNote(currentColumn, newNoteValue);
		
		if(currentColumn.filledDurations[staffIndex] + pendingNote.duration > measureLength) 
			overflow = true;
	}
	
	
	/**
	 * Works at the position noteIterator holds. When noteTouched is false, the note goes between
	 * notes, provided it fits the bar. When noteTouched is true, the cursor sits before the
	 * touched chord head sn. The new note then replaces sn (replaceMode) or joins its chord when
	 * it has the same noteValue. Returns the added note for auto-scrolling, or null when nothing
	 * was added.
	 */
	private ScoreSymbol insertNoteAtCursor() {
		ScoreSymbol result = null;
		// The head goes one half-line above the touched row. noteRow 3 with topLineY 800 and a
		// half spacing of 40 gives y 880.
		pendingNote.setHeadY(topLineY + (noteRow - 1) * halfLineSpacing);
		if(!noteTouched) { 
			// Fitting is decided by overflow, which was set on the press.
			if(!overflow && currentColumn != null && currentColumn.noteIterator != null) {
				UndoHistory.snapshotCurrentColumn(this);
				
				ScoreSymbol previous;
				if(!currentColumn.noteLists[staffIndex].isEmpty() && currentColumn.noteIterator.hasPrevious()) {
					previous = (ScoreSymbol)currentColumn.noteIterator.previous();
					// The note starts where the previous one ends, at its x plus its offsetX.
					pendingNote.x = previous.x + previous.offsetX;
					currentColumn.noteIterator.next();
				}
				else {
					// first element
					pendingNote.x = currentColumn.columnStarts[staffIndex >> 1];
					previous = null;
				}
				
				// look ahead
				ScoreSymbol following;
				if(currentColumn.noteIterator.hasNext()) {
					following = (ScoreSymbol)currentColumn.noteIterator.next();
					currentColumn.noteIterator.previous();
				}
				else following = null;
				
				// When both neighbours are in tuplets, the point lies inside a tuplet. The
				// insert is refused and its undo snapshot is dropped.
				if(previous != null && following != null && previous.getTuplet() != null && following.getTuplet() != null) {
					Toast.makeText(this.activity, R.string.note_error_split_tuplet, Toast.LENGTH_LONG).show();
					UndoHistory.undoStack.removeLast();
				}
				else {
					// disconnect ties running across the new note
					disconnect: {
						if(currentColumn.noteIterator.hasPrevious()) {
							ScoreSymbol note;
							// Steps back through members until it reaches the chord head
							// (getChordState() >= 0) before the cursor. Only the forward ties
							// (getTies()[0]) of that chord are cut, because a tie leaving it would
							// otherwise jump over the new note.
							do {
								if(!currentColumn.noteIterator.hasPrevious())
									break disconnect;
								note = (ScoreSymbol)currentColumn.noteIterator.previous();
								if(note.getTies() != null && note.getTies()[0] != null) {
									note.getTies()[0].notes[1].endTies[1] = null;
									if(note.getTies()[0].notes[1].endTies[0] == null)
										note.getTies()[0].notes[1].endTies = null;
									note.getTies()[0] = null;
									if(note.getTies()[1] == null)
										note.setTies((Slur[])null);
								}
							} while(note.getChordState() < 0);
							// Moves forward over the head and its getChordState() members. When the
							// cursor sat right after a complete chord, this returns the iterator
							// to the insertion point.
							for(int stem = note.getChordState(); stem >= 0; stem--) {
								currentColumn.noteIterator.next();
							}
						}
						else {
							// At the start of the list, ties leaving the last chord of the
							// previous column are cut. The walk goes back from that column's end
							// to its chord head.
							int idx = columns.indexOf(currentColumn);
							if(idx != 0 && !columns.get(idx - 1).noteLists[staffIndex].isEmpty()) {
								StaffRow previousColumn = columns.get(idx - 1);
								for(int j = previousColumn.noteLists[staffIndex].size() - 1; j >= 0; j--) {
									ScoreSymbol symbol = (ScoreSymbol)previousColumn.noteLists[staffIndex].get(j);
									if(symbol.getTies() != null && symbol.getTies()[0] != null) {
										symbol.getTies()[0].notes[1].endTies[1] = null;
										if(symbol.getTies()[0].notes[1].endTies[0] == null)
											symbol.getTies()[0].notes[1].endTies = null;
										symbol.getTies()[0] = null;
										if(symbol.getTies()[1] == null)
											symbol.setTies((Slur[])null);
									}
									if(symbol.getChordState() >= 0)
										break;
								}
							}
						}
					}
					
					// add leaves the iterator just after pendingNote, which is where
					// matchPreviousState expects it.
					currentColumn.noteIterator.add(pendingNote);
					NoteResources.setHighlight(pendingNote, 1);
					
					currentColumn.updateStartTimes(staffIndex);
					matchPreviousState();
					
					// play the sound of the new note
					this.playNoteSound(new ScoreSymbol[] { pendingNote });
				
					// The bar's filled time grows by the new note's length.
					currentColumn.filledDurations[staffIndex] += pendingNote.duration;
					pendingNote.layout();
					currentColumn.placeNotes(staffIndex >> 1);
					currentColumn.updatePartWidths();
					
					result = pendingNote;
				}
			}
		}
		else {
			ScoreSymbol sn = (ScoreSymbol)currentColumn.noteIterator.next();
			// A smaller y lies higher on the screen. The head holds the chord's largest y, so a
			// note above it either becomes a member or replaces the head.
			if(pendingNote.y < sn.y) {
				// A replacement must keep the bar within measureLength. Filled 4, an old length of
				// 1 and a new one of 0.5 give 3.5, which fits.
				if(replaceMode && pendingNote.duration - sn.duration + currentColumn.filledDurations[staffIndex] <= measureLength) {
					UndoHistory.snapshotCurrentColumn(this);
					pendingNote.x = sn.x;
					if(sn.getTuplet() != null) {
						Toast.makeText(this.activity, R.string.note_error_stemize, Toast.LENGTH_LONG).show();
						UndoHistory.undoStack.removeLast();
					}
					else {
						currentColumn.noteIterator.set(pendingNote);
						NoteResources.setHighlight(pendingNote, 1);
						currentColumn.updateStartTimes(staffIndex);
						transferSlurs(sn, pendingNote);
						matchPreviousState();
						this.playNoteSound(new ScoreSymbol[] { pendingNote });
						currentColumn.filledDurations[staffIndex] += pendingNote.duration - sn.duration;
						pendingNote.layout();
						currentColumn.placeNotes(staffIndex >> 1);
						currentColumn.updatePartWidths();
						result = pendingNote;
					}
				}
				else if(!noMerge && !pitchTouched && pendingNote.noteValue == sn.noteValue) {
					// Joining needs the same length code, and pitchTouched or noMerge from the
					// press blocks it.
					UndoHistory.snapshotCurrentColumn(this);
					
					byte len = sn.getChordState();
					// Members run upward, so the new note goes before the first member higher than
					// it, which keeps the lowest-first order.
					for(byte i = 0; i < len; i++) {
						ScoreSymbol member = (ScoreSymbol)currentColumn.noteIterator.next();
						if(pendingNote.y > member.y) {
							currentColumn.noteIterator.previous(); // step back
							break;
						}
					}
					pendingNote.x = sn.x;
					pendingNote.setChordState((byte)-1);
					currentColumn.noteIterator.add(pendingNote);
					NoteResources.setHighlight(pendingNote, 1);
					
					// The chord for the prompt tone holds the head, its old members and the new
					// note.
					ScoreSymbol[] toneGroup = new ScoreSymbol[len + 2];
					// Rewinding to sn and reading len + 2 entries collects the whole chord. The
					// second loop returns the cursor to just after pendingNote.
					while(currentColumn.noteIterator.previous() != sn) {}
					for(int j = 0; j < len + 2; j++) {
						toneGroup[j] = (ScoreSymbol)currentColumn.noteIterator.next();
					}
					
					while(currentColumn.noteIterator.previous() != pendingNote) {}
					currentColumn.noteIterator.next();
					
					// Inside a tuplet, the new member enters the group before the first note at
					// the same x below it, or before any later note, and takes sn's shortened
					// length.
					if(sn.getTuplet() != null) {
						pendingNote.setTuplet((byte)0, sn.getTuplet());
						ListIterator groupIterator = sn.getTuplet().notes.listIterator();
						while(groupIterator.hasNext()) {
							ScoreSymbol groupNote = (ScoreSymbol)groupIterator.next();
							if(pendingNote.x == groupNote.x && pendingNote.y > groupNote.y || pendingNote.x < groupNote.x) {
								groupIterator.previous();
								groupIterator.add(pendingNote);
								pendingNote.duration = sn.duration;
								break;
							}
						}
						if(!groupIterator.hasNext()) { // after last
							groupIterator.add(pendingNote);
							pendingNote.duration = sn.duration;
						}
					}
					
					matchPreviousState();
					this.playNoteSound(toneGroup);
					pendingNote.applyDots(sn.getDotCount());
					currentColumn.updateStartTimes(staffIndex);
					pendingNote.layout();
					// The chord count grows by one. filledDurations is unchanged because a member
					// shares the head's time.
					sn.setChordState((byte)(len + 1));
					updateChordStems(sn, true);
					return pendingNote;
				}
			}
			else if(pendingNote.y > sn.y) {
				// Here the new note lies below the head. With replaceMode it replaces the head
				// under the same length check; otherwise it may become the new head.
				if(replaceMode && pendingNote.duration - sn.duration + currentColumn.filledDurations[staffIndex] <= measureLength) {
					UndoHistory.snapshotCurrentColumn(this);
					pendingNote.x = sn.x;
					if(sn.getTuplet() != null) {
						Toast.makeText(this.activity, R.string.note_error_stemize, Toast.LENGTH_LONG).show();
						UndoHistory.undoStack.removeLast();
					}
					else {
						currentColumn.noteIterator.set(pendingNote);
						NoteResources.setHighlight(pendingNote, 1);
						currentColumn.updateStartTimes(staffIndex);
						transferSlurs(sn, pendingNote);
						matchPreviousState();
						this.playNoteSound(new ScoreSymbol[] { pendingNote });
						pendingNote.layout();
						currentColumn.filledDurations[staffIndex] += pendingNote.duration - sn.duration;
						currentColumn.placeNotes(staffIndex >> 1);
						currentColumn.updatePartWidths();
						result = pendingNote;
					}
				}
				else if(!noMerge && pendingNote.noteValue == sn.noteValue) {
					// A note below the head becomes the new head, and the old head turns into a
					// member. The new head takes the old count plus one, along with the accent,
					// fermata, accidental display and attachments, all of which live on the head.
					if(sn.getSymbolType() == 0) {
						UndoHistory.snapshotCurrentColumn(this);
						pendingNote.setChordState((byte)(sn.getChordState() + 1));
						sn.setChordState((byte)-1);
						pendingNote.setAccent(sn.hasAccent());
						pendingNote.setFermata(sn.hasFermata());
						sn.setAccent(false);
						sn.setFermata(false);
						pendingNote.x = sn.x;
						// previous() steps back over sn, so add puts pendingNote before it.
						currentColumn.noteIterator.previous();
						currentColumn.noteIterator.add(pendingNote);
						NoteResources.setHighlight(pendingNote, 1);
						pendingNote.setAccidentalShown(sn.isAccidentalShown());
						sn.setAccidentalShown(false);
						
						if(sn.getAttachmentMode() != 0) {
							((ScoreNote2)pendingNote).attachmentMode = ((ScoreNote2)sn).attachmentMode;
							((ScoreNote2)pendingNote).attachments = ((ScoreNote2)sn).attachments;
							((ScoreNote2)sn).attachmentMode = 0;
							((ScoreNote2)sn).attachments = null;
						}
						
						ScoreSymbol[] toneGroup = new ScoreSymbol[pendingNote.getChordState() + 1];
						currentColumn.noteIterator.previous();
						for(int j = 0; j < pendingNote.getChordState() + 1; j++) {
							toneGroup[j] = (ScoreSymbol)currentColumn.noteIterator.next();
						}
						
						while(currentColumn.noteIterator.previous() != pendingNote) {}
						currentColumn.noteIterator.next();
						notations: {
							if(sn.getTuplet() != null) {
								// The new head takes sn's tuplet role, and sn stays in the group
								// with role 0.
								pendingNote.setTuplet(sn.getTupletRole(), sn.getTuplet());
								sn.setTuplet((byte)0, sn.getTuplet());
								ListIterator groupIterator = sn.getTuplet().notes.listIterator();
								ScoreSymbol groupNote;
								do {
									if(!groupIterator.hasNext())
										break notations;
									groupNote = (ScoreSymbol)groupIterator.next();
								} while(pendingNote.x != groupNote.x || !(pendingNote.y > groupNote.y));
								groupIterator.previous();
								groupIterator.add(pendingNote);
								pendingNote.duration = sn.duration;
							}
						}
						transferSlurs(sn, pendingNote);
						matchPreviousState();
						this.playNoteSound(toneGroup);
						pendingNote.applyDots(sn.getDotCount());
						currentColumn.updateStartTimes(staffIndex);
						pendingNote.layout();
						updateChordStems(pendingNote, false);
						return pendingNote;
					}
					
					// For a decorated head (getSymbolType() != 0), the decoration stays on the head.
					// The new note is wrapped in a SymbolItem, and the old head is replaced by a
					// plain ScoreNote2 copy.
					UndoHistory.snapshotCurrentColumn(this);
					float y = pendingNote.y;
					pendingNote.x = sn.x;
					pendingNote.setChordState((byte)(sn.getChordState() + 1));
					pendingNote = new SymbolItem((ScoreNote2)pendingNote, sn.getSymbolType());
					pendingNote.setHeadY(y);
					sn.setChordState((byte)-1); 
					// plainHead replaces sn in the list further down, so the old head keeps no
					// decoration.
					ScoreNote2 plainHead = new ScoreNote2((SymbolItem)sn);
					
					// splice in and reconnect to higher
					currentColumn.noteIterator.previous();
					currentColumn.noteIterator.add(pendingNote);
					NoteResources.setHighlight(pendingNote, 1);
					
					ScoreSymbol[] toneGroup = new ScoreSymbol[pendingNote.getChordState() + 1];
					currentColumn.noteIterator.previous();
					for(int j = 0; j < pendingNote.getChordState() + 1; j++) {
						toneGroup[j] = (ScoreSymbol)currentColumn.noteIterator.next();
					}
					
					while(currentColumn.noteIterator.previous() != pendingNote) {}
					currentColumn.noteIterator.next();
					notations: {
						if(sn.getTuplet() != null) {
							pendingNote.setTuplet((byte)0, sn.getTuplet());
							ListIterator groupIterator = sn.getTuplet().notes.listIterator();
							ScoreSymbol groupNote;
							do {
								if(!groupIterator.hasNext())
									break notations;
								groupNote = (ScoreSymbol)groupIterator.next();
							} while(pendingNote.x != groupNote.x || !(pendingNote.y > groupNote.y));
							groupIterator.previous();
							groupIterator.add(pendingNote);
							pendingNote.duration = sn.duration;
						}
					}
					// substitute
					currentColumn.noteIterator.next();
					currentColumn.noteIterator.set(plainHead);
					currentColumn.noteIterator.previous();
					transferSlurs(sn, pendingNote);
					matchPreviousState();
					this.playNoteSound(toneGroup);
					// Dots are copied from the old head.
					pendingNote.applyDots(plainHead.getDotCount());
					currentColumn.updateStartTimes(staffIndex);
					pendingNote.layout();
					updateChordStems(pendingNote, false);
					return pendingNote;
				}
			}
			else if(replaceMode && pendingNote.duration - sn.duration + currentColumn.filledDurations[staffIndex] <= measureLength) {
				// At the same height only a replacement is possible, and a note in a
				// tuplet is refused.
				UndoHistory.snapshotCurrentColumn(this);
				pendingNote.x = sn.x;
				if(sn.getTuplet() == null) {
					currentColumn.noteIterator.set(pendingNote);
					NoteResources.setHighlight(pendingNote, 1);
					currentColumn.updateStartTimes(staffIndex);
					transferSlurs(sn, pendingNote);
					currentColumn.noteIterator.previous();
					// The replacement takes the alteration of the nearest earlier note on the same
					// step, or the key's entry when the walk ends at the list start.
					while(currentColumn.noteIterator.hasPrevious()) {
						ScoreSymbol prior = (ScoreSymbol)currentColumn.noteIterator.previous();
						if(pendingNote.getStaffLine() == prior.getStaffLine() && pendingNote.getPitch() == prior.getPitch()) {
							pendingNote.setAlter(prior.getAlter());
							break;
						}
					}
					if(!currentColumn.noteIterator.hasPrevious() && pendingNote.getStaffLine() >= 0)
						pendingNote.setAlter(lineTable[staffIndex >> 1][pendingNote.getStaffLine()]);
					while(currentColumn.noteIterator.next() != pendingNote) {}
					pendingNote.layout();
					currentColumn.filledDurations[staffIndex] += pendingNote.duration - sn.duration;
					this.playNoteSound(new ScoreSymbol[] { pendingNote });
					return pendingNote;
				}
				Toast.makeText(this.activity, R.string.note_error_stemize, Toast.LENGTH_LONG).show();
				UndoHistory.undoStack.removeLast();
			}
		}
		
		return result;
	}


	/**
	 * Plays the notes from a short MIDI file written to PromptTone.mid in the app's files
	 * directory, only when prompt tones are on. Groups starting with a ScoreNote stay silent. Each
	 * player releases itself when its tone ends.
	 */
	private void playNoteSound(ScoreSymbol[] noteArray) {
		if(NoteResources.promptToneWhenAddNote) {
			PromptToneWriter tone = new PromptToneWriter(noteArray, this);
			// Whether the group sounds is decided by the class of its first note.
			if(!noteArray[0].getClass().equals(ScoreNote.class)) {
				tone.writeTone();
				MediaPlayer player = new MediaPlayer();
				// Each player releases itself on completion, so nothing here keeps a reference to
				// it.
				player.setOnCompletionListener(MediaPlayer::release);
				try {
					player.setDataSource(tone.score.activity.getFilesDir().getPath() + "/PromptTone.mid");
					player.prepare();
				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				player.start();
			}
		}
	}
	
	
	// takes over the alteration of the last note on the same step
	private void matchPreviousState() {
		// The iterator must sit just after pendingNote. The walk goes back from the note before it
		// to the nearest earlier note on the same staff line and pitch, and copies that note's
		// alteration. When the walk reaches the list start and either the last note seen had no
		// sign or pendingNote is the list's first note, the key's entry is used instead. The
		// cursor then returns to just after pendingNote.
		if(pendingNote.noteValue <= 6) {
			currentColumn.noteIterator.previous();
			ScoreSymbol lastTone = null;
			while(currentColumn.noteIterator.hasPrevious()) {
				lastTone = (ScoreSymbol)currentColumn.noteIterator.previous();
				if(pendingNote.getStaffLine() == lastTone.getStaffLine() && pendingNote.getPitch() == lastTone.getPitch()) {
					pendingNote.setAlter(lastTone.getAlter());
					break;
				}
			}
			if(!currentColumn.noteIterator.hasPrevious() && (lastTone != null && lastTone.getAccidental() == 0 || 
					!currentColumn.noteLists[staffIndex].isEmpty() && currentColumn.noteLists[staffIndex].getFirst() == pendingNote))
				pendingNote.setAlter(lineTable[staffIndex >> 1][pendingNote.getStaffLine()]);
			while(currentColumn.noteIterator.next() != pendingNote) {}
		}
	}
	
	
	/**
	 * Same as matchPreviousState for any note and iterator; the tuplet tool uses it for the note
	 * it adds. It still reads currentColumn's list and staffIndex.
	 */
	private void matchPreviousStateAt(ListIterator iterator, ScoreSymbol note) {
		if(note.noteValue <= 6) {
			iterator.previous();
			ScoreSymbol lastTone = null;
			while(iterator.hasPrevious()) {
				lastTone = (ScoreSymbol)iterator.previous();
				if(note.getStaffLine() == lastTone.getStaffLine() && note.getPitch() == lastTone.getPitch()) {
					note.setAlter(lastTone.getAlter());
					break;
				}
			}
			if(!iterator.hasPrevious() && (lastTone != null && lastTone.getAccidental() == 0 || 
					!currentColumn.noteLists[staffIndex].isEmpty() && currentColumn.noteLists[staffIndex].getFirst() == note))
				note.setAlter(lineTable[staffIndex >> 1][note.getStaffLine()]);
			while(iterator.next() != note) {}
		}
	}

	
	private void deleteNote() {
		// The touched height in pendingNote.y picks which chord note to remove. Without pitchTouched,
		// or for a single note, the whole chord goes. Each removal restores later alterations and
		// cuts ties and slurs, so no note keeps a reference to a removed one.
		pendingNote.setHeadY(topLineY + (noteRow - 1) * halfLineSpacing);
		if(noteTouched) {
			UndoHistory.snapshotCurrentColumn(this);
			ScoreSymbol n = (ScoreSymbol)currentColumn.noteIterator.next();
			int stem = n.getChordState();
			// Without a pitch pick, or for a lone note, the chord count is read first, the bar
			// loses the head's length once, and each member is then removed behind the head.
			if(!pitchTouched || stem <= 0) {
				currentColumn.filledDurations[staffIndex] -= n.duration;
				currentColumn.noteIterator.remove();
				NoteResources.clearHighlight();
				// restoreFollowingAlterations needs the iterator where the removed note was, so it
				// runs right after remove().
				restoreFollowingAlterations(n);
				transferSlurs(n, null);
				detachTies(n);
				// Removing the head dissolves its tuplet, since null is passed as the member.
				removeFromGroup(n.getTuplet(), null, false);
				
				while(stem-- > 0) {
					ScoreSymbol member = (ScoreSymbol)currentColumn.noteIterator.next();
					currentColumn.noteIterator.remove();
					NoteResources.clearHighlight();
					restoreFollowingAlterations(member);
					detachTies(member);
				}
			}
			else if(pendingNote.y != n.y) { // remove one note of the chord
				// Members are compared by exact y with pendingNote, which is set from the same
				// noteRow formula that insertion uses.
				int i = stem;
				while(i-- > 0) {
					ScoreSymbol sn = (ScoreSymbol)currentColumn.noteIterator.next();
					if(pendingNote.y != sn.y)
						continue;
					currentColumn.noteIterator.remove();
					NoteResources.clearHighlight();
					restoreFollowingAlterations(sn);
					stem--;
					n.setChordState((byte)stem);
					// If the removed member had a sign, the head's flag is recomputed from the
					// remaining notes.
					if(sn.getAccidental() != 0) {
						updateChordAccidentalFlag((ScoreSymbol)null, false);
					}
					detachTies(sn);
					removeFromGroup(sn.getTuplet(), sn, false);
					break;
				}
				updateChordStemsAfterRemoval(n, true);
			}
			else if(n.getSymbolType() == 0) {
				// Deleting the head makes the next member the head with count - 1. It takes over
				// the accent, fermata, attachments and slurs.
				currentColumn.noteIterator.remove();
				NoteResources.clearHighlight();
				restoreFollowingAlterations(n);
				
				// The member right after the old head becomes the new head.
				ScoreSymbol sn = (ScoreSymbol)currentColumn.noteIterator.next();
				stem--;
				sn.setChordState((byte)stem);
				sn.setAccent(n.hasAccent());
				sn.setFermata(n.hasFermata());
				
				if(n.isAccidentalShown()) {
					updateChordAccidentalFlag((ScoreSymbol)null, false);
				}
				if(n.getAttachmentMode() != 0) {
					((ScoreNote2)sn).attachmentMode = ((ScoreNote2)n).attachmentMode;
					((ScoreNote2)sn).attachments = ((ScoreNote2)n).attachments;
				}
				updateChordStemsAfterRemoval(sn, false);
				transferSlurs(n, sn);
				detachTies(n);
				removeFromGroup(n.getTuplet(), n, true);
			}
			else {
				// A decorated head passes its symbol type on by wrapping the new head in a
				// SymbolItem.
				currentColumn.noteIterator.remove();
				NoteResources.clearHighlight();
				restoreFollowingAlterations(n);
				
				ScoreSymbol sn = (ScoreSymbol)currentColumn.noteIterator.next();
				stem--;
				sn.setChordState((byte)stem);
				SymbolItem decorated = new SymbolItem((ScoreNote2)sn, n.getSymbolType());
				currentColumn.noteIterator.set(decorated);

				if(n.isAccidentalShown()) { 
					updateChordAccidentalFlag((ScoreSymbol)null, false);
				}
				updateChordStemsAfterRemoval(decorated, false);
				transferSlurs(n, decorated);
				detachTies(n);
				removeFromGroup(n.getTuplet(), n, true);
			}
			
			currentColumn.updateStartTimes(staffIndex);
			currentColumn.placeNotes(staffIndex >> 1);
			currentColumn.updatePartWidths();
		}
	}


	/**
	 * A null n dissolves the group. Members leave it, and the bar length is rounded to 4 decimals
	 * half up (BigDecimal mode 4) to drop float drift from thirds and fifths. Groups of count 3
	 * are tallied in tripletCounts and groups of count 5 in quintupletCounts. Otherwise only n
	 * leaves the group; with passRole, the next member takes n's tuplet role, so a group whose first
	 * note goes still has a first.
	 */
	private void removeFromGroup(BeamRenderer group, ScoreSymbol n, boolean passRole) {
		if(group != null) {
			if(n == null) {
				// dissolve the whole tuplet
				float duration = ((ScoreSymbol)group.notes.get(0)).duration;
				for(ScoreSymbol member : (ArrayList<ScoreSymbol>)group.notes) {
					member.setTuplet((byte)0, null);
					member.resetDuration();
				}
				// Three tuplet quarters of 0.667 count 2 in the bar. Deleting one takes 0.667 off,
				// leaving 1.333. Adding one member's length back gives 2.0, which matches the two
				// remaining notes reset to 1 each.
				this.currentColumn.filledDurations[this.staffIndex] += duration;
				this.currentColumn.filledDurations[this.staffIndex] = new BigDecimal(this.currentColumn.filledDurations[this.staffIndex]).setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();
				if(group.actualNotes == 3) {
					tripletCounts[this.staffIndex >> 1]--;
					return;
				}
				if(group.actualNotes == 5) {
					quintupletCounts[this.staffIndex >> 1]--;
				}
				return;
			}
			// Without passRole, the next member keeps its own role.
			if(passRole) {
				int next = group.notes.indexOf(n) + 1;
				if(next <= group.notes.size() - 1) {
					((ScoreSymbol)group.notes.get(next)).setTupletRole(n.getTupletRole());
				}
			}
			group.notes.remove(n);
		}
	}
	
	
	/**
	 * Works only for a ScoreNote2 that has a tie. Each tie is cleared at its other end, whichever
	 * slot it held there.
	 */
	private static void detachTies(ScoreSymbol n) {
		if(n.noteValue <= 6 && ((ScoreNote2)n).tieState > 0) {
			for(Slur tie : ((ScoreNote2)n).endTies) {
				if(tie != null) {
					ScoreNote2 other;
					if(n == tie.notes[0])
						other = tie.notes[1];
					else other = tie.notes[0];
					
					if(other.endTies[0] == tie) 
						other.endTies[0] = null;
					else other.endTies[1] = null;
					
					// A note that had only this tie has none left. One that had both keeps the
					// other direction: 2 when the tie left from it, 1 when the tie arrived at it.
					if(other.tieState <= 2)
						other.tieState = 0;
					else if(tie.notes[0] == other)
						other.tieState = 2;
					else other.tieState = 1;
				}
			}
		}
	}
	
	
	/**
	 * Moves n's slurs to target by rewriting the end that was n. When no ScoreNote2 can take them,
	 * each slur is removed from the note at its other end. Either way n ends with no slurs.
	 */
	private static void transferSlurs(ScoreSymbol n, ScoreSymbol target) {
		if(n.noteValue <= 6 && ((ScoreNote2)n).slurs != null) {
			if(target != null && target.noteValue <= 6) {
				for(Slur slur : ((ScoreNote2)n).slurs) {
					// Only the end that was n changes.
					if(slur.notes[0] == n) {
						slur.notes[0] = (ScoreNote2)target;
						continue;
					}
					slur.notes[1] = (ScoreNote2)target;
				}
				((ScoreNote2)target).slurs = ((ScoreNote2)n).slurs;
				((ScoreNote2)n).slurs = null;
				return;
			}
			// clear slurs on the other ends
			for(Slur slur : ((ScoreNote2)n).slurs) {
				(n == slur.notes[0] ? slur.notes[1] : slur.notes[0]).slurs.remove(slur);
			}
			((ScoreNote2)n).slurs = null;
		}
	}
	
	
	// restores the alteration of following notes on the same step
	private void restoreFollowingAlterations(ScoreSymbol n) {
		// Runs with the iterator where n was removed and leaves it there. Only a removed note that
		// carried a sign changes anything. The nearest earlier note on the same step gives the
		// alteration, or the key's entry when the walk reaches the list start. Later sign-less
		// notes on that step then take it, up to the next note with its own sign.
		int ahead = 0;
		if(n.getAccidental() != 0) {
			int stepsBack = 0;
			byte inherited;
			while(true) {
				if(!currentColumn.noteIterator.hasPrevious()) {
					inherited = 0;
					break;
				}
				ScoreSymbol other = (ScoreSymbol)currentColumn.noteIterator.previous();
				// On a match, next() and the decrement undo that last step, so stepsBack counts
				// the moves still to redo.
				stepsBack++;
				if(n.getStaffLine() == other.getStaffLine() && n.getPitch() == other.getPitch()) {
					inherited = other.getAlter();
					currentColumn.noteIterator.next();
					stepsBack--;
					break;
				}
			}
			byte applied = !currentColumn.noteIterator.hasPrevious() ? lineTable[staffIndex >> 1][n.getStaffLine()] : inherited;
			
			while(stepsBack-- > 0) {
				currentColumn.noteIterator.next();
			}
			// With a key entry of 0, an A with alter 1 and a sign, then a removed A with sign code
			// 3, then a sign-less A, the last A takes alter 1 again.
			while(currentColumn.noteIterator.hasNext()) {
				ScoreSymbol other = (ScoreSymbol)currentColumn.noteIterator.next();
				ahead++;
				if(n.getStaffLine() != other.getStaffLine() || n.getPitch() != other.getPitch())
					continue;
				if(other.getAccidental() != 0)
					break;
				other.setAlter(applied);
			}
			while(ahead-- > 0) {
				currentColumn.noteIterator.previous();
			}
		}
	}
	
	
	/**
	 * When noteTouched is true, toolCode 1 and 2 mark the whole touched chord, and 3 to 7 set
	 * an alteration on accidentalTarget. Otherwise codes 8, 9 and 10 build a slur, ties or a
	 * tuplet over the dragged range.
	 */
	private void applyAccidental() {
		if(noteTouched) {
			// next() yields the touched note and leaves the cursor just after it.
			ScoreSymbol n = (ScoreSymbol)currentColumn.noteIterator.next();
			switch(toolCode) {
			case 1:
				// Both dot codes set the head's count and copy it onto each member. A dotBlocked
				// value from the press refuses them.
				if(!dotBlocked) {
					UndoHistory.snapshotCurrentColumn(this);
					ArrayList group = new ArrayList<>();
					n.setDotCount((byte)1);
					group.add(n);
					byte members = n.getChordState();
					while(members-- > 0) {
						ScoreSymbol member = (ScoreSymbol)currentColumn.noteIterator.next();
						member.setDotCount(n.getDotCount());
						group.add(member);
					}
					NoteResources.setHighlight(group, 2);
					currentColumn.updateStartTimes(staffIndex);
					currentColumn.placeNotes(staffIndex >> 1);
					currentColumn.updatePartWidths();
				}
				break;
			case 2:
				if(!dotBlocked) {
					UndoHistory.snapshotCurrentColumn(this);
					ArrayList group = new ArrayList<>();
					n.setDotCount((byte)2);
					group.add(n);
					byte members = n.getChordState();
					while(members-- > 0) {
						ScoreSymbol member = (ScoreSymbol)currentColumn.noteIterator.next();
						member.setDotCount(n.getDotCount());
						group.add(member);
					}
					NoteResources.setHighlight(group, 2);
					currentColumn.updateStartTimes(staffIndex);
					currentColumn.placeNotes(staffIndex >> 1);
					currentColumn.updatePartWidths();
				}
				break;
			case 3:
				// Sets alteration 1, then decides whether a sign must show. No sign is needed when
				// the nearest earlier note on the step already has alter 1, or, when there is no
				// such note, when the key's entry is 1. Otherwise the sign code is 1.
				if(accidentalTarget != null && pitchTouched && accidentalTarget.getAlter() != 1) {
					UndoHistory.snapshotCurrentColumn(this);
					accidentalTarget.setAlter((byte)1);
					currentColumn.noteIterator.previous();
					// stepsBack starts at 1 to count the previous() above, so walking forward
					// stepsBack times returns the iterator to just after the touched note.
					int stepsBack = 1;
					boolean found;
					while(true) {
						if(!currentColumn.noteIterator.hasPrevious()) {
							found = false;
							break;
						}
						ScoreSymbol other = (ScoreSymbol)currentColumn.noteIterator.previous();
						stepsBack++;
						if(other.getPitch() != accidentalTarget.getPitch() || other.getStaffLine() != accidentalTarget.getStaffLine())
							continue;
						if(other.getAlter() == 1)
							accidentalTarget.setAccidental((byte)0);
						else accidentalTarget.setAccidental((byte)1);
						found = true;
						break;
					}
					if(!found) {
						if(lineTable[staffIndex >> 1][accidentalTarget.getStaffLine()] == 1)
							accidentalTarget.setAccidental((byte)0);
						else accidentalTarget.setAccidental((byte)1);
					}
					while(stepsBack-- > 0) {
						currentColumn.noteIterator.next();
					}
					NoteResources.setHighlight(accidentalTarget, 3);
					// The chord's flag follows whether the target now shows a sign.
					if(accidentalTarget.getAccidental() == 0)
						updateChordAccidentalFlag(accidentalTarget, false);
					else updateChordAccidentalFlag(accidentalTarget, true);
					// For later notes on the step, sign-less ones take the new alteration, a later
					// sign 1 becomes redundant and is dropped, and any other sign stops the walk.
					while(currentColumn.noteIterator.hasNext()) {
						ScoreSymbol other = (ScoreSymbol)currentColumn.noteIterator.next();
						if(other.getStaffLine() != accidentalTarget.getStaffLine() || other.getPitch() != accidentalTarget.getPitch() || other == accidentalTarget)
							continue;
						if(other.getAccidental() == 0) {
							other.setAlter((byte)1);
							continue;
						}
						if(other.getAccidental() != 1)
							break;
						other.setAccidental((byte)0);
						updateChordAccidentalFlag(other, false);
					}
					currentColumn.placeNotes(staffIndex >> 1);
					currentColumn.updatePartWidths();
				}
				accidentalTarget = null;
				break;
			// Codes 4 to 7 repeat this pattern with alterations -1, 0, 2 and -2 and sign codes 2
			// to 5.
			case 4:
				if(accidentalTarget != null && pitchTouched && accidentalTarget.getAlter() != -1) {
					UndoHistory.snapshotCurrentColumn(this);
					accidentalTarget.setAlter((byte)-1);
					currentColumn.noteIterator.previous();
					int stepsBack = 1;
					boolean found;
					while(true) {
						if(!currentColumn.noteIterator.hasPrevious()) {
							found = false;
							break;
						}
						ScoreSymbol other = (ScoreSymbol)currentColumn.noteIterator.previous();
						stepsBack++;
						if(other.getPitch() != accidentalTarget.getPitch() || other.getStaffLine() != accidentalTarget.getStaffLine())
							continue;
						if(other.getAlter() == -1)
							accidentalTarget.setAccidental((byte)0);
						else accidentalTarget.setAccidental((byte)2);
						found = true;
						break;
					}
					if(!found) {
						if(lineTable[staffIndex >> 1][accidentalTarget.getStaffLine()] == -1)
							accidentalTarget.setAccidental((byte)0);
						else accidentalTarget.setAccidental((byte)2);
					}
					while(stepsBack-- > 0) {
						currentColumn.noteIterator.next();
					}
					NoteResources.setHighlight(accidentalTarget, 3);
					if(accidentalTarget.getAccidental() == 0)
						updateChordAccidentalFlag(accidentalTarget, false);
					else updateChordAccidentalFlag(accidentalTarget, true);
					while(currentColumn.noteIterator.hasNext()) {
						ScoreSymbol other = (ScoreSymbol)currentColumn.noteIterator.next();
						if(other.getStaffLine() != accidentalTarget.getStaffLine() || other.getPitch() != accidentalTarget.getPitch() || other == accidentalTarget)
							continue;
						if(other.getAccidental() == 0) {
							other.setAlter((byte)-1);
							continue;
						}
						if(other.getAccidental() != 2)
							break;
						other.setAccidental((byte)0);
						updateChordAccidentalFlag(other, false);
					}
					currentColumn.placeNotes(staffIndex >> 1);
					currentColumn.updatePartWidths();
				}
				accidentalTarget = null;
				break;
			case 5:
				if(accidentalTarget != null && pitchTouched && accidentalTarget.getAlter() != 0) {
					UndoHistory.snapshotCurrentColumn(this);
					accidentalTarget.setAlter((byte)0);
					currentColumn.noteIterator.previous();
					int stepsBack = 1;
					boolean found;
					while(true) {
						if(!currentColumn.noteIterator.hasPrevious()) {
							found = false;
							break;
						}
						ScoreSymbol other = (ScoreSymbol)currentColumn.noteIterator.previous();
						stepsBack++;
						if(other.getPitch() != accidentalTarget.getPitch() || other.getStaffLine() != accidentalTarget.getStaffLine())
							continue;
						if(other.getAlter() == 0)
							accidentalTarget.setAccidental((byte)0);
						else accidentalTarget.setAccidental((byte)3);
						found = true;
						break;
					}
					if(!found) {
						if(lineTable[staffIndex >> 1][accidentalTarget.getStaffLine()] == 0)
							accidentalTarget.setAccidental((byte)0);
						else accidentalTarget.setAccidental((byte)3);
					}
					while(stepsBack-- > 0) {
						currentColumn.noteIterator.next();
					}
					NoteResources.setHighlight(accidentalTarget, 3);
					if(accidentalTarget.getAccidental() == 0)
						updateChordAccidentalFlag(accidentalTarget, false);
					else updateChordAccidentalFlag(accidentalTarget, true);
					while(currentColumn.noteIterator.hasNext()) {
						ScoreSymbol other = (ScoreSymbol)currentColumn.noteIterator.next();
						if(other.getStaffLine() != accidentalTarget.getStaffLine() || other.getPitch() != accidentalTarget.getPitch() || other == accidentalTarget)
							continue;
						if(other.getAccidental() == 0) {
							other.setAlter((byte)0);
							continue;
						}
						if(other.getAccidental() != 3)
							break;
						other.setAccidental((byte)0);
						updateChordAccidentalFlag(other, false);
					}
					currentColumn.placeNotes(staffIndex >> 1);
					currentColumn.updatePartWidths();
				}
				accidentalTarget = null;
				break;
			case 6:
				if(accidentalTarget != null && pitchTouched && accidentalTarget.getAlter() != 2) {
					UndoHistory.snapshotCurrentColumn(this);
					accidentalTarget.setAlter((byte)2);
					currentColumn.noteIterator.previous();
					int stepsBack = 1;
					boolean found;
					while(true) {
						if(!currentColumn.noteIterator.hasPrevious()) {
							found = false;
							break;
						}
						ScoreSymbol other = (ScoreSymbol)currentColumn.noteIterator.previous();
						stepsBack++;
						if(other.getPitch() != accidentalTarget.getPitch() || other.getStaffLine() != accidentalTarget.getStaffLine())
							continue;
						if(other.getAlter() == 2)
							accidentalTarget.setAccidental((byte)0);
						else accidentalTarget.setAccidental((byte)4);
						found = true;
						break;
					}
					if(!found) {
						if(lineTable[staffIndex >> 1][accidentalTarget.getStaffLine()] == 2)
							accidentalTarget.setAccidental((byte)0);
						else accidentalTarget.setAccidental((byte)4);
					}
					while(stepsBack-- > 0) {
						currentColumn.noteIterator.next();
					}
					NoteResources.setHighlight(accidentalTarget, 3);
					if(accidentalTarget.getAccidental() == 0)
						updateChordAccidentalFlag(accidentalTarget, false);
					else updateChordAccidentalFlag(accidentalTarget, true);
					while(currentColumn.noteIterator.hasNext()) {
						ScoreSymbol other = (ScoreSymbol)currentColumn.noteIterator.next();
						if(other.getStaffLine() != accidentalTarget.getStaffLine() || other.getPitch() != accidentalTarget.getPitch() || other == accidentalTarget)
							continue;
						if(other.getAccidental() == 0) {
							other.setAlter((byte)2);
							continue;
						}
						if(other.getAccidental() != 4)
							break;
						other.setAccidental((byte)0);
						updateChordAccidentalFlag(other, false);
					}
					currentColumn.placeNotes(staffIndex >> 1);
					currentColumn.updatePartWidths();
				}
				accidentalTarget = null;
				break;
			case 7:
				if(accidentalTarget != null && pitchTouched && accidentalTarget.getAlter() != -2) {
					UndoHistory.snapshotCurrentColumn(this);
					accidentalTarget.setAlter((byte)-2);
					currentColumn.noteIterator.previous();
					int stepsBack = 1;
					boolean found;
					while(true) {
						if(!currentColumn.noteIterator.hasPrevious()) {
							found = false;
							break;
						}
						ScoreSymbol other = (ScoreSymbol)currentColumn.noteIterator.previous();
						stepsBack++;
						if(other.getPitch() != accidentalTarget.getPitch() || other.getStaffLine() != accidentalTarget.getStaffLine())
							continue;
						if(other.getAlter() == -2)
							accidentalTarget.setAccidental((byte)0);
						else accidentalTarget.setAccidental((byte)5);
						found = true;
						break;
					}
					if(!found) {
						if(lineTable[staffIndex >> 1][accidentalTarget.getStaffLine()] == -2)
							accidentalTarget.setAccidental((byte)0);
						else accidentalTarget.setAccidental((byte)5);
					}
					while(stepsBack-- > 0) {
						currentColumn.noteIterator.next();
					}
					NoteResources.setHighlight(accidentalTarget, 3);
					if(accidentalTarget.getAccidental() == 0)
						updateChordAccidentalFlag(accidentalTarget, false);
					else updateChordAccidentalFlag(accidentalTarget, true);
					while(currentColumn.noteIterator.hasNext()) {
						ScoreSymbol other = (ScoreSymbol)currentColumn.noteIterator.next();
						if(other.getStaffLine() != accidentalTarget.getStaffLine() || other.getPitch() != accidentalTarget.getPitch() || other == accidentalTarget)
							continue;
						if(other.getAccidental() == 0) {
							other.setAlter((byte)-2);
							continue;
						}
						if(other.getAccidental() != 5)
							break;
						other.setAccidental((byte)0);
						updateChordAccidentalFlag(other, false);
					}
					currentColumn.placeNotes(staffIndex >> 1);
					currentColumn.updatePartWidths();
				}
				accidentalTarget = null;
				break;
			default:
				break;
			}
		}
		else {
			if(toolCode == 8) { // slur
				endColumn = currentColumn;
				StaffRow leadingColumn, trailingColumn;
				float endOffset, startOffset;
				// Within one column the range runs from the smaller offset to the larger one.
				// Across columns, the earlier column's offset is the start, whichever way the drag
				// went.
				if(startColumn == endColumn) {
					leadingColumn = startColumn;
					trailingColumn = endColumn;
					startOffset = Math.min(rangeOffset, touchX - leadingColumn.offsetX);
					endOffset = Math.max(rangeOffset, touchX - trailingColumn.offsetX);
					if(startOffset == endOffset) // slurs can't be empty
						return;
				}
				else if(startColumn.rowIndex < endColumn.rowIndex) {
					leadingColumn = startColumn;
					trailingColumn = endColumn;
					startOffset = rangeOffset;
					endOffset = touchX - trailingColumn.offsetX;
				}
				else {
					leadingColumn = endColumn;
					trailingColumn = startColumn;
					startOffset = touchX - leadingColumn.offsetX;
					endOffset = rangeOffset;
				}
				
				// The slur starts at the first ScoreNote2 whose x plus half a unit width is at or
				// past the start offset.
				ScoreSymbol noteX = null;
				ListIterator iterator = leadingColumn.noteLists[staffIndex].listIterator();
				ScoreNote2 firstNote;
				while(true) {
					if(!iterator.hasNext()) {
						firstNote = null;
						break;
					}
					noteX = (ScoreSymbol)iterator.next();
					if(startOffset <= noteX.x + NoteResources.unitWidth / 2 && noteX.noteValue <= 6) {
						firstNote = (ScoreNote2)noteX;
						break;
					}
				}
				
				// If the start column has none, the first ScoreNote2 of the following columns is
				// used, searching at most one column past the end column.
				if(!leadingColumn.noteLists[staffIndex].isEmpty() && noteX == leadingColumn.noteLists[staffIndex].getLast() && firstNote == null
						|| leadingColumn.noteLists[staffIndex].isEmpty()) {
					// search the following columns
					int index = columns.indexOf(leadingColumn);
					int lastIndex = columns.indexOf(trailingColumn);
					int size = columns.size();
					boolean searching = true;
					while(searching) {
						index++;
						if(index >= size)
							break;
						leadingColumn = columns.get(index);
						ListIterator columnIterator = leadingColumn.noteLists[staffIndex].listIterator();
						while(columnIterator.hasNext()) {
							noteX = (ScoreSymbol)columnIterator.next();
							if(noteX.noteValue <= 6) {
								firstNote = (ScoreNote2)noteX;
								searching = false;
								break;
							}
						}
						if(index > lastIndex)
							break;
					}
				}
				
				// The iterator first stops before the first note past endOffset, and the walk back
				// then finds the last ScoreNote2 head before it.
				ListIterator trailingIterator = trailingColumn.noteLists[staffIndex].listIterator();
				while(trailingIterator.hasNext()) {
					noteX = (ScoreSymbol)trailingIterator.next();
					if(endOffset < noteX.x + NoteResources.unitWidth / 2) {
						trailingIterator.previous();
						break;
					}
				}
				
				ScoreNote2 secondNote;
				while(true) {
					if(!trailingIterator.hasPrevious()) {
						secondNote = null;
						break;
					}
					noteX = (ScoreSymbol)trailingIterator.previous();
					if(noteX.noteValue <= 6) {
						// A slur ends on a chord head, so members (getChordState() -1) are skipped back
						// to their head.
						for(; noteX.getChordState() == -1; noteX = (ScoreSymbol)trailingIterator.previous()) {}
						secondNote = (ScoreNote2)noteX;
						break;
					}
				}
				
				// Otherwise the preceding columns are searched from their ends.
				if(!trailingColumn.noteLists[staffIndex].isEmpty() && noteX == trailingColumn.noteLists[staffIndex].getFirst() && secondNote == null
						|| trailingColumn.noteLists[staffIndex].isEmpty()) {
					// search the preceding columns
					int index = columns.indexOf(trailingColumn);
					int firstIndex = columns.indexOf(leadingColumn);
					boolean searching = true;
					while(searching) {
						index--;
						if(index < 0)
							break;
						trailingColumn = columns.get(index);
						ListIterator columnIterator = trailingColumn.noteLists[staffIndex].listIterator();
						while(columnIterator.hasNext()) {
							columnIterator.next();
						}
						while(columnIterator.hasPrevious()) {
							ScoreSymbol candidate = (ScoreSymbol)columnIterator.previous();
							if(candidate.noteValue <= 6) {
								for(; candidate.getChordState() == -1; candidate = (ScoreSymbol)columnIterator.previous()) {}
								secondNote = (ScoreNote2)candidate;
								searching = false;
								break;
							}
						}
						if(index < firstIndex)
							break;
					}
				}
				
				// The slur needs two different notes in left-to-right order, either across columns
				// or within one list.
				if(firstNote != secondNote && firstNote != null && secondNote != null && columns.indexOf(leadingColumn) <= columns.indexOf(trailingColumn)
						&& (leadingColumn != trailingColumn || leadingColumn.noteLists[staffIndex].indexOf(firstNote) <= trailingColumn.noteLists[staffIndex].indexOf(secondNote))) {
					Slur slur = new Slur((byte)1, firstNote, secondNote);
					// A slur that matches one already on firstNote is dropped without a message.
					conflictCheck: {
						if(firstNote.slurs != null) {
							Iterator slurs = firstNote.slurs.iterator();
							do {
								if(!slurs.hasNext())
									break conflictCheck;
							} while(!((Slur)slurs.next()).matches(slur));
							return;
						}
						firstNote.slurs = new ArrayList<>();
					}
					if(secondNote.slurs == null)
						secondNote.slurs = new ArrayList<>();
					if(slur.notes[0].measure == slur.notes[1].measure) {
						UndoHistory.snapshotColumn(this, slur.notes[0].measure);
					}
					else UndoHistory.snapshotColumnPair(this, slur.notes[0].measure, slur.notes[1].measure);
					
					// Its number is one above the highest on either note, so a slur added over
					// existing ones gets the next level.
					int highestTier = 0;
					for(Slur existing : firstNote.slurs) {
						if(existing.slurNumber > highestTier)
							highestTier = existing.slurNumber;
					}
					for(Slur existing : secondNote.slurs) {
						if(existing.slurNumber > highestTier)
							highestTier = existing.slurNumber;
					}
					slur.slurNumber = highestTier + 1;
					firstNote.slurs.add(slur);
					secondNote.slurs.add(slur);
					ArrayList slurArray = new ArrayList<>();
					slurArray.add(slur);
					NoteResources.setHighlight(slurArray, 4);
					return;
				}
				return;
			}
			if(toolCode == 9) { // ties
				ArrayList slurArray = new ArrayList<>();
				endColumn = currentColumn;
				StaffRow leadingColumn, trailingColumn;
				float endOffset, startOffset;
				if(startColumn == endColumn) {
					leadingColumn = startColumn;
					trailingColumn = endColumn;
					startOffset = Math.min(rangeOffset, touchX - leadingColumn.offsetX);
					endOffset = Math.max(rangeOffset, touchX - trailingColumn.offsetX);
					if(startOffset == endOffset)
						return;
				}
				else if(startColumn.rowIndex < endColumn.rowIndex) {
					leadingColumn = startColumn;
					trailingColumn = endColumn;
					startOffset = rangeOffset;
					endOffset = touchX - trailingColumn.offsetX;
				}
				else {
					leadingColumn = endColumn;
					trailingColumn = startColumn;
					startOffset = touchX - leadingColumn.offsetX;
					endOffset = rangeOffset;
				}
				
				// The search runs when the start column is empty, when the start is not past its
				// last note, or when a range across columns reaches the end column's first note.
				if(leadingColumn.noteLists[staffIndex].isEmpty() || !(startOffset > ((ScoreSymbol)leadingColumn.noteLists[staffIndex].getLast()).x + NoteResources.unitWidth / 2)
						|| trailingColumn != leadingColumn && !trailingColumn.noteLists[staffIndex].isEmpty() && !(endOffset < ((ScoreSymbol)trailingColumn.noteLists[staffIndex].getFirst()).x + NoteResources.unitWidth / 2)) {
					ScoreSymbol noteX = null;
					ArrayList[] tiedItems = { new ArrayList<>(), new ArrayList<>() };
					ListIterator iterator = leadingColumn.noteLists[staffIndex].listIterator();
					ScoreNote2 firstNote;
					while(true) {
						if(!iterator.hasNext()) {
							firstNote = null;
							break;
						}
						noteX = (ScoreSymbol)iterator.next();
						if(startOffset <= noteX.x + NoteResources.unitWidth / 2 && noteX.noteValue <= 6) {
							firstNote = (ScoreNote2)noteX;
							tiedItems[0].add(firstNote);
							break;
						}
					}
					
					if(!leadingColumn.noteLists[staffIndex].isEmpty() && noteX == leadingColumn.noteLists[staffIndex].getLast() && firstNote == null
							|| leadingColumn.noteLists[staffIndex].isEmpty()) {
						// If no note was found there, the first ScoreNote2 of a later column seeds
						// the chord buffer.
						int index = leadingColumn.rowIndex;
						int size = columns.size();
						boolean searching = true;
						while(searching) {
							index++;
							if(index >= size)
								break;
							leadingColumn = columns.get(index);
							iterator = leadingColumn.noteLists[staffIndex].listIterator();
							while(iterator.hasNext()) {
								ScoreSymbol candidate = (ScoreSymbol)iterator.next();
								if(candidate.noteValue <= 6) {
									tiedItems[0].add((ScoreNote2)candidate);
									searching = false;
									break;
								}
							}
							if(index > trailingColumn.rowIndex)
								break;
						}
					}
					
					// The snapshot covers every column from the start column to the end column.
					if(leadingColumn == trailingColumn) {
						UndoHistory.snapshotCurrentColumn(this);
					}
					else UndoHistory.snapshotColumnRange(this, leadingColumn, trailingColumn); 
					
					int index = leadingColumn.rowIndex;
					int lastIndex = trailingColumn.rowIndex;
					boolean added = false;
					boolean nextColumn = false;
					// tiedItems holds two chords in turn: the one being read and the one before
					// it. Each note is tied to the first note of the previous chord on the same
					// line and pitch, provided no tie there matches. A rest or any other note
					// that is not a ScoreNote2 clears both buffers, so ties never cross it.
					int alternate = 0;
					
					// walk through the range and tie equal pitches of neighbouring chords
					while(true) {
						// When a list runs out, the walk moves to the next column until the end
						// column has been read.
						if(!iterator.hasNext()) {
							index++;
							nextColumn = index <= lastIndex;
							if(!nextColumn)
								break;
						}
						if(nextColumn) {
							iterator = columns.get(index).noteLists[staffIndex].listIterator();
							nextColumn = false;
							if(!iterator.hasNext())
								break;
						}
						ScoreSymbol member = (ScoreSymbol)iterator.next();
						// In the end column the walk stops at the first note past endOffset.
						if(endOffset < member.x + NoteResources.unitWidth / 2 && index == lastIndex)
							break;
						
						if(member.noteValue <= 6) {
							// A head starts a new chord: the buffers swap roles and the new
							// current one is emptied.
							if(member.getChordState() >= 0) {
								alternate = (alternate + 1) % 2;
								tiedItems[alternate].clear();
							}
							
							// Each note is compared with the notes of the previous chord.
							for(Iterator i = tiedItems[(alternate + 1) % 2].iterator(); i.hasNext();) {
								ScoreNote2 earlier = (ScoreNote2)i.next();
								if(earlier.getStaffLine() != member.getStaffLine() || earlier.getPitch() != member.getPitch())
									continue;
								
								Slur newTie = new Slur((byte)2, earlier, (ScoreNote2)member);
								boolean free;
								if(earlier.endTies == null) {
									earlier.endTies = new Slur[2];
									free = true;
								}
								else {
									Slur[] existing = earlier.endTies;
									free = true;
									for(Slur tie : existing) {
										if(tie != null && tie.matches(newTie))
											free = false;
									}
								}
								if(free) {
									if(((ScoreNote2)member).endTies == null)
										((ScoreNote2)member).endTies = new Slur[2];
									// endTies[0] holds the tie leaving a note and endTies[1] the tie
									// arriving at it, and Slur.notes[0] is the earlier note.
									// tieState is 1 for an outgoing tie only, 2 for an incoming
									// tie only and 3 for both. detachTies relies on these values.
									earlier.endTies[0] = newTie;
									if(earlier.tieState == 0)
										earlier.tieState = 1;
									else if(earlier.tieState <= 2)
										earlier.tieState = 3;
									((ScoreNote2)member).endTies[1] = newTie;
									if(((ScoreNote2)member).tieState == 0)
										((ScoreNote2)member).tieState = 2;
									else if(((ScoreNote2)member).tieState <= 2)
										((ScoreNote2)member).tieState = 3;
									slurArray.add(newTie);
									added = true;
								}
								// Only the first same-step note of the previous chord is tried.
								break;
							}
							tiedItems[alternate].add((ScoreNote2)member);
							continue;
						}
						tiedItems[0].clear();
						tiedItems[1].clear();
					}
					// Without any new tie, the snapshot is discarded.
					if(!added) {
						UndoHistory.undoStack.removeLast();
						return;
					}
					NoteResources.setHighlight(slurArray, 4);
					return;
				}
			}
			else if(toolCode == 10) { // tuplets
				endColumn = currentColumn;
				// Tuplets are made only inside one column; a range across columns shows an error.
				if(startColumn == endColumn) {
					StaffRow leadingColumn = startColumn;
					StaffRow trailingColumn = endColumn;
					float startOffset = Math.min(rangeOffset, touchX - leadingColumn.offsetX);
					float endOffset = Math.max(rangeOffset, touchX - trailingColumn.offsetX);
					if(startOffset != endOffset) {
						ArrayList list = new ArrayList<>();
						ScoreSymbol firstHead = null;
						ScoreSymbol lastHead = null;
						boolean valid = true;
						if(leadingColumn == trailingColumn) {
							ListIterator iterator = leadingColumn.noteLists[staffIndex].listIterator();
							int heads = 0;
							ScoreSymbol last = null;
							ScoreSymbol first = null;
							float duration = -1.0F;
							while(iterator.hasNext()) {
								ScoreSymbol member = (ScoreSymbol)iterator.next();
								// Only notes whose centre, x plus half a unit, lies within the
								// range count.
								if(!(startOffset <= member.x + NoteResources.unitWidth / 2) || !(member.x + NoteResources.unitWidth / 2 <= endOffset))
									continue;
								if(member.getChordState() >= 0) {
									first = heads == 0 ? member : first;
									heads++;
									last = member;
								}
								list.add(member);
								// All heads must share one duration, and no note may already be in
								// a tuplet or carry dots.
								if(duration != member.duration && heads > 1 || member.getTuplet() != null || member.getDotCount() > 0) {
									valid = false;
									break;
								}
								duration = member.duration;
							}
							if(valid) {
								// Three or five heads form a group directly. Two or four first get
								// one more note. Any other count does nothing.
								if(heads != 3 && heads != 5) {
									if(heads != 2 && heads != 4)
										return;
									Iterator check = list.iterator();
									ScoreSymbol member;
									do {
										// The group is built only if no note has symbol type 3 or
										// 4.
										if(!check.hasNext()) {
											// add one more note to complete the tuplet
											UndoHistory.snapshotCurrentColumn(this);
											ScoreSymbol extra;
											if(first.noteValue <= 6) {
												extra = new ScoreNote2(first.measure, first.noteValue);
											}
											else {
												extra = new ScoreNote(first.measure, first.noteValue);
											}
											extra.setHeadY(first.y);
											// The cursor moves to just after the last note of the
											// range, where the extra note goes.
											ListIterator cursor = currentColumn.noteLists[staffIndex].listIterator();
											ScoreSymbol lastMember = (ScoreSymbol)list.get(list.size() - 1);
											while(cursor.hasNext() && (ScoreSymbol)cursor.next() != lastMember) {}
											list.add(extra);
											if(!currentColumn.noteLists[staffIndex].isEmpty() && cursor.hasPrevious()) {
												ScoreSymbol prior = (ScoreSymbol)cursor.previous();
												// The extra note starts where the note before it
												// ends.
												extra.x = prior.offsetX + prior.x;
												cursor.next();
											}
											else {
												extra.x = currentColumn.columnStarts[staffIndex >> 1];
											}
											// Forward ties across the insertion point are cut, as
											// in insertNoteAtCursor.
											disconnect: {
												if(cursor.hasPrevious()) {
													ScoreSymbol prior;
													do {
														if(!cursor.hasPrevious())
															break disconnect;
														prior = (ScoreSymbol)cursor.previous();
														if(prior.getTies() != null && prior.getTies()[0] != null) {
															prior.getTies()[0].notes[1].endTies[1] = null;
															if(prior.getTies()[0].notes[1].endTies[0] == null)
																prior.getTies()[0].notes[1].endTies = null;
															prior.getTies()[0] = null;
															if(prior.getTies()[1] == null)
																prior.setTies((Slur[])null);
														}
													} while(prior.getChordState() < 0);
													for(int stem = prior.getChordState(); stem >= 0; stem--) {
														cursor.next();
													}
												}
												else {
													int idx = columns.indexOf(currentColumn);
													if(idx != 0 && !columns.get(idx - 1).noteLists[staffIndex].isEmpty()) {
														StaffRow previousColumn = columns.get(idx - 1);
														for(int j = previousColumn.noteLists[staffIndex].size() - 1; j >= 0; j--) {
															ScoreSymbol prior = (ScoreSymbol)previousColumn.noteLists[staffIndex].get(j);
															if(prior.getTies() != null && prior.getTies()[0] != null) {
																prior.getTies()[0].notes[1].endTies[1] = null;
																if(prior.getTies()[0].notes[1].endTies[0] == null)
																	prior.getTies()[0].notes[1].endTies = null;
																prior.getTies()[0] = null;
																if(prior.getTies()[1] == null)
																	prior.setTies((Slur[])null);
															}
															if(prior.getChordState() >= 0)
																break;
														}
													}
												}
											}
											cursor.add(extra);
											currentColumn.updateStartTimes(staffIndex);
											matchPreviousStateAt(cursor, extra);
											currentColumn.filledDurations[staffIndex] += extra.duration;
											extra.layout();
											currentColumn.placeNotes(staffIndex >> 1);
											currentColumn.updatePartWidths();
											// The selected heads plus the added note share the
											// time of the original heads. For example, two eighths
											// of 0.5 become three of 0.5 * 2 / 3 ≈ 0.333.
											// filledDurations rises by 0.5 for the added note and drops
											// by 0.5 below, so the bar length is unchanged.
											float tupletDuration = first.duration * heads / (heads + 1);
											first.measure.filledDurations[staffIndex] -= first.duration;
											BeamRenderer group = new BeamRenderer(list);
											// Roles are 1 for the first head, 3 for the added
											// note, 2 for other heads and 0 for members.
											for(ScoreSymbol m : (ArrayList<ScoreSymbol>)list) {
												if(m == first) {
													m.setTuplet((byte)1, group);
												}
												else if(m == extra) {
													m.setTuplet((byte)3, group);
												}
												else if(m.getChordState() >= 0) {
													m.setTuplet((byte)2, group);
												}
												else {
													m.setTuplet((byte)0, group);
												}
												m.duration = tupletDuration;
											}
											NoteResources.setHighlight(first, 6);
											currentColumn.updateStartTimes(staffIndex);
											currentColumn.placeNotes(staffIndex >> 1);
											currentColumn.updatePartWidths();
											Toast.makeText(this.activity, R.string.tuplet_note_added, Toast.LENGTH_LONG).show();
											return;
										}
										member = (ScoreSymbol)check.next();
									} while(member.getSymbolType() != 3 && member.getSymbolType() != 4);
									// A note with symbol type 3 or 4 blocks the tuplet.
									Toast.makeText(this.activity, R.string.tuplet_tremolo_error, Toast.LENGTH_LONG).show();
									return;
								}
								Iterator check = list.iterator();
								ScoreSymbol member;
								do {
									if(!check.hasNext()) {
										UndoHistory.snapshotCurrentColumn(this);
										// Three or five heads are squeezed into the time of one
										// fewer. Three quarters of 1.0 become 0.667 each, and
										// filledDurations drops by one original duration, 1.0.
										float tupletDuration = first.duration * (heads - 1) / heads;
										first.measure.filledDurations[staffIndex] -= first.duration;
										BeamRenderer group = new BeamRenderer(list);
										// Here the last head takes role 3.
										for(ScoreSymbol m : (ArrayList<ScoreSymbol>)list) {
											if(m == first) {
												m.setTuplet((byte)1, group);
											}
											else if(m == last) {
												m.setTuplet((byte)3, group);
											}
											else if(m.getChordState() >= 0) {
												m.setTuplet((byte)2, group);
											}
											else {
												m.setTuplet((byte)0, group);
											}
											m.duration = tupletDuration;
										}
										NoteResources.setHighlight(first, 6);
										currentColumn.updateStartTimes(staffIndex);
										currentColumn.placeNotes(staffIndex >> 1);
										currentColumn.updatePartWidths();
										return;
									}
									member = (ScoreSymbol)check.next();
								} while(member.getSymbolType() != 3 && member.getSymbolType() != 4);
								Toast.makeText(this.activity, R.string.tuplet_tremolo_error, Toast.LENGTH_LONG).show();
								return;
							}
							return;
						}
						if(!trailingColumn.noteLists[staffIndex].isEmpty() && endOffset < ((ScoreSymbol)trailingColumn.noteLists[staffIndex].getFirst()).x + NoteResources.unitWidth / 2
								|| trailingColumn.noteLists[staffIndex].isEmpty()) {
							ListIterator iterator = leadingColumn.noteLists[staffIndex].listIterator();
							int heads = 0;
							lastHead = null;
							firstHead = null;
							float duration = -1.0F;
							while(true) {
								boolean complete;
								if(!iterator.hasNext()) {
									complete = true;
								}
								else {
									ScoreSymbol member = (ScoreSymbol)iterator.next();
									if(!(startOffset <= member.x + NoteResources.unitWidth / 2))
										continue;
									if(member.getChordState() >= 0) {
										firstHead = heads == 0 ? member : firstHead;
										heads++;
										lastHead = member;
									}
									list.add(member);
									if((duration == member.duration || heads <= 1) && member.getTuplet() == null && member.getDotCount() <= 0) {
										duration = member.duration;
										continue;
									}
									complete = false;
								}
								if(complete && (heads == 3 || heads == 5)) {
									UndoHistory.snapshotCurrentColumn(this);
									float tupletDuration = firstHead.duration * (heads - 1) / heads;
									firstHead.measure.filledDurations[staffIndex] -= firstHead.duration;
									BeamRenderer group = new BeamRenderer(list);
									for(ScoreSymbol m : (ArrayList<ScoreSymbol>)list) {
										if(m == firstHead) {
											m.setTuplet((byte)1, group);
										}
										else if(m == lastHead) {
											m.setTuplet((byte)3, group);
										}
										else if(m.getChordState() >= 0) {
											m.setTuplet((byte)2, group);
										}
										else {
											m.setTuplet((byte)0, group);
										}
										m.duration = tupletDuration;
									}
									NoteResources.setHighlight(firstHead, 6);
									currentColumn.updateStartTimes(staffIndex);
									currentColumn.placeNotes(staffIndex >> 1);
									currentColumn.updatePartWidths();
								}
								break;
							}
						}
						if(!leadingColumn.noteLists[staffIndex].isEmpty() && startOffset > ((ScoreSymbol)leadingColumn.noteLists[staffIndex].getLast()).x + NoteResources.unitWidth / 2
								|| leadingColumn.noteLists[staffIndex].isEmpty()) {
							list.clear();
							ListIterator iterator = trailingColumn.noteLists[staffIndex].listIterator();
							int heads = 0;
							float duration = -1.0F;
							boolean complete;
							while(true) {
								if(!iterator.hasNext()) {
									complete = true;
									break;
								}
								ScoreSymbol member = (ScoreSymbol)iterator.next();
								if(!(member.x + NoteResources.unitWidth / 2 <= endOffset))
									continue;
								if(member.getChordState() >= 0) {
									if(heads == 0)
										firstHead = member;
									heads++;
									lastHead = member;
								}
								list.add(member);
								if(duration != member.duration && heads > 1 || member.getTuplet() != null || member.getDotCount() > 0) {
									complete = false;
									break;
								}
								duration = member.duration;
							}
							if(complete && (heads == 3 || heads == 5)) {
								UndoHistory.snapshotCurrentColumn(this);
								float tupletDuration = firstHead.duration * (heads - 1) / heads;
								firstHead.measure.filledDurations[staffIndex] -= firstHead.duration;
								BeamRenderer group = new BeamRenderer(list);
								for(ScoreSymbol m : (ArrayList<ScoreSymbol>)list) {
									if(m == firstHead) {
										m.setTuplet((byte)1, group);
									}
									else if(m == lastHead) {
										m.setTuplet((byte)3, group);
									}
									else if(m.getChordState() >= 0) {
										m.setTuplet((byte)2, group);
									}
									else {
										m.setTuplet((byte)0, group);
									}
									m.duration = tupletDuration;
								}
								NoteResources.setHighlight(firstHead, 6);
								currentColumn.updateStartTimes(staffIndex);
								currentColumn.placeNotes(staffIndex >> 1);
								currentColumn.updatePartWidths();
								return;
							}
							return;
						}
					}
				}
				else {
					Toast.makeText(this.activity, R.string.tuplet_range_error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	// updates the accidental flag kept on the head of the chord
	private void updateChordAccidentalFlag(ScoreSymbol n, boolean hasSign) {
		// When hasSign is false, this recomputes accidentalShown for the chord around the iterator
		// from whether any of its notes has a sign. It walks to the end of that chord and back to
		// its head, then returns the iterator by the net step count netSteps. When hasSign is true,
		// it sets the flag on n's head by walking back over members. The iterator must then lie within or just
		// after n's chord.
		if(!hasSign) {
			int netSteps = 0;
			boolean shown = false;
			// Moves forward over members until the next head, then steps back over that head so it
			// is not counted.
			while(currentColumn.noteIterator.hasNext()) {
				ScoreSymbol note = (ScoreSymbol)currentColumn.noteIterator.next();
				netSteps++;
				if(note.getChordState() >= 0) {
					currentColumn.noteIterator.previous();
					netSteps--;
					break;
				}
			}
			// Walks back to the chord head, noting any sign on the way, and stores the result on
			// the head.
			while(currentColumn.noteIterator.hasPrevious()) {
				ScoreSymbol note = (ScoreSymbol)currentColumn.noteIterator.previous();
				netSteps--;
				if(note.getAccidental() != 0)
					shown = true;
				if(note.getChordState() >= 0) {
					note.setAccidentalShown(shown);
					break;
				}
			}
			// netSteps is the net movement, so walking its opposite restores the cursor.
			if(netSteps > 0) {
				while(netSteps-- > 0) {
					currentColumn.noteIterator.previous();
				}
				return;
			}
			if(netSteps < 0) {
				while(netSteps++ < 0) {
					currentColumn.noteIterator.next();
				}
				return;
			}
			return;
		}
		if(n.getChordState() < 0) {
			int steps = 0;
			while(n.getChordState() == -1) {
				n = (ScoreSymbol)currentColumn.noteIterator.previous();
				steps++;
			}
			n.setAccidentalShown(true);
			while(steps-- > 0) {
				currentColumn.noteIterator.next();
			}
			return;
		}
		n.setAccidentalShown(true);
	}
	
	
	/**
	 * Adds a SlurRenderer over the dragged range when neither end lies inside another wedge. Both
	 * end columns need a note in this voice pair, and ends closer than one unit width are refused.
	 */
	private void addSlurBetween() {
		if(rangeStart && rangeEnd) {
			if(startColumn.noteLists[staffIndex].isEmpty() && startColumn.noteLists[pairedStaffIndex].isEmpty() ||
					endColumn.noteLists[this.staffIndex].isEmpty() && endColumn.noteLists[pairedStaffIndex].isEmpty()) {
				Toast.makeText(activity, R.string.slur_error, Toast.LENGTH_LONG).show();
			}
			else {
				float touchOffset = touchX - endColumn.offsetX;
				SlurRenderer slur;
				// Within one column the drag direction picks the wedge kind: 1 when dragged right,
				// 2 when dragged left. The offsets are stored in left-to-right order either way.
				if(startColumn == endColumn) {
					if(Math.abs(rangeOffset - touchOffset) < NoteResources.unitWidth) {
						Toast.makeText(activity, R.string.slur_error_closeness, 
								Toast.LENGTH_LONG).show();
						return;
					}
					UndoHistory.snapshotColumn(this, startColumn);
					
					if(rangeOffset < touchOffset) {
						slur = new SlurRenderer(this, (byte)1, 
								startColumn, endColumn, (staffIndex >> 1));
						slur.startOffset = rangeOffset;
						slur.endOffset = touchOffset;
					}
					else {
						slur = new SlurRenderer(this, (byte)2, 
								startColumn, endColumn, (staffIndex >> 1));
						slur.startOffset = touchOffset;
						slur.endOffset = rangeOffset;
					}
					
					slur.yTop = SlurRenderer.wedgeBaseY;
					// Added at the cursor that updateSelection left, which keeps the list ordered.
					slurIterator.add(slur);
					NoteResources.setHighlight(slur, 9);
				}
				else {
					// For neighbouring columns the span is measured across the boundary. A start
					// width of 300, rangeOffset 280 and touchOffset 10 give 30, which is refused
					// when unitWidth is larger.
					if(this.startColumn.rowIndex - this.endColumn.rowIndex == -1 &&
							this.startColumn.partWidths[staffIndex >> 1] - this.rangeOffset + touchOffset < NoteResources.unitWidth ||
								this.startColumn.rowIndex - this.endColumn.rowIndex == 1 && 
									this.endColumn.partWidths[this.staffIndex >> 1] - touchOffset + this.rangeOffset < NoteResources.unitWidth) {
						Toast.makeText(activity, R.string.slur_error_closeness, 
								Toast.LENGTH_LONG).show();
						return;
					}
					
					// Across columns the earlier column is always anchors[0]. Dragging right gives
					// kind 1, dragging left kind 2.
					if(startColumn.rowIndex < endColumn.rowIndex) {
						UndoHistory.snapshotColumnPair(this, startColumn, endColumn);
						slur = new SlurRenderer(this, (byte)1, 
								startColumn, endColumn, (staffIndex >> 1));
						slur.startOffset = rangeOffset;
						slur.endOffset = touchOffset;
						slur.yTop = SlurRenderer.wedgeBaseY;
						slurIterator.add(slur);
						NoteResources.setHighlight(slur, 9);
					}
					else if(startColumn.rowIndex > endColumn.rowIndex) {
						UndoHistory.snapshotColumnPair(this, startColumn, endColumn);
						slur = new SlurRenderer(this, (byte)2, 
								endColumn, startColumn, (staffIndex >> 1));
						slur.startOffset = touchOffset;
						slur.endOffset = rangeOffset;
						slur.yTop = SlurRenderer.wedgeBaseY;
						slurIterator.add(slur);
						NoteResources.setHighlight(slur, 9);
					}
					else slur = null;
				}
				
				if(slur != null) {
					// place the wedge above the notes it spans
					int firstIndex = columns.indexOf(slur.anchors[0]);
					int lastIndex = columns.indexOf(slur.anchors[1]);
					
					Iterator iterator = columns.subList(firstIndex, lastIndex + 1).iterator();
					// yTop starts half a wedge height above wedgeBaseY and is raised to clear every note
					// in the span: by the note's body for stem direction 1 and by its y for
					// direction 2. In the end columns, only notes inside the offsets count.
					slur.yTop = SlurRenderer.wedgeBaseY - SlurRenderer.wedgeHeight / 2;
					while(iterator.hasNext()) { 
						StaffRow column = (StaffRow)iterator.next();
						if(column == slur.anchors[0]) {
							for(Iterator i = column.noteLists[slur.voice << 1].iterator(); i.hasNext();) {
								ScoreSymbol note = (ScoreSymbol)i.next();
								if(slur.startOffset <= note.x + NoteResources.unitWidth) {
									if(note.getStemDirection() == 1) {
										slur.yTop = Math.min(note.getStemEndY() - SlurRenderer.wedgeHeight, slur.yTop);
										continue;
									}
									if(note.getStemDirection() == 2) {
										slur.yTop = Math.min(note.y - SlurRenderer.wedgeHeight, slur.yTop);
									}
								}
							}
							continue;
						}
						if(column == slur.anchors[1]) {
							for(Iterator i = column.noteLists[slur.voice << 1].iterator(); i.hasNext();) {
								ScoreSymbol note = (ScoreSymbol)i.next();
								if(slur.endOffset >= note.x) {
									if(note.getStemDirection() == 1) {
										slur.yTop = Math.min(note.getStemEndY() - SlurRenderer.wedgeHeight, slur.yTop);
										continue;
									}
									if(note.getStemDirection() == 2) {
										slur.yTop = Math.min(note.y - SlurRenderer.wedgeHeight, slur.yTop);
									}
								}
							}
							continue;
						}
						for(Iterator i = column.noteLists[slur.voice << 1].iterator(); i.hasNext();) {
							ScoreSymbol note = (ScoreSymbol)i.next();
							if(note.getStemDirection() == 1) {
								slur.yTop = Math.min(note.getStemEndY() - SlurRenderer.wedgeHeight, slur.yTop);
								continue;
							}
							if(note.getStemDirection() == 2) {
								slur.yTop = Math.min(note.y - SlurRenderer.wedgeHeight, slur.yTop);
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Sets the stem side of a chord after a note joined it, then refreshes the flips for seconds.
	 * When memberAdded is false, sn is a new head followed by getChordState() members; when true, a
	 * member was added to head sn. An average line of 4 or more between the head and the top note
	 * gives side 1, otherwise side 2.
	 */
	private void updateChordStems(final ScoreSymbol sn, boolean memberAdded) {
		if(!memberAdded) { 
			// Walks forward over the members to the chord's top note, the last one.
			byte stemSize = sn.getChordState();
			ScoreSymbol stemGroup = null;
			while(stemSize-- > 0) {
				stemGroup = (ScoreSymbol)currentColumn.noteIterator.next();
			}
			
			sn.setChordTop(stemGroup);
			// Average staff positions of 3 and 5 give 4, side 1. Positions 1 and 5 give 3, side 2.
			if((sn.staffPosition + stemGroup.staffPosition) / 2 >= 4) {
				while(true) {
					stemGroup.setBeamSide((byte)1);
					if(currentColumn.noteIterator.hasPrevious()) {
						stemGroup = (ScoreSymbol)currentColumn.noteIterator.previous();
						if(stemGroup.getChordState() < 0)
							continue;
					}
					sn.setBeamSide((byte)1);
					break;
				}
			}
			else {
				stemGroup.setBeamSide((byte)2);
				while(currentColumn.noteIterator.hasPrevious()) {
					ScoreSymbol member = (ScoreSymbol)currentColumn.noteIterator.previous();
					if(member.getChordState() >= 0)
						break;
					member.setBeamSide((byte)2);
				}
				sn.setBeamSide((byte)2);
			}
			flipSeconds(sn);
			return;
		}
		
		// The added member first takes the head's stem direction.
		pendingNote.setBeamSide(sn.getStemDirection());
		boolean nextIsHead;
		// If a member follows, the new note is not the top. The cursor goes back before the head
		// and only the seconds are refreshed.
		if(currentColumn.noteIterator.hasNext()) { 
			nextIsHead = ((ScoreSymbol)currentColumn.noteIterator.next()).getChordState() >= 0;
			if(!nextIsHead) {
				while(currentColumn.noteIterator.hasPrevious() && ((ScoreSymbol)currentColumn.noteIterator.previous()).getChordState() < 0) {}
				flipSeconds(sn);
				return;
			}
		}
		else nextIsHead = false;
		
		ScoreSymbol stemGroup;
		// When a head follows, two previous() calls return that head and then the new note, which
		// is therefore the top.
		if(nextIsHead) {
			currentColumn.noteIterator.previous();
			stemGroup = (ScoreSymbol)currentColumn.noteIterator.previous();
		}
		else {
			stemGroup = pendingNote;
		}
		
		sn.setChordTop(stemGroup);
		if((sn.staffPosition + stemGroup.staffPosition) / 2 >= 4) {
			do {
				stemGroup.setBeamSide((byte)1);
				if(!currentColumn.noteIterator.hasPrevious())
					break;
				stemGroup = (ScoreSymbol)currentColumn.noteIterator.previous();
			} while(stemGroup.getChordState() < 0);
			sn.setBeamSide((byte)1);
		}
		else {
			stemGroup.setBeamSide((byte)2);
			while(currentColumn.noteIterator.hasPrevious()) {
				ScoreSymbol member = (ScoreSymbol)currentColumn.noteIterator.previous();
				if(member.getChordState() >= 0)
					break;
				member.setBeamSide((byte)2);
			}
			sn.setBeamSide((byte)2);
		}
		flipSeconds(sn);
	}
	
	
	/**
	 * Same as updateChordStems for a chord that lost a note. A chord left with only its head is
	 * unlinked and returns to its default position.
	 */
	private void updateChordStemsAfterRemoval(ScoreSymbol sn, boolean memberRemoved) {
		// Here sn is a new head whose old head was removed, and the walk finds its top member. If
		// no member remains, sn is unlinked.
		if(!memberRemoved) { 
			byte stemSize = sn.getChordState();
			ScoreSymbol stemGroup = sn;
			while(stemSize-- > 0) {
				stemGroup = (ScoreSymbol)currentColumn.noteIterator.next();
			}
			
			sn.setChordTop(stemGroup);
			if(sn != stemGroup) {
				if((sn.staffPosition + stemGroup.staffPosition) / 2 >= 4) {
					do {
						stemGroup.setBeamSide((byte)1);
						if(!currentColumn.noteIterator.hasPrevious())
							break;
						stemGroup = (ScoreSymbol)currentColumn.noteIterator.previous();
					} while(stemGroup.getChordState() < 0);
					sn.setBeamSide((byte)1);
				}
				else {
					stemGroup.setBeamSide((byte)2);
					while(currentColumn.noteIterator.hasPrevious()) {
						ScoreSymbol member = (ScoreSymbol)currentColumn.noteIterator.previous();
						if(member.getChordState() >= 0)
							break;
						member.setBeamSide((byte)2);
					}
					sn.setBeamSide((byte)2);
				}
			}
			else {
				stemGroup.setHeadY(stemGroup.y); // return to default
				sn.setChordTop((ScoreSymbol)null);
			}
			flipSeconds(sn);
			return;
		}
		
		// The cursor sits where the removed member was. If a member follows, the top did not
		// change.
		boolean nextIsHead;
		if(currentColumn.noteIterator.hasNext()) {
			nextIsHead = ((ScoreSymbol)currentColumn.noteIterator.next()).getChordState() >= 0;
			if(!nextIsHead) {
				while(currentColumn.noteIterator.hasPrevious() && ((ScoreSymbol)currentColumn.noteIterator.previous()).getChordState() < 0) {}
				flipSeconds(sn);
				return;
			}
		}
		else nextIsHead = false;
		
		if(nextIsHead) {
			currentColumn.noteIterator.previous();
		}
		// Otherwise the note before the cursor is the new top. If that note is the head itself,
		// the chord is dissolved.
		ScoreSymbol stemGroup = (ScoreSymbol)currentColumn.noteIterator.previous();
		sn.setChordTop(stemGroup);
		if(sn != stemGroup) {
			if((sn.staffPosition + stemGroup.staffPosition) / 2 >= 4) {
				do {
					stemGroup.setBeamSide((byte)1);
					if(!currentColumn.noteIterator.hasPrevious())
						break;
					stemGroup = (ScoreSymbol)currentColumn.noteIterator.previous();
				} while(stemGroup.getChordState() < 0);
				sn.setBeamSide((byte)1);
			}
			else {
				stemGroup.setBeamSide((byte)2);
				while(currentColumn.noteIterator.hasPrevious()) {
					ScoreSymbol member = (ScoreSymbol)currentColumn.noteIterator.previous();
					if(member.getChordState() >= 0)
						break;
					member.setBeamSide((byte)2);
				}
				sn.setBeamSide((byte)2);
			}
		}
		else {
			sn.setChordTop((ScoreSymbol)null); // detach
			sn.setHeadY(sn.y); // return to default
		}
		flipSeconds(sn);
	}
	
	
	// flips heads of adjacent seconds within the chord
	private void flipSeconds(ScoreSymbol sn) {
		// The cursor must sit before the head. With direction 1 the walk goes up from the head and
		// leaves the cursor after the top. With direction 2 it goes to the top and back down,
		// leaving the cursor before the head. Each note is reset to the normal side, and
		// neighbours one step apart alternate.
		sn.setHasSeconds(false);
		if(sn.getStemDirection() == 1) {
			sn.setNormalSide(true);
			ScoreSymbol previous = currentColumn.noteIterator.hasNext() ? (ScoreSymbol)currentColumn.noteIterator.next() : null;
			byte members = sn.getChordState();
			while(members-- > 0) { 
				ScoreSymbol member = (ScoreSymbol)currentColumn.noteIterator.next();
				member.setNormalSide(true);
				if(flipSecondUp(previous, member))
					sn.setHasSeconds(true);
				previous = member;
			}
			return;
		}
		if(sn.getStemDirection() == 2) {
			if(currentColumn.noteIterator.hasNext())
				currentColumn.noteIterator.next();
			byte members = sn.getChordState();
			while(members-- > 0) { 
				currentColumn.noteIterator.next();
			}
			byte back = sn.getChordState();
			ScoreSymbol previous = (ScoreSymbol)currentColumn.noteIterator.previous();
			previous.setNormalSide(true);
			while(back-- > 0) { 
				ScoreSymbol member = (ScoreSymbol)currentColumn.noteIterator.previous();
				member.setNormalSide(true);
				if(flipSecondDown(member, previous))
					sn.setHasSeconds(true);
				previous = member;
			}
		}
	}
	
	
	/**
	 * chord must hold a head followed by exactly its getChordState() members, lowest first. It is
	 * cleared so the caller can refill it.
	 */
	final void finishGroup(ArrayList chord) {
		if(!chord.isEmpty()) {
			ScoreSymbol head = (ScoreSymbol)chord.get(0);
			ScoreSymbol top = (ScoreSymbol)chord.get(head.getChordState());
			head.setChordTop(top);
			
			int direction;
			// Direction follows the average of the head and top positions, as in updateChordStems.
			if((head.staffPosition + top.staffPosition) / 2 >= 4)
				direction = 1;
			else direction = 2;
			head.setStemDirection((byte)direction);
			top.setStemDirection((byte)direction);
			
			// Upward chords flip from the head up and downward ones from the top down, so the
			// starting note's side decides each neighbour's.
			if(head.getStemDirection() == 1) {
				for(int j = 0; j < head.getChordState(); j++) {
					((ScoreSymbol)chord.get(j)).setStemDirection((byte)1);
					if(flipSecondUp((ScoreSymbol)chord.get(j), (ScoreSymbol)chord.get(j + 1)))
						head.setHasSeconds(true);
				}
			}
			else if(head.getStemDirection() == 2) {
				for(int j = head.getChordState(); j > 0; j--) {
					((ScoreSymbol)chord.get(j)).setStemDirection((byte)2);
					if(flipSecondDown((ScoreSymbol)chord.get(j - 1), (ScoreSymbol)chord.get(j)))
						head.setHasSeconds(true);
				}
			}
			chord.clear();
		}
	}
	
	
	/**
	 * Notes one staff position apart form a second: next gets the side opposite to note's, and
	 * true is returned. Positions 4 and 5 flip but 4 and 6 do not, so a chain of 4, 5, 6 gives
	 * normal, flipped, normal.
	 */
	static boolean flipSecondUp(ScoreSymbol note, ScoreSymbol next) {
		boolean ret = false;
		if(next.staffPosition - note.staffPosition == 1 || next.staffPosition - note.staffPosition == -1) { // neighbouring steps
			if(note.isNormalSide())
				next.setNormalSide(false);
			else next.setNormalSide(true);
			
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Mirror of flipSecondUp for walking down a chord: the first argument takes the opposite flip of
	 * the second.
	 */
	static boolean flipSecondDown(ScoreSymbol note, ScoreSymbol next) {
		boolean ret = false;
		if(next.staffPosition - note.staffPosition == 1 || next.staffPosition - note.staffPosition == -1) { // neighbouring steps
			if(next.isNormalSide())
				note.setNormalSide(false);
			else note.setNormalSide(true);
			ret = true;
		}
		return ret;
	}


	/**
	 * The measure toolbar's apply button: the edit of the selected column is done, so the column
	 * is deselected.
	 */
	final void applyEdit() {
		selectedColumn = null;
	}


	/**
	 * Lays every column out again after the display mode changed.
	 */
	final void updateLayout() {
		for(StaffRow column : columns)
			column.refreshLayout();
	}


	final void updateInputMode() {
		// Range tools (toolMode with code 8 or more, and dynamicsMode) need the two-point drag path.
		// In delete mode the simple path does the picking.
		if((toolMode && toolCode >= 8) || dynamicsMode) {
			if(deleteMode == 0)
				simpleInput = false;
			else simpleInput = true;
		}
		else simpleInput = true;
	}


	/**
	 * Calls computeLayout on every wedge of every voice.
	 */
	final void updateWedges() {
		for(int j = 0; j < voiceCount; j++) {
			for(Iterator i = wedgeLists[j].iterator(); i.hasNext();) {
				SlurRenderer slur = (SlurRenderer)i.next();
				slur.computeLayout();
			}
		}
	}


	/**
	 * Drops trailing columns that have no notes, never going below 5, along with their width and
	 * the wedges that end on them. wedgeLists is ordered, so those wedges are at its
	 * tail. The new last column gets barlineType 3 if it had 0. Returns whether anything was removed.
	 */
	final boolean trimColumns() {
		boolean removedAny = false;
		while(columns.size() > 5) {
			StaffRow column = columns.get(columns.size() - 1);
			boolean empty = true;
			for(int j = 0; j < rowCount; j++) {
				if(!column.noteLists[j].isEmpty()) {
					empty = false;
					break;
				}
			}
			
			if(empty) {
				StaffRow removed = columns.remove(columns.size() - 1);
				// Both width totals shrink by the removed column's widths, which keeps the
				// indicators proportional.
				for(int v = 0; v < voiceCount; v++)
					rowTotals[v] -= removed.partWidths[v];
				totalWidth -= removed.scoreWidth;
				for(int j = 0; j < voiceCount; j++) {
					while(!wedgeLists[j].isEmpty() && ((SlurRenderer)wedgeLists[j].getLast()).anchors[1] == column)
						wedgeLists[j].removeLast();
				}
				removedAny = true;
			}
			else break;
		}
		
		StaffRow trailingColumn = columns.get(columns.size() - 1);
		if(trailingColumn.barlineType == 0)
			trailingColumn.barlineType = 3; 
		return removedAny;
	}


	/**
	 * Deletes a column and every link into it. If it was last, the previous column takes
	 * barlineType 3 when it had 0. If it was first, startsWithRepeat is cleared and the new first
	 * column is laid out again. An emptied list gets a new empty column. Wedges anchored on it are
	 * dropped, slurs and ties to notes in other columns are cut at the other end, and each tuplet
	 * group there lowers its counter.
	 */
	final void removeColumn(StaffRow column) {
		boolean wasFirst; 
		if(columns.size() >= 2) {
			if(columns.get(columns.size() - 1) == column) {
				StaffRow previous = columns.get(columns.size() - 2);
				if(previous.barlineType == 0)
					previous.barlineType = 3;
			}
			wasFirst = columns.get(0) == column;
		}
		else wasFirst = false;
		
		columns.remove(column);
		selectedColumn = null;
		
		if(wasFirst) {
			startsWithRepeat = false;
			columns.get(0).layout(false);
			columns.get(0).regroupBeams();
			columns.get(0).recalculate(false);
		}
		if(columns.isEmpty()) {
			StaffRow emptyColumn = new StaffRow(this);
			columns.add(emptyColumn);
			emptyColumn.layout(false);
			emptyColumn.barlineType = 3;
			startsWithRepeat = false;
		}

		for(int j = 0; j < voiceCount; j++) {
			for(Iterator i = wedgeLists[j].iterator(); i.hasNext();) {
				SlurRenderer slur = (SlurRenderer)i.next();
				if(slur.anchors[0] == column || slur.anchors[1] == column)
					i.remove();
			}
		}
		
		for(int j = 0; j < rowCount; j++) {
			BeamRenderer counted = null;
			for(Iterator i = column.noteLists[j].iterator(); i.hasNext();) {
				ScoreSymbol sn = (ScoreSymbol)i.next();
				if(sn.noteValue > 0 && sn.noteValue <= 6) {
					if(((ScoreNote2)sn).slurs != null && !((ScoreNote2)sn).slurs.isEmpty()) {
						for(Slur slur : ((ScoreNote2)sn).slurs) {
							ScoreNote2 other;
							if(slur.notes[0] == sn)
								other = slur.notes[1];
							else other = slur.notes[0];
							if(other.measure != column) {
								other.slurs.remove(slur);
							}
						}
					}
					if(((ScoreNote2)sn).endTies != null) {
						if(((ScoreNote2)sn).endTies[0] != null) {
							ScoreNote2 other = ((ScoreNote2)sn).endTies[0].notes[1];
							if(other.measure != column) {
								other.endTies[1] = null;
								if(other.endTies[0] == null)
									other.endTies = null;
							}
						}
						if(((ScoreNote2)sn).endTies[1] != null) {
							ScoreNote2 other = ((ScoreNote2)sn).endTies[1].notes[0];
							if(other.measure != column) {
								other.endTies[0] = null;
								if(other.endTies[1] == null)
									other.endTies = null;
							}
						}
					}
				}
					
				// counted remembers the last group seen, so a run of notes in one group lowers the
				// counter only once.
				if(sn.getTuplet() != null && sn.getTuplet() != counted) {
					if(sn.getTuplet().actualNotes == 3)
						tripletCounts[j >> 1]--;
					else if(sn.getTuplet().actualNotes == 5)
						quintupletCounts[j >> 1]--;
					
					counted = sn.getTuplet();
				}
			}
		}
		
		// rowIndex must equal the list index, because hit tests and wedge code compare it.
		for(int i = 0, size = columns.size(); i < size; i++) {
			columns.get(i).rowIndex = i;
		}
		
		EditActivity.unsaved = true;
	}


	/**
	 * Inserts an empty column before selectedColumn. barlineType 1 or 4 on the previous column moves
	 * to the new one, and the previous column drops to 0 or 2. Ties arriving into the first chord
	 * of selectedColumn are cut, since the new column now lies between their ends.
	 */
	final void insertColumnBefore() {
		int index = columns.indexOf(selectedColumn);
		if(index != -1) {
			StaffRow newColumn = new StaffRow(this);
		
			if(index == 0) {
				selectedColumn.isFirst = false;
			}
			else {
				StaffRow previous = columns.get(index - 1);
				if(previous.barlineType == 1) {
					previous.barlineType = 0;
					previous.refreshLayout();
					newColumn.barlineType = 1;
				}
				else if(previous.barlineType == 4) {
					previous.barlineType = 2;
					previous.refreshLayout();
					newColumn.barlineType = 1;
				}
			}

			// drop ties coming from the previous column
			for(int j = 0; j < rowCount; j++) {
				// Only the first chord of each list can receive a tie from the previous column, so
				// the loop stops at the second head.
				int heads = 0; // count stems
				for(Iterator i = selectedColumn.noteLists[j].iterator(); i.hasNext();) {
					ScoreSymbol sn = (ScoreSymbol)i.next();
					if(sn.getChordState() >= 0) {
						heads++;
						if(heads > 1)
							break;
					}
					if(sn.noteValue > 0 && sn.noteValue <= 6 && ((ScoreNote2)sn).endTies != null && ((ScoreNote2)sn).endTies[1] != null) {
						ScoreNote2 other = ((ScoreNote2)sn).endTies[1].notes[0];
						other.endTies[0] = null;
						if(other.endTies[1] == null)
							other.endTies = null;
						
						((ScoreNote2)sn).endTies[1] = null;
						if(((ScoreNote2)sn).endTies[0] == null)
							((ScoreNote2)sn).endTies = null;
					}
				}
			}
			
			columns.add(index, newColumn);
			newColumn.layout(false);
			newColumn.refreshLayout();
			selectedColumn.refreshLayout();
			selectedColumn = null;
			
			for(int i = 0, size = columns.size(); i < size; i++) {
				columns.get(i).rowIndex = i;
			}
		
			EditActivity.unsaved = true;
			return;
		}
		Toast.makeText(activity, R.string.selection_error, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Fills the voice's empty first list with spacers, walking back from the last column. Trailing
	 * columns with both lists empty stay empty until the first column with notes is met; after
	 * that, every empty list is filled. A pickupLength of 0 or less falls back to a whole bar.
	 */
	final void fillSpacers(int voice) {
		boolean seenNotes = false;
		for(int k = columns.size() - 1; k >= 0; k--) {
			StaffRow column = columns.get(k);
			if(column.noteLists[voice << 1].isEmpty()) {
				if(!seenNotes && column.noteLists[(voice << 1) + 1].isEmpty())
					continue;
				if(hasPickup && column.isFirst) {
					column.addSpacers((voice << 1), pickupLength <= 0 ? measureLength : pickupLength, pickupLength <= 0 ? measureLength : pickupLength);
					column.updateStartTimes(voice << 1);
				}
				else {
					column.addSpacers((voice << 1), measureLength, measureLength);
					column.updateStartTimes(voice << 1);
				}
				column.recalculate(false);
			}
			else if(column.filledDurations[voice << 1] < measureLength || column.filledDurations[(voice << 1) + 1] < measureLength) {
				// A non-empty column whose lists are short of a full bar is re-measured.
				column.recalculate(false);
			}
			// Any column that is not skipped counts as seen, including one that was just filled.
			seenNotes = true;
		}
	}
	
	/**
	 * Same filling for all voices, without skipping trailing columns, followed by a full relayout
	 * of each filled column. Notes are placed before part widths, score-view notes, stems, beam
	 * groups and beams.
	 */
	final void prepareMidi() {
		// Walks back from the last column, filling each voice's empty first list. The first column
		// gets the pickup length when hasPickup is set.
		for(int k = columns.size() - 1; k >= 0; k--) {
			StaffRow column = columns.get(k);
			boolean filled = false;
			for(int j = 0; j < voiceCount; j++) {
				if(column.noteLists[j << 1].isEmpty()) {
					if(hasPickup && column.isFirst) {
						column.addSpacers((j << 1), pickupLength <= 0 ? measureLength : pickupLength, pickupLength <= 0 ? measureLength : pickupLength);
						column.updateStartTimes(j << 1);
					}
					else {
						column.addSpacers((j << 1), measureLength, measureLength);
						column.updateStartTimes(j << 1);
					}
					filled = true;
				}
			}
			if(filled) {
				column.placeNotes(-1);
				column.updatePartWidths();
				column.placeScoreNotes();
				column.assignStems();
				
				for(int j = 0; j < rowCount; j++) {
					column.groupBeams(j);
					column.createBeams(j);
				}
			}
		}
	}
}
