/*
 * Maps a diatonic step, alter and octave to a MIDI key number where C in octave 4 is 60, and also
 * breaks ornamented or grace-noted notes into timed pieces. The constructor fixes the channel
 * digit once. encodeNoteOn and encodeNoteOff each leave a single message in midiMessage. subdivide
 * and splitGraceNotes leave their output in note and trailingRest or in parts and count. Every
 * result lives in a field that the next call overwrites, so a caller must read it after each call
 * and before the next.
 */
package com.fensanex.musiccomposerpro;

/**
 * Turns notes into hex-text MIDI messages. It also splits ornamented symbols into timed notes,
 * left in note/trailingRest or in parts with count.
 */
public final class MidiNoteWriter {
    /**
     * Looks up the voice in MidiWriter.channelMap once. The resulting lowercase hex string is
     * reused by every later message from this writer.
     */
    public MidiNoteWriter(int voice) {
	channelHex = Integer.toHexString(MidiWriter.channelMap[voice]);
    }

    /**
     * Holds the latest result of encodeNoteOn or encodeNoteOff: status digit plus channel, key and
     * velocity, as space-separated hex, replaced on each call.
     */
    String midiMessage;
    private String hexNote, channelHex;
    /**
     * Scratch values for the pitch being encoded. octave is raised by one before midiNote is
     * formed.
     */
    private byte pitchClass, octave;
    private int midiNote;
    /**
     * Set only by subdivide types 1 and 2, together with trailingRest. Other types and
     * splitGraceNotes fill parts instead, so a caller picks the field by type.
     */
    ScoreNote2 note;
    ScoreNote2[] parts;
    /**
     * Number of notes produced by the last subdivide or splitGraceNotes call. Types 1 and 2 set it
     * to 2, counting note plus trailingRest, and leave parts untouched.
     */
    int count;
    /**
     * Length of one ornament or grace piece, chosen from the duration at the start of subdivide
     * and splitGraceNotes.
     */
    private float sliceLength;
    /**
     * Remainder after note for subdivide types 1 and 2. Only its start and duration are set there.
     */
    ScoreNote trailingRest;

    /**
     * step is a diatonic step from C (0–6) and alter is a semitone shift. Steps 0 and 6
     * wrap into the next octave when the shift crosses C or B. C flat in octave 4 becomes pitch
     * class 11 in octave 3.
     */
    final void encodeNoteOn(ScoreNote2 note) {
	switch (note.step) {
	case 0:
	    if (note.alter >= 0) {
		pitchClass = (byte) (note.step + note.alter);
		octave = note.octave;
	    } else {
		pitchClass = (byte) (note.step + note.alter + 12);
		octave = (byte) (note.octave - 1);
	    }
	    break;
	case 1:
	    pitchClass = (byte) (2 + note.alter);
	    octave = note.octave;
	    break;
	case 2:
	    pitchClass = (byte) (4 + note.alter);
	    octave = note.octave;
	    break;
	case 3:
	    pitchClass = (byte) (5 + note.alter);
	    octave = note.octave;
	    break;
	case 4:
	    pitchClass = (byte) (7 + note.alter);
	    octave = note.octave;
	    break;
	case 5:
	    pitchClass = (byte) (9 + note.alter);
	    octave = note.octave;
	    break;
	case 6:
	    if (note.alter <= 0) {
		pitchClass = (byte) (11 + note.alter);
		octave = note.octave;
	    } else {
		pitchClass = (byte) (11 + note.alter - 12);
		octave = (byte) (note.octave + 1);
	    }
	    break;
	}
	// Shifts so octave 4 lands on key 60. D with alter 0 in octave 4 gives pitch class 2 and
	// octave 5, so the key is 5*12+2 = 62. B sharp in octave 4 takes the step-6 wrap to pitch
	// class 0 in octave 5, which becomes 6 here, giving key 72.
	octave++;
	midiNote = octave * 12 + pitchClass;
	// Gives lowercase hex without padding: key 62 becomes 3e, and keys below 16 give a single
	// digit.
	hexNote = Integer.toHexString(midiNote);
	// Note-on with velocity 0x50, or 0x6e when hasAccent is set.
	midiMessage = "9" + channelHex + " " + hexNote + " 50";
	if (note.hasAccent)
	    midiMessage = "9" + channelHex + " " + hexNote + " 6e";
    }

