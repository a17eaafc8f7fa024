/*
 * Holds one note, grace note or rest as a set of small numeric codes and renders it as a single
 * MusicXML note element. loadFrom fills the fields from a NoteItem, always marking the result as a
 * grace note. It reads NoteResources.instrumentStaffTypes and the score's staffInstruments and
 * staffClefs arrays to pick the staff and voice numbers. Codes that loadFrom never sets, such as
 * chordFlag, tie, tuplet, slurs, ornament and notation, are package-private, so code elsewhere in
 * the package can set them directly. toMusicXml only reads the fields: it switches on noteKind and
 * writes the matching child elements through an XmlSerializer into a fresh StringWriter, returning
 * a standalone XML document string. The owner reference stored by loadFrom is what the slur pass
 * compares against each slur's end notes, so the fields must be filled before toMusicXml is
 * called.
 */
package com.fensanex.musiccomposerpro;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * Every instance field except stealTimePrevious is package-private, so code in this package can
 * assign the codes that loadFrom leaves at their defaults before calling toMusicXml.
 */
public final class MusicXmlNote {
	/**
	 * Step codes 0 to 6 name the letters C through B in order. Every step and display-step switch
	 * maps them to the letter text, and a code outside 0..6 writes an empty step element.
	 */
	public static final byte PITCH_C = 0;

	public static final byte PITCH_D = 1;

	public static final byte PITCH_E = 2;

	public static final byte PITCH_F = 3;

	public static final byte PITCH_G = 4;

	public static final byte PITCH_A = 5;

	public static final byte PITCH_B = 6;

	/**
	 * NOTE, GRACE_NOTE and REST are values of noteKind that select branches of toMusicXml; the
	 * unnamed value 3 selects the ornamented branch. A kind outside 1..4 matches no case, so the
	 * output is a note element holding only its default-x attribute.
	 */
	public static final byte NOTE = 1;

	public static final byte GRACE_NOTE = 2;

	public static final byte REST = 4;

	/**
	 * Copied from voiceLayer by loadFrom but not read by toMusicXml; the written voice number is
	 * computed separately into voice.
	 */
	byte layer;
	/**
	 * Selects the branch in toMusicXml. loadFrom always sets GRACE_NOTE, so the other kinds come
	 * only from a direct assignment.
	 */
	byte noteKind;
	/**
	 * Only -1 writes an empty chord element ahead of the pitch, and only in kinds NOTE and 3. The
	 * default 0 writes nothing.
	 */
	byte chordFlag;

	/**
	 * One of the PITCH_ codes. For a rest it is written as display-step, and only when octave is
	 * non-zero.
	 */
	byte step;
	/**
	 * Written as its decimal value, so octave 4 becomes the text 4.
	 */
	byte octave;
	byte alter; // -2 .. 2 semitones
	/**
	 * Displayed accidental, kept separate from alter: 1 sharp, 2 flat, 3 natural, 4 double-sharp,
	 * 5 flat-flat, and 0 omits the element. Only kinds NOTE and 3 write it.
	 */
	byte accidental;

	/**
	 * For kinds NOTE and 3, codes 1..6 give whole, half, quarter, eighth, 16th and 32nd. Rests use
	 * 7..12 for the same values, so 9 is a quarter rest. A code outside the branch's range writes
	 * an empty type element, and grace notes ignore this field.
	 */
	byte noteType;
	/**
	 * 1 or 2 writes that many empty dot elements; 0 or any other count writes none. Grace notes
	 * write no dots.
	 */
	byte dots;

	/**
	 * MusicXML voice number, set by loadFrom and written as decimal text in each of the four
	 * branches.
	 */
	byte voice;
	/**
	 * Written only when hasStaff is true. loadFrom sets it from staffClefs when the slot type is
	 * 3, and to 1 otherwise.
	 */
	byte staff;
	boolean hasStaff;

	byte tie; // 1 start, 2 stop, 3 stop and start again

	/**
	 * Index into the score's per-voice arrays, copied from note.voice.
	 */
	byte voiceIndex;

	/**
	 * Horizontal position written as the note's default-x attribute through String.valueOf, so
	 * 12.5f appears as 12.5.
	 */
	float defaultX;
	/**
	 * Integer duration written by kinds NOTE, 3 and REST. loadFrom does not set it, and the grace
	 * branch writes no duration element.
	 */
	int duration;

	/**
	 * 1 writes up and 2 writes down; any other value leaves the stem element with only its
	 * default-y attribute. The grace branch writes up regardless of this field.
	 */
	byte stemDirection;
	float stemY;

	/**
	 * Per-level beam codes for levels 1..3: 1 begin, 2 continue, 3 end, 4 forward hook, 5 backward
	 * hook. The array length of 3 is the upper bound for beamCount.
	 */
	byte[] beamStates = new byte[3];
	/**
	 * Number of beam elements to write, from 0 to 3. The loops read beamStates[0] up to
	 * beamStates[beamCount - 1], and values above 3 write no beams. In the grace branch this count
	 * also picks the slash attribute and the type.
	 */
	byte beamCount;

	/**
	 * Copied from note.duration by loadFrom. toMusicXml writes the int duration field instead and
	 * never reads this one.
	 */
	float noteLength;
	/**
	 * Position in a tuplet: 1 writes a start mark with bracket no and 3 writes a stop mark. Codes
	 * 0 and 2 write no mark.
	 */
	byte tuplet;
	/**
	 * 1 writes an accent and 2 a fermata. The NOTE branch handles both, the grace branch writes
	 * only the accent, and the rest branch writes only the fermata. Any non-zero value makes those
	 * three branches open notations.
	 */
	byte notation;
	/**
	 * Read only by kind 3: 1 staccatissimo, 2 staccato, 3 and 4 single tremolo with one or two
	 * strokes, 5 trill mark, 6 mordent, 7 inverted mordent, 8 turn, 9 inverted turn. 0 writes
	 * nothing.
	 */
	byte ornament;
	/**
	 * Vertical position written as default-y for most kind 3 ornaments, the staccatissimo and the
	 * rest fermata.
	 */
	float ornamentY;

