package com.fensanex.musiccomposerpro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Builds one MusicXmlNote per element of the chosen measures of a staff row, then writes them as
 * MusicXML with direction elements placed before the notes they attach to.
 */
public final class MusicXmlExporter
{
	private ScoreTouchHandler score;
	private int startMeasure;
	private int endMeasure;
	/**
	 * Divisions per unit of spacing; updateScaleFactor sets it to 8, 24, 40 or 120.
	 */
	int scaleFactor = 8;
	
	/**
	 * Two lists: [0] holds note keys, [1] holds direction ids; generateXml reads idLists[1] at the
	 * index where a key matched in idLists[0].
	 */
	private ArrayList[] idLists;
	
	private ArrayList voices = new ArrayList();

	public MusicXmlExporter()
	{
		new HashSet();
	}
	
	/**
	 * Picks the scale from the measures in range: no accidentals and no articulations gives 8,
	 * accidentals only 24, articulations only 40, both 120. Every duration is then rebuilt, e.g.
	 * spacing 1.5 at scale 8 gives 12.
	 */
	public final void updateScaleFactor()
	{
		boolean flag = false;
		boolean flag1 = false;
		for(int i = startMeasure; i <= endMeasure; i++)
		{
			if(score.accidentalCount[i] > 0)
				flag = true;
			if(score.articulationCount[i] > 0)
				flag1 = true;
		}
	
		if(flag && !flag1)
			scaleFactor = 24;
		if(!flag && flag1)
			scaleFactor = 40;
		if(flag && flag1)
			scaleFactor = 120;
		if(!flag && !flag1)
			scaleFactor = 8;
		
		// Needs voices filled first; an empty list leaves only scaleFactor changed.
		for(Iterator i = voices.iterator(); i.hasNext();)
		{
			MusicXmlNote note = (MusicXmlNote)i.next();
			note.duration = Math.round(note.spacing * scaleFactor);
		}
	}
	
