/*
 * Turns the elements of a staff row's voices into MusicXML text in two calls that must run in
 * order. initialize copies each element's fields into xmlNotes, sets scaleFactor and records the
 * direction keys and ids in idLists. generateXml then walks xmlNotes once and emits grace
 * attachments, the directions whose key matches each note, the note itself, and forward or backup
 * elements between notes. All state lives in the fields and is replaced by the next initialize
 * call.
 */
package com.fensanex.musiccomposerpro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Builds one MusicXmlNote per element of the chosen voices of a measure, then writes them as
 * MusicXML with direction elements placed before the notes they attach to.
 */
public final class MusicXmlExporter
{
	/**
	 * Source of tripletCounts and quintupletCounts for updateScaleFactor. It is set by initialize
	 * before that method runs.
	 */
	private ScoreTouchHandler score;
	/**
	 * Inclusive voice range. Voice v covers note lists 2v and 2v+1.
	 */
	private int startVoice;
	private int endVoice;
	/**
	 * Divisions per unit of noteLength; updateScaleFactor sets it to 8, 24, 40 or 120.
	 */
	int scaleFactor = 8;
	
	/**
	 * idLists[0] holds note keys and idLists[1] holds direction ids. generateXml reads the id in
	 * idLists[1] at the same index where a key in idLists[0] matched.
	 */
	private ArrayList[] idLists;
	
	/**
	 * Notes in list order across lists 2*startVoice to 2*endVoice+1. generateXml maps a note's
	 * position back to its list by this order.
	 */
	private ArrayList xmlNotes = new ArrayList();
	
	/**
	 * Picks the scale from the voices in range: no triplets and no quintuplets gives 8,
	 * triplets only 24, quintuplets only 40, both 120. Every duration is then rebuilt, e.g.
	 * noteLength 1.5 at scale 8 gives 12.
	 */
	public final void updateScaleFactor()
	{
		boolean hasTriplets = false;
		boolean hasQuintuplets = false;
		// Scans only the voices in range, so triplets in other voices do not change the scale.
		for(int i = startVoice; i <= endVoice; i++)
		{
			if(score.tripletCounts[i] > 0)
				hasTriplets = true;
			if(score.quintupletCounts[i] > 0)
				hasQuintuplets = true;
		}
	
		// Exactly one of these four conditions holds, so scaleFactor always gets one of the four
		// values.
		if(hasTriplets && !hasQuintuplets)
			scaleFactor = 24;
		if(!hasTriplets && hasQuintuplets)
			scaleFactor = 40;
		if(hasTriplets && hasQuintuplets)
			scaleFactor = 120;
		if(!hasTriplets && !hasQuintuplets)
			scaleFactor = 8;
		
		// Needs xmlNotes filled first; an empty list leaves only scaleFactor changed.
		for(Iterator i = xmlNotes.iterator(); i.hasNext();)
		{
			MusicXmlNote note = (MusicXmlNote)i.next();
			note.duration = Math.round(note.noteLength * scaleFactor);
		}
	}
	
