/*
 * Builds a Standard MIDI File as a string of space-separated hex byte tokens in output. Each part
 * is written as one track, after a tempo and time-signature track. writeTracks writes the header
 * and the tempo track, then buildRepeats fills repeats, then writeEvents renders each part bar by
 * bar through a NoteStreamMerger. writeEvents follows repeat jumps and carries the last symbol of
 * each stream and the running time from one bar to the next. Each part owns two note lists, 2*part
 * and 2*part+1. The static channelMap, filled by the constructor, gives each part's channel.
 * updateGaps separately adds spacers to empty second streams and later removes them.
 */
package com.fensanex.musiccomposerpro;

import java.util.ArrayList;
import java.util.Iterator;

public final class MidiWriter
{
  /**
   * Holds one part's track while writeEvents builds it. writeTracks reads it right after each
   * call, so it is replaced for every part.
   */
  private StringBuilder trackBuffer;
  /**
   * Accumulates the whole file as hex byte tokens separated by spaces.
   */
  StringBuilder output;
  StaffRow currentBar;
  /**
   * Pairs of {end bar, start bar} from buildRepeats, in increasing end-bar order because rows are
   * scanned in order. writeEvents consumes them in that order.
   */
  public ArrayList repeats;
  private Iterator barIterator;
  
  /**
   * Row indices recorded by updateGaps(true). layoutBarFills holds, at the same positions, the
   * lists of note-list indices that were filled, so updateGaps(false) can undo them.
   */
  private ArrayList layoutBarIndices;
  private ArrayList layoutBarFills;
  
  private NoteStreamMerger merger;
  
  private byte[] instruments;
  private int partCount;
  
  private ScoreTouchHandler score;
  
  /**
   * Static, so each constructed writer replaces the map that every instance reads. The index is
   * the part and the value is its MIDI channel.
   */
  static int[] channelMap;
  
  /**
   * Bar length in quarter notes, beats * 4 / beatUnit. For example, 3/4 gives 3.0, and 6/8 also
   * gives 3.0.
   */
  private final float barLength;
  
  @SuppressWarnings("unchecked")
  public MidiWriter(final ScoreTouchHandler touchHandler)
  {
    this.layoutBarIndices = new ArrayList();
    this.layoutBarFills = new ArrayList();
    this.score = touchHandler;
    this.instruments = this.score.staffInstruments;
    this.output = new StringBuilder();
    this.barLength = this.score.beats * 4.0f / this.score.beatUnit;
    this.initChannels();
  }
  
  /**
   * Assigns channels in part order, counting up from 0. A part whose instrument staff type is not
   * 3 takes a new channel. For type 3, clef 1 takes a new channel and clef 2 shares the current
   * one, so both rows of that instrument play on one channel. Any other clef leaves its entry at
   * 0. Example: a non-type-3 part, then type-3 parts with clef 1 and clef 2, give [0, 1, 1]. Ten
   * non-type-3 parts get channels 0 to 8 and then 10.
   */
  private void initChannels()
  {
    this.partCount = this.score.voiceCount;
    MidiWriter.channelMap = new int[this.partCount];
    // Starts at -1 so that the first increment yields channel 0.
    int channel = -1;
    for (int i = 0; i < MidiWriter.channelMap.length; ++i)
    {
      final byte instrument = this.instruments[i];
      final byte voice = this.score.staffClefs[i];
      // MIDI channel 9 is skipped
      if (NoteResources.instrumentStaffTypes[instrument] != 3)
      {
        ++channel;
        if (channel == 9)
          ++channel;
      } else
      {
        if (voice == 1)
        {
          ++channel;
          if (channel == 9)
            ++channel;
          
          MidiWriter.channelMap[i] = channel;
        }
        if (voice != 2)
          continue;
      }
      MidiWriter.channelMap[i] = channel;
    }
  }
  
