/*
 * Merges one channel's two symbol lists with that channel's tail events from TrackEventBuilder
 * into a single stream of MIDI events, written into out as hex byte text with variable-length
 * delta times. The constructor picks the lists and builds the tail events. mergeStreams then
 * compares the start of the current left and right symbols with the position of the current tail
 * event, and calls emitLeft, emitRight or emitTail for the earliest. Each of those writes its
 * events and replaces its own current item. The three streams share lastTime, so each delta is
 * measured from the previous event of any stream. Chord notes that are still sounding are carried
 * between calls in static arrays, and the static writers are used without null checks.
 */
package com.fensanex.musiccomposerpro;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The NoteStreamMerger class merges the left, right and tail note 
 * sequences into a single track in time order.
 *
 */
public final class NoteStreamMerger{
    /**
     * Encoder for the left list. It is static, so every instance shares it. Each call leaves its
     * result in writer fields such as midiMessage, parts, count, note and trailingRest, which are
     * read right after the call and replaced by the next one.
     */
    static MidiNoteWriter leftWriter = null;
    /**
     * Encoder for the right list, used by emitRight in the same way as leftWriter.
     */
    static MidiNoteWriter rightWriter = null;
    /**
     * Position in leftWriter.parts of the part now held in leftCurrent. It is 0 outside a split,
     * so emitLeft treats any value above 0 as being inside one. It is static and is reset to 0
     * only when the last part of a split has been written.
     */
    private static int leftIndex = 0;
    private static int rightIndex = 0;
    /**
     * Chord notes that sounded together with the last left note and still need a note-off. They
     * are switched off, each at zero delta, when the next left note-off is written, and are then
     * set to null.
     */
    static ScoreNote2[] leftPending = null;
    /**
     * Chord notes gathered for a split chord. They stay here while its parts play and move into
     * leftPending only after the last part, so they are switched off together with the note that
     * follows the whole split.
     */
    private static ScoreNote2[] leftNextPending = null;
    /**
     * Chord notes sounded after the main note of a subdivided symbol of types 1 to 4. When the
     * following parts go through the attachmentMode 0 path, they are switched off with each part
     * and sounded again with the next. After the last part they are appended to leftPending.
     */
    private static ScoreNote2[] leftTrailing = null;
    /**
     * Right-list counterparts of leftPending, leftNextPending and leftTrailing, kept and released
     * the same way by emitRight.
     */
    static ScoreNote2[] rightPending = null;
    private static ScoreNote2[] rightNextPending = null;
    private static ScoreNote2[] rightTrailing = null;
    /**
     * Last left symbol that note-offs refer to: a sounded note, a part, or a ScoreNote. It is null
     * until the first left symbol is handled. Only a ScoreNote2 here gets a note-off when the next
     * symbol arrives.
     */
    ScoreSymbol leftLast;
    ScoreSymbol rightLast;
    /**
     * Next left symbol to write. It may be an element of leftWriter.parts rather than a list item.
     * It becomes null once the left list is exhausted, which ends the left stream in mergeStreams.
     */
    private ScoreSymbol leftCurrent;
    private ScoreSymbol rightCurrent;
    /**
     * Next tail event, taken in the order of sortedEvents; null once those events run out.
     */
    private NoteEvent tailCurrent;
    /**
     * Time of the last event written by any of the three streams, in the unit that encodeTime
     * multiplies by 480. Every delta is taken from it, so left, right and tail events interleave
     * on one timeline. Example: a left note-on at 1.0 followed by a tail event at 1.25 gives the
     * tail a delta of 0.25, which is 120 ticks.
     */
    float lastTime = 0f;
    private StaffRow trackSet;
    /**
     * Symbol lists of the channel taken from trackSet.noteLists. The iterators below walk them
     * once in list order, and the merge compares only their heads, so it relies on each list
     * already being in start order.
     */
    private LinkedList leftEvents;
    private LinkedList rightEvents;
    private Iterator leftIterator;
    private Iterator rightIterator;
    /**
     * Builds the tail events for this channel; tailIterator walks its sortedEvents list.
     */
    private TrackEventBuilder tailTrack;
    private Iterator tailIterator;
    /**
     * Accumulates the track events as hex byte text separated by spaces. It is only ever appended
     * to.
     */
    StringBuilder out;
    
   /**
    * Each channel owns two adjacent lists: the left one at index 2*channel and the right one at
    * 2*channel+1, so channel 1 uses lists 2 and 3. The iterators are created here and are never
    * reset.
    */
   public NoteStreamMerger(StaffRow trackSet, int channel){
        this.trackSet = trackSet;
        leftEvents = trackSet.noteLists[channel<<1];
        rightEvents = trackSet.noteLists[(channel<<1) + 1];
        leftIterator = leftEvents.iterator();
        rightIterator = rightEvents.iterator();
        // Velocity events are added, then wedge events, and then all are collected in sorted
        // order. The merge relies on tail events coming in position order.
        tailTrack = new TrackEventBuilder(channel, trackSet.score);
        tailTrack.addVelocityEvents(trackSet);
        tailTrack.addWedgeEvents();
        tailTrack.collectSortedEvents(trackSet);
        tailIterator = tailTrack.sortedEvents.iterator();
        
        out = new StringBuilder();
    }
    