	/**
	 * Each measure m owns noteLists[2m] and noteLists[2m+1]. One note is created per element
	 * first, then filled in list order. Each call starts voices afresh, so a second call holds
	 * only the notes of its own range.
	 */
	public final void initialize(int start, int end, StaffRow staffRow, ScoreTouchHandler alScoreTouchHandler)
	{
		score = alScoreTouchHandler;
		voices.clear();
		startMeasure = start;
		endMeasure = end;
		int count = 0;
		// start 2, end 3 walks lists 4 to 7.
		for(int i = startMeasure << 1; i <= (endMeasure << 1) + 1; i++)
			count += staffRow.noteLists[i].size();
		
		for(int j = 0; j < count; j++)
			voices.add(new MusicXmlNote());
		// This cursor moves in step with the element walk, so the k-th note belongs to the k-th
		// element across the lists.
		Iterator iterator = voices.iterator();
		int i1 = startMeasure << 1;
		do
		{
			if(i1 > (endMeasure << 1) + 1)
				break;
			for(Iterator iterator1 = staffRow.noteLists[i1].iterator(); iterator1.hasNext();)
			{
				ScoreSymbol element = (ScoreSymbol)iterator1.next();
				// Exact class match; subclasses take none of these branches and leave their note
				// at its defaults.
				if(element.getClass().equals(ScoreNote2.class))
				{
					MusicXmlNote musicxmlnote2 = (MusicXmlNote)iterator.next();
					ScoreNote2 scorenote3 = (ScoreNote2)element;
					musicxmlnote2.owner = scorenote3;
					musicxmlnote2.noteKind = 1;
					musicxmlnote2.defaultX = scorenote3.width;
					musicxmlnote2.chordFlag = scorenote3.stemState;
					musicxmlnote2.step = scorenote3.step;
					musicxmlnote2.alter = scorenote3.articulation;
					musicxmlnote2.octave = scorenote3.octave;
					musicxmlnote2.spareLevel = scorenote3.beat;
					musicxmlnote2.noteType = scorenote3.noteValue;
					musicxmlnote2.dots = scorenote3.dots;
					musicxmlnote2.spacing = scorenote3.duration;
					musicxmlnote2.accidental = scorenote3.markType;
					musicxmlnote2.stemDirection = scorenote3.stemDirection;
					musicxmlnote2.stemY = scorenote3.tailY;
					musicxmlnote2.beamCount = scorenote3.subCount;
					musicxmlnote2.beamStates = scorenote3.subValues;
					musicxmlnote2.slurs = scorenote3.ties;
					musicxmlnote2.tie = scorenote3.layer;
					musicxmlnote2.tuplet = scorenote3.beamLevel;
					if(scorenote3.beam != null)
						musicxmlnote2.tupletActual = scorenote3.beam.flagCount;
					musicxmlnote2.noteIndex = scorenote3.bar;
					// Kind 3 means the note's staff comes from noteSelected: 1 or 2. Other
					// noteSelected values leave staff unchanged.
					byte byte0 = NoteResources.instrumentStaffTypes[scorenote3.score.score.noteTypes[musicxmlnote2.noteIndex]];
					if(byte0 == 3)
					{
						musicxmlnote2.hasStaff = true;
						byte byte1 = scorenote3.score.score.noteSelected[musicxmlnote2.noteIndex];
						if(byte1 == 1)
							musicxmlnote2.staff = 1;
						if(byte1 == 2)
							musicxmlnote2.staff = 2;
					}
					else
					{
						musicxmlnote2.hasStaff = false;
						musicxmlnote2.staff = 1;
					}
					if(byte0 == 3)
					{
						byte byte3 = scorenote3.score.score.noteSelected[musicxmlnote2.noteIndex];
						// Voice example: index 7, bar 3, staff 1 gives 7-6+1 = 2. On
						// staff 2 it gives 7-4+1 = 4, dropping to 3 when list 5 is empty. The byte
						// cast truncates.
						if(byte3 == 1)
							musicxmlnote2.voice = (byte)(scorenote3.index - (scorenote3.bar << 1) + 1);
						if(byte3 == 2)
						{
							musicxmlnote2.voice = (byte)(scorenote3.index - ((scorenote3.bar - 1) << 1) + 1);
							if(scorenote3.score.noteLists[((scorenote3.bar - 1) << 1) + 1].isEmpty())
								musicxmlnote2.voice--;
						}
					} else
					{
						musicxmlnote2.voice = (byte)(scorenote3.beat + 1);
					}
					// topMark wins over bottomMark; with neither, notation keeps its value.
					if(scorenote3.topMark)
						musicxmlnote2.notation = 1;
					else
					if(scorenote3.bottomMark)
						musicxmlnote2.notation = 2;
					musicxmlnote2.ornamentY = scorenote3.markOffsetY;
					musicxmlnote2.offsetY = scorenote3.start;
					// Mode 1 attachments are written before this note in generateXml, mode 2 after
					// it.
					if(scorenote3.attachmentMode == 1)
					{
						musicxmlnote2.extraByte = 1;
						musicxmlnote2.noteSources = scorenote3.attachments;
					} else
					if(scorenote3.attachmentMode == 2)
					{
						musicxmlnote2.extraByte = 2;
						musicxmlnote2.noteSources = scorenote3.attachments;
					}
				}
				if(element.getClass().equals(NoteItem.class))
				{
					MusicXmlNote musicxmlnote1 = (MusicXmlNote)iterator.next();
					NoteItem scorenote2 = (NoteItem)element;
					musicxmlnote1.loadFrom(scorenote2);
				}
				if(element.getClass().equals(SymbolItem.class))
				{
					MusicXmlNote musicxmlnote = (MusicXmlNote)iterator.next();
					SymbolItem scorenote1 = (SymbolItem)element;
					musicxmlnote.owner = scorenote1;
					musicxmlnote.noteKind = 3;
					musicxmlnote.defaultX = scorenote1.width;
					musicxmlnote.chordFlag = scorenote1.stemState;
					musicxmlnote.step = scorenote1.step;
					musicxmlnote.alter = scorenote1.articulation;
					musicxmlnote.octave = scorenote1.octave;
					musicxmlnote.spareLevel = scorenote1.beat;
					musicxmlnote.noteType = scorenote1.noteValue;
					musicxmlnote.dots = scorenote1.dots;
					musicxmlnote.spacing = scorenote1.duration;
					musicxmlnote.accidental = scorenote1.markType;
					musicxmlnote.stemDirection = scorenote1.stemDirection;
					musicxmlnote.stemY = scorenote1.tailY;
					musicxmlnote.beamCount = scorenote1.subCount;
					musicxmlnote.beamStates = scorenote1.subValues;
					musicxmlnote.slurs = scorenote1.ties;
					musicxmlnote.tie = scorenote1.layer;
					musicxmlnote.tuplet = scorenote1.beamLevel;
					if(scorenote1.beam != null)
						musicxmlnote.tupletActual = scorenote1.beam.flagCount;
					musicxmlnote.noteIndex = scorenote1.bar;
					byte byte2 = NoteResources.instrumentStaffTypes[scorenote1.score.score.noteTypes[musicxmlnote.noteIndex]];
					if(byte2 == 3)
					{
						musicxmlnote.hasStaff = true;
						byte byte1 = scorenote1.score.score.noteSelected[musicxmlnote.noteIndex];
						if(byte1 == 1)
							musicxmlnote.staff = 1;
						if(byte1 == 2)
							musicxmlnote.staff = 2;
					}
					else
					{
						musicxmlnote.hasStaff = false;
						musicxmlnote.staff = 1;
					}
					if(byte2 == 3)
					{
						byte byte4 = scorenote1.score.score.noteSelected[musicxmlnote.noteIndex];
						if(byte4 == 1)
							musicxmlnote.voice = (byte)(scorenote1.index - (scorenote1.bar << 1) + 1);
						if(byte4 == 2)
						{
							musicxmlnote.voice = (byte)(scorenote1.index - ((scorenote1.bar - 1) << 1) + 1);
							if(scorenote1.score.noteLists[((scorenote1.bar - 1) << 1) + 1].isEmpty())
								musicxmlnote.voice--;
						}
					} else
					{
						musicxmlnote.voice = (byte)(scorenote1.beat + 1);
					}
					if(scorenote1.topMark)
						musicxmlnote.notation = 1;
					else
					if(scorenote1.bottomMark)
						musicxmlnote.notation = 2;
					musicxmlnote.ornamentY = scorenote1.markOffsetY;
					musicxmlnote.ornament = scorenote1.type;
					musicxmlnote.staccatissimoX = scorenote1.hoverX;
					musicxmlnote.ornamentY = scorenote1.hoverY;
					musicxmlnote.offsetY = scorenote1.start;
				}
				// This kind fills step, octave, dots and tuplet from dotCount, flagCount,
				// accidentalType and beamIndex.
				if(element.getClass().equals(ScoreNote.class))
				{
					MusicXmlNote musicxmlnote = (MusicXmlNote)iterator.next();
					ScoreNote scorenote = (ScoreNote)element;
					musicxmlnote.owner = scorenote;
					musicxmlnote.noteKind = 4;
					musicxmlnote.defaultX = scorenote.width;
					musicxmlnote.step = scorenote.dotCount;
					musicxmlnote.octave = scorenote.flagCount;
					musicxmlnote.spareLevel = scorenote.beat;
					musicxmlnote.noteType = scorenote.noteValue;
					musicxmlnote.dots = scorenote.accidentalType;
					musicxmlnote.spacing = scorenote.duration;
					musicxmlnote.offsetY = scorenote.start;
					musicxmlnote.tuplet = scorenote.beamIndex;
					if(scorenote.beam != null)
						musicxmlnote.tupletActual = scorenote.beam.flagCount;
					musicxmlnote.noteIndex = scorenote.bar;
					byte byte0 = NoteResources.instrumentStaffTypes[scorenote.score.score.noteTypes[musicxmlnote.noteIndex]];
					if(byte0 == 3)
					{
						musicxmlnote.hasStaff = true;
						byte byte1 = scorenote.score.score.noteSelected[musicxmlnote.noteIndex];
						if(byte1 == 1)
							musicxmlnote.staff = 1;
						if(byte1 == 2)
							musicxmlnote.staff = 2;
					}
					else
					{
						musicxmlnote.hasStaff = false;
						musicxmlnote.staff = 1;
					}
					if(byte0 == 3)
					{
						byte byte3 = scorenote.score.score.noteSelected[musicxmlnote.noteIndex];
						if(byte3 == 1)
							musicxmlnote.voice = (byte)(scorenote.index - (scorenote.bar << 1) + 1);
						if(byte3 == 2)
						{
							musicxmlnote.voice = (byte)(scorenote.index - ((scorenote.bar - 1) << 1) + 1);
							if(scorenote.score.noteLists[((scorenote.bar - 1) << 1) + 1].isEmpty())
								musicxmlnote.voice--;
						}
					} else
					{
						musicxmlnote.voice = (byte)(scorenote.beat + 1);
					}
					// A fermata uses notation 2 with its lower Y as ornamentY.
					if(scorenote.hasFermata)
					{
						musicxmlnote.notation = 2;
						musicxmlnote.ornamentY = scorenote.fermataYLower;
					}
				}
			}

			i1++;
		} while(true);
		// Must follow the fill loop, because durations are derived from the spacing copied there.
		updateScaleFactor();
		// Rebuilt on every call, so ids from an earlier range are dropped.
		idLists = new ArrayList[2];
		idLists[0] = new ArrayList();
		idLists[1] = new ArrayList();
		for(int i = startMeasure; i <= endMeasure; i++)
			collectVoiceIds(staffRow, alScoreTouchHandler, i);

	}
	