  /**
   * Builds one part's track in trackBuffer, from firstMeasure to the last row. The chunk header is
   * added last because it needs the final byte count. If no bar of the part holds notes, leftLast
   * stays null and encodeNote throws MidiException.
   */
  private void writeEvents(final int part, final int firstMeasure) throws MidiException
  {
    this.trackBuffer = new StringBuilder();
    // This leading space later separates the chunk header, inserted at index 0, from the first
    // event.
    this.trackBuffer.append(" ");
    
    // Delta 00, then meta event ff 03 (track name) with length 7. The length byte must match the
    // number of bytes that follow it.
    StringBuilder trackStart = new StringBuilder("00 ff 03 07 ");
    
    trackStart.append("54 72 61 63 6b 20 31 ");
    // Meta event ff 04 (instrument name) with length 0x1b, which matches the 27 bytes on the next
    // two lines.
    trackStart.append("00 ff 04 1b ");
    trackStart.append("4d 69 63 72 6f 73 6f 66 74 20 47 53 20 b2 a8 b1 ");
    trackStart.append("ed c8 ed bc fe ba cf b3 c9 c6 f7 ");
    final String chan = Integer.toHexString(MidiWriter.channelMap[part]);
    // A program change on the part's channel with the instrument code as the program, then
    // controller 0x0a set to 0x40 on the same channel.
    trackStart.append("00 c" + chan + " " + Integer.toHexString(this.instruments[part]) + " ");
    trackStart.append("00 b" + chan + " 0a 40");
    this.trackBuffer.append(trackStart);
    // The last symbols of the left and right streams and the running time. They are handed to the
    // next written bar's merger and used after the loop to close the final notes.
    ScoreSymbol leftLast = null;
    ScoreSymbol rightLast = null;
    float lastTime = 0.0f;
    // repeat holds the next pair whose end bar has not yet been played.
    final Iterator repeatIterator = this.repeats.iterator();
    int[] repeat = null;
    if (repeatIterator.hasNext())
      repeat = (int[])repeatIterator.next();
    int previousBar = firstMeasure - 1;
    int resumeAfter;
    // The next bar comes from resumeAfter, so a repeat can send the loop back to its start.
    for (int j = firstMeasure; j < this.score.columns.size(); j = resumeAfter + 1)
    {
      this.currentBar = this.score.columns.get(j);
      // A bar where both of this part's streams are empty writes nothing and leaves the carried
      // symbols and time unchanged.
      if (this.currentBar.noteLists[part << 1].isEmpty()
            && this.currentBar.noteLists[(part << 1) + 1].isEmpty())
      {
        resumeAfter = j;
        continue;
      }
      
      // A new merger for each bar. The static leftWriter and rightWriter are also replaced, so
      // each bar starts with fresh writers.
      this.merger = new NoteStreamMerger(this.currentBar, part);
      NoteStreamMerger.leftWriter = new MidiNoteWriter(part);
      NoteStreamMerger.rightWriter = new MidiNoteWriter(part);
      this.merger.leftLast = leftLast;
      this.merger.rightLast = rightLast;
      // Rebases the carried time to the new bar's start. Example: lastTime 4.0 with barLength 4
      // gives 0. After row 0 of a pickup score, the first row's filled duration is used instead.
      if (this.score.hasPickup && previousBar == 0)
        this.merger.lastTime = lastTime - this.score.columns.get(0).filledDurations[part << 1];
      else
        this.merger.lastTime = lastTime - this.barLength;
      
      this.trackBuffer.append(" ");
      
      // mergeStreams fills merger.out with this bar's events and updates leftLast, rightLast and
      // lastTime, which are read back just below.
      this.merger.mergeStreams();
      this.trackBuffer.append(this.merger.out);
      this.trackBuffer.append(" ");
      leftLast = this.merger.leftLast;
      rightLast = this.merger.rightLast;
      lastTime = this.merger.lastTime;
      // Trace with repeats {5,3}: bars 0 to 5 play, and bar 5 sets resumeAfter to 2. Bars 3 to 5
      // then play again. Because repeat has moved on, bar 5 now continues to 6.
      if (repeat != null && repeat[0] == j)
      {
        // continue again from the bar where this repeat starts
        resumeAfter = repeat[1] - 1;
        if (repeatIterator.hasNext())
          repeat = (int[])repeatIterator.next();
        else
          repeat = null;
      } else
      {
        resumeAfter = j;
      }
      // previousBar advances only on written bars, and it starts at firstMeasure - 1. So starting
      // at bar 1 of a pickup score also rebases by row 0's filled duration.
      previousBar = j;
    }
    
    this.trackBuffer.append(" ");
    // After the last bar, note-offs close what is still sounding. With no right-stream symbol,
    // only the left is closed. When both are ScoreNote2, both are closed. When exactly one side is
    // a ScoreNote, the other side is closed.
    if (rightLast == null)
    {
      final StringBuilder event = this.encodeNote(leftLast, this.merger, 1, part);
      this.trackBuffer.append(event);
    } else
    {
      if (leftLast.getClass().equals(ScoreNote2.class)
            && rightLast.getClass().equals(ScoreNote2.class))
      {
        StringBuilder event = this.encodeNote(leftLast, this.merger, 1, part);
        this.trackBuffer.append(event);
        this.trackBuffer.append(" ");
        event = this.encodeNote(rightLast, this.merger, 2, part);
        this.trackBuffer.append(event);
      }
      
      if (leftLast.getClass().equals(ScoreNote.class)
            && !rightLast.getClass().equals(ScoreNote.class))
      {
        final StringBuilder event = this.encodeNote(rightLast, this.merger, 2, part);
        this.trackBuffer.append(event);
      }
      
      if (rightLast.getClass().equals(ScoreNote.class)
            && !leftLast.getClass().equals(ScoreNote.class))
      {
        final StringBuilder event = this.encodeNote(leftLast, this.merger, 1, part);
        this.trackBuffer.append(event);
      }
    }
    
    this.trackBuffer.append(" ");
    this.trackBuffer.append(" ");
    // End-of-track meta event ff 2f 00.
    this.trackBuffer.append(" 00 ff 2f 00");
    this.trackBuffer.append(" ");
    // Counts the tokens left after the same compactSpaces pass that writeTracks applies, one token
    // per byte, so the count gives the chunk's data length.
    final String[] eventList = compactSpaces(this.trackBuffer).split(" ");
    final int length = eventList.length;
    this.trackBuffer.insert(0, trackHeader(length));
  }
  