    /**
     * Writes the whole merged stream into out. A three-way loop runs while every stream has a
     * current item. When one stream runs out, the matching two-way loop takes over, and when a
     * second runs out, a single-stream loop drains the last. Items with equal times are written
     * left first, then right, then tail.
     */
    final void mergeStreams(){
        // The left list is read without hasNext, so it must hold at least one symbol. The right
        // list and the tail events may be empty.
        leftCurrent = (ScoreSymbol) leftIterator.next();
        if (rightIterator.hasNext())
            rightCurrent = (ScoreSymbol) rightIterator.next();
        else rightCurrent = null;
        if (tailIterator.hasNext())
            tailCurrent = (NoteEvent) tailIterator.next();
        else tailCurrent = null;
        
        // Each pass hands the stream or streams with the smallest time to their emit methods. The
        // loop ends only when one of those methods sets its current item to null.
        while(leftCurrent != null && rightCurrent != null && tailCurrent != null){
            // Each test is a strict comparison against both other streams. With left at 1.0, right
            // at 1.5 and tail at 2.0, only left is written, and the next pass compares the new
            // left item.
            if (leftCurrent.start < rightCurrent.start && leftCurrent.start < tailCurrent.position){
                out.append(" ");
                emitLeft(leftIndex);
                out.append(" ");
            } else if (leftCurrent.start > rightCurrent.start && rightCurrent.start < tailCurrent.position){
                out.append(" ");
                emitRight(rightIndex);
                out.append(" ");
            } else if (tailCurrent.position < leftCurrent.start && tailCurrent.position < rightCurrent.start){
                out.append(" ");
                emitTail();
                out.append(" ");
            } else if (leftCurrent.start == rightCurrent.start && leftCurrent.start != tailCurrent.position){
                // Left and right start together, for example both at 2.0 with the tail at 3.0.
                // Left is written first, and if it sounds it moves lastTime to 2.0, so the right
                // events get a zero delta.
                out.append(" ");
                emitLeft(leftIndex);
                out.append(" ");
                out.append(" ");
                emitRight(rightIndex);
                out.append(" ");
            } else if (leftCurrent.start == tailCurrent.position && leftCurrent.start != rightCurrent.start){
                out.append(" ");
                emitLeft(leftIndex);
                out.append(" ");
                out.append(" ");
                emitTail();
                out.append(" ");
            } else if (rightCurrent.start == tailCurrent.position && rightCurrent.start != leftCurrent.start){
                out.append(" ");
                emitRight(rightIndex);
                out.append(" ");
                out.append(" ");
                emitTail();
                out.append(" ");
            } else {
                // Reached only when all three times are equal, because every other combination
                // matches an earlier branch. The three are then written in the order left, right,
                // tail.
                out.append(" ");
                emitLeft(leftIndex);
                out.append(" ");
                out.append(" ");
                emitRight(rightIndex);
                out.append(" ");
                out.append(" ");
                emitTail();
                out.append(" ");
            }
        }
        // The two-way phases run in this order, and all the single-stream blocks come after them,
        // so whatever stream is still open when a two-way loop stops is drained by a later block.
        // Example: if left ends first and right ends next, the tail-only block writes the rest of
        // the tail.
        if (leftCurrent == null && rightCurrent != null && tailCurrent != null){
            while (rightCurrent != null && tailCurrent != null){
                // Equal times fall to the last branch, which writes right before tail.
                if (rightCurrent.start < tailCurrent.position){
                    out.append(" ");
                    emitRight(rightIndex);
                    out.append(" ");
                } else if (tailCurrent.position < rightCurrent.start){
                    out.append(" ");
                    emitTail();
                    out.append(" ");
                } else {                
                    out.append(" ");
                    emitRight(rightIndex);
                    out.append(" ");
                    out.append(" ");
                    emitTail();
                    out.append(" ");
                }
            }
        }
        // The same two-way merge for left and tail, once the right stream is exhausted or was
        // empty.
        if (rightCurrent == null && leftCurrent != null && tailCurrent != null){
            while (leftCurrent != null && tailCurrent != null){
                if (leftCurrent.start < tailCurrent.position){
                    out.append(" ");
                    emitLeft(leftIndex);
                    out.append(" ");
                } else if (tailCurrent.position < leftCurrent.start){
                    out.append(" ");
                    emitTail();
                    out.append(" ");
                } else {                
                    out.append(" ");
                    emitLeft(leftIndex);
                    out.append(" ");
                    out.append(" ");
                    emitTail();
                    out.append(" ");
                }
            }
        }
        // Left and right once the tail events are exhausted; equal starts write left, then right.
        if (tailCurrent == null && leftCurrent != null && rightCurrent != null){
            while (leftCurrent != null && rightCurrent != null){
                if (leftCurrent.start < rightCurrent.start){
                    out.append(" ");
                    emitLeft(leftIndex);
                    out.append(" ");
                } else if (leftCurrent.start > rightCurrent.start){
                    out.append(" ");
                    emitRight(rightIndex);
                    out.append(" ");
                } else {                
                    out.append(" ");
                    emitLeft(leftIndex);
                    out.append(" ");
                    out.append(" ");
                    emitRight(rightIndex);
                    out.append(" ");
                }
            }
        }
        // With only one stream left, its items are written in order with no comparison.
        if (leftCurrent != null && rightCurrent == null && tailCurrent == null){
            while (leftCurrent != null){
                out.append(" ");
                emitLeft(leftIndex);
                out.append(" ");
            }
        }
        if (rightCurrent != null && leftCurrent == null && tailCurrent == null){
            while (rightCurrent != null){
                out.append(" ");
                emitRight(rightIndex);
                out.append(" ");
            }
        }
        if (tailCurrent != null && leftCurrent == null && rightCurrent == null){
            while (tailCurrent != null){
                out.append(" ");
                emitTail();
                out.append(" ");
            }
        }
    }
    
