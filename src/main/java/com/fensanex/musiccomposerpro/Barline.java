/*
 * Builds the XML text for one barline from three fields set elsewhere. It writes location from
 * leftSide, then optional bar-style, ending and repeat children, in that order. Each toXml call
 * returns a whole document with its own UTF-8 declaration, and serializer exceptions come back
 * wrapped in RuntimeException.
 */
package com.fensanex.musiccomposerpro;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public final class Barline {
    byte barStyle;
    byte ending;
    boolean leftSide;

    public final String toXml() {
	XmlSerializer xs = Xml.newSerializer();
	StringWriter sw = new StringWriter();
	String output;
	try {
	    xs.setOutput(sw);
	    xs.startDocument("UTF-8", true);
	    xs.startTag("", "barline");
	    if (leftSide)
		xs.attribute("", "location", "left");
	    else
		xs.attribute("", "location", "right");
	    // Style 1 writes heavy-light and styles 2 and 3 write light-heavy. Style 0 omits the
	    // element, and any other value leaves it empty.
	    if (barStyle != 0) {
		xs.startTag("", "bar-style");
		switch (barStyle) {
		case 1:
		    xs.text("heavy-light");
		    break;
		case 2:
		    xs.text("light-heavy");
		    break;
		case 3:
		    xs.text("light-heavy");
		    break;
		}
		xs.endTag("", "bar-style");
	    }
	    // Codes 11 and 21 start ending 1 or 2 with placement attributes, and 12 and 22 stop them.
	    // Other nonzero codes give a bare ending element.
	    if (ending != 0) {
		xs.startTag("", "ending");
		switch (ending) {
		case 11:
		    xs.attribute("", "default-y", String.valueOf(20f));
		    xs.attribute("", "end-length", String.valueOf(10f));
		    xs.attribute("", "number", "1");
		    xs.attribute("", "type", "start");
		    break;
		case 12:
		    xs.attribute("", "number", "1");
		    xs.attribute("", "type", "stop");
		    break;
		case 21:
		    xs.attribute("", "default-y", String.valueOf(20f));
		    xs.attribute("", "end-length", String.valueOf(10f));
		    xs.attribute("", "number", "2");
		    xs.attribute("", "type", "start");
		    break;
		case 22:
		    xs.attribute("", "number", "2");
		    xs.attribute("", "type", "stop");
		    break;
		}
		xs.endTag("", "ending");
	    }
	    // Only styles 1 and 2 add a repeat, forward and backward, so style 3 differs from style 2
	    // only here.
	    if (barStyle == 1 | barStyle == 2) {
		xs.startTag("", "repeat");
		switch (barStyle) {
		case 1:
		    xs.attribute("", "direction", "forward");
		    break;
		case 2:
		    xs.attribute("", "direction", "backward");
		    break;
		}
		xs.endTag("", "repeat");
	    }
	    xs.endTag("", "barline");
	    xs.endDocument();
	    output = sw.toString();
	} catch (Exception e) {
	    throw new RuntimeException(e);
	}
	return output;
    }
}