  /**
   * Returns a delta time followed by note-off events that close lastNote at the end of its bar,
   * and sets nsm.lastTime to that end. type 1 closes the left stream and its pending notes, and
   * type 2 the right. A ScoreNote yields an empty result. Any other symbol that is not a
   * ScoreNote2 yields only the encoded delta of 0.
   */
  private StringBuilder encodeNote(final ScoreSymbol lastNote,
                                   final NoteStreamMerger nsm, final int type, final int part) throws MidiException
  {
    // Null means the part has no symbol to close. The message comes from the app's string
    // resources.
    if (lastNote == null)
      throw new MidiException(this, this.score.activity.getResources().getString(R.string.error_no_rest));
    
    float endBarTime;
    // In the first measure of a pickup score, the bar end is the row's own stream duration.
    if (lastNote.measure.isFirst && this.score.hasPickup)
      endBarTime = lastNote.measure.filledDurations[part << 1];
    else
      endBarTime = this.barLength;
    
    float holdDuration = 0;
    final StringBuilder value = new StringBuilder();
    final MidiNoteWriter nw = new MidiNoteWriter(part);
    if (lastNote.getClass().equals(ScoreNote2.class))
    {
      if (((ScoreNote2)lastNote).tieState == 1)
      {
        // indexOf returns the first row equal to the note's measure.
        final int staffRowIndex = this.score.columns.indexOf(lastNote.measure);
        if (staffRowIndex == this.score.columns.size() - 1)
        {
          holdDuration = endBarTime - lastNote.start;
        } else
        {
          final StaffRow following = this.score.columns.get(staffRowIndex + 1);
          boolean empty = false;
          if (following.noteLists[part << 1].isEmpty()
                && following.noteLists[(part << 1) + 1].isEmpty())
            empty = true;
          
          if (!empty)
          {
            // Scans forward for the first row where this part has no notes. If there is none,
            // emptyRowIndex ends at the row count.
            int emptyRowIndex = staffRowIndex + 1;
            while (emptyRowIndex < this.score.columns.size())
            {
              final StaffRow currentRow = this.score.columns.get(emptyRowIndex);
              empty = false;
              if (currentRow.noteLists[part << 1].isEmpty()
                    && currentRow.noteLists[(part << 1) + 1].isEmpty())
                empty = true;
              
              if (empty)
                break;
              
              ++emptyRowIndex;
            }
            // The rest of this bar plus one full bar for each row strictly between this row and
            // the empty one. Example: endBarTime 4, start 1, row 2 and first empty row 5 give 3 +
            // 2 * 4 = 11.
            holdDuration = endBarTime - lastNote.start + (emptyRowIndex - 1 - staffRowIndex) * endBarTime;
          } else
          {
            holdDuration = endBarTime - lastNote.start;
          }
        }
      } else
      {
        // Other tie states end relative to the merger's current time.
        holdDuration = endBarTime - nsm.lastTime;
      }
    }
    // The delta comes first because every MIDI event is preceded by its delta time.
    value.append(NoteStreamMerger.encodeTime(holdDuration) + " ");
    if (lastNote.getClass().equals(ScoreNote2.class))
    {
      nw.encodeNoteOff((ScoreNote2)lastNote);
      value.append(nw.midiMessage);
      // Maps type to stream, 1 to left and 2 to right. Any other value adds no pending note-offs.
      int track;
      switch (type)
      {
      case 1:
        track = 0;
        break;
      case 2:
        track = 1;
        break;
      default:
        track = -1;
      }
      ScoreNote2[] held;
      if (track == 0)
        held = NoteStreamMerger.leftPending;
      else if (track == 1)
        held = NoteStreamMerger.rightPending;
      else
        held = null;
      if (held != null)
      {
        int i = 0;
        // Each pending note gets its own note-off with delta 00, so it ends together with
        // lastNote.
        while (i < held.length)
        {
          nw.encodeNoteOff(held[i]);
          value.append(" 00 " + nw.midiMessage);
          ++i;
        }
      }
    } else if (lastNote.getClass().equals(ScoreNote.class))
    {
      // A ScoreNote ends with no event, so even the delta written above is dropped.
      value.setLength(0);
    }
    // A second call with the same merger measures from this bar end. So when writeEvents closes
    // the right stream after the left one, a right note whose tieState is not 1 gets delta 0.
    nsm.lastTime = endBarTime;
    return value;
  }
  