    /**
     * Writes the events for the current left symbol and replaces leftCurrent. partIndex is the
     * static leftIndex, and a value above 0 means leftCurrent is an element of leftWriter.parts.
     * The branch is chosen by the exact class of the symbol: ScoreNote2 with or without
     * attachments, ScoreNote, or SymbolItem. A path that sounds a note writes, in order: the delta
     * from lastTime, the note-off for the previous left note and its chord notes, and then the new
     * note-ons joined by zero deltas.
     */
    private void emitLeft(int partIndex){
        // getClass().equals matches only the exact class, so a subclass of ScoreNote2 matches none
        // of these branches.
        if (leftCurrent.getClass().equals(ScoreNote2.class)){
            if (((ScoreNote2) leftCurrent).attachmentMode == 0){
                // The first sounded left note has no previous note to switch off, and no delta is
                // written here. The " 00 " written before its note-on then serves as its delta.
                if (leftLast != null){
                    // Once a previous note exists, notes with tieState 2 or 3 are skipped without any
                    // output. The first left note is written whatever its tieState.
                    if (((ScoreNote2) leftCurrent).tieState == 2 || ((ScoreNote2) leftCurrent).tieState == 3){
                        if (leftIterator.hasNext())
                            leftCurrent = (ScoreSymbol) leftIterator.next();
                        else leftCurrent = null;
                        return;
                    }
                    // Example: with lastTime 1.0 and a note starting at 2.0, the delta is 1.0,
                    // which encodeTime writes as 480 ticks, "83 60 ".
                    float deltaTime = leftCurrent.start - lastTime;
                    out.append(encodeTime(deltaTime) + " ");
                    // A previous ScoreNote left nothing sounding, so only a ScoreNote2 gets a
                    // note-off. Each chord note switched off after it is joined by a zero delta.
                    if (leftLast.getClass().equals(ScoreNote2.class)){
                        leftWriter.encodeNoteOff((ScoreNote2) leftLast);
                        out.append(leftWriter.midiMessage);
                        // leftTrailing is switched off but not cleared, because the note-on step
                        // below sounds it again with this part.
                        if (leftTrailing != null){
                            for(int i = 0; i < leftTrailing.length; i++){
                                leftWriter.encodeNoteOff(leftTrailing[i]);
                                out.append(" 00 " + leftWriter.midiMessage);
                            }
                        }
                        // Pending chord notes belong only to the previous note, so they are
                        // released once and then dropped.
                        if (leftPending != null){
                            for(int i = 0; i < leftPending.length; i++){
                                leftWriter.encodeNoteOff(leftPending[i]);
                                out.append(" 00 " + leftWriter.midiMessage);
                            }
                            leftPending = null;
                        }
                    } else if (leftLast.getClass().equals(ScoreNote.class)){
                    }
                }
                if (((ScoreNote2) leftCurrent).attachmentMode == 0){
                    // The " 00 " is either the zero delta after the note-off just written, or the
                    // delta of the very first left event when nothing came before it.
                    leftWriter.encodeNoteOn((ScoreNote2) leftCurrent);
                    out.append(" 00 " + leftWriter.midiMessage);
                    if (leftTrailing != null){
                        for(int i = 0; i < leftTrailing.length; i++){
                            leftWriter.encodeNoteOn(leftTrailing[i]);
                            out.append(" 00 " + leftWriter.midiMessage);
                        }
                    }
                }
                // Inside a split, the part just sounded becomes leftLast. Example with three
                // parts: the attachment branch sounds parts[0] and sets leftIndex to 1. The call
                // with 1 moves on to parts[2] and sets leftIndex to 2. The call with 2 finds the
                // last part and returns to the list.
                if (partIndex > 0){
                    lastTime = leftWriter.parts[partIndex].start;
                    leftLast = leftWriter.parts[partIndex];
                    if (partIndex < leftWriter.parts.length - 1){
                        leftCurrent = leftWriter.parts[partIndex + 1];
                        leftIndex++;
                    } else {
                        // After the last part the split is finished. The index and parts are
                        // reset, and the chord notes still sounding become leftPending so that the
                        // next note-off releases them.
                        if (leftIterator.hasNext())
                            leftCurrent = (ScoreSymbol) leftIterator.next();
                        else leftCurrent = null;
                        leftIndex = 0;
                        leftWriter.parts = null;
                        // Both lists are handed to leftPending for release at the next note-off.
                        // If both are set, leftPending holds the notes of both.
                        if (leftNextPending != null){
                            leftPending = leftNextPending;
                            leftNextPending = null;
                        }
                        if (leftTrailing != null){
                            leftPending = leftPending == null ? leftTrailing : joinNotes(leftPending, leftTrailing);
                            leftTrailing = null;
                        }
                    }               
                } else { // not inside a split note
                    // A plain note: its start becomes lastTime, and the following symbol is read
                    // as the new current one.
                    lastTime = leftCurrent.start;
                    leftLast = leftCurrent;
                    if (leftIterator.hasNext()){
                        leftCurrent = (ScoreSymbol) leftIterator.next();
                        if (leftCurrent.getClass().equals(ScoreNote2.class)){
                            // A chordState of -1 marks a chord child, and the parent's chordState
                            // counts its children. The next chordState symbols are each sounded at
                            // zero delta and kept in leftPending without their own chordState being
                            // checked. Example: a parent with chordState 2 adds two note-ons.
                            if (((ScoreNote2) leftCurrent).chordState == -1){ 
                                // the next note is a chord note
                                leftPending = new ScoreNote2[((ScoreNote2) leftLast).chordState];
                                for(int k = 0; k < ((ScoreNote2) leftLast).chordState; k++){
                                    leftWriter.encodeNoteOn((ScoreNote2) leftCurrent);
                                    out.append(" 00 " + leftWriter.midiMessage);
                                    leftPending[k] = (ScoreNote2) leftCurrent;
                                    // The chord loop may use up the list, which leaves leftCurrent
                                    // null and ends the left stream.
                                    if (leftIterator.hasNext())
                                        leftCurrent = (ScoreSymbol) leftIterator.next();
                                    else leftCurrent = null;
                                } // end of for(chord notes)
                            }
                        }
                    } else leftCurrent = null;
                }
            } else { // attachmentMode != 0
                // splitGraceNotes fills leftWriter.parts and count. parts[0] is sounded now and
                // parts[1] becomes current, so at least two parts are needed.
                leftWriter.splitGraceNotes((ScoreNote2) leftCurrent, trackSet);
                // With partIndex 0, as for a symbol fresh from the list, this needs a count above
                // 0; otherwise nothing is written.
                if (partIndex < leftWriter.count){
                    if (leftLast != null){
                        // The delta runs to the start of the first part, which comes from the
                        // split rather than from the symbol's own start.
                        float deltaTime = leftWriter.parts[0].start - lastTime;
                        out.append(encodeTime(deltaTime) + " ");
                        if (leftLast.getClass().equals(ScoreNote2.class)){
                            leftWriter.encodeNoteOff((ScoreNote2) leftLast);
                            // Here each note-off is followed by " 00 ", so every switched-off note
                            // ends in a zero delta that the next note-on uses.
                            out.append(leftWriter.midiMessage + " 00 ");
                            releaseNotes(leftWriter, leftTrailing);
                            releaseNotes(leftWriter, leftPending);
                            leftTrailing = leftPending = null;
                        } else if (leftLast.getClass().equals(ScoreNote.class)){
                        }
                    } else { // no last
                        // With nothing before it, the stream opens with a zero delta for the first
                        // note-on.
                        out.append("00 ");
                    }
                    // Chord parent of a split note: its pitch fills slot 0. The next count - 1
                    // symbols are read without hasNext, so they must exist. Only those with
                    // chordState -1 fill their slot; any other leaves it null.
                    if (((ScoreNote2) leftCurrent).chordState > 0){ 
                        // the first note is a chord. iterate chorded notes
                        byte count = ((ScoreNote2) leftCurrent).chordState;
                        leftNextPending = new ScoreNote2[count];
                        // firstNote takes only the parent's attachments, and lastNote only its
                        // pitch. lastNote goes into slot 0 so that the parent's pitch sounds
                        // together with the chord children.
                        ScoreNote2 firstNote = new ScoreNote2();
                        firstNote.attachmentMode = ((ScoreNote2) leftCurrent).attachmentMode;
                        firstNote.attachments = ((ScoreNote2) leftCurrent).attachments;
                        ScoreNote2 lastNote = new ScoreNote2();
                        lastNote.step = ((ScoreNote2) leftCurrent).step;
                        lastNote.octave = ((ScoreNote2) leftCurrent).octave;
                        leftNextPending[0] = lastNote;
                        for(int j = 0; j < count - 1; j++){
                            leftCurrent = (ScoreSymbol) leftIterator.next();
                            if (((ScoreNote2) leftCurrent).chordState == -1)
                                // if the next note is a child note
                                leftNextPending[j + 1] = (ScoreNote2) leftCurrent;
                        }
                        // The symbol after the chord is consumed here. Its value, duration, start
                        // and pitch, combined with the parent's attachments, are split again,
                        // which replaces leftWriter.parts. If the list ends instead, the parts
                        // from the parent's own split are used.
                        if (leftIterator.hasNext()){
                            leftCurrent = (ScoreSymbol) leftIterator.next();
                            firstNote.noteValue = ((ScoreNote2) leftCurrent).noteValue;
                            firstNote.duration = ((ScoreNote2) leftCurrent).duration;
                            firstNote.start = ((ScoreNote2) leftCurrent).start;
                            firstNote.step = ((ScoreNote2) leftCurrent).step;
                            firstNote.octave = ((ScoreNote2) leftCurrent).octave;
                            leftWriter.splitGraceNotes(firstNote, trackSet);
                        } else leftCurrent = null;
                        // All count chord notes are sounded before parts[0], each followed by a
                        // zero delta.
                        for(int i = 0; i < count; i++){
                            leftWriter.encodeNoteOn(leftNextPending[i]);
                            out.append(leftWriter.midiMessage + " 00 ");
                        }
                    } // end of if(current chord stem)
                    // parts[0] is sounded now and parts[1] becomes the current symbol with
                    // leftIndex raised, so later calls step through the remaining parts by the
                    // partIndex path.
                    leftWriter.encodeNoteOn(leftWriter.parts[0]);
                    out.append(leftWriter.midiMessage);
                    lastTime = leftWriter.parts[0].start;
                    leftLast = leftWriter.parts[0];
                    leftCurrent = leftWriter.parts[1];
                    leftIndex++;
                } // end of if(partIndex<count)           
            }
        } else if (leftCurrent.getClass().equals(ScoreNote.class)){
            // A ScoreNote never writes a note-on. As the first left symbol it only sets lastTime
            // and leftLast, and any ScoreNotes directly after it are skipped.
            if (leftLast == null){
                lastTime = leftCurrent.start;
                leftLast = leftCurrent;
                if (leftIterator.hasNext()){
                    leftCurrent = (ScoreSymbol) leftIterator.next();
                    // A run of ScoreNotes is passed over in one call. If the list ends inside the
                    // run, the left stream ends.
                    while (leftCurrent.getClass().equals(ScoreNote.class)){
                        if (leftIterator.hasNext())
                            leftCurrent = (ScoreSymbol) leftIterator.next();
                        else {
                            leftCurrent = null;
                            return;
                        }
                    }
                } else leftCurrent = null;
            } else {
                // After a ScoreNote, further ScoreNotes add nothing. The run is skipped without
                // output, and lastTime and leftLast stay as they were.
                if (leftLast.getClass().equals(ScoreNote.class)){
                    while (leftCurrent.getClass().equals(ScoreNote.class)){
                        if (leftIterator.hasNext())
                            leftCurrent = (ScoreSymbol) leftIterator.next();
                        else {
                            leftCurrent = null;
                            return;
                        }
                    }
                } else {
                    // Ends the sounding note: the note-off is timed at this symbol's start. With
                    // lastTime 1.0 and this symbol at 2.0, "83 60 " comes before the note-off. The
                    // cast requires leftLast to be a ScoreNote2.
                    float deltaTime = leftCurrent.start - lastTime;
                    out.append(encodeTime(deltaTime) + " ");
                    leftWriter.encodeNoteOff((ScoreNote2) leftLast);
                    out.append(leftWriter.midiMessage);
                    if (leftTrailing != null){
                        for(int i = 0; i < leftTrailing.length; i++){
                            leftWriter.encodeNoteOff(leftTrailing[i]);
                            out.append(" 00 " + leftWriter.midiMessage);
                        }
                        // The trailing notes are dropped here, because no following part will
                        // sound them again.
                        leftTrailing = null;
                    }
                    // The SymbolItem branch tests leftWriter.note for null to choose its
                    // single-note form; note and trailingRest are cleared here after this
                    // note-off.
                    leftWriter.note = null;
                    leftWriter.trailingRest = null;
                    if (leftPending != null){
                        for(int i = 0; i < leftPending.length; i++){
                            leftWriter.encodeNoteOff(leftPending[i]);
                            out.append(" 00 " + leftWriter.midiMessage);
                        }
                        leftPending = null;
                    }
                    // This symbol becomes leftLast, so the next ScoreNote2 writes no note-off for
                    // it.
                    lastTime = leftCurrent.start;
                    leftLast = leftCurrent;
                    if (leftIterator.hasNext()){
                        leftCurrent = (ScoreSymbol) leftIterator.next();
                        while (leftCurrent.getClass().equals(ScoreNote.class)){
                            if (leftIterator.hasNext())
                                leftCurrent = (ScoreSymbol) leftIterator.next();
                            else {
                                leftCurrent = null;
                                return;
                            }
                        }
                    } else leftCurrent = null;
                }
            } 
        } else if (leftCurrent.getClass().equals(SymbolItem.class)){
            // subdivide sets either leftWriter.parts, or leftWriter.note with a trailingRest. The parts
            // form is checked first.
            leftWriter.subdivide((SymbolItem) leftCurrent, trackSet);
            // type selects the chord handling below. Types 5 to 9 gather a chord before the parts,
            // types 3 and 4 add trailing chord notes after parts[0], and types 1 and 2 do the same
            // in the single-note form.
            byte noteType = ((SymbolItem) leftCurrent).type;
            // Nothing is written when subdivide gives no more parts than partIndex.
            if (partIndex < leftWriter.count){
                if (leftWriter.parts != null){
                    if (leftLast != null){
                        float deltaTime = leftWriter.parts[0].start - lastTime;
                        out.append(encodeTime(deltaTime) + " ");
                        if (leftLast.getClass().equals(ScoreNote2.class)){
                            leftWriter.encodeNoteOff((ScoreNote2) leftLast);
                            out.append(leftWriter.midiMessage + " 00 ");
                            releaseNotes(leftWriter, leftTrailing);
                            releaseNotes(leftWriter, leftPending);
                            leftTrailing = leftPending = null;
                        } else if (leftLast.getClass().equals(ScoreNote.class)){
                        }
                    } else { // no last
                        out.append("00 ");
                    }
                    // For types 5 to 9, a chordState above zero is used as the number of chord
                    // notes and handled as in the split-chord branch of ScoreNote2. The symbol
                    // after them is subdivided again, which refills leftWriter.parts.
                    if (noteType == 5 ||
                        noteType == 6 ||
                        noteType == 7 ||
                        noteType == 8 ||
                        noteType == 9){
                        if (((SymbolItem) leftCurrent).chordState > 0){
                            byte count = ((SymbolItem) leftCurrent).chordState;
                            leftNextPending = new ScoreNote2[count];
                            ScoreNote2 lastNote = new ScoreNote2();
                            lastNote.step = ((SymbolItem) leftCurrent).step;
                            lastNote.octave = ((SymbolItem) leftCurrent).octave;
                            leftNextPending[0] = lastNote;
                            for(int j = 0; j < count - 1; j++){
                                // Chord children are cast to ScoreNote2 here, so the symbols after
                                // a SymbolItem chord parent must be ScoreNote2.
                                leftCurrent = (ScoreSymbol) leftIterator.next();
                                if (((ScoreNote2) leftCurrent).chordState == -1)
                                    // if the next note is a child note
                                    leftNextPending[j + 1] = (ScoreNote2) leftCurrent;
                            }
                            // Unlike the ScoreNote2 branch, the rebuilt symbol carries the type
                            // but no attachments. Subdividing it refills leftWriter.parts from the
                            // symbol that follows the chord.
                            if (leftIterator.hasNext()){
                                leftCurrent = (ScoreSymbol) leftIterator.next();
                                ScoreNote2 firstNote = new ScoreNote2();
                                SymbolItem newSymbol = new SymbolItem(firstNote, noteType);
                                newSymbol.type = noteType;
                                newSymbol.noteValue = ((ScoreNote2) leftCurrent).noteValue;
                                newSymbol.duration = ((ScoreNote2) leftCurrent).duration;
                                newSymbol.start = ((ScoreNote2) leftCurrent).start;
                                newSymbol.step = ((ScoreNote2) leftCurrent).step;
                                newSymbol.octave = ((ScoreNote2) leftCurrent).octave;
                                leftWriter.subdivide(newSymbol, trackSet);
                            }else leftCurrent = null;
                            for(int i = 0; i < count; i++){
                                leftWriter.encodeNoteOn(leftNextPending[i]);
                                out.append(leftWriter.midiMessage + " 00 ");
                            }
                        } // end of if(current chord stem)
                    }
                    leftWriter.encodeNoteOn(leftWriter.parts[0]);
                    out.append(leftWriter.midiMessage);
                    // For types 3 and 4 in the parts form, the next chordState symbols are sounded
                    // at zero delta right after the main note and kept in leftTrailing. They are
                    // read without hasNext, so they must exist.
                    if (noteType == 4 ||
                        noteType == 3)
                        if (((SymbolItem) leftCurrent).chordState > 0){
                            byte count = ((SymbolItem) leftCurrent).chordState;
                            leftTrailing = new ScoreNote2[count];
                            // Example: a chordState of 2 reads the next two symbols, writes two
                            // zero-delta note-ons after parts[0] and keeps both in leftTrailing.
                            for(int i = 0; i < count; i++){
                                leftCurrent = (ScoreSymbol) leftIterator.next();
                                leftWriter.encodeNoteOn((ScoreNote2) leftCurrent);
                                out.append(" 00 " + leftWriter.midiMessage);
                                leftTrailing[i] = (ScoreNote2) leftCurrent;
                            }
                        }
                    // As in the attachment branch, parts[1] becomes current and later calls write
                    // the remaining parts.
                    lastTime = leftWriter.parts[0].start;
                    leftLast = leftWriter.parts[0];
                    leftCurrent = leftWriter.parts[1];
                    leftIndex++;
                } else if (leftWriter.note != null){
                    if (leftLast != null){
                        // The delta runs to the start of leftWriter.note.
                        float deltaTime = leftWriter.note.start - lastTime;
                        out.append(encodeTime(deltaTime) + " ");
                        if (leftLast.getClass().equals(ScoreNote2.class)){
                            leftWriter.encodeNoteOff((ScoreNote2) leftLast);
                            out.append(leftWriter.midiMessage + " 00 ");
                            releaseNotes(leftWriter, leftTrailing);
                            releaseNotes(leftWriter, leftPending);
                            leftTrailing = leftPending = null;
                        } else if (leftLast.getClass().equals(ScoreNote.class)){
                        }
                    } else { // no last
                        out.append("00 ");
                    }
                    leftWriter.encodeNoteOn(leftWriter.note);
                    out.append(leftWriter.midiMessage);
                    // For types 1 and 2, chord notes after the main note are sounded at zero delta
                    // and kept in leftTrailing, so they are switched off together with this note.
                    if (noteType == 1 ||
                        noteType == 2)
                        if (((SymbolItem) leftCurrent).chordState > 0){
                            byte count = ((SymbolItem) leftCurrent).chordState;
                            leftTrailing = new ScoreNote2[count];
                            for(int i = 0; i < count; i++){
                                leftCurrent = (ScoreSymbol) leftIterator.next();
                                leftWriter.encodeNoteOn((ScoreNote2) leftCurrent);
                                out.append(" 00 " + leftWriter.midiMessage);
                                leftTrailing[i] = (ScoreNote2) leftCurrent;
                            }
                        }
                    // leftIndex is not raised here, so the trailing rest is dispatched by its own
                    // class on the next call.
                    lastTime = leftWriter.note.start;
                    leftLast = leftWriter.note;
                    // The iterator is not advanced here; the trailing rest becomes the current symbol.
                    leftCurrent = leftWriter.trailingRest;
                }
            }
        }
    }
    