	/**
	 * Each voice v owns noteLists[2v] and noteLists[2v+1]. One note is created per element
	 * first, then filled in list order. Each call starts xmlNotes afresh, so a second call holds
	 * only the notes of its own range.
	 */
	public final void initialize(int start, int end, StaffRow staffRow, ScoreTouchHandler scoreTouchHandler)
	{
		score = scoreTouchHandler;
		xmlNotes.clear();
		startVoice = start;
		endVoice = end;
		// Counts every element in the range's lists. For example, start 1 and end 2 sum lists 2 to
		// 5.
		int count = 0;
		for(int i = startVoice << 1; i <= (endVoice << 1) + 1; i++)
			count += staffRow.noteLists[i].size();
		
		// Creates the notes empty first, so the fill loop can take the next one with
		// noteIterator.next().
		for(int j = 0; j < count; j++)
			xmlNotes.add(new MusicXmlNote());
		// The iterator advances only for the four recognized element classes, so the nth
		// recognized element fills the nth note.
		Iterator noteIterator = xmlNotes.iterator();
		int listIndex = startVoice << 1;
		do
		{
			// Ends after list 2*endVoice+1; for example, end 2 stops after list 5.
			if(listIndex > (endVoice << 1) + 1)
				break;
			for(Iterator elementIterator = staffRow.noteLists[listIndex].iterator(); elementIterator.hasNext();)
			{
				ScoreSymbol element = (ScoreSymbol)elementIterator.next();
				// getClass().equals matches the exact class only, so subclasses of ScoreNote2 do
				// not take this branch.
				if(element.getClass().equals(ScoreNote2.class))
				{
					MusicXmlNote xmlNote = (MusicXmlNote)noteIterator.next();
					ScoreNote2 pitchedNote = (ScoreNote2)element;
					xmlNote.owner = pitchedNote;
					xmlNote.noteKind = MusicXmlNote.NOTE;
					xmlNote.defaultX = pitchedNote.scoreX;
					xmlNote.chordFlag = pitchedNote.chordState;
					xmlNote.step = pitchedNote.step;
					xmlNote.alter = pitchedNote.alter;
					xmlNote.octave = pitchedNote.octave;
					xmlNote.layer = pitchedNote.voiceLayer;
					xmlNote.noteType = pitchedNote.noteValue;
					xmlNote.dots = pitchedNote.dots;
					// noteLength keeps the element's unscaled length; updateScaleFactor later
					// turns it into duration.
					xmlNote.noteLength = pitchedNote.duration;
					xmlNote.accidental = pitchedNote.accidental;
					xmlNote.stemDirection = pitchedNote.stemDirection;
					xmlNote.stemY = pitchedNote.scoreStemEndY;
					xmlNote.beamCount = pitchedNote.beamCount;
					xmlNote.beamStates = pitchedNote.beamStates;
					xmlNote.slurs = pitchedNote.slurs;
					xmlNote.tie = pitchedNote.tieState;
					xmlNote.tuplet = pitchedNote.tupletRole;
					// Without a tuplet, tupletActual keeps the value from the new MusicXmlNote.
					if(pitchedNote.tuplet != null)
						xmlNote.tupletActual = pitchedNote.tuplet.actualNotes;
					xmlNote.voiceIndex = pitchedNote.voice;
					// Kind 3 means the note's staff comes from staffClefs: 1 or 2. Other
					// staffClefs values leave staff unchanged.
					byte staffType = NoteResources.instrumentStaffTypes[pitchedNote.measure.score.staffInstruments[xmlNote.voiceIndex]];
					if(staffType == 3)
					{
						xmlNote.hasStaff = true;
						byte clef = pitchedNote.measure.score.staffClefs[xmlNote.voiceIndex];
						if(clef == 1)
							xmlNote.staff = 1;
						if(clef == 2)
							xmlNote.staff = 2;
					}
					else
					{
						xmlNote.hasStaff = false;
						xmlNote.staff = 1;
					}
					if(staffType == 3)
					{
						byte clef = pitchedNote.measure.score.staffClefs[xmlNote.voiceIndex];
						// Voice example: index 7, voice 3, staff 1 gives 7-6+1 = 2. On
						// staff 2 it gives 7-4+1 = 4, dropping to 3 when list 5 is empty. The byte
						// cast truncates.
						if(clef == 1)
							xmlNote.voice = (byte)(pitchedNote.index - (pitchedNote.voice << 1) + 1);
						if(clef == 2)
						{
							xmlNote.voice = (byte)(pitchedNote.index - ((pitchedNote.voice - 1) << 1) + 1);
							if(pitchedNote.measure.noteLists[((pitchedNote.voice - 1) << 1) + 1].isEmpty())
								xmlNote.voice--;
						}
					} else
					{
						// Without kind 3, the voice is the layer plus one, so layer 0 gives voice
						// 1.
						xmlNote.voice = (byte)(pitchedNote.voiceLayer + 1);
					}
					// hasAccent wins over hasFermata; with neither, notation keeps its value.
					if(pitchedNote.hasAccent)
						xmlNote.notation = 1;
					else
					if(pitchedNote.hasFermata)
						xmlNote.notation = 2;
					xmlNote.ornamentY = pitchedNote.scoreMarkY;
					xmlNote.start = pitchedNote.start;
					// attachmentMode 1 makes generateXml write the attachments before the note,
					// and 2 after it. Any other mode leaves the attachments unset.
					if(pitchedNote.attachmentMode == 1)
					{
						xmlNote.attachmentMode = 1;
						xmlNote.attachments = pitchedNote.attachments;
					} else
					if(pitchedNote.attachmentMode == 2)
					{
						xmlNote.attachmentMode = 2;
						xmlNote.attachments = pitchedNote.attachments;
					}
				}
				// Grace elements are filled by loadFrom, the same method generateXml uses for
				// attachments.
				if(element.getClass().equals(NoteItem.class))
				{
					MusicXmlNote xmlNote = (MusicXmlNote)noteIterator.next();
					NoteItem graceNote = (NoteItem)element;
					xmlNote.loadFrom(graceNote);
				}
				// Ornament elements are filled like pitched notes but with noteKind 3. They also
				// get ornament type and symbol position fields, and their attachments are not
				// copied.
				if(element.getClass().equals(SymbolItem.class))
				{
					MusicXmlNote xmlNote = (MusicXmlNote)noteIterator.next();
					SymbolItem ornamentNote = (SymbolItem)element;
					xmlNote.owner = ornamentNote;
					xmlNote.noteKind = 3;
					xmlNote.defaultX = ornamentNote.scoreX;
					xmlNote.chordFlag = ornamentNote.chordState;
					xmlNote.step = ornamentNote.step;
					xmlNote.alter = ornamentNote.alter;
					xmlNote.octave = ornamentNote.octave;
					xmlNote.layer = ornamentNote.voiceLayer;
					xmlNote.noteType = ornamentNote.noteValue;
					xmlNote.dots = ornamentNote.dots;
					xmlNote.noteLength = ornamentNote.duration;
					xmlNote.accidental = ornamentNote.accidental;
					xmlNote.stemDirection = ornamentNote.stemDirection;
					xmlNote.stemY = ornamentNote.scoreStemEndY;
					xmlNote.beamCount = ornamentNote.beamCount;
					xmlNote.beamStates = ornamentNote.beamStates;
					xmlNote.slurs = ornamentNote.slurs;
					xmlNote.tie = ornamentNote.tieState;
					xmlNote.tuplet = ornamentNote.tupletRole;
					if(ornamentNote.tuplet != null)
						xmlNote.tupletActual = ornamentNote.tuplet.actualNotes;
					xmlNote.voiceIndex = ornamentNote.voice;
					byte staffType = NoteResources.instrumentStaffTypes[ornamentNote.measure.score.staffInstruments[xmlNote.voiceIndex]];
					if(staffType == 3)
					{
						xmlNote.hasStaff = true;
						byte clef = ornamentNote.measure.score.staffClefs[xmlNote.voiceIndex];
						if(clef == 1)
							xmlNote.staff = 1;
						if(clef == 2)
							xmlNote.staff = 2;
					}
					else
					{
						xmlNote.hasStaff = false;
						xmlNote.staff = 1;
					}
					if(staffType == 3)
					{
						byte clef = ornamentNote.measure.score.staffClefs[xmlNote.voiceIndex];
						if(clef == 1)
							xmlNote.voice = (byte)(ornamentNote.index - (ornamentNote.voice << 1) + 1);
						if(clef == 2)
						{
							xmlNote.voice = (byte)(ornamentNote.index - ((ornamentNote.voice - 1) << 1) + 1);
							if(ornamentNote.measure.noteLists[((ornamentNote.voice - 1) << 1) + 1].isEmpty())
								xmlNote.voice--;
						}
					} else
					{
						xmlNote.voice = (byte)(ornamentNote.voiceLayer + 1);
					}
					if(ornamentNote.hasAccent)
						xmlNote.notation = 1;
					else
					if(ornamentNote.hasFermata)
						xmlNote.notation = 2;
					xmlNote.ornamentY = ornamentNote.scoreMarkY;
					xmlNote.ornament = ornamentNote.type;
					xmlNote.staccatissimoX = ornamentNote.scoreSymbolX;
					xmlNote.ornamentY = ornamentNote.scoreSymbolY;
					xmlNote.start = ornamentNote.start;
				}
				// This kind fills step, octave, dots and tuplet from displayStep, displayOctave,
				// numDots and tupletRole.
				if(element.getClass().equals(ScoreNote.class))
				{
					MusicXmlNote xmlNote = (MusicXmlNote)noteIterator.next();
					ScoreNote restNote = (ScoreNote)element;
					xmlNote.owner = restNote;
					xmlNote.noteKind = MusicXmlNote.REST;
					xmlNote.defaultX = restNote.scoreX;
					xmlNote.step = restNote.displayStep;
					xmlNote.octave = restNote.displayOctave;
					xmlNote.layer = restNote.voiceLayer;
					xmlNote.noteType = restNote.noteValue;
					xmlNote.dots = restNote.numDots;
					xmlNote.noteLength = restNote.duration;
					xmlNote.start = restNote.start;
					xmlNote.tuplet = restNote.tupletRole;
					if(restNote.tuplet != null)
						xmlNote.tupletActual = restNote.tuplet.actualNotes;
					xmlNote.voiceIndex = restNote.voice;
					byte staffType = NoteResources.instrumentStaffTypes[restNote.measure.score.staffInstruments[xmlNote.voiceIndex]];
					if(staffType == 3)
					{
						xmlNote.hasStaff = true;
						byte clef = restNote.measure.score.staffClefs[xmlNote.voiceIndex];
						if(clef == 1)
							xmlNote.staff = 1;
						if(clef == 2)
							xmlNote.staff = 2;
					}
					else
					{
						xmlNote.hasStaff = false;
						xmlNote.staff = 1;
					}
					if(staffType == 3)
					{
						byte clef = restNote.measure.score.staffClefs[xmlNote.voiceIndex];
						if(clef == 1)
							xmlNote.voice = (byte)(restNote.index - (restNote.voice << 1) + 1);
						if(clef == 2)
						{
							xmlNote.voice = (byte)(restNote.index - ((restNote.voice - 1) << 1) + 1);
							if(restNote.measure.noteLists[((restNote.voice - 1) << 1) + 1].isEmpty())
								xmlNote.voice--;
						}
					} else
					{
						xmlNote.voice = (byte)(restNote.voiceLayer + 1);
					}
					// A fermata uses notation 2 with its scoreFermataY as ornamentY.
					if(restNote.hasFermata)
					{
						xmlNote.notation = 2;
						xmlNote.ornamentY = restNote.scoreFermataY;
					}
				}
			}

			// Moves on to the next note list of the range.
			listIndex++;
		} while(true);
		// Must follow the fill loop, because durations are derived from the noteLength copied there.
		updateScaleFactor();
		// Rebuilt on each call, so keys from an earlier range do not carry over.
		idLists = new ArrayList[2];
		idLists[0] = new ArrayList();
		idLists[1] = new ArrayList();
		// One pass per voice in range; within a voice, wedge ids are recorded before dynamics ids.
		for(int i = startVoice; i <= endVoice; i++)
			collectVoiceIds(staffRow, scoreTouchHandler, i);

	}
	