  /**
   * Returns the track chunk id followed by the length as four big-endian bytes. The hex is
   * zero-padded to 8 digits, then spaces go in at 14, 17 and 20. Example: length 27 gives 0000001b
   * and then 00 00 00 1b.
   */
  private static StringBuilder trackHeader(final int length)
  {
    final StringBuilder header = new StringBuilder();
    header.append("4d 54 72 6b ");
    String lenHexString = Integer.toHexString(length);
    for (int zeros = 8 - lenHexString.length(), i = 0; i < zeros; ++i)
      lenHexString = "0" + lenHexString;
    header.append(lenHexString);
    header.insert(14, " ");
    header.insert(17, " ");
    header.insert(20, " ");
    return header;
  }
  
  /**
   * Replaces marker tokens with a space: a '*' run ending in a full-width colon, and a '#...#'
   * run. It then trims one space from each end and collapses any run of two or more whitespace
   * characters into one space.
   */
  private static String compactSpaces(final StringBuilder builder)
  {
    String compact = builder.toString().replaceAll("\\*\\S+：", " ").replaceAll("#\\S+#", " ");
    if (compact.startsWith(" "))
      compact = compact.substring(1);
    
    if (compact.endsWith(" "))
      compact = compact.substring(0, compact.length() - 1);
    
    compact = compact.replaceAll("\\s{2,}+", " ");
    
    return compact;
  }
  
