/*
 * Turns a dynamic mark, or one end of a wedge, into a standalone MusicXML direction fragment. The
 * caller sets one of setDynamic or setWedge, then calls computeOffset with the row, then toXml.
 * toXml writes the offset and staff fields that computeOffset left behind. Called first on a fresh
 * instance, toXml therefore writes an offset of 0 and no staff element. When both a marking and a
 * wedge are set, the marking wins in both methods.
 */
package com.fensanex.musiccomposerpro;

import android.util.Xml;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.ListIterator;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes one MusicXML direction element for MusicXmlExporter: a dynamic mark, or the start or stop
 * of a wedge. The direction goes just before the note it attaches to, and its offset measures
 * from that note's start, which is how MusicXmlReader reads it back.
 */
final class DynamicsWriter
{
	/**
	 * The note list holding the note this direction goes before, and that note's position in it.
	 * computeOffset sets both.
	 */
	LinkedList notes;
	/**
	 * Stays -1 when the list holds no head to attach to; offset then keeps whatever value it had
	 * before.
	 */
	int index;

	/**
	 * Checked first by computeOffset and toXml, so a non-null marking hides any wedge that is also
	 * set.
	 */
	private ComposerNote marking;
	private SlurRenderer spanner;
	/**
	 * "F" writes the wedge's start (anchors[0]), "S" its stop (anchors[1]).
	 */
	private String end;

	private float offset;
	private boolean hasStaff;
	/**
	 * Copied from row.score.staffClefs for the mark's staff and written as the text of the staff
	 * element.
	 */
	private byte staff;

	final void setWedge(SlurRenderer spanner, String end)
	{
		this.spanner = spanner;
		this.end = end;
	}

	final void setDynamic(ComposerNote marking)
	{
		this.marking = marking;
	}

	/**
	 * Attaches to the first list of the mark's staff in this row: to the last head (getChordState() of
	 * 0 or more) whose x is not right of the mark, or to the first head when every head is. The
	 * offset is the inverse of ComposerNote.updatePosition: x 55 on a note at x 50 with offsetX 20
	 * and duration 4 gives 1 beat, 8 divisions at scale factor 8.
	 */
	final void computeOffset(StaffRow row, MusicXmlExporter exporter)
	{
		int staffIndex;
		float position;
		if (marking != null)
		{
			staffIndex = marking.trackIndex;
			position = marking.x;
		} else
		{
			staffIndex = spanner.voice;
			if (end.equals("F"))
				position = spanner.startOffset;
			else
				position = spanner.endOffset;
		}
		// The list index is the staff index doubled, so staff 2 reads list 4; the odd lists are
		// never read here.
		notes = row.noteLists[staffIndex << 1];
		index = -1;
		ScoreSymbol anchor = null;
		for (ListIterator iterator = notes.listIterator(); iterator.hasNext();)
		{
			ScoreSymbol note = (ScoreSymbol)iterator.next();
			// chord members share their head's place
			if (note.getChordState() < 0)
				continue;
			// The first head is always taken, so a mark left of every head still gets an anchor,
			// with a negative offset. Later heads replace the anchor only while they are not right
			// of the mark.
			if (anchor != null && note.x > position)
				break;
			anchor = note;
			index = iterator.previousIndex();
		}
		if (anchor != null)
			offset = (position - anchor.x) / anchor.offsetX * anchor.duration * exporter.scaleFactor;
		// The staff element is written as for the notes: only on parts of kind 3.
		hasStaff = NoteResources.instrumentStaffTypes[row.score.staffInstruments[staffIndex]] == 3;
		staff = row.score.staffClefs[staffIndex];
	}

	/**
	 * Dynamic types 1 to 8 are mf, f, ff, fff, mp, p, pp and ppp. Wedge direction 1 is a
	 * crescendo and 2 a diminuendo. Like Barline.toXml, the text starts with an XML declaration.
	 */
	final String toXml()
	{
		XmlSerializer xs = Xml.newSerializer();
		StringWriter sw = new StringWriter();
		try
		{
			xs.setOutput(sw);
			// The true flag writes standalone="yes" into the declaration that starts the fragment.
			xs.startDocument("UTF-8", true);
			xs.startTag("", "direction");
			xs.startTag("", "direction-type");
			if (marking != null)
			{
				xs.startTag("", "dynamics");
				// MusicXmlReader reads default-y back into scoreY.
				xs.attribute("", "default-y", String.valueOf(marking.scoreY));
				String mark = null;
				// Types outside 1 to 8 leave mark null and write an empty dynamics element.
				switch (marking.type)
				{
				case 1:
					mark = "mf";
					break;
				case 2:
					mark = "f";
					break;
				case 3:
					mark = "ff";
					break;
				case 4:
					mark = "fff";
					break;
				case 5:
					mark = "mp";
					break;
				case 6:
					mark = "p";
					break;
				case 7:
					mark = "pp";
					break;
				case 8:
					mark = "ppp";
					break;
				}
				if (mark != null)
				{
					xs.startTag("", mark);
					xs.endTag("", mark);
				}
				xs.endTag("", "dynamics");
			} else
			{
				xs.startTag("", "wedge");
				// The stop end ignores the direction; every direction other than 2 starts a
				// crescendo.
				if (end.equals("S"))
					xs.attribute("", "type", "stop");
				else if (spanner.direction == 2)
					xs.attribute("", "type", "diminuendo");
				else
					xs.attribute("", "type", "crescendo");
				xs.endTag("", "wedge");
			}
			xs.endTag("", "direction-type");
			xs.startTag("", "offset");
			// String.valueOf on a float always writes a decimal point, e.g. 8.0 or -8.0.
			xs.text(String.valueOf(offset));
			xs.endTag("", "offset");
			if (hasStaff)
			{
				xs.startTag("", "staff");
				xs.text(String.valueOf(staff));
				xs.endTag("", "staff");
			}
			xs.endTag("", "direction");
			xs.endDocument();
		} catch (Exception e)
		{
			// The serializer's checked exceptions, such as IOException, escape unchecked, so
			// callers need no try block.
			throw new RuntimeException(e);
		}
		return sw.toString();
	}
}