	/**
	 * Raw list of Slur objects, cast on each read. A non-null list, even an empty one, makes the
	 * NOTE, grace and rest branches open notations.
	 */
	ArrayList slurs;

	/**
	 * Horizontal position of a staccatissimo mark, used only when ornament is 1 in kind 3.
	 */
	float staccatissimoX;
	/**
	 * Actual-note count of a tuplet. Any positive value writes time-modification, and 0 or a
	 * negative value writes none.
	 */
	byte tupletActual;

	/**
	 * When true, the grace element gets a steal-time-previous attribute. It is set only from the
	 * source note in loadFrom.
	 */
	private boolean stealTimePrevious;
	/**
	 * Copied from note.start and not read by toMusicXml.
	 */
	float start;
	byte attachmentMode;

	NoteItem[] attachments;

	/**
	 * The NoteItem this note was loaded from. The slur pass compares it by reference with each
	 * slur's first and last note to choose between start and stop marks.
	 */
	ScoreSymbol owner;

	/**
	 * Fills the fields from a NoteItem and always marks the result as a grace note. Fields it does
	 * not touch, such as chordFlag, tie, tuplet, accidental, dots, duration and slurs, keep
	 * whatever values they already had, so reusing one object for several notes carries those
	 * values over.
	 */
	public void loadFrom(NoteItem note) {
		owner = note;

		noteKind = GRACE_NOTE;

		// Positions are copied as-is from scoreX and scoreStemTip, and toMusicXml writes them
		// without conversion.
		defaultX = note.scoreX;
		step = note.step;
		alter = note.alter;

		octave = note.octave;

		layer = note.voiceLayer;

		noteType = note.noteValue;

		noteLength = note.duration;
		stemDirection = note.stemDirection;

		stemY = note.scoreStemTip;

		// Copied so the grace branch can decide on the steal-time-previous attribute without going
		// back to the NoteItem.
		stealTimePrevious = note.stealTimePrevious;
		// With flagHidden the note gets two beam levels taken from beamStates[0] and beamStates[1].
		// Without it there are no beams, which the grace branch writes as a slashed eighth.
		if (!note.flagHidden) {
			// With beamCount 0 the old beamStates values stay in the array, but no beam element
			// reads them.
			beamCount = 0;
		} else {
			// Only levels 1 and 2 are copied. beamStates[2] keeps its earlier value, but beamCount
			// 2 never reads it.
			beamCount = 2;
			beamStates[0] = note.beamStates[0];
			beamStates[1] = note.beamStates[1];
		}

		// voiceIndex must be set before the lookups below, which use it to index staffInstruments
		// and staffClefs.
		voiceIndex = note.voice;

		// slotType is found in two steps: the score's staffInstruments entry for this voice
		// indexes NoteResources.instrumentStaffTypes. Only the value 3 turns on the staff element
		// and the staff-relative voice numbering below.
		byte slotType = NoteResources.instrumentStaffTypes[note.measure.score.staffInstruments[voiceIndex]];
		if (slotType == 3) {
			hasStaff = true;
			// Only staffClefs values 1 and 2 assign staff. Any other value leaves staff at its
			// previous value, which is 0 on a fresh object, while hasStaff is still true.
			byte staffIndex = note.measure.score.staffClefs[voiceIndex];
			if (staffIndex == 1) {
				staff = 1;
			}
			if (staffIndex == 2) {
				staff = 2;
			}
		} else {
			// Without the staff element the staff number is still pinned to 1, so here it never
			// keeps a value from an earlier load.
			hasStaff = false;
			staff = 1;
		}
		// The same lookups decide the voice. As with staff, a staffClefs value other than 1 or 2
		// leaves voice unchanged.
		if (slotType == 3) {
			byte staffIndex = note.measure.score.staffClefs[voiceIndex];
			if (staffIndex == 1) {
				// For the first staff the voice counts lines from twice note.voice. With note.voice
				// 2 and index 5 the voice is 5 - 4 + 1 = 2.
				voice = (byte) ((note.index - (note.voice << 1)) + 1);
			}
			if (staffIndex == 2) {
				// For the second staff the base comes from the previous voice. With note.voice 3 and
				// index 5 the voice is 5 - 2*2 + 1 = 2, and it drops to 1 when slot 2*2+1 = 5
				// is empty.
				voice = (byte) (note.index
						- ((note.voice - 1) << 1) + 1);
				// In this branch note.voice must be at least 1: with 0 the computed slot is -1,
				// which is outside noteLists and throws. With note.voice 1 the checked slot is 1.
				if (note.measure.noteLists[((note.voice - 1) << 1) + 1]
						.isEmpty()) {
					--voice;
				}
			}
		} else {
			// Parts other than slot kind 3 take the voice straight from voiceLayer, so voiceLayer 0
			// becomes voice 1; MusicXML voice numbers start at 1.
			voice = (byte) (note.voiceLayer + 1);
		}
		start = note.start;
	}

	/**
	 * Builds a standalone XML document whose root is one note element and returns it as a string.
	 * A new serializer and StringWriter are created on every call, so calls are independent and
	 * the fields are only read. Child elements follow the order that the MusicXML note content
	 * requires: chord or grace, pitch or rest, duration, tie, voice, type, dot, accidental,
	 * time-modification, stem, staff, beam, notations. Moving a block breaks that order.
	 */
	public String toMusicXml() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			// The string carries its own XML declaration with UTF-8 encoding and standalone yes. A
			// caller embedding it in a larger document has to deal with that line.
			serializer.startDocument("UTF-8", true);