  /**
   * Appends the header, the tempo track and each requested part's track to output. selectedPart -1
   * writes every part that is not hidden. Any other value writes only that part, and only if it is
   * not hidden.
   */
  final void writeTracks(final int firstMeasure, final int selectedPart) throws MidiException
  {
    // Header chunk with data length 6 and format 1, in which all tracks play together.
    this.output.append("4d 54 68 64 00 00 00 06 ");
    this.output.append("00 01 ");
    int firstTrack = 0;
    int lastTrack = -1;
    if (selectedPart == -1)
    {
      int invisiblePartCount = 0;
      for (int j = 0; j < this.score.staffHidden.length; ++j)
        if (this.score.staffHidden[j])
          ++invisiblePartCount;
      // One track per visible part plus the tempo track. A staffHidden entry of true marks a part
      // that is not written.
      final String trackCount = Integer.toHexString(this.partCount + 1 - invisiblePartCount);
      this.output.append("00 " + trackCount + " ");
    }
    
    if (selectedPart != -1)
      this.output.append("00 02 ");
    
    // The division field, 0x01e0, gives 480 ticks per quarter note.
    this.output.append("01 e0 ");
    
    final StringBuilder tempoTrack = new StringBuilder();
    tempoTrack.append("4d 54 72 6b ");
    // The fixed length 0x1b is 27 bytes: 8 for the name event, 8 for the time signature, 7 for the
    // tempo and 4 for end of track. Each event in this track must keep that size.
    tempoTrack.append("00 00 00 1b ");
    tempoTrack.append("00 ff 03 04 b1 ea cc e2 ");
    String denominatorPower = null;
    // The denominator is written as a power of two, so 1, 2, 4 and 8 map to 0..3. Other values
    // leave denominatorPower null.
    switch (this.score.beatUnit)
    {
      case 1:
        denominatorPower = "00";
        break;
      case 2:
        denominatorPower = "01";
        break;
      case 4:
        denominatorPower = "02";
        break;
      case 8:
        denominatorPower = "03";
        break;
      default:
        break;
    }
    // Time signature: numerator, denominator power, then 0x18 MIDI clocks per click and 8
    // thirty-second notes per quarter.
    tempoTrack.append("00 ff 58 04 " + Integer.toHexString(this.score.beats) + " " + denominatorPower + " 18 08 ");
    // Example: tempo 120 gives 500000 microseconds, hex 7a120, padded and split into 07 a1 20.
    final int microsPerQuarter = (int)(60.0f / this.score.tempo * 1000000.0f);
    final StringBuilder tempoHex = new StringBuilder();
    tempoHex.append(Integer.toHexString(microsPerQuarter));
    while (tempoHex.length() < 6)
      tempoHex.insert(0, "0");
    
    tempoHex.insert(2, " ");
    tempoHex.insert(5, " ");
    
    tempoTrack.append("00 ff 51 03 " + tempoHex.toString() + " ");
    tempoTrack.append("00 ff 2f 00 ");
    this.output.append(tempoTrack);
    
    // writeEvents walks repeats, so the pairs must be built first.
    this.buildRepeats();
    if (selectedPart == -1)
      lastTrack = this.partCount;
    if (selectedPart != -1)
    {
      firstTrack = selectedPart;
      lastTrack = firstTrack + 1;
    }
    for (int i = firstTrack; i < lastTrack; ++i)
    {
      if (!this.score.staffHidden[i])
      {
        this.writeEvents(i, firstMeasure);
        final String translated = compactSpaces(this.trackBuffer);
        this.output.append(translated);
        this.output.append(" ");
      }
    }
  }
  
  /**
   * Pairs repeat ends with starts as {end bar, start bar}; only bars holding notes count. barlineType
   * 2 marks an end, 1 a start after the bar, and 4 both. Each end takes the latest unused start
   * not after it, or bar 0 if none. Example: starts [0,3] and ends [5,8] give {5,3},{8,0}.
   */
  private void buildRepeats()
  {
    // Rebuilt on every call, so the pairs reflect the current rows.
    this.repeats = new ArrayList();
    final ArrayList repeatEnds = new ArrayList();
    final ArrayList repeatStarts = new ArrayList();
    if (this.score.startsWithRepeat)
      repeatStarts.add(0);
    
    this.barIterator = this.score.columns.iterator();
    while (this.barIterator.hasNext())
    {
      this.currentBar = (StaffRow)this.barIterator.next();
      boolean empty = true;
      int list = 0;
      while (list < this.currentBar.noteLists.length)
      {
        if (!this.currentBar.noteLists[list].isEmpty())
          empty = false;
        ++list;
      }
      if (!empty)
      {
        if (this.currentBar.barlineType == 2)
          repeatEnds.add(this.score.columns.indexOf(this.currentBar));
        
        if (this.currentBar.barlineType == 1)
          repeatStarts.add(this.score.columns.indexOf(this.currentBar) + 1);
        
        if (this.currentBar.barlineType == 4)
        {
          repeatEnds.add(this.score.columns.indexOf(this.currentBar));
          repeatStarts.add(this.score.columns.indexOf(this.currentBar) + 1);
        }
      }
    }
    for (int i = 0; i < repeatEnds.size(); ++i)
    {
      final int end = (Integer)repeatEnds.get(i);
      int[] pair = null;
      int startIndex = repeatStarts.size() - 1;
      while (startIndex >= 0)
      {
        if ((Integer)repeatStarts.get(startIndex) > end)
        {
          --startIndex;
        } else
        {
          // Removing the start keeps any later end from pairing with it again.
          pair = new int[] { (Integer)repeatEnds.get(i), (Integer)repeatStarts.remove(startIndex) };
          
          this.repeats.add(pair);
          break;
        }
      }
      if (pair == null)
      {
        pair = new int[] { (Integer)repeatEnds.get(i), 0 };
        this.repeats.add(pair);
      }
    }
  }
  