    /**
     * Works as emitLeft does, but for the right list, using rightWriter, rightIndex, rightLast and
     * the right arrays. It shares lastTime and out with the other streams, so right events are
     * timed from the last event of any stream.
     */
    private void emitRight(int partIndex){
        if (rightCurrent.getClass().equals(ScoreNote2.class)){
            if (((ScoreNote2) rightCurrent).attachmentMode == 0){
                if (rightLast != null){
                    // Once a right symbol has been handled, notes with tieState 2 or 3 are
                    // skipped. The iterator moves on with no output, and rightLast and lastTime
                    // stay unchanged.
                    if (((ScoreNote2) rightCurrent).tieState == 2 || ((ScoreNote2) rightCurrent).tieState == 3){
                        if (rightIterator.hasNext())
                            rightCurrent = (ScoreSymbol) rightIterator.next();
                        else rightCurrent = null;
                        return;
                    }
                    float deltaTime = rightCurrent.start - lastTime;
                    // Example: left sounded at 1.0 and this right note starts at 1.5, so the delta
                    // is 0.5, or 240 ticks.
                    out.append(" " + encodeTime(deltaTime) + " ");
                    if (rightLast.getClass().equals(ScoreNote2.class)){
                        rightWriter.encodeNoteOff((ScoreNote2) rightLast);
                        out.append(rightWriter.midiMessage);
                        if (rightTrailing != null){
                            for(int i = 0; i < rightTrailing.length; i++){
                                rightWriter.encodeNoteOff(rightTrailing[i]);
                                out.append(" 00 " + rightWriter.midiMessage);
                            }
                        }
                        // Chord notes kept from the previous right note are switched off at zero
                        // delta and then dropped.
                        if (rightPending != null){
                            for(int i = 0; i < rightPending.length; i++){
                                rightWriter.encodeNoteOff(rightPending[i]);
                                out.append(" 00 " + rightWriter.midiMessage);
                            }
                            rightPending = null;
                        }
                    } else if (rightLast.getClass().equals(ScoreNote.class)){
                    }
                }
                if (((ScoreNote2) rightCurrent).attachmentMode == 0){
                    // Zero delta after the note-off, or the delta of the first right event when
                    // there was no previous one.
                    rightWriter.encodeNoteOn((ScoreNote2) rightCurrent);
                    out.append(" 00 " + rightWriter.midiMessage);
                    if (rightTrailing != null){
                        for(int i = 0; i < rightTrailing.length; i++){
                            rightWriter.encodeNoteOn(rightTrailing[i]);
                            out.append(" 00 " + rightWriter.midiMessage);
                        }
                    }
                }
                // Example with two parts: the attachment path sounds parts[0], and this call with
                // partIndex 1 finds the last part, because 1 equals length minus 1, and goes back
                // to the right list.
                if (partIndex > 0){
                    lastTime = rightWriter.parts[partIndex].start;
                    rightLast = rightWriter.parts[partIndex];
                    if (partIndex < rightWriter.parts.length - 1){
                        rightCurrent = rightWriter.parts[partIndex + 1];
                        rightIndex++;
                    } else {
                        if (rightIterator.hasNext())
                            rightCurrent = (ScoreSymbol) rightIterator.next();
                        else rightCurrent = null;
                        rightIndex = 0;
                        rightWriter.parts = null;
                        // After the last part, rightNextPending and then rightTrailing become
                        // rightPending. joinNotes keeps that order, so the next note-off releases
                        // them all.
                        if (rightNextPending != null){
                            rightPending = rightNextPending;
                            rightNextPending = null;
                        }
                        if (rightTrailing != null){
                            rightPending = rightPending == null ? rightTrailing : joinNotes(rightPending, rightTrailing);
                            rightTrailing = null;
                        }
                    }               
                } else { // not inside a split note
                    lastTime = rightCurrent.start;
                    rightLast = rightCurrent;
                    if (rightIterator.hasNext()){
                        rightCurrent = (ScoreSymbol) rightIterator.next();
                        if (rightCurrent.getClass().equals(ScoreNote2.class)){
                            // A chord child directly after this note starts a chord. The parent's
                            // chordState sets how many symbols are sounded now and kept in
                            // rightPending.
                            if (((ScoreNote2) rightCurrent).chordState == -1){ 
                                // the next note is a chord note
                                rightPending = new ScoreNote2[((ScoreNote2) rightLast).chordState];
                                for(int k = 0; k < ((ScoreNote2) rightLast).chordState; k++){
                                    rightWriter.encodeNoteOn((ScoreNote2) rightCurrent);
                                    out.append(" 00 " + rightWriter.midiMessage);
                                    rightPending[k] = (ScoreNote2) rightCurrent;
                                    if (rightIterator.hasNext())
                                        rightCurrent = (ScoreSymbol) rightIterator.next();
                                    else rightCurrent = null;
                                } // end of for(chord notes)
                            }
                        }
                    } else rightCurrent = null;
                }
            } else { // attachmentMode != 0
                // splitGraceNotes refills rightWriter.parts and count for this symbol, and
                // parts[0] and parts[1] are both read below.
                rightWriter.splitGraceNotes((ScoreNote2) rightCurrent, trackSet);
                if (partIndex < rightWriter.count){
                    if (rightLast != null){
                        float deltaTime = rightWriter.parts[0].start - lastTime;
                        out.append(encodeTime(deltaTime) + " ");
                        if (rightLast.getClass().equals(ScoreNote2.class)){
                            rightWriter.encodeNoteOff((ScoreNote2) rightLast);
                            out.append(rightWriter.midiMessage + " 00 ");
                            releaseNotes(rightWriter, rightTrailing);
                            releaseNotes(rightWriter, rightPending);
                            rightTrailing = rightPending = null;
                        } else if (rightLast.getClass().equals(ScoreNote.class)){
                        }
                    } else { // no last
                        out.append("00 ");
                    }
                    // Chord parent of a split note: slot 0 of rightNextPending takes its pitch,
                    // and the next count minus 1 symbols are read without hasNext.
                    if (((ScoreNote2) rightCurrent).chordState > 0){ 
                        // the first note is a chord. iterate chorded notes
                        byte count = ((ScoreNote2) rightCurrent).chordState;
                        rightNextPending = new ScoreNote2[count];
                        ScoreNote2 firstNote = new ScoreNote2();
                        firstNote.attachmentMode = ((ScoreNote2) rightCurrent).attachmentMode;
                        firstNote.attachments = ((ScoreNote2) rightCurrent).attachments;
                        ScoreNote2 lastNote = new ScoreNote2();
                        lastNote.step = ((ScoreNote2) rightCurrent).step;
                        lastNote.octave = ((ScoreNote2) rightCurrent).octave;
                        rightNextPending[0] = lastNote;
                        for(int j = 0; j < count - 1; j++){
                            rightCurrent = (ScoreSymbol) rightIterator.next();
                            if (((ScoreNote2) rightCurrent).chordState == -1){
                                // if the next note is a child note
                                rightNextPending[j + 1] = (ScoreNote2) rightCurrent;
                            }
                        }
                        // The symbol after the chord is consumed and split again with the parent's
                        // attachments, replacing rightWriter.parts; if the list ends, the parent's
                        // parts are kept.
                        if (rightIterator.hasNext()){
                            rightCurrent = (ScoreSymbol) rightIterator.next();
                            firstNote.noteValue = ((ScoreNote2) rightCurrent).noteValue;
                            firstNote.duration = ((ScoreNote2) rightCurrent).duration;
                            firstNote.start = ((ScoreNote2) rightCurrent).start;
                            firstNote.step = ((ScoreNote2) rightCurrent).step;
                            firstNote.octave = ((ScoreNote2) rightCurrent).octave;
                            rightWriter.splitGraceNotes(firstNote, trackSet);
                        } else rightCurrent = null;
                        for(int i = 0; i < count; i++){
                            rightWriter.encodeNoteOn(rightNextPending[i]);
                            out.append(rightWriter.midiMessage + " 00 ");
                        }
                    } // end of if(current chord stem)
                    // parts[0] sounds now; parts[1] becomes current with rightIndex raised.
                    rightWriter.encodeNoteOn(rightWriter.parts[0]);
                    out.append(rightWriter.midiMessage);
                    lastTime = rightWriter.parts[0].start;
                    rightLast = rightWriter.parts[0];
                    rightCurrent = rightWriter.parts[1];
                    rightIndex++;
                } // end of if(partIndex<count)           
            }
        } else if (rightCurrent.getClass().equals(ScoreNote.class)){
            // As the first right symbol, a ScoreNote only sets lastTime and rightLast, and any
            // ScoreNotes straight after it are skipped.
            if (rightLast == null){
                lastTime = rightCurrent.start;
                rightLast = rightCurrent;
                if (rightIterator.hasNext()){
                    rightCurrent = (ScoreSymbol) rightIterator.next();
                    while (rightCurrent.getClass().equals(ScoreNote.class)){
                        if (rightIterator.hasNext())
                            rightCurrent = (ScoreSymbol) rightIterator.next();
                        else {
                            rightCurrent = null;
                            return;
                        }
                    }
                } else rightCurrent = null;
            } else {
                // Consecutive ScoreNotes are skipped with no output and no change to lastTime.
                if (rightLast.getClass().equals(ScoreNote.class)){
                    while (rightCurrent.getClass().equals(ScoreNote.class)){
                        if (rightIterator.hasNext())
                            rightCurrent = (ScoreSymbol) rightIterator.next();
                        else {
                            rightCurrent = null;
                            return;
                        }
                    }
                } else {
                    // Example: with lastTime 2.0 from any stream and this symbol at 3.5, the delta
                    // is 1.5, which is 720 ticks, written "85 50 " before the note-off.
                    float deltaTime = rightCurrent.start - lastTime;
                    out.append(encodeTime(deltaTime) + " ");
                    rightWriter.encodeNoteOff((ScoreNote2) rightLast);
                    out.append(rightWriter.midiMessage);
                    if (rightTrailing != null){
                        for(int i = 0; i < rightTrailing.length; i++){
                            rightWriter.encodeNoteOff(rightTrailing[i]);
                            out.append(" 00 " + rightWriter.midiMessage);

                        }
                        rightTrailing = null;
                    }
                    // Clears the writer's single-note result, which the SymbolItem branch tests
                    // for null.
                    rightWriter.note = null;
                    rightWriter.trailingRest = null;
                    if (rightPending != null){
                        for(int i = 0; i < rightPending.length; i++){
                            rightWriter.encodeNoteOff(rightPending[i]);
                            out.append(" 00 " + rightWriter.midiMessage);
                        }
                        rightPending = null;
                    }
                    lastTime = rightCurrent.start;
                    rightLast = rightCurrent;
                    if (rightIterator.hasNext()){
                        rightCurrent = (ScoreSymbol) rightIterator.next();
                        while (rightCurrent.getClass().equals(ScoreNote.class)){
                            if (rightIterator.hasNext())
                                rightCurrent = (ScoreSymbol) rightIterator.next();
                            else {
                                rightCurrent = null;
                                return;
                            }
                        }
                    } else rightCurrent = null;
                }
            } 
        } else if (rightCurrent.getClass().equals(SymbolItem.class)){
            // subdivide sets either rightWriter.parts, or rightWriter.note with a trailingRest.
            rightWriter.subdivide((SymbolItem) rightCurrent, trackSet);
            byte noteType = ((SymbolItem) rightCurrent).type;
            if (partIndex < rightWriter.count){
                if (rightWriter.parts != null){
                    if (rightLast != null){
                        float deltaTime = rightWriter.parts[0].start - lastTime;
                        out.append(encodeTime(deltaTime) + " ");
                        if (rightLast.getClass().equals(ScoreNote2.class)){
                            rightWriter.encodeNoteOff((ScoreNote2) rightLast);
                            out.append(rightWriter.midiMessage + " 00 ");
                            releaseNotes(rightWriter, rightTrailing);
                            releaseNotes(rightWriter, rightPending);
                            rightTrailing = rightPending = null;
                        } else if (rightLast.getClass().equals(ScoreNote.class)){
                        }
                    } else { // no last
                        out.append("00 ");
                    }
                    // Types 5 to 9 with a chordState above zero gather the chord into
                    // rightNextPending, then subdivide the symbol after it.
                    if (noteType == 5 ||
                        noteType == 6 ||
                        noteType == 7 ||
                        noteType == 8 ||
                        noteType == 9){
                        if (((SymbolItem) rightCurrent).chordState > 0){
                            byte count = ((SymbolItem) rightCurrent).chordState;
                            rightNextPending = new ScoreNote2[count];
                            ScoreNote2 lastNote = new ScoreNote2();
                            lastNote.step = ((SymbolItem) rightCurrent).step;
                            lastNote.octave = ((SymbolItem) rightCurrent).octave;
                            rightNextPending[0] = lastNote;
                            for(int j = 0; j < count - 1; j++){
                                rightCurrent = (ScoreSymbol) rightIterator.next();
                                if (((ScoreNote2) rightCurrent).chordState == -1)
                                    // if the next note is a child note
                                    rightNextPending[j + 1] = (ScoreNote2) rightCurrent;
                            }
                            if (rightIterator.hasNext()){
                                rightCurrent = (ScoreSymbol) rightIterator.next();
                                ScoreNote2 firstNote = new ScoreNote2();
                                SymbolItem newSymbol = new SymbolItem(firstNote, noteType);
                                newSymbol.type = noteType;
                                newSymbol.noteValue = ((ScoreNote2) rightCurrent).noteValue;
                                newSymbol.duration = ((ScoreNote2) rightCurrent).duration;
                                newSymbol.start = ((ScoreNote2) rightCurrent).start;
                                newSymbol.step = ((ScoreNote2) rightCurrent).step;
                                newSymbol.octave = ((ScoreNote2) rightCurrent).octave;
                                rightWriter.subdivide(newSymbol, trackSet);
                            }else rightCurrent = null;
                            for(int i = 0; i < count; i++){
                                rightWriter.encodeNoteOn(rightNextPending[i]);
                                out.append(rightWriter.midiMessage + " 00 ");
                            }
                        } // end of if(current chord stem)
                    }
                    rightWriter.encodeNoteOn(rightWriter.parts[0]);
                    out.append(rightWriter.midiMessage);
                    // Types 3 and 4: the next chordState symbols are sounded after parts[0] and
                    // kept in rightTrailing.
                    if (noteType == 4 ||
                        noteType == 3)
                        if (((SymbolItem) rightCurrent).chordState > 0){
                            byte count = ((SymbolItem) rightCurrent).chordState;
                            rightTrailing = new ScoreNote2[count];
                            for(int i = 0; i < count; i++){
                                rightCurrent = (ScoreSymbol) rightIterator.next();
                                rightWriter.encodeNoteOn((ScoreNote2) rightCurrent);
                                out.append(" 00 " + rightWriter.midiMessage);
                                rightTrailing[i] = (ScoreNote2) rightCurrent;
                            }
                        }
                    lastTime = rightWriter.parts[0].start;
                    rightLast = rightWriter.parts[0];
                    rightCurrent = rightWriter.parts[1];
                    rightIndex++;
                } else if (rightWriter.note != null){
                    if (rightLast != null){
                        float deltaTime = rightWriter.note.start - lastTime;
                        out.append(encodeTime(deltaTime) + " ");
                        if (rightLast.getClass().equals(ScoreNote2.class)){
                            rightWriter.encodeNoteOff((ScoreNote2) rightLast);
                            out.append(rightWriter.midiMessage + " 00 ");
                            releaseNotes(rightWriter, rightTrailing);
                            releaseNotes(rightWriter, rightPending);
                            rightTrailing = rightPending = null;
                        } else if (rightLast.getClass().equals(ScoreNote.class)){
                        }
                    } else { // no last
                        out.append("00 ");
                    }
                    rightWriter.encodeNoteOn(rightWriter.note);
                    out.append(rightWriter.midiMessage);
                    // Types 1 and 2 keep their chord notes in rightTrailing, so they are released
                    // with this note.
                    if (noteType == 1 ||
                        noteType == 2)
                        if (((SymbolItem) rightCurrent).chordState > 0){
                            byte count = ((SymbolItem) rightCurrent).chordState;
                            rightTrailing = new ScoreNote2[count];
                            for(int i = 0; i < count; i++){
                                rightCurrent = (ScoreSymbol) rightIterator.next();
                                rightWriter.encodeNoteOn((ScoreNote2) rightCurrent);
                                out.append(" 00 " + rightWriter.midiMessage);
                                rightTrailing[i] = (ScoreNote2) rightCurrent;
                            }
                        }
                    lastTime = rightWriter.note.start;
                    rightLast = rightWriter.note;
                    // rightIndex stays as it is; the trailing rest is the next symbol handled.
                    rightCurrent = rightWriter.trailingRest;
                }
            }
        }
    }
    