	/**
	 * Records a direction id for each wedge anchored to this row, and one for each dynamics entry,
	 * in one voice. A key is recorded only when the writer's notes equal one of the voice's
	 * two lists.
	 */
	private void collectVoiceIds(StaffRow staffRow, ScoreTouchHandler scoreTouchHandler, int voiceIndex)
	{
		// After next(), previousIndex() is the wedge's slot in the voice's list. That slot goes
		// into the id so generateXml can fetch the same wedge again.
		for(ListIterator slotIterator = scoreTouchHandler.wedgeLists[voiceIndex].listIterator(); slotIterator.hasNext();)
		{
			SlurRenderer slurRenderer = (SlurRenderer)slotIterator.next();
			// A wedge whose both anchors are this row yields two ids, one ending in F and one in
			// S.
			if(staffRow == slurRenderer.anchors[0])
			{
				DynamicsWriter dynamicsWriter = new DynamicsWriter();
				dynamicsWriter.setWedge(slurRenderer, "F");
				// Voice 5 becomes "05", so slot 3 gives "WS053F". The decoder reads the voice
				// from fixed positions 2 to 4, so it must fit in two digits.
				String voiceDigits = String.valueOf(voiceIndex);
				if(voiceDigits.length() == 1)
					voiceDigits = "0" + voiceDigits;
				idLists[1].add("WS" + voiceDigits + String.valueOf(slotIterator.previousIndex()) + "F");
				// After computeOffset runs, notes and index give the key. For example, voice 1
				// matching list 2 at index 4 gives "024".
				dynamicsWriter.computeOffset(staffRow, this);
				if(dynamicsWriter.notes.equals(staffRow.noteLists[voiceIndex << 1]))
				{
					String listDigits = String.valueOf(voiceIndex << 1);
					if(listDigits.length() == 1)
						listDigits = "0" + listDigits;
					idLists[0].add(listDigits + String.valueOf(dynamicsWriter.index));
				}
				// Both list checks run, so a writer whose notes equal both lists adds two keys for
				// one id.
				if(dynamicsWriter.notes.equals(staffRow.noteLists[(voiceIndex << 1) + 1]))
				{
					String listDigits = String.valueOf((voiceIndex << 1) + 1);
					if(listDigits.length() == 1)
						listDigits = "0" + listDigits;
					idLists[0].add(listDigits + String.valueOf(dynamicsWriter.index));
				}
			}
			if(staffRow == slurRenderer.anchors[1])
			{
				DynamicsWriter dynamicsWriter = new DynamicsWriter();
				dynamicsWriter.setWedge(slurRenderer, "S");
				String voiceDigits = String.valueOf(voiceIndex);
				if(voiceDigits.length() == 1)
					voiceDigits = "0" + voiceDigits;
				idLists[1].add("WS" + voiceDigits + String.valueOf(slotIterator.previousIndex()) + "S");
				dynamicsWriter.computeOffset(staffRow, this);
				if(dynamicsWriter.notes.equals(staffRow.noteLists[voiceIndex << 1]))
				{
					String listDigits = String.valueOf(voiceIndex << 1);
					if(listDigits.length() == 1)
						listDigits = "0" + listDigits;
					idLists[0].add(listDigits + String.valueOf(dynamicsWriter.index));
				}
				if(dynamicsWriter.notes.equals(staffRow.noteLists[(voiceIndex << 1) + 1]))
				{
					String listDigits = String.valueOf((voiceIndex << 1) + 1);
					if(listDigits.length() == 1)
						listDigits = "0" + listDigits;
					idLists[0].add(listDigits + String.valueOf(dynamicsWriter.index));
				}
			}
		}

		// Dynamics entries get "PS" ids with no F/S suffix.
		for(ListIterator markingIterator = staffRow.dynamicsLists[voiceIndex].listIterator(); markingIterator.hasNext();)
		{
			ComposerNote marking = (ComposerNote)markingIterator.next();
			DynamicsWriter dynamicsWriter = new DynamicsWriter();
			dynamicsWriter.setDynamic(marking);
			String voiceDigits = String.valueOf(voiceIndex);
			if(voiceDigits.length() == 1)
				voiceDigits = "0" + voiceDigits;
			idLists[1].add("PS" + voiceDigits + String.valueOf(markingIterator.previousIndex()));
			dynamicsWriter.computeOffset(staffRow, this);
			// Same key format as for wedges, built from the writer's notes and index after
			// computeOffset.
			if(dynamicsWriter.notes.equals(staffRow.noteLists[voiceIndex << 1]))
			{
				String listDigits = String.valueOf(voiceIndex << 1);
				if(listDigits.length() == 1)
					listDigits = "0" + listDigits;
				idLists[0].add(listDigits + String.valueOf(dynamicsWriter.index));
			}
			if(dynamicsWriter.notes.equals(staffRow.noteLists[(voiceIndex << 1) + 1]))
			{
				String listDigits = String.valueOf((voiceIndex << 1) + 1);
				if(listDigits.length() == 1)
					listDigits = "0" + listDigits;
				idLists[0].add(listDigits + String.valueOf(dynamicsWriter.index));
			}
		}

	}
	