	/**
	 * Records a direction id for each slur slot anchored to this row, and one for each tie entry,
	 * in one measure. A key is recorded only when the writer's notes equal one of the measure's
	 * two lists.
	 */
	private void collectVoiceIds(StaffRow staffRow, ScoreTouchHandler scoreTouchHandler, int measureIndex)
	{
		for(ListIterator listIterator1 = scoreTouchHandler.noteSlots[measureIndex].listIterator(); listIterator1.hasNext();)
		{
			SlurRenderer slurRenderer = (SlurRenderer)listIterator1.next();
			if(staffRow == slurRenderer.anchors[0])
			{
				DynamicsWriter dynamicsWriter1 = new DynamicsWriter();
				dynamicsWriter1.setWedge(slurRenderer, "F");
				// Measure 5 becomes "05", so slot 3 gives "WS053F". The decoder reads the measure
				// from fixed positions 2 to 4, so it must fit in two digits.
				String s = String.valueOf(measureIndex);
				if(s.length() == 1)
					s = "0" + s;
				idLists[1].add("WS" + s + String.valueOf(listIterator1.previousIndex()) + "F");
				dynamicsWriter1.computeOffset(staffRow, this);
				if(dynamicsWriter1.notes.equals(staffRow.noteLists[measureIndex << 1]))
				{
					// Note key = two-digit list index + position in that list, e.g. list 9, index
					// 2 gives "092".
					String s3 = String.valueOf(measureIndex << 1);
					if(s3.length() == 1)
						s3 = "0" + s3;
					idLists[0].add(s3 + String.valueOf(dynamicsWriter1.index));
				}
				if(dynamicsWriter1.notes.equals(staffRow.noteLists[(measureIndex << 1) + 1]))
				{
					String s4 = String.valueOf((measureIndex << 1) + 1);
					if(s4.length() == 1)
						s4 = "0" + s4;
					idLists[0].add(s4 + String.valueOf(dynamicsWriter1.index));
				}
			}
			if(staffRow == slurRenderer.anchors[1])
			{
				DynamicsWriter dynamicsWriter2 = new DynamicsWriter();
				dynamicsWriter2.setWedge(slurRenderer, "S");
				String s1 = String.valueOf(measureIndex);
				if(s1.length() == 1)
					s1 = "0" + s1;
				idLists[1].add("WS" + s1 + String.valueOf(listIterator1.previousIndex()) + "S");
				dynamicsWriter2.computeOffset(staffRow, this);
				if(dynamicsWriter2.notes.equals(staffRow.noteLists[measureIndex << 1]))
				{
					String s5 = String.valueOf(measureIndex << 1);
					if(s5.length() == 1)
						s5 = "0" + s5;
					idLists[0].add(s5 + String.valueOf(dynamicsWriter2.index));
				}
				if(dynamicsWriter2.notes.equals(staffRow.noteLists[(measureIndex << 1) + 1]))
				{
					String s6 = String.valueOf((measureIndex << 1) + 1);
					if(s6.length() == 1)
						s6 = "0" + s6;
					idLists[0].add(s6 + String.valueOf(dynamicsWriter2.index));
				}
			}
		}

		// Tie entries get "PS" ids with no F/S suffix.
		for(ListIterator listIterator = staffRow.tieLists[measureIndex].listIterator(); listIterator.hasNext();)
		{
			ComposerNote scorenote2 = (ComposerNote)listIterator.next();
			DynamicsWriter dynamicsWriter = new DynamicsWriter();
			dynamicsWriter.setDynamic(scorenote2);
			String s2 = String.valueOf(measureIndex);
			if(s2.length() == 1)
				s2 = "0" + s2;
			idLists[1].add("PS" + s2 + String.valueOf(listIterator.previousIndex()));
			dynamicsWriter.computeOffset(staffRow, this);
			if(dynamicsWriter.notes.equals(staffRow.noteLists[measureIndex << 1]))
			{
				String s7 = String.valueOf(measureIndex << 1);
				if(s7.length() == 1)
					s7 = "0" + s7;
				idLists[0].add(s7 + String.valueOf(dynamicsWriter.index));
			}
			if(dynamicsWriter.notes.equals(staffRow.noteLists[(measureIndex << 1) + 1]))
			{
				String s8 = String.valueOf((measureIndex << 1) + 1);
				if(s8.length() == 1)
					s8 = "0" + s8;
				idLists[0].add(s8 + String.valueOf(dynamicsWriter.index));
			}
		}

	}
	