    /**
     * Recomputes the same step, alter and octave mapping as encodeNoteOn rather than reading its
     * fields, so it works for a note on its own. The message has status 8 and velocity 00, and
     * hasAccent plays no part.
     */
    final void encodeNoteOff(ScoreNote2 note) {
	switch (note.step) {
	case 0:
	    if (note.alter >= 0) {
		pitchClass = (byte) (note.step + note.alter);
		octave = note.octave;
	    } else {
		pitchClass = (byte) (note.step + note.alter + 12);
		octave = (byte) (note.octave - 1);
	    }
	    break;
	case 1:
	    pitchClass = (byte) (2 + note.alter);
	    octave = note.octave;
	    break;
	case 2:
	    pitchClass = (byte) (4 + note.alter);
	    octave = note.octave;
	    break;
	case 3:
	    pitchClass = (byte) (5 + note.alter);
	    octave = note.octave;
	    break;
	case 4:
	    pitchClass = (byte) (7 + note.alter);
	    octave = note.octave;
	    break;
	case 5:
	    pitchClass = (byte) (9 + note.alter);
	    octave = note.octave;
	    break;
	case 6:
	    if (note.alter <= 0) {
		pitchClass = (byte) (11 + note.alter);
		octave = note.octave;
	    } else {
		pitchClass = (byte) (11 + note.alter - 12);
		octave = (byte) (note.octave + 1);
	    }
	    break;
	}
	octave++;
	midiNote = octave * 12 + pitchClass;
	hexNote = Integer.toHexString(midiNote);
	midiMessage = "8" + channelHex + " " + hexNote + " 00";
    }