			{
				serializer.startTag("", "note");

				// default-x is written for every kind, before the branch switch.
				serializer.attribute("", "default-x", String.valueOf(defaultX));

				// Each case writes its own complete element sequence, and the branches repeat most
				// blocks. A change to one block, such as the beam or tie writing, usually needs
				// the same change in the other branches.
				switch (noteKind) {
				case NOTE:
					// chord has to precede pitch. It marks this note as sounding together with the
					// previous note.
					if (chordFlag == -1) {
						serializer.startTag("", "chord");
						serializer.endTag("", "chord");
					}
					{
						serializer.startTag("", "pitch");
						{
							serializer.startTag("", "step");
							switch (step) {
							case PITCH_C:
								serializer.text("C");
								break;
							case PITCH_D:
								serializer.text("D");
								break;
							case PITCH_E:
								serializer.text("E");
								break;
							case PITCH_F:
								serializer.text("F");
								break;
							case PITCH_G:
								serializer.text("G");
								break;
							case PITCH_A:
								serializer.text("A");
								break;
							case PITCH_B:
								serializer.text("B");
								break;
							}
							serializer.endTag("", "step");
						}

						// alter is the sounding semitone shift and is written only when non-zero;
						// a value outside -2..2 leaves an empty alter element. For example, alter
						// -1 on step D gives D flat with the text -1.
						if (alter != 0) {
							serializer.startTag("", "alter");
							switch (alter) {
							case -2:
								serializer.text("-2");
								break;
							case -1:
								serializer.text("-1");
								break;
							case 1:
								serializer.text("1");
								break;
							case 2:
								serializer.text("2");
								break;
							}
							serializer.endTag("", "alter");
						}

						serializer.startTag("", "octave");
						serializer.text(String.valueOf(octave));
						serializer.endTag("", "octave");
					}

					serializer.endTag("", "pitch");

					{
						// Written unconditionally, so a duration of 0 appears as 0.
						serializer.startTag("", "duration");
						serializer.text(String.valueOf(duration));
						serializer.endTag("", "duration");
					}

				// flush only pushes buffered text into the StringWriter. endDocument flushes as
				// well, so these calls do not change the returned string.
				serializer.flush();

					// These are the sound-level ties; the matching tied marks are written later
					// inside notations from the same code. Code 3 writes stop before start, for a
					// note that ends one tie and begins the next.
					switch (tie) {
					case 1:
					{
						serializer.startTag("", "tie");
						serializer.attribute("", "type", "start");
						serializer.endTag("", "tie");
					}
						break;

					case 2:
					{
					serializer.startTag("", "tie");
					serializer.attribute("", "type", "stop");
					serializer.endTag("", "tie");
					}
						break;

					case 3:
					{
					serializer.startTag("", "tie");
					serializer.attribute("", "type", "stop");
					serializer.endTag("", "tie");
					serializer.startTag("", "tie");
					serializer.attribute("", "type", "start");
					serializer.endTag("", "tie");
					}
						break;
					}

					{
						serializer.startTag("", "voice");
						serializer.text(String.valueOf(voice));
						serializer.endTag("", "voice");
					}

					{
						serializer.startTag("", "type");
						switch (noteType) {
						case 1:
							serializer.text("whole");
							break;
						case 2:
							serializer.text("half");
							break;
						case 3:
							serializer.text("quarter");
							break;
						case 4:
							serializer.text("eighth");
							break;
						case 5:
							serializer.text("16th");
							break;
						case 6:
							serializer.text("32nd");
							break;
						}
						serializer.endTag("", "type");
					}

					switch (dots) {
					case 1:
						serializer.startTag("", "dot");
						serializer.endTag("", "dot");
						break;
					case 2:
						serializer.startTag("", "dot");
						serializer.endTag("", "dot");
						serializer.startTag("", "dot");
						serializer.endTag("", "dot");
						break;
					}

					if (accidental != 0) {
						serializer.startTag("", "accidental");
						switch (accidental) {
						case 1:
							serializer.text("sharp");
							break;
						case 2:
							serializer.text("flat");
							break;
						case 3:
							serializer.text("natural");
							break;
						case 4:
							serializer.text("double-sharp");
							break;
						case 5:
							serializer.text("flat-flat");
							break;
						}
						serializer.endTag("", "accidental");
					}

					// time-modification depends only on tupletActual, independent of the tuplet
					// start and stop code.
					if (tupletActual > 0) {
						serializer.startTag("", "time-modification");
						serializer.startTag("", "actual-notes");
						serializer.text(String.valueOf(tupletActual));
						serializer.endTag("", "actual-notes");
						serializer.startTag("", "normal-notes");
						// normal-notes is the count that the actual notes replace: 3 in the space
						// of 2, 5 to 7 in the space of 4, and 9 to 15 in the space of 8. Counts
						// outside these cases, such as 2 or 4, write an empty normal-notes
						// element.
						switch (tupletActual) {
						case 3:
							serializer.text("2");
							break;
						case 5:
						case 6:
						case 7:
							serializer.text("4");
							break;
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
							serializer.text("8");
							break;
						}
						serializer.endTag("", "normal-notes");
						serializer.endTag("", "time-modification");
					}

					{
						// The stem element carries stemY as default-y even when stemDirection
						// writes no text.
						serializer.startTag("", "stem");
						serializer.attribute("", "default-y", String.valueOf(stemY));
						if (stemDirection == 1)
							serializer.text("up");
						if (stemDirection == 2)
							serializer.text("down");
						serializer.endTag("", "stem");
					}

					if(hasStaff){
						serializer.startTag("", "staff");
						serializer.text(String.valueOf(staff));
						serializer.endTag("", "staff");
					}

					// Beam level numbers are i + 1. With beamCount 2 and beamStates {1, 4, 0}, the
					// output is beam 1 begin followed by beam 2 forward hook.
					switch (beamCount) {
					case 1:
						serializer.startTag("", "beam");
						serializer.attribute("", "number", "1");
						switch (beamStates[0]) {
						case 1:
							serializer.text("begin");
							break;

                        case 2:
                            serializer.text("continue");
                            break;
                        case 3:
                            serializer.text("end");
                            break;
                        case 4:
                            serializer.text("forward hook");
                            break;
                        case 5:
                            serializer.text("backward hook");
                            break;
						}
						serializer.endTag("", "beam");
						break;

					case 2:
						for (int i = 0; i < 2; i++) {
							serializer.startTag("", "beam");
							serializer.attribute("", "number", String.valueOf(i + 1));
							switch (beamStates[i]) {
							case 1:
								serializer.text("begin");
								break;

                            case 2:
                                serializer.text("continue");
                                break;
                            case 3:
                                serializer.text("end");
                                break;
                            case 4:
                                serializer.text("forward hook");
                                break;
                            case 5:
                                serializer.text("backward hook");
                                break;
							}
							serializer.endTag("", "beam");
						}
						break;

					case 3:
						for (int i = 0; i < 3; i++) {
							serializer.startTag("", "beam");
							serializer.attribute("", "number", String.valueOf(i + 1));
							switch (beamStates[i]) {

                            case 1:
                                serializer.text("begin");
                                break;

                            case 2:
                                serializer.text("continue");
                                break;
                            case 3:
                                serializer.text("end");
                                break;
                            case 4:
                                serializer.text("forward hook");
                                break;
                            case 5:
                                serializer.text("backward hook");
                                break;
							}
							serializer.endTag("", "beam");
						}
						break;
					}

					// The single | evaluates every operand, which makes no difference here because
					// none has side effects. The element opens when there is any tie, a tuplet
					// start or stop, a slur list or a notation code. Tuplet code 2 alone does not
					// open it.
					if ((tie !=0 ) | (tuplet == 1) | (tuplet == 3) | (slurs != null)
							|
					(notation != 0)) {
						serializer.startTag("", "notations");
					{
                        // These tied marks repeat the tie codes as notation, in the same
                        // stop-before-start order for code 3.
                        switch (tie) {
                            case 1:
                            {
                                serializer.startTag("", "tied");
                                serializer.attribute("", "type", "start");
                                serializer.endTag("", "tied");
                                serializer.flush();
                            }
                            break;

                            case 2: {
                                serializer.startTag("", "tied");
                                serializer.attribute("", "type", "stop");
                                serializer.endTag("", "tied");
                                serializer.flush();
                            }
                            break;

                            case 3: {
                                serializer.startTag("", "tied");
                                serializer.attribute("", "type", "stop");
                                serializer.endTag("", "tied");
                                serializer.flush();
                                serializer.startTag("", "tied");
                                serializer.attribute("", "type", "start");
                                serializer.endTag("", "tied");
                                serializer.flush();
                            }
                            break;

                        }

						// A middle note (code 2) writes no tuplet mark, since a mark needs a type.
						if ((tuplet == 1) | (tuplet == 3)) {
							// The tuplet number is always 1, and only a start mark gets bracket
							// no; a stop mark has no bracket attribute.
							serializer.startTag("", "tuplet");
							if (tuplet == 1)
								serializer.attribute("", "bracket", "no");
							serializer.attribute("", "number", "1");
							switch (tuplet) {
                                case 1:
                                    serializer.attribute("", "type", "start");
                                    break;
                                case 3:
                                    serializer.attribute("", "type", "stop");
                                    break;
							}
							serializer.endTag("", "tuplet");
						}
						if (slurs != null) {

							// Each slur may add up to four slur elements to this note, each tested
							// independently. It writes start when owner is its first note,
							// continue at the end coordinates when it has no last note, continue
							// at the start coordinates when it has no first note, and stop when
							// owner is its last note. For example, if owner is notes[0] and
							// notes[1] is null, the note writes start and then continue.
							for (int i = 0; i < slurs.size(); i++) {
								Slur slur = (Slur) slurs.get(i);

								{
									// This is a reference comparison: owner must be the same
									// object as the slur's stored note, not an equal copy.
									if (owner == slur.notes[0]) {
										serializer.startTag("", "slur");

										serializer.attribute("", "default-x",
												String.valueOf(slur.scaledStartX));
										serializer.attribute("", "default-y",
												String.valueOf(slur.scaledStartY));

										serializer.attribute("", "number",
												String.valueOf(slur.slurNumber));

										serializer.attribute("", "type", "start");
										serializer.endTag("", "slur");
									}

									// Slur carried on without an end note.

									if (slur.notes[1] == null) {
										serializer.startTag("", "slur");

										serializer.attribute("", "default-x",
												String.valueOf(slur.scaledEndX));
										serializer.attribute("", "default-y",
												String.valueOf(slur.scaledEndY));

										serializer.attribute("", "number",
												String.valueOf(slur.slurNumber));

										serializer.attribute("", "type", "continue");
										serializer.endTag("", "slur");
									}

									// A slur with neither end note writes two continue elements,
									// first with the end coordinates and then with the start
									// coordinates.
									if (slur.notes[0] == null) {
										serializer.startTag("", "slur");

										serializer.attribute("", "default-x",
												String.valueOf(slur.scaledStartX));
										serializer.attribute("", "default-y",
												String.valueOf(slur.scaledStartY));

										serializer.attribute("", "number",
												String.valueOf(slur.slurNumber));

										serializer.attribute("", "type", "continue");
										serializer.endTag("", "slur");
									}

									// The stop mark carries only number and type, with no position
									// attributes.
									if (owner == slur.notes[1]) {
										serializer.startTag("", "slur");

										serializer.attribute("", "number",
												String.valueOf(slur.slurNumber));

										serializer.attribute("", "type", "stop");
										serializer.endTag("", "slur");
									}

								}
								serializer.flush();
							}
						}

						// notation 2 writes a bare fermata with no position, and 1 wraps a single
						// accent in articulations. Other values write nothing inside notations.
						switch (notation) {
                            case 2:
                                serializer.startTag("", "fermata");
                                serializer.endTag("", "fermata");
                                break;
                            case 1:
                                serializer.startTag("", "articulations");
                                serializer.startTag("", "accent");
                                serializer.endTag("", "accent");
                                serializer.endTag("", "articulations");
                                break;
						}
						serializer.endTag("", "notations");
					}
				}

					break;
				// Grace notes write no duration element, in line with MusicXML, where a grace note
				// takes no time of its own.
				case GRACE_NOTE:
					serializer.startTag("", "grace");

					// The attribute is written with the value 0 whenever stealTimePrevious is
					// true. When it is false, no attribute appears.
					if (stealTimePrevious)
						serializer.attribute("", "steal-time-previous", "0");

					// The same beamCount test picks the type below: 0 pairs slash yes with eighth,
					// and any other count gives no slash and 16th.
					if (beamCount == 0)
						serializer.attribute("", "slash", "yes");

					serializer.endTag("", "grace");

					{
						// Pitch follows the grace element directly. This branch makes no chord
						// test, so chordFlag has no effect on grace notes.
						serializer.startTag("", "pitch");
						{
							serializer.startTag("", "step");
							switch (step) {
							case PITCH_C:
								serializer.text("C");
								break;
							case PITCH_D:
								serializer.text("D");
								break;
							case PITCH_E:
								serializer.text("E");
								break;
							case PITCH_F:
								serializer.text("F");
								break;
							case PITCH_G:
								serializer.text("G");
								break;
							case PITCH_A:
								serializer.text("A");
								break;
							case PITCH_B:
								serializer.text("B");
								break;
							}
							serializer.endTag("", "step");
						}

						if (alter != 0) {
							serializer.startTag("", "alter");
							switch (alter) {
							case -2:
								serializer.text("-2");
								break;
							case -1:
								serializer.text("-1");
								break;
							case 1:
								serializer.text("1");
								break;
							case 2:
								serializer.text("2");
								break;
							}
							serializer.endTag("", "alter");
						}

						serializer.startTag("", "octave");
						serializer.text(String.valueOf(octave));
						serializer.endTag("", "octave");
					}

					serializer.endTag("", "pitch");

				{
					switch (tie) {
					case 1:
					{
						serializer.startTag("", "tie");
						serializer.attribute("", "type", "start");
						serializer.endTag("", "tie");
					}
					break;

					case 2:
					{
					serializer.startTag("", "tie");
					serializer.attribute("", "type", "stop");
					serializer.endTag("", "tie");
					}
					break;

					case 3:
					{
					serializer.startTag("", "tie");
					serializer.attribute("", "type", "stop");
					serializer.endTag("", "tie");
					serializer.startTag("", "tie");
					serializer.attribute("", "type", "start");
					serializer.endTag("", "tie");
					}
					break;
					}
				}


					{
						serializer.startTag("", "voice");
						serializer.text(String.valueOf(voice));
						serializer.endTag("", "voice");
					}

					{
						// noteType is ignored here; the type depends only on whether beams are
						// present.
						serializer.startTag("", "type");
						if (beamCount == 0)
							serializer.text("eighth");
						else
							serializer.text("16th");
						serializer.endTag("", "type");
					}

					{
						// Grace stems are written as up regardless of stemDirection, but they
						// still carry stemY.
						serializer.startTag("", "stem");
						serializer.attribute("", "default-y", String.valueOf(stemY));
						serializer.text("up");
						serializer.endTag("", "stem");
					}

					if(hasStaff){
						serializer.startTag("", "staff");
						serializer.text(String.valueOf(staff));
						serializer.endTag("", "staff");
					}

					// Beam writing matches the NOTE branch. After loadFrom, only counts 0 and 2
					// occur.
					switch (beamCount) {
					case 1:
						serializer.startTag("", "beam");
						serializer.attribute("", "number", "1");
						switch (beamStates[0]) {
						case 1:
							serializer.text("begin");
							break;

                        case 2:
                            serializer.text("continue");
                            break;
                        case 3:
                            serializer.text("end");
                            break;
                        case 4:
                            serializer.text("forward hook");
                            break;
                        case 5:
                            serializer.text("backward hook");
                            break;
						}
						serializer.endTag("", "beam");
						break;

					case 2:
						for (int i = 0; i < 2; i++) {
							serializer.startTag("", "beam");
							serializer.attribute("", "number", String.valueOf(i + 1));
							switch (beamStates[i]) {
							case 1:
								serializer.text("begin");
								break;

                            case 2:
                                serializer.text("continue");
                                break;
                            case 3:
                                serializer.text("end");
                                break;
                            case 4:
                                serializer.text("forward hook");
                                break;
                            case 5:
                                serializer.text("backward hook");
                                break;
                            }
                            serializer.endTag("", "beam");
                        }
                        break;

					case 3:
						for (int i = 0; i < 3; i++) {
							serializer.startTag("", "beam");
							serializer.attribute("", "number", String.valueOf(i + 1));
							switch (beamStates[i]) {
							case 1:
								serializer.text("begin");
								break;

                            case 2:
                                serializer.text("continue");
                                break;
                            case 3:
                                serializer.text("end");
                                break;
                            case 4:
                                serializer.text("forward hook");
                                break;
                            case 5:
                                serializer.text("backward hook");
                                break;
							}
							serializer.endTag("", "beam");
						}
						break;
					}

					// There is no tuplet test in this branch, so tuplet codes produce neither
					// tuplet marks nor time-modification for grace notes.
					if ((tie !=0 ) | slurs != null | (notation != 0)) {
						serializer.startTag("", "notations");

						switch (tie) {
                            case 1:
                            {
                                serializer.startTag("", "tied");
                                serializer.attribute("", "type", "start");
                                serializer.endTag("", "tied");
                            }
                            break;

                            case 2: {
                                serializer.startTag("", "tied");
                                serializer.attribute("", "type", "stop");
                                serializer.endTag("", "tied");
                            }
                            break;

                            case 3: {
                                serializer.startTag("", "tied");
                                serializer.attribute("", "type", "stop");
                                serializer.endTag("", "tied");
                                serializer.startTag("", "tied");
                                serializer.attribute("", "type", "start");
                                serializer.endTag("", "tied");
                            }
                            break;

                        }

						// Only the accent code is checked; notation 2 writes nothing in this
						// branch.
						if(notation == 1){
							serializer.startTag("", "articulations");
							serializer.startTag("", "accent");
							serializer.endTag("", "accent");
							serializer.endTag("", "articulations");
						}

							serializer.endTag("", "notations");
				}

					break;

				case 3: // note carrying ornaments and articulations
					// Kind 3 repeats the NOTE sequence up to the beams. The differences start at
					// the notations element.
					if (chordFlag == -1) {
						serializer.startTag("", "chord");
						serializer.endTag("", "chord");
					}
					{
						serializer.startTag("", "pitch");
						{
							serializer.startTag("", "step");
							switch (step) {
							case PITCH_C:
								serializer.text("C");
								break;
							case PITCH_D:
								serializer.text("D");
								break;
							case PITCH_E:
								serializer.text("E");
								break;
							case PITCH_F:
								serializer.text("F");
								break;
							case PITCH_G:
								serializer.text("G");
								break;
							case PITCH_A:
								serializer.text("A");
								break;
							case PITCH_B:
								serializer.text("B");
								break;
							}
							serializer.endTag("", "step");
						}

						if (alter != 0) {
							serializer.startTag("", "alter");
							switch (alter) {
							case -2:
								serializer.text("-2");
								break;
							case -1:
								serializer.text("-1");
								break;
							case 1:
								serializer.text("1");
								break;
							case 2:
								serializer.text("2");
								break;
							}
							serializer.endTag("", "alter");
						}

						serializer.startTag("", "octave");
						serializer.text(String.valueOf(octave));
						serializer.endTag("", "octave");
					}

					serializer.endTag("", "pitch");

					{
						serializer.startTag("", "duration");
						serializer.text(String.valueOf(duration));
						serializer.endTag("", "duration");
					}

					switch (tie) {
					case 1:
					{
						serializer.startTag("", "tie");
						serializer.attribute("", "type", "start");
						serializer.endTag("", "tie");
					}
						break;

					case 2:
					{
					serializer.startTag("", "tie");
					serializer.attribute("", "type", "stop");
					serializer.endTag("", "tie");
					}
						break;

					case 3:
					{
					serializer.startTag("", "tie");
					serializer.attribute("", "type", "stop");
					serializer.endTag("", "tie");
					serializer.startTag("", "tie");
					serializer.attribute("", "type", "start");
					serializer.endTag("", "tie");
					}
						break;
					}

					{
						serializer.startTag("", "voice");
						serializer.text(String.valueOf(voice));
						serializer.endTag("", "voice");
					}

					{
						serializer.startTag("", "type");
						switch (noteType) {
						case 1:
							serializer.text("whole");
							break;
						case 2:
							serializer.text("half");
							break;
						case 3:
							serializer.text("quarter");
							break;
						case 4:
							serializer.text("eighth");
							break;
						case 5:
							serializer.text("16th");
							break;
						case 6:
							serializer.text("32nd");
							break;
						}
						serializer.endTag("", "type");
					}

					switch (dots) {
					case 1:
						serializer.startTag("", "dot");
						serializer.endTag("", "dot");
						break;
					case 2:
						serializer.startTag("", "dot");
						serializer.endTag("", "dot");
						serializer.startTag("", "dot");
						serializer.endTag("", "dot");
						break;
					}

					if (accidental != 0) {
						serializer.startTag("", "accidental");
						switch (accidental) {
						case 1:
							serializer.text("sharp");
							break;
						case 2:
							serializer.text("flat");
							break;
						case 3:
							serializer.text("natural");
							break;
						case 4:
							serializer.text("double-sharp");
							break;
						case 5:
							serializer.text("flat-flat");
							break;
						}
						serializer.endTag("", "accidental");
					}

					if (tupletActual > 0) {
						serializer.startTag("", "time-modification");
						serializer.startTag("", "actual-notes");
						serializer.text(String.valueOf(tupletActual));
						serializer.endTag("", "actual-notes");
						serializer.startTag("", "normal-notes");
						switch (tupletActual) {
						case 3:
							serializer.text("2");
							break;
						case 5:
						case 6:
						case 7:
							serializer.text("4");
							break;
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
							serializer.text("8");
							break;
						}
						serializer.endTag("", "normal-notes");
						serializer.endTag("", "time-modification");
					}

					{
						serializer.startTag("", "stem");
						serializer.attribute("", "default-y", String.valueOf(stemY));
						if (stemDirection == 1)
							serializer.text("up");
						if (stemDirection == 2)
							serializer.text("down");
						serializer.endTag("", "stem");
					}

					if(hasStaff){
						serializer.startTag("", "staff");
						serializer.text(String.valueOf(staff));
						serializer.endTag("", "staff");
					}

					switch (beamCount) {
					case 1:
						serializer.startTag("", "beam");
						serializer.attribute("", "number", "1");
						switch (beamStates[0]) {
						case 1:
							serializer.text("begin");
							break;
						case 2:
							serializer.text("continue");
							break;
						case 3:
							serializer.text("end");
							break;
						case 4:
							serializer.text("forward hook");
							break;
						case 5:
							serializer.text("backward hook");
							break;
						}
						serializer.endTag("", "beam");
						break;

					case 2:
						for (int i = 0; i < 2; i++) {
							serializer.startTag("", "beam");
							serializer.attribute("", "number", String.valueOf(i + 1));
							switch (beamStates[i]) {
							case 1:
								serializer.text("begin");
								break;
							case 2:
								serializer.text("continue");
								break;
							case 3:
								serializer.text("end");
								break;
							case 4:
								serializer.text("forward hook");
								break;
							case 5:
								serializer.text("backward hook");
								break;
							}
							serializer.endTag("", "beam");
						}
						break;

					case 3:
						for (int i = 0; i < 3; i++) {
							serializer.startTag("", "beam");
							serializer.attribute("", "number", String.valueOf(i + 1));
							switch (beamStates[i]) {
							case 1:
								serializer.text("begin");
								break;
							case 2:
								serializer.text("continue");
								break;
							case 3:
								serializer.text("end");
								break;
							case 4:
								serializer.text("forward hook");
								break;
							case 5:
								serializer.text("backward hook");
								break;
							}
							serializer.endTag("", "beam");
						}
						break;
					}

					// Unlike the NOTE branch, this branch opens notations unconditionally, so a
					// kind 3 note with no tie, tuplet, slur or ornament still writes an empty
					// notations element. The notation field is not read in this branch.
					serializer.startTag("", "notations");

					switch (tie) {
					case 1:
					{
						serializer.startTag("", "tied");
						serializer.attribute("", "type", "start");
						serializer.endTag("", "tied");
					}
					break;

					case 2: {
						serializer.startTag("", "tied");
						serializer.attribute("", "type", "stop");
						serializer.endTag("", "tied");
					}
					break;

					case 3: {
						serializer.startTag("", "tied");
						serializer.attribute("", "type", "stop");
						serializer.endTag("", "tied");
						serializer.startTag("", "tied");
						serializer.attribute("", "type", "start");
						serializer.endTag("", "tied");
					}
					break;
					}

					// Same tuplet mark as the NOTE branch: number 1, bracket no only on start, and
					// no mark for code 2.
					if ((tuplet == 1) | (tuplet == 3)) {
						serializer.startTag("", "tuplet");
						if (tuplet == 1)
							serializer.attribute("", "bracket", "no");
						serializer.attribute("", "number", "1");
						switch (tuplet) {
						case 1:
							serializer.attribute("", "type", "start");
							break;
						case 3:
							serializer.attribute("", "type", "stop");
							break;
						}
						serializer.endTag("", "tuplet");
					}

					// Same four independent slur tests as the NOTE branch, without the per-slur
					// flush.
					if (slurs != null) {
						for (int i = 0; i < slurs.size(); i++) {
							Slur slur = (Slur) slurs.get(i);

							if (owner == slur.notes[0]) {
								serializer.startTag("", "slur");
								serializer.attribute("", "default-x",
										String.valueOf(slur.scaledStartX));
								serializer.attribute("", "default-y",
										String.valueOf(slur.scaledStartY));
								serializer.attribute("", "number",
										String.valueOf(slur.slurNumber));
								serializer.attribute("", "type", "start");
								serializer.endTag("", "slur");
							}

							if (slur.notes[1] == null) {
								serializer.startTag("", "slur");
								serializer.attribute("", "default-x",
										String.valueOf(slur.scaledEndX));
								serializer.attribute("", "default-y",
										String.valueOf(slur.scaledEndY));
								serializer.attribute("", "number",
										String.valueOf(slur.slurNumber));
								serializer.attribute("", "type", "continue");
								serializer.endTag("", "slur");
							}

							if (slur.notes[0] == null) {
								serializer.startTag("", "slur");
								serializer.attribute("", "default-x",
										String.valueOf(slur.scaledStartX));
								serializer.attribute("", "default-y",
										String.valueOf(slur.scaledStartY));
								serializer.attribute("", "number",
										String.valueOf(slur.slurNumber));
								serializer.attribute("", "type", "continue");
								serializer.endTag("", "slur");
							}

							if (owner == slur.notes[1]) {
								serializer.startTag("", "slur");
								serializer.attribute("", "number",
										String.valueOf(slur.slurNumber));
								serializer.attribute("", "type", "stop");
								serializer.endTag("", "slur");
							}
						}
					}

					// values 1 and 2 are articulations, everything above is an ornament
					if (ornament != 0 && ornament != 1 && ornament != 2) {
						// Tremolo, trill mark, turn and inverted turn carry ornamentY as
						// default-y, while mordent and inverted mordent are written bare. A code
						// above 9 opens and closes an empty ornaments element.
						serializer.startTag("", "ornaments");
						switch (ornament) {
						case 3:
							// The tremolo text is the stroke count: ornament 3 gives 1 and
							// ornament 4 gives 2, both as single-note tremolos.
							serializer.startTag("", "tremolo");
							serializer.attribute("", "default-y", String.valueOf(ornamentY));
							serializer.attribute("", "type", "single");
							serializer.text("1");
							serializer.endTag("", "tremolo");
							break;
						case 4:
							serializer.startTag("", "tremolo");
							serializer.attribute("", "default-y", String.valueOf(ornamentY));
							serializer.attribute("", "type", "single");
							serializer.text("2");
							serializer.endTag("", "tremolo");
							break;
						case 5:
							serializer.startTag("", "trill-mark");
							serializer.attribute("", "default-y", String.valueOf(ornamentY));
							serializer.endTag("", "trill-mark");
							break;
						case 6:
							serializer.startTag("", "mordent");
							serializer.endTag("", "mordent");
							break;
						case 7:
							serializer.startTag("", "inverted-mordent");
							serializer.endTag("", "inverted-mordent");
							break;
						case 8:
							serializer.startTag("", "turn");
							serializer.attribute("", "default-y", String.valueOf(ornamentY));
							serializer.endTag("", "turn");
							break;
						case 9:
							serializer.startTag("", "inverted-turn");
							serializer.attribute("", "default-y", String.valueOf(ornamentY));
							serializer.endTag("", "inverted-turn");
							break;
						}
						serializer.endTag("", "ornaments");
					}

					// Because ornament holds a single code, a note gets either one ornament or one
					// articulation from it, never both.
					if ((ornament == 2) | (ornament == 1)) {
						serializer.startTag("", "articulations");
						switch (ornament) {
						case 1:
							// Staccatissimo is the only articulation here with a position, taken
							// from staccatissimoX and ornamentY.
							serializer.startTag("", "staccatissimo");
							serializer.attribute("", "default-x", String.valueOf(staccatissimoX));
							serializer.attribute("", "default-y", String.valueOf(ornamentY));
							serializer.endTag("", "staccatissimo");
							break;
						case 2:
							serializer.startTag("", "staccato");
							serializer.endTag("", "staccato");
							break;
						}
						serializer.endTag("", "articulations");
					}

					serializer.endTag("", "notations");

					break;

				// A rest writes a rest element in place of pitch and has no stem, beam or
				// accidental. Chord and grace markers are never written for rests.
				case REST: {
					serializer.startTag("", "rest");

					// On a rest, a zero octave means no display position; otherwise display-step
					// and display-octave are written together, step 0 being C.
					if (octave != 0) {
						serializer.startTag("", "display-step");
						switch (step) {
                            case PITCH_C:
                                serializer.text("C");
                                break;
                            case PITCH_D:
                                serializer.text("D");
                                break;
                            case PITCH_E:
                                serializer.text("E");
                                break;
                            case PITCH_F:
                                serializer.text("F");
                                break;
                            case PITCH_G:
                                serializer.text("G");
                                break;
                            case PITCH_A:
                                serializer.text("A");
                                break;
                            case PITCH_B:
                                serializer.text("B");
                                break;
							}

						serializer.endTag("", "display-step");
					}
					if (octave != 0) {

						serializer.startTag("", "display-octave");
						serializer.text(String.valueOf(octave));
						serializer.endTag("", "display-octave");

					}
				if (step == PITCH_C && octave == 0)
					serializer.endTag("", "rest");
				else
					serializer.endTag("", "rest");

					{
						// Duration follows the closed rest element, as it does for notes.
						serializer.startTag("", "duration");
						serializer.text(String.valueOf(duration));
						serializer.endTag("", "duration");
					}

				{
					// Rests accept the same tie codes as notes and write them in the same
					// stop-before-start order.
					switch (tie) {
						case 1:
                        {
							serializer.startTag("", "tie");
							serializer.attribute("", "type", "start");
							serializer.endTag("", "tie");
						}
						break;

                        case 2:
                        {
                            serializer.startTag("", "tie");
                            serializer.attribute("", "type", "stop");
                            serializer.endTag("", "tie");
                        }
						break;

                        case 3:
                        {
                            serializer.startTag("", "tie");
                            serializer.attribute("", "type", "stop");
                            serializer.endTag("", "tie");
                            serializer.startTag("", "tie");
                            serializer.attribute("", "type", "start");
                            serializer.endTag("", "tie");
                        }
						break;

					}
					}

					{
						serializer.startTag("", "voice");
						serializer.text(String.valueOf(voice));
						serializer.endTag("", "voice");
					}

					{
						// Rest types are coded 7..12 rather than 1..6, so a note code such as 3
						// writes an empty type element here.
						serializer.startTag("", "type");
						switch (noteType) {
						case 7:
							serializer.text("whole");
							break;
						case 8:
							serializer.text("half");
							break;
						case 9:
							serializer.text("quarter");
							break;
						case 10:
							serializer.text("eighth");
							break;
						case 11:
							serializer.text("16th");
							break;
						case 12:
							serializer.text("32nd");
							break;
						}
						serializer.endTag("", "type");
					}

					switch (dots) {
					case 1:
						serializer.startTag("", "dot");
						serializer.endTag("", "dot");
						break;
					case 2:
						serializer.startTag("", "dot");
						serializer.endTag("", "dot");
						serializer.startTag("", "dot");
						serializer.endTag("", "dot");
						break;
					}

					// The tuplet ratio works as for notes; for example, tupletActual 3 gives 3
					// actual notes in the space of 2.
					if (tupletActual > 0) {
						serializer.startTag("", "time-modification");
						serializer.startTag("", "actual-notes");
						serializer.text(String.valueOf(tupletActual));
						serializer.endTag("", "actual-notes");
						serializer.startTag("", "normal-notes");
						switch (tupletActual) {
						case 3:
							serializer.text("2");
							break;
						case 5:
						case 6:
						case 7:
							serializer.text("4");
							break;
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
							serializer.text("8");
							break;
						}
						serializer.endTag("", "normal-notes");
						serializer.endTag("", "time-modification");
					}

					// Rests have no stem or beam blocks, so staff is the last element before
					// notations.
					if(hasStaff){
					serializer.startTag("", "staff");
					serializer.text(String.valueOf(staff));
					serializer.endTag("", "staff");
					}

					// Inside the element only ties, tuplet marks and a fermata are written, in
					// that order.
					if ((tie != 0) | (tuplet == 1) | (tuplet == 3) | slurs != null | notation != 0) {
						serializer.startTag("", "notations");
					{
						switch (tie) {
							case 1: {
								serializer.startTag("", "tied");
								serializer.attribute("", "type", "start");
								serializer.endTag("", "tied");
							}
							break;

							case 2: {
                                serializer.startTag("", "tied");
                                serializer.attribute("", "type", "stop");
                                serializer.endTag("", "tied");
                            }
							break;

							case 3: {
                                serializer.startTag("", "tied");
                                serializer.attribute("", "type", "stop");
                                serializer.endTag("", "tied");
                                serializer.startTag("", "tied");
                                serializer.attribute("", "type", "start");
                                serializer.endTag("", "tied");
                            }
							break;

						}

						// A middle note (code 2) writes no tuplet mark, since a mark needs a type.
						if ((tuplet == 1) | (tuplet == 3)) {
							serializer.startTag("", "tuplet");
							if (tuplet == 1)
								serializer.attribute("", "bracket", "no");
							serializer.attribute("", "number", "1");
							switch (tuplet) {
                                case 1:
                                    serializer.attribute("", "type", "start");
                                    break;
                                case 3:
                                    serializer.attribute("", "type", "stop");
                                    break;
							}
							serializer.endTag("", "tuplet");
						}

								// Unlike the NOTE branch, the rest fermata carries ornamentY as
								// default-y.
								if (notation == 2) {
									serializer.startTag("", "fermata");

									serializer.attribute("", "default-y",
											String.valueOf(ornamentY));

									serializer.endTag("", "fermata");
									serializer.flush();
								}

						serializer.endTag("", "notations");

					}}

					break;
				}
				}

			// This closing tag is written for every kind, including a kind that matched no case.
			serializer.endTag("", "note");
			// endDocument also flushes the serializer, so the StringWriter holds the full text
			// when it is read below.
			serializer.endDocument();
			}
		} catch (Exception e) {
			// Serializer failures surface as an unchecked RuntimeException with the original as
			// cause, so callers never receive a partial string.
			throw new RuntimeException(e);
		}
		return writer.toString();
	}

}