  /**
   * With on, walks the rows from last to first, adds spacers to empty second streams and records
   * which note lists were filled. With off, clears those recorded lists and zeroes their filled
   * durations. Since the records are never reset, an off call undoes every earlier on call. For
   * voice >= 0, only that part is filled, and only when its first stream has notes. voice -1 fills
   * every visible part's empty second stream.
   */
  public final void updateGaps(final boolean on, final int voice)
  {
    if (on)
      for (int i = this.score.columns.size() - 1; i >= 0; --i)
      {
        final StaffRow currentRow = this.score.columns.get(i);
        final ArrayList fills = new ArrayList();
        // Every row gets an entry even when nothing is filled, which keeps the indices and fills
        // lists aligned.
        this.layoutBarFills.add(fills);
        this.layoutBarIndices.add(i);
        
        if (voice >= 0)
          if (currentRow.noteLists[(voice << 1) + 1].isEmpty())
            if (!currentRow.noteLists[voice << 1].isEmpty())
            {
              fills.add((voice << 1) + 1);
              if (this.score.hasPickup && currentRow.isFirst)
              {
                // pickupLength is used when positive; otherwise measureLength.
                final float left = (this.score.pickupLength <= 0)
                    ? this.score.measureLength : this.score.pickupLength;
                final float right = (this.score.pickupLength <= 0)
                    ? this.score.measureLength : this.score.pickupLength;
                // Start times are recomputed only after the spacers are in place.
                currentRow.addSpacers((voice << 1) + 1, left, right);
                currentRow.updateStartTimes((voice << 1) + 1);
              } else
              {
                currentRow.addSpacers((voice << 1) + 1,
                                      this.score.measureLength, this.score.measureLength);
                currentRow.updateStartTimes((voice << 1) + 1);
              }
            }
        if (voice == -1)
          for (int j = 0; j < this.score.voiceCount; ++j)
            if (!this.score.staffHidden[j])
              if (currentRow.noteLists[(j << 1) + 1].isEmpty())
              {
                fills.add((j << 1) + 1);
                if (this.score.hasPickup && currentRow.isFirst)
                {
                  final float left = (this.score.pickupLength <= 0)
                      ? this.score.measureLength : this.score.pickupLength;
                  final float right = (this.score.pickupLength <= 0)
                      ? this.score.measureLength : this.score.pickupLength;
                  currentRow.addSpacers((j << 1) + 1, left, right);
                  currentRow.updateStartTimes((j << 1) + 1);
                } else
                {
                  currentRow.addSpacers((j << 1) + 1,
                                        this.score.measureLength, this.score.measureLength);
                  currentRow.updateStartTimes((j << 1) + 1);
                }
              }
      }
    else
      for (int i = 0; i < this.layoutBarIndices.size(); ++i)
      {
        final ArrayList fills = (ArrayList)this.layoutBarFills.get(i);
        final int barIndex = (Integer)this.layoutBarIndices.get(i);
        for (int j = 0; j < fills.size(); ++j)
        {
          final int noteListIndex = (Integer)fills.get(j);
          // Clearing the whole list is correct because it was empty before the fill.
          this.score.columns.get(barIndex).noteLists[noteListIndex].clear();
          this.score.columns.get(barIndex).filledDurations[noteListIndex] = 0.0f;
        }
      }
  }
}