	/**
	 * start and end should be the range given to initialize, because positions are mapped back to
	 * lists using staffRow.noteLists over that range. Returns the notes and directions only, with
	 * no enclosing element.
	 */
	public final StringBuilder generateXml(int start, int end, StaffRow staffRow)
	{
		StringBuilder xml = new StringBuilder();
		ListIterator noteIterator = this.xmlNotes.listIterator();
		// Set when any key matches and cleared after the ids are written, so it never carries over
		// to the next note.
		boolean matched = false;
		while(noteIterator.hasNext())
		{
			MusicXmlNote note = (MusicXmlNote)noteIterator.next();
			// A single scratch MusicXmlNote is reloaded for each of the two attachment slots, and
			// null slots are skipped.
			if(note.attachmentMode == 1)
			{
				MusicXmlNote graceNote = new MusicXmlNote();
				if(note.attachments[0] != null)
				{
					graceNote.loadFrom(note.attachments[0]);
					xml.append(graceNote.toMusicXml());
				}
				if(note.attachments[1] != null)
				{
					graceNote.loadFrom(note.attachments[1]);
					xml.append(graceNote.toMusicXml());
				}
			}
			// The key's list index is 2*voiceIndex + layer: voiceIndex 4, layer 1 gives
			// "09".
			int position = noteIterator.previousIndex();
			String listDigits = String.valueOf((note.voiceIndex << 1) + note.layer);
			if(listDigits.length() == 1)
				listDigits = "0" + listDigits;
			// position of the note inside its own note list
			int indexInList = -1;
			// Maps the flat position to an index within its list. With start 0 and list sizes 3
			// and 2, position 4 lies past list 0 (positions 0 to 2), so indexInList is 4 - 3 = 1.
			// A position outside the range leaves -1 in the key.
			int listStart = 0;
			int listIndex = start << 1;
			while(listIndex <= (end << 1) + 1)
			{
				int listEnd = staffRow.noteLists[listIndex].size() + listStart;
				if(listStart <= position && position < listEnd)
				{
					indexInList = position - listStart;
					break;
				}
				listIndex++;
				listStart = listEnd;
			}
			String noteKey = listDigits + String.valueOf(indexInList);
			ListIterator keyIterator = this.idLists[0].listIterator();
			ArrayList ids = new ArrayList();
			// Scans every key, so one note can collect several ids, kept in the order they were
			// recorded.
			while(keyIterator.hasNext())
			{
				if(((String)keyIterator.next()).equals(noteKey))
				{
					ids.add((String)this.idLists[1].get(keyIterator.previousIndex()));
					matched = true;
				}
			}
			if(matched)
			{
				for(Iterator idIterator = ids.iterator(); idIterator.hasNext();)
				{
					String id = (String)idIterator.next();
					DynamicsWriter dynamicsWriter = new DynamicsWriter();
					// Decodes ids from collectVoiceIds: characters 2-3 hold the voice, the rest
					// the slot index, and a trailing F or S names the anchor end.
					if(id.substring(0, 2).equals("WS"))
					{
						if(id.charAt(id.length() - 1) == 'F')
						{
							int voice = Integer.parseInt(id.substring(2, 4));
							String slot = id.substring(4, id.length() - 1);
							dynamicsWriter.setWedge((SlurRenderer)staffRow.score.wedgeLists[voice].get(Integer.parseInt(slot)), "F");
						}
						if(id.charAt(id.length() - 1) == 'S')
						{
							int voice = Integer.parseInt(id.substring(2, 4));
							String slot = id.substring(4, id.length() - 1);
							dynamicsWriter.setWedge((SlurRenderer)staffRow.score.wedgeLists[voice].get(Integer.parseInt(slot)), "S");
						}
					}
					if(id.substring(0, 2).equals("PS"))
					{
						int voice = Integer.parseInt(id.substring(2, 4));
						String entry = id.substring(4, id.length());
						dynamicsWriter.setDynamic((ComposerNote)staffRow.dynamicsLists[voice].get(Integer.parseInt(entry)));
					}
					// Offsets are computed again for each id before its XML is written.
					dynamicsWriter.computeOffset(staffRow, this);
					xml.append(dynamicsWriter.toXml());
				}
				matched = false;
			}
			// Directions are always written before the note they are keyed to.
			xml.append(note.toMusicXml());
			if(note.attachmentMode == 2)
			{
				MusicXmlNote graceNote = new MusicXmlNote();
				if(note.attachments[0] != null)
				{
					graceNote.loadFrom(note.attachments[0]);
					xml.append(graceNote.toMusicXml());
				}
				if(note.attachments[1] != null)
				{
					graceNote.loadFrom(note.attachments[1]);
					xml.append(graceNote.toMusicXml());
				}
			}
			// After the last note nothing is emitted, so no trailing forward or backup is written.
			if(noteIterator.hasNext())
			{
				// peek at the following note without advancing
				noteIterator.next();
				MusicXmlNote nextNote = (MusicXmlNote)noteIterator.previous();
				// Gap to the next note: scale 8, start 0, duration 8, next start 2 gives 16-8
				// = 8, so a forward of 8. A negative gap becomes a backup. Chord flags force it to
				// 0.
				int gap = Math.round(nextNote.start * this.scaleFactor - (note.start * this.scaleFactor + note.duration));
				if(note.chordFlag > 0)
					gap = 0;
				// The gap is zeroed when the current note has a positive chordFlag, or when both
				// notes have chordFlag -1.
				if((note.chordFlag == -1) && (nextNote.chordFlag == -1))
					gap = 0;
				if(gap > 0)
					xml.append("<forward><duration>" + gap + "</duration></forward>");
				if(gap < 0)
					xml.append("<backup><duration>" + Math.abs(gap) + "</duration></backup>");
			}
		}
		return xml;
	}
}