    // Encodes a delta time (480 ticks per unit) as a MIDI variable-length
    // quantity, written as hex bytes each followed by a space.
    public static String encodeTime(float deltaTime){
        // The cast truncates toward zero, so a delta of 0.25 gives 120 ticks and 0.0021 gives 1.
        int value = (int) (deltaTime * 480);
        int octets = 0;
        int quotient = value;
        // octets counts the bytes after the first: 127 needs none, 128 to 16383 need one, and
        // 20000 needs two.
        while(quotient>=0x80){
            octets++;
            quotient /= 0x80;
        }
        String binaryPart = "";
        String hexPart = "";
        String time= "";
        int remainder = value;
        int group = 0;
        int consumed = 0;
        // Each pass takes the next 7-bit group, starting from the top. For 240, group is 1 and then
        // 112.
        for(int i = octets; i>=0; i--){
            // Each group is the remaining value divided by 128 to the power i, so for 20000 the
            // groups are 1, 28 and 32.
            group = (int) (remainder/Math.pow(0x80, i));
            consumed += (int) (Math.pow(0x80, i) * group);
            remainder = value - consumed;
            binaryPart = Integer.toBinaryString(group);
            // group always fits in 7 bits, so the "10000000" prefix keeps its leading 1 as the
            // continuation bit on every byte but the last, which is padded with zeros. 240 gives
            // 10000001 then 01110000, that is "81 70 ".
            if (i != 0)
                binaryPart = "10000000".substring(0, 8 - binaryPart.length()) + binaryPart;
            else binaryPart = "00000000".substring(0, 8 - binaryPart.length()) + binaryPart;
            // Example: for 20000 the groups become 10000001, 10011100 and 00100000, written "81 9c
            // 20 ".
            hexPart = Integer.toHexString(Integer.parseInt(binaryPart, 2));
            time += hexPart + " ";
        }
        // The result ends with a space, so callers append the next bytes directly after it.
        return time;
    }
    