    /**
     * Expands an ornamented symbol by its type. Neighbour notes reuse the main note's
     * alter. sliceLength is 0.125 for symbols longer than 0.25, otherwise 0.00417.
     */
    final void subdivide(SymbolItem symbol, StaffRow score) {
	// The test is strict, so a symbol of exactly 0.25 takes the short slice.
	if (symbol.duration > 0.25f)
	    sliceLength = 0.125f;
	else
	    sliceLength = 0.00417f;
	// Types outside 1 to 9 change only sliceLength and leave every other field as it was.
	switch (symbol.type) {
	// The first quarter sounds and the other three quarters go to trailingRest. Duration 1 gives
	// 0.25 at start, then 0.75 at start + 0.25. trailingRest gets no pitch here. Types 1 and 2 fill
	// note and trailingRest, not parts.
	case 1:
	    count = 2;
	    note = new ScoreNote2(score, (byte) 0);
	    note.duration = symbol.duration / 4;
	    note.start = symbol.start;
	    note.step = symbol.step;
	    note.octave = symbol.octave;
	    note.alter = symbol.alter;
	    trailingRest = new ScoreNote(score,(byte)0);
	    trailingRest.duration = (float) (symbol.duration * 0.75);
	    trailingRest.start = symbol.start + symbol.duration / 4;
	    break;
	// The note and trailingRest each get half.
	case 2:
	    count = 2;
	    note = new ScoreNote2(score, (byte) 0);
	    note.duration = symbol.duration / 2;
	    note.start = symbol.start;
	    note.step = symbol.step;
	    note.octave = symbol.octave;
	    note.alter = symbol.alter;
	    trailingRest = new ScoreNote(score,(byte)0);
	    trailingRest.duration = symbol.duration / 2;
	    trailingRest.start = symbol.start + symbol.duration / 2;
	    break;
	// Type 3 repeats the main pitch in equal parts on a grid set by noteValue: 1 to 3 use 0.5, 4
	// uses 0.25, 5 uses 0.125 and 6 uses 0.0625. Any other noteValue leaves parts and count from
	// the previous call.
	case 3:
	    switch (symbol.noteValue) {
	    case 1:
	    case 2:
	    case 3:
		// The cast truncates, and each part then gets duration / count, so the parts fill the
		// whole symbol when count is positive. For example, duration 0.75 on the 0.5 grid gives
		// count 1 and one part of 0.75. A duration below the grid gives count 0 and an empty
		// array.
		count = (int) (symbol.duration / 0.5f);
		parts = new ScoreNote2[count];
		for (int i = 0; i < count; i++) {
		    parts[i] = new ScoreNote2(score, (byte) 0);
		    // Part i starts i equal shares after the symbol start: duration 2 with count 4 puts
		    // parts at start, +0.5, +1 and +1.5.
		    parts[i].start = symbol.start + i * symbol.duration / count;
		    parts[i].duration = symbol.duration / count;
		    parts[i].step = symbol.step;
		    parts[i].octave = symbol.octave;
		    parts[i].alter = symbol.alter;
		}
		break;
	    case 4:
		count = (int) (symbol.duration / 0.25f);
		parts = new ScoreNote2[count];
		for (int i = 0; i < count; i++) {
		    parts[i] = new ScoreNote2(score, (byte) 0);
		    parts[i].start = symbol.start + i * symbol.duration / count;
		    parts[i].duration = symbol.duration / count;
		    parts[i].step = symbol.step;
		    parts[i].octave = symbol.octave;
		    parts[i].alter = symbol.alter;
		}
		break;
	    case 5:
		// subdivision count based on the
		// duration's fraction of a whole note/measure
		count = (int) (symbol.duration / 0.125f);
		parts = new ScoreNote2[count];
		for (int i = 0; i < count; i++) {
		    parts[i] = new ScoreNote2(score, (byte) 0);
		    parts[i].start = symbol.start + i * symbol.duration / count;
		    parts[i].duration = symbol.duration / count;
		    parts[i].step = symbol.step;
		    parts[i].octave = symbol.octave;
		    parts[i].alter = symbol.alter;
		}
		break;
	    case 6:
		// subdivision count based on the
		// duration's fraction of a whole note/measure
		count = (int) (symbol.duration / 0.0625f);
		parts = new ScoreNote2[count];
		for (int i = 0; i < count; i++) {
		    parts[i] = new ScoreNote2(score, (byte) 0);
		    parts[i].start = symbol.start + i * symbol.duration / count;
		    parts[i].duration = symbol.duration / count;
		    parts[i].step = symbol.step;
		    parts[i].octave = symbol.octave;
		    parts[i].alter = symbol.alter;
		}
		break;
	    }
	    break;
	// Type 4 works like type 3 on a grid half as long, from 0.25 for noteValue 1 to 3 down to
	// 0.03125 for 6. Duration 1 with noteValue 4 yields eight parts of 0.125.
	case 4:
	    switch (symbol.noteValue) {
	    case 1:
	    case 2:
	    case 3:
		count = (int) (symbol.duration / 0.25f);
		parts = new ScoreNote2[count];
		for (int i = 0; i < count; i++) {
		    parts[i] = new ScoreNote2(score, (byte) 0);
		    parts[i].start = symbol.start + i * symbol.duration / count;
		    parts[i].duration = symbol.duration / count;
		    parts[i].step = symbol.step;
		    parts[i].octave = symbol.octave;
		    parts[i].alter = symbol.alter;
		}
		break;
	    case 4:
		count = (int) (symbol.duration / 0.125f);
		parts = new ScoreNote2[count];
		for (int i = 0; i < count; i++) {
		    parts[i] = new ScoreNote2(score, (byte) 0);
		    parts[i].start = symbol.start + i * symbol.duration / count;
		    parts[i].duration = symbol.duration / count;
		    parts[i].step = symbol.step;
		    parts[i].octave = symbol.octave;
		    parts[i].alter = symbol.alter;
		}
		break;
	    case 5:
		count = (int) (symbol.duration / 0.0625f);
		parts = new ScoreNote2[count];
		for (int i = 0; i < count; i++) {
		    parts[i] = new ScoreNote2(score, (byte) 0);
		    parts[i].start = symbol.start + i * symbol.duration / count;
		    parts[i].duration = symbol.duration / count;
		    parts[i].step = symbol.step;
		    parts[i].octave = symbol.octave;
		    parts[i].alter = symbol.alter;
		}
		break;
	    case 6:
		count = (int) (symbol.duration / 0.03125f);
		parts = new ScoreNote2[count];
		for (int i = 0; i < count; i++) {
		    parts[i] = new ScoreNote2(score, (byte) 0);
		    parts[i].start = symbol.start + i * symbol.duration / count;
		    parts[i].duration = symbol.duration / count;
		    parts[i].step = symbol.step;
		    parts[i].octave = symbol.octave;
		    parts[i].alter = symbol.alter;
		}
		break;
	    }
	    break;
	// Type 5 alternates the main pitch on even indexes with the step above on odd ones. The grid
	// is 0.125, or 0.0125 for symbols of 0.25 or less. Duration 1 gives eight parts of 0.125, main
	// pitch first.
	case 5:
	    if (symbol.duration > 0.25f)
		count = (int) (symbol.duration / 0.125f);
	    else
		count =(int)  (symbol.duration / 0.0125);
	    parts = new ScoreNote2[count];
	    // swap notes
	    for (int i = 0; i < count; i++) {
		parts[i] = new ScoreNote2(score, (byte) 0);
		if (i % 2 == 0) {
		    parts[i].step = symbol.step;
		    parts[i].octave = symbol.octave;
		    parts[i].alter = symbol.alter;
		} else {
		    // Step 6 has no step above within the octave, so the neighbour becomes step 0 one
		    // octave up.
		    if (symbol.step != 6) {
			parts[i].step = (byte) (symbol.step + 1);
			parts[i].octave = symbol.octave;
			parts[i].alter = symbol.alter;
		    } else {
			parts[i].step = 0;
			parts[i].octave = (byte) (symbol.octave + 1);
			parts[i].alter = symbol.alter;
		    }
		}
	    }
	    // set start and duration values
	    for (int i = 0; i < count; i++) {
		parts[i].start = symbol.start + i * symbol.duration / count;
		parts[i].duration = symbol.duration / count;
	    }
	    break;
	// Type 6 plays the main pitch, the step above, then the main pitch for the rest. Duration 1 at
	// start 0 gives spans 0 to 0.125, 0.125 to 0.25, and 0.25 to 1.
	case 6:
	    // first note
	    count = 3;
	    parts = new ScoreNote2[count];
	    for (int i = 0; i < count; i++)
		parts[i] = new ScoreNote2(score, (byte) 0);
	    parts[0].duration = sliceLength;
	    parts[0].start = symbol.start;
	    parts[0].step = symbol.step;
	    parts[0].octave = symbol.octave;
	    parts[0].alter = symbol.alter;
	    // second note
	    parts[1].duration = sliceLength;
	    parts[1].start = symbol.start + sliceLength;
	    if (symbol.step != 6) {
		parts[1].step = (byte) (symbol.step + 1);
		parts[1].octave = symbol.octave;
		parts[1].alter = symbol.alter;
	    } else {
		parts[1].step = 0;
		parts[1].octave = (byte) (symbol.octave + 1);
		parts[1].alter = symbol.alter;
	    }
	    // third note
	    parts[2].duration = symbol.duration - sliceLength * 2;
	    parts[2].start = symbol.start + sliceLength * 2;
	    parts[2].step = symbol.step;
	    parts[2].octave = symbol.octave;
	    parts[2].alter = symbol.alter;
	    break;
	// Type 7 mirrors type 6 with the step below; step 0 wraps to step 6 one octave down.
	case 7:
	    // first note
	    count = 3;
	    parts = new ScoreNote2[count];
	    for (int i = 0; i < count; i++)
		parts[i] = new ScoreNote2(score, (byte) 0);
	    parts[0].duration = sliceLength;
	    parts[0].start = symbol.start;
	    parts[0].step = symbol.step;
	    parts[0].octave = symbol.octave;
	    parts[0].alter = symbol.alter;
	    // second note
	    parts[1].duration = sliceLength;
	    parts[1].start = symbol.start + sliceLength;
	    if (symbol.step != 0) {
		parts[1].step = (byte) (symbol.step - 1);
		parts[1].octave = symbol.octave;
		parts[1].alter = symbol.alter;
	    } else {
		parts[1].step = 6;
		parts[1].octave = (byte) (symbol.octave - 1);
		parts[1].alter = symbol.alter;
	    }
	    // third note
	    parts[2].duration = symbol.duration - sliceLength * 2;
	    parts[2].start = symbol.start + sliceLength * 2;
	    parts[2].step = symbol.step;
	    parts[2].octave = symbol.octave;
	    parts[2].alter = symbol.alter;
	    break;
	// Type 8 splits the symbol into four equal quarters: step above, main, step below, main.
	// Duration 1 at start 0 puts them at 0, 0.25, 0.5 and 0.75.
	case 8:
	    count = 4;
	    parts = new ScoreNote2[count];
	    // objects need to be separately instantiated
	    for (int i = 0; i < count; i++)
		parts[i] = new ScoreNote2(score, (byte) 0);
	    // first note
	    parts[0].duration = symbol.duration / 4;
	    parts[0].start = symbol.start;
	    if (symbol.step != 6) {
		parts[0].step = (byte) (symbol.step + 1);
		parts[0].octave = symbol.octave;
		parts[0].alter = symbol.alter;
	    } else {
		parts[0].step = 0;
		parts[0].octave = (byte) (symbol.octave + 1);
		parts[0].alter = symbol.alter;
	    }
	    // second note
	    parts[1].duration = symbol.duration / 4;
	    parts[1].start = symbol.start + symbol.duration / 4;
	    parts[1].step = symbol.step;
	    parts[1].octave = symbol.octave;
	    parts[1].alter = symbol.alter;
	    // third note
	    parts[2].duration = symbol.duration / 4;
	    parts[2].start = symbol.start + symbol.duration / 2;
	    if (symbol.step != 0) {
		parts[2].step = (byte) (symbol.step - 1);
		parts[2].octave = symbol.octave;
		parts[2].alter = symbol.alter;
	    } else {
		parts[2].step = 6;
		parts[2].octave = (byte) (symbol.octave - 1);
		parts[2].alter = symbol.alter;
	    }
	    // fourth note
	    parts[3].duration = symbol.duration / 4;
	    parts[3].start = symbol.start + symbol.duration * 3 / 4;
	    parts[3].step = symbol.step;
	    parts[3].octave = symbol.octave;
	    parts[3].alter = symbol.alter;
	    break;
	// Type 9 uses the same quarters in the opposite order around the main pitch: step below, main,
	// step above, main.
	case 9:
	    count = 4;
	    parts = new ScoreNote2[count];
	    for (int i = 0; i < count; i++)
		parts[i] = new ScoreNote2(score, (byte) 0);
	    // first note
	    parts[0].duration = symbol.duration / 4;
	    parts[0].start = symbol.start;
	    if (symbol.step != 0) {
		parts[0].step = (byte) (symbol.step - 1);
		parts[0].octave = symbol.octave;
		parts[0].alter = symbol.alter;
	    } else {
		parts[0].step = 6;
		parts[0].octave = (byte) (symbol.octave - 1);
		parts[0].alter = symbol.alter;
	    }
	    // second note
	    parts[1].duration = symbol.duration / 4;
	    parts[1].start = symbol.start + symbol.duration / 4;
	    parts[1].step = symbol.step;
	    parts[1].octave = symbol.octave;
	    parts[1].alter = symbol.alter;
	    // third note
	    parts[2].duration = symbol.duration / 4;
	    parts[2].start = symbol.start + symbol.duration / 2;
	    if (symbol.step != 6) {
		parts[2].step = (byte) (symbol.step + 1);
		parts[2].octave = symbol.octave;
		parts[2].alter = symbol.alter;
	    } else {
		parts[2].step = 0;
		parts[2].octave = (byte) (symbol.octave + 1);
		parts[2].alter = symbol.alter;
	    }
	    // fourth note
	    parts[3].duration = symbol.duration / 4;
	    parts[3].start = symbol.start + symbol.duration * 3 / 4;
	    parts[3].step = symbol.step;
	    parts[3].octave = symbol.octave;
	    parts[3].alter = symbol.alter;
	    break;
	}
    }

