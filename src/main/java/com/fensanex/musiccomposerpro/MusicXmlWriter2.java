/*
 * Builds a MusicXML 3.0 partwise document in xml, then saves it. buildDocument groups consecutive
 * staff rows into parts and writes the identification section. It then writes a part list that
 * brackets runs of parts whose instrument staff type is not 3. It then writes one part per group,
 * with measures from a MusicXmlWriter over that group's row range. saveDocument writes the text to
 * app storage and records title, save time and hidden flags in three preference files keyed by
 * file name. saveToPath writes the text to a given path. buildDocument must run first, since both
 * save methods only read xml.
 */
package com.fensanex.musiccomposerpro;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public final class MusicXmlWriter2
{
  /**
   * Appended to by buildDocument and read by both save methods.
   */
  private StringBuilder xml;
  private int partCount;
  /**
   * One instrument code (Byte) per part, in part order.
   */
  private ArrayList instruments;
  /**
   * Row count (Byte) per part, parallel to instruments. These are summed to find each part's first
   * row.
   */
  private ArrayList partLengths;
  private ScoreTouchHandler score;
  private MusicXmlWriter partWriter;
  
  public MusicXmlWriter2(final ScoreTouchHandler touchHandler)
  {
    this.partLengths = new ArrayList();
    this.score = touchHandler;
    this.xml = new StringBuilder();
    this.instruments = new ArrayList();
  }
  
  /**
   * Assigns a code to each part: 1 opens a bracket group, 2 is inside one, 3 closes it and 0 is
   * ungrouped. A type-3 part gets 0 and breaks groups, while any run of two or more other parts is
   * bracketed. Example: types [a, b, 3, c, d, e] give [1, 3, 0, 1, 2, 3]. Reads the partCount
   * field, which buildDocument sets first.
   */
  private int[] computePartGroups(final ArrayList instruments)
  {
    final int[] partGroups = new int[partCount];
    if (instruments.size() != 1)
    {
      if (NoteResources.instrumentStaffTypes[(Byte)instruments.get(0)] == 3)
        partGroups[0] = 0;
      else
        if (NoteResources.instrumentStaffTypes[(Byte)instruments.get(1)] == 3)
          partGroups[0] = 0;
        else
          partGroups[0] = 1;
    } else
    {
      partGroups[0] = 0;
    }
    for (int i = 1; i < instruments.size() - 1; ++i)
    {
      if (NoteResources.instrumentStaffTypes[(Byte)instruments.get(i)] == 3)
        partGroups[i] = 0;
      else if (NoteResources.instrumentStaffTypes[(Byte)instruments.get(i - 1)]
          == 3)
        if (NoteResources.instrumentStaffTypes[(Byte)instruments.get(i + 1)] == 3)
          partGroups[i] = 0;
        else
          partGroups[i] = 1;
      else if (NoteResources.instrumentStaffTypes[(Byte)instruments.get(i + 1)]
          == 3)
        partGroups[i] = 3;
      else
        partGroups[i] = 2;
    }
    if (partCount > 1)
    {
      if (NoteResources.instrumentStaffTypes[(Byte)instruments.get(instruments.size() - 1)]
          == 3)
        partGroups[partGroups.length - 1] = 0;
      else if (NoteResources.instrumentStaffTypes[(Byte)instruments.get(instruments.size() - 2)]
          == 3)
        partGroups[partGroups.length - 1] = 0;
      else
        partGroups[partGroups.length - 1] = 3;
    }
    return partGroups;
  }
  
  public final void buildDocument()
  {
    int rowInstrument = 0;
    int rowVoice = 0;
    final byte[] instrumentCodes = score.staffInstruments;
    final byte[] voice = score.staffClefs;
    byte currentVoice = -1;
    byte currentInstrument = -1;
    // A row starts a new part when its instrument differs or its clef equals the current part's
    // first clef. Example: rows (piano, clef 1), (piano, clef 2), (violin, clef 1) give two parts,
    // piano and violin.
    for (int i = 0; i < instrumentCodes.length; ++i)
    {
      if (instrumentCodes[i] != currentInstrument)
      {
        instruments.add(instrumentCodes[i]);
        currentVoice = voice[i];
        currentInstrument = instrumentCodes[i];
      } else if (voice[i] == currentVoice)
      {
        instruments.add(instrumentCodes[i]);
        currentVoice = voice[i];
        currentInstrument = instrumentCodes[i];
      }
    }
    partCount = instruments.size();
    currentInstrument = instrumentCodes[0];
    currentVoice = voice[0];
    int count = 0;
    int i;
    // Counts the rows of each part using the same grouping; the example gives [2,1]. Needs at
    // least one row because instrumentCodes[0] is read.
    for (i = 0; i < instrumentCodes.length; ++i)
    {
      rowInstrument = instrumentCodes[i];
      rowVoice = voice[i];
      if (rowInstrument == currentInstrument)
      {
        if (rowVoice != currentVoice)
        {
          ++count;
          count = (byte)count;
          if (i == instrumentCodes.length - 1)
          {
            partLengths.add((byte)count);
            break;
          }
          continue;
        }
        if (i == 0)
        {
          ++count;
          count = (byte)count;
          if (i == instrumentCodes.length - 1)
          {
            partLengths.add((byte)count);
            break;
          }
          continue;
        }
        // Same instrument with a clef equal to the part's first clef closes the previous part.
        partLengths.add((byte)count);
        if (i == instrumentCodes.length - 1)
        {
          partLengths.add((byte)1);
          break;
        }
      }
      else
      {
        partLengths.add((byte)count);
        if (i == instrumentCodes.length - 1)
        {
          partLengths.add((byte)1);
          break;
        }
      }
      // The current row starts the next part with count 1.
      count = 1;
      currentVoice = (byte)rowVoice;
      currentInstrument = (byte)rowInstrument;
    }
    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    xml.append("<!DOCTYPE score-partwise PUBLIC \"-//Recordare//DTD MusicXML 3.0 Partwise//EN\" \"http://www.musicxml.org/dtds/partwise.dtd\">");
    xml.append("<score-partwise version=\"3.0\">");
    final StringBuilder elements = new StringBuilder();
    if (!score.songTitle.equals(""))
      elements.append("<movement-title>" + escapeXml(score.songTitle) + "</movement-title>");

    elements.append("<identification>");
    if (!score.composerName.equals(""))
      elements.append("<creator type=\"composer\">" + escapeXml(score.composerName) + "</creator>");
    if (!score.copyright.equals(""))
      elements.append("<rights>" + escapeXml(score.copyright) + "</rights>");
    elements.append("<encoding>");
    elements.append("<software>" + score.activity.getResources().getString(R.string.app_name) + "</software>");
    elements.append("</encoding>");
    elements.append("</identification>");
    xml.append(elements);

    final int[] partGroups = computePartGroups(instruments);
    
    xml.append("<part-list>");
    // j numbers the part groups and advances after each stop, so groups get 1, 2 and onward in
    // order.
    int j = 1;
    for (i = 0; i < partCount; ++i)
    {
      if (partGroups[i] == 1)
      {
        xml.append("<part-group number=\"" + j + "\" type=\"start\">");
        xml.append("<group-symbol default-x=\"-6\">bracket</group-symbol>");
        xml.append("<group-barline>no</group-barline>");
        xml.append("</part-group>");
      }
      final StringBuilder props = new StringBuilder();
      props.append("<score-part id=\"P" + (i + 1) + "\">");
      props.append("<part-name>" + NoteResources.instrumentNames[(Byte)instruments.get(i)] + "</part-name>");
      props.append("<score-instrument id=\"P" + (i + 1) + "-I3\">");
      props.append("<instrument-name>" + NoteResources.instrumentNames[(Byte)instruments.get(i)] + "</instrument-name>");
      props.append("</score-instrument>");
      props.append("<midi-instrument id=\"P" + (i + 1) + "-I3\">");
      // Parts 0 to 8 get channels 1 to 9. Later parts skip channel 10, so part 9 gets 11.
      if (i <= 8)
        props.append("<midi-channel>" + (i + 1) + "</midi-channel>");
      else
        props.append("<midi-channel>" + (i + 1 + 1) + "</midi-channel>");

      // MusicXML programs count from 1, while the instrument code counts from 0.
      props.append("<midi-program>" + ((Byte)instruments.get(i) + 1) + "</midi-program>");
      props.append("<volume>80</volume>");
      props.append("<pan>0</pan>");
      props.append("</midi-instrument>");
      props.append("</score-part>");
      xml.append(props.toString());

      if (partGroups[i] == 3)
      {
        xml.append("<part-group number=\"" + j + "\" type=\"stop\"/>");
        ++j;
      }
    }
    xml.append("</part-list>");
    xml.append("<!--=========================================================-->");
    
    int start;
    int end;
    for (i = 0; i < partCount; ++i)
    {
      xml.append("<part id=\"P" + (i + 1) + "\">");
      start = 0;
      // start is the sum of the earlier part lengths, and end is inclusive. Example: lengths [2,1]
      // give rows 0 to 1 and rows 2 to 2.
      for (j = 0; j < i; ++j)
        start += (Byte)partLengths.get(j);
      
      end = (Byte)partLengths.get(i) + start - 1;
      // A fresh MusicXmlWriter for each part, set up with that part's row range before
      // writeMeasures. Its xml is placed inside the part element.
      partWriter = new MusicXmlWriter();
      partWriter.setup(start, end, score);
      partWriter.writeMeasures();
      xml.append(partWriter.xml.toString());

      xml.append("</part>");
      xml.append("<!--=========================================================-->");
    }
    
    xml.append("</score-partwise>");
  }
  
  /**
   * Drops this exact single-quoted declaration wherever it appears. The double-quoted declaration
   * at the top does not match and is kept.
   */
  private static String stripXmlDeclaration(final String value)
  {
    return value.replace("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>", "");
  }
  
  /**
   * & is replaced first so the entities added after it are not escaped again.
   */
  private static String escapeXml(final String value)
  {
    return value.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\'", "&apos;")
        .replace("\"", "&quot;");
  }
  
  public final void saveDocument() throws IOException
  {
    final String documentText = stripXmlDeclaration(xml.toString());
    final byte[] buffer = documentText.getBytes();
    
    String filename;
    // The first save names the file by the current time in milliseconds and stores that name in
    // the score, so later saves overwrite the same file.
    if (score.fileName == null)
    {
      filename = String.valueOf(System.currentTimeMillis()) + ".xml";
      score.fileName = filename;
    }
    else
    {
      filename = score.fileName;
    }
    // A write failure reaches the caller before the preferences below record the file.
    final FileOutputStream fos = score.activity.openFileOutput(filename, Context.MODE_PRIVATE);
    try
    {
      fos.write(buffer);
    } finally
    {
      fos.close();
    }
    
    SharedPreferences sp = score.activity.getSharedPreferences("xmlFiles", SettingsActivity.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    // An empty title is stored as Untitled.
    final String title = score.songTitle.equals("") ? "Untitled" : score.songTitle;
    editor.putString(filename, title);
    editor.commit();
    
    final Calendar calendar = Calendar.getInstance();
    // Calendar.MONTH counts from 0, hence the + 1. No field is zero-padded, and a space follows
    // the seconds.
    final String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
    final String month = String.valueOf(calendar.get(Calendar.MONTH) + 1);
    final String year = String.valueOf(calendar.get(Calendar.YEAR));
    final String hour = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
    final String minute = String.valueOf(calendar.get(Calendar.MINUTE));
    final String second = String.valueOf(calendar.get(Calendar.SECOND));
    
    sp = score.activity.getSharedPreferences("xmlFilesTime", SettingsActivity.MODE_PRIVATE);
    editor = sp.edit();
    String updateTime = year + "-" + month + "-" + day + " "
        + hour + ":" + minute + ":" + second + " ";
    editor.putString(filename, updateTime);
    editor.commit();
    
    // updateTime is reused here to build the hidden-part flags.
    updateTime = "";
    // One character per part, "1" where staffHidden is set. Example: [false, true] gives "01".
    for (int i = 0; i < score.staffHidden.length; ++i)
      if (score.staffHidden[i])
        updateTime = updateTime + "1";
      else
        updateTime = updateTime + "0";

    sp = score.activity.getSharedPreferences("xmlFilesIsMute", SettingsActivity.MODE_PRIVATE);
    editor = sp.edit();
    editor.putString(filename, updateTime);
    editor.commit();
  }
  
  /**
   * Writes the same text to a file path. Any IOException, from opening or from writing, is printed
   * and not passed on, so the caller sees no failure.
   */
  public final void saveToPath(final String path)
  {
    final String documentText = stripXmlDeclaration(xml.toString());
    final byte[] buffer = documentText.getBytes();
    
    try
    {
      final FileOutputStream fos = new FileOutputStream(path);
      try
      {
        fos.write(buffer);
      } finally
      {
        fos.close();
      }
    } catch (final IOException e)
    {
      e.printStackTrace();
    }
  }
}