    /**
     * Writes the current tail event after its delta and moves on to the next event; the message
     * text is appended exactly as built.
     */
    private void emitTail(){
        // Example: with lastTime 2.0 and an event at 2.75, the delta is 360 ticks, written "82 68
        // ".
        float deltaTime = tailCurrent.position - lastTime;
        out.append(encodeTime(deltaTime) + " ");
        out.append(tailCurrent.message);
        // The event's position becomes lastTime, so a note that follows is timed from this event.
        lastTime = tailCurrent.position;
        if (tailIterator.hasNext())
            tailCurrent = (NoteEvent) tailIterator.next();
        else tailCurrent = null;
    }  
    
    /**
     * Switches off notes still sounding beside the last note, each followed by a zero delta, as a
     * split or subdivided note starts.
     */
    private void releaseNotes(MidiNoteWriter writer, ScoreNote2[] notes){
        // A null array means there is nothing to switch off.
        if (notes != null)
            for(int i = 0; i < notes.length; i++){
                writer.encodeNoteOff(notes[i]);
                // Each note-off is followed by " 00 ", the zero delta that the next note-off or
                // note-on uses.
                out.append(writer.midiMessage + " 00 ");
            }
    }
    
    // the notes of first, then those of second, in one array
    private static ScoreNote2[] joinNotes(ScoreNote2[] first, ScoreNote2[] second){
        // Example: a pending array of two notes and a trailing array of one give three notes, with
        // the pending ones first.
        ScoreNote2[] both = new ScoreNote2[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }
    
}