    /**
     * Splits off attached grace pitches, with the attachment's alter used as the semitone shift. Short
     * notes use the 0.00417 slice, so the graces are almost instant. Modes other than 1 and 2
     * leave count and parts unchanged.
     */
    final void splitGraceNotes(ScoreNote2 note, StaffRow score) {
	// The note parameter shadows the note field, which this method leaves unchanged. Only
	// sliceLength, count and parts are written.
	if (note.duration > 0.25f)
	    sliceLength = 0.125f;
	else
	    sliceLength = 0.00417f;
	// Mode 1 places graces before the main note. With attachments[1] visible, a single grace from
	// it takes the first slice: duration 0.5 at start 2 gives the grace 2 to 2.125 and the main
	// note 2.125 to 2.5. Both branches read attachments[1], so the array needs at least two
	// entries.
	if (note.attachmentMode == 1) {
	    if (!note.attachments[1].flagHidden) {
		count = 2;
		parts = new ScoreNote2[count];
		for (int i = 0; i < count; i++)
		    parts[i] = new ScoreNote2(score, (byte) 0);
		parts[0].duration = sliceLength;
		parts[0].start = note.start;
		// set pitch
		parts[0].step = note.attachments[1].step;
		parts[0].octave = note.attachments[1].octave;
		parts[0].alter = note.attachments[1].alter;
		parts[1].duration = note.duration - sliceLength;
		parts[1].start = note.start + sliceLength;
		// set pitch
		parts[1].step = note.step;
		parts[1].octave = note.octave;
		parts[1].alter = note.alter;
	    } else {
		// When attachments[1].flagHidden is set, attachments[0] and then attachments[1] each take
		// one slice before the main note, which loses two slices.
		count = 3;
		parts = new ScoreNote2[count];
		for (int i = 0; i < count; i++)
		    parts[i] = new ScoreNote2(score, (byte) 0);
		parts[0].duration = sliceLength;
		parts[0].start = note.start;
		// set pitch
		parts[0].step = note.attachments[0].step;
		parts[0].octave = note.attachments[0].octave;
		parts[0].alter = note.attachments[0].alter;
		parts[1].duration = sliceLength;
		parts[1].start = note.start + sliceLength;
		// set pitch
		parts[1].step = note.attachments[1].step;
		parts[1].octave = note.attachments[1].octave;
		parts[1].alter = note.attachments[1].alter;
		parts[2].duration = note.duration - sliceLength * 2;
		parts[2].start = note.start + sliceLength * 2;
		// set pitch
		parts[2].step = note.step;
		parts[2].octave = note.octave;
		parts[2].alter = note.alter;
	    }
	}
	// Mode 2 puts graces at the end. With attachments[0] visible, the main note loses one slice
	// and attachments[0] fills it: duration 1 at start 0 gives the main note 0 to 0.875 and the
	// grace 0.875 to 1.
	if (note.attachmentMode == 2) {
	    if (!note.attachments[0].flagHidden) {
		count = 2;
		parts = new ScoreNote2[count];
		for (int i = 0; i < count; i++)
		    parts[i] = new ScoreNote2(score, (byte) 0);
		parts[0].duration = note.duration - sliceLength;
		parts[0].start = note.start;
		// set pitch for first note
		parts[0].step = note.step;
		parts[0].octave = note.octave;
		parts[0].alter = note.alter;
		// release is broken off into an additional note
		parts[1].duration = sliceLength;
		parts[1].start = note.start + note.duration - sliceLength;
		parts[1].step = note.attachments[0].step;
		parts[1].octave = note.attachments[0].octave;
		parts[1].alter = note.attachments[0].alter;
	    } else {
		// With attachments[0].flagHidden set, attachments[0] and then attachments[1] fill the last
		// two slices. The example above becomes main 0 to 0.75, then 0.75 to 0.875 and 0.875 to 1.
		count = 3;
		parts = new ScoreNote2[count];
		for (int i = 0; i < count; i++)
		    parts[i] = new ScoreNote2(score, (byte) 0);
		// first note
		parts[0].duration = note.duration - sliceLength * 2;
		parts[0].start = note.start;
		// set pitch for first note
		parts[0].step = note.step;
		parts[0].octave = note.octave;
		parts[0].alter = note.alter;
		parts[1].duration = sliceLength;
		parts[1].start = note.start + note.duration - sliceLength * 2;
		parts[1].step = note.attachments[0].step;
		parts[1].octave = note.attachments[0].octave;
		parts[1].alter = note.attachments[0].alter;
		// last note
		parts[2].duration = sliceLength;
		parts[2].start = note.start + note.duration - sliceLength;
		parts[2].step = note.attachments[1].step;
		parts[2].octave = note.attachments[1].octave;
		parts[2].alter = note.attachments[1].alter;
	    }
	}
    }
}