	/**
	 * start and end must match the range given to initialize, or positions map to the wrong lists.
	 */
	public final StringBuilder generateXml(int start, int end, StaffRow staffRow)
	{
		StringBuilder localStringBuilder = new StringBuilder();
		ListIterator localListIterator = this.voices.listIterator();
		new ArrayList();
		boolean bool = false;
		while(localListIterator.hasNext())
		{
			MusicXmlNote localMusicXmlNote1 = (MusicXmlNote)localListIterator.next();
			if(localMusicXmlNote1.extraByte == 1)
			{
				// One note is reused for both sources; each is appended before the next loadFrom.
				MusicXmlNote localMusicXmlNote2 = new MusicXmlNote();
				if(localMusicXmlNote1.noteSources[0] != null)
				{
					localMusicXmlNote2.loadFrom(localMusicXmlNote1.noteSources[0]);
					localStringBuilder.append(localMusicXmlNote2.toMusicXml());
				}
				if(localMusicXmlNote1.noteSources[1] != null)
				{
					localMusicXmlNote2.loadFrom(localMusicXmlNote1.noteSources[1]);
					localStringBuilder.append(localMusicXmlNote2.toMusicXml());
				}
			}
			// The key's list index is 2*noteIndex + spareLevel: noteIndex 4, spareLevel 1 gives
			// "09".
			int position = localListIterator.previousIndex();
			String str1 = String.valueOf((localMusicXmlNote1.noteIndex << 1) + localMusicXmlNote1.spareLevel);
			if(str1.length() == 1)
				str1 = "0" + str1;
			// position of the note inside its own note list
			int indexInList = -1;
			int listStart = 0;
			// Sizes 3 and 2 with position 4: the second list starts at 3, so indexInList is 1.
			// Positions past the range stay -1.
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
			String noteKey = str1 + String.valueOf(indexInList);
			ListIterator localListIterator2 = this.idLists[0].listIterator();
			ArrayList localArrayList4 = new ArrayList();
			while(localListIterator2.hasNext())
			{
				if(((String)localListIterator2.next()).equals(noteKey))
				{
					int i6 = localListIterator2.previousIndex();
					localArrayList4.add((String)this.idLists[1].get(i6));
					bool = true;
				}
			}
			if(bool)
			{
				for(Iterator localIterator = localArrayList4.iterator(); localIterator.hasNext();)
				{
					String str7 = (String)localIterator.next();
					DynamicsWriter localDynamicsWriter = new DynamicsWriter();
					// Decodes ids from collectVoiceIds: characters 2-3 hold the measure, the rest
					// the slot index, and a trailing F or S names the anchor end.
					if(str7.substring(0, 2).equals("WS"))
					{
						if(str7.charAt(str7.length() - 1) == 'F')
						{
							int i8 = Integer.parseInt(str7.substring(2, 4));
							String str10 = str7.substring(4, str7.length() - 1);
							localDynamicsWriter.setWedge((SlurRenderer)staffRow.score.noteSlots[i8].get(Integer.parseInt(str10)), "F");
						}
						if(str7.charAt(str7.length() - 1) == 'S')
						{
							int i8 = Integer.parseInt(str7.substring(2, 4));
							String str11 = str7.substring(4, str7.length() - 1);
							localDynamicsWriter.setWedge((SlurRenderer)staffRow.score.noteSlots[i8].get(Integer.parseInt(str11)), "S");
						}
					}
					if(str7.substring(0, 2).equals("PS"))
					{
						int i8 = Integer.parseInt(str7.substring(2, 4));
						String str9 = str7.substring(4, str7.length());
						localDynamicsWriter.setDynamic((ComposerNote)staffRow.tieLists[i8].get(Integer.parseInt(str9)));
					}
					localDynamicsWriter.computeOffset(staffRow, this);
					localStringBuilder.append(localDynamicsWriter.toXml());
				}
				// Reset so the next note does not inherit this note's matches.
				bool = false;
			}
			localStringBuilder.append(localMusicXmlNote1.toMusicXml());
			if(localMusicXmlNote1.extraByte == 2)
			{
				MusicXmlNote localMusicXmlNote3 = new MusicXmlNote();
				if(localMusicXmlNote1.noteSources[0] != null)
				{
					localMusicXmlNote3.loadFrom(localMusicXmlNote1.noteSources[0]);
					localStringBuilder.append(localMusicXmlNote3.toMusicXml());
				}
				if(localMusicXmlNote1.noteSources[1] != null)
				{
					localMusicXmlNote3.loadFrom(localMusicXmlNote1.noteSources[1]);
					localStringBuilder.append(localMusicXmlNote3.toMusicXml());
				}
			}
			// next() then previous() returns the same note and leaves the cursor in place, so the
			// outer loop still visits it.
			if(localListIterator.hasNext())
			{
				// peek at the following note without advancing
				localListIterator.next();
				MusicXmlNote localMusicXmlNote4 = (MusicXmlNote)localListIterator.previous();
				// Gap to the next note: scale 8, offsetY 0, duration 8, next offsetY 2 gives 16-8
				// = 8, so a forward of 8. A negative gap becomes a backup. Chord flags force it to
				// 0.
				int i7 = Math.round(localMusicXmlNote4.offsetY * this.scaleFactor - (localMusicXmlNote1.offsetY * this.scaleFactor + localMusicXmlNote1.duration));
				if(localMusicXmlNote1.chordFlag > 0)
					i7 = 0;
				if((localMusicXmlNote1.chordFlag == -1) && (localMusicXmlNote4.chordFlag == -1))
					i7 = 0;
				if(i7 > 0)
					localStringBuilder.append("<forward><duration>" + i7 + "</duration></forward>");
				if(i7 < 0)
					localStringBuilder.append("<backup><duration>" + Math.abs(i7) + "</duration></backup>");
			}
		}
		return localStringBuilder;
	}
}
