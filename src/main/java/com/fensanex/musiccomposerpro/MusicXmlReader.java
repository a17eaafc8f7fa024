/*
 * Turns a MusicXML score-partwise document, read from a file path or a content URI, into the
 * ScoreTouchHandler model. It first reads the staff layout, instruments, clefs, keys and time
 * signature, then builds one StaffRow per measure holding notes, rests, grace notes, chords,
 * tuplets, slurs, ties, dynamics and wedges. parse drives everything, and countStaves must run
 * first because every later routine indexes staffCounts, partIndices, hasClefStaff and
 * defaultStaves. Fields such as measureElement, the grace buffer, the chord counters and the open
 * tie and tuplet lists carry context from note to note, so notes must be read in document order.
 * Problems that do not stop the import collect once each in the static warnings list.
 */
package com.fensanex.musiccomposerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One instance reads one file. The constructor stores the source and replaces the shared warnings
 * list, and parse is then called once. Lists such as skippedParts, tuplets and tupletNotes are
 * created with the instance and never cleared, so a second parse on the same instance would add to
 * them.
 */
public final class MusicXmlReader {
    /**
     * A file-system path when isUri is false, otherwise a URI string opened through the content
     * resolver. initMuteFlags also treats it as a path to decide whether the file lies in the
     * app's files directory.
     */
    private String source;
    /**
     * Receives every parsed value and supplies the activity used for string resources, the files
     * directory, the content resolver and shared preferences.
     */
    private ScoreTouchHandler score;

    private boolean isUri;

    /**
     * Readable failure text, set only when parse returns RDSTATUS_IOEXCEPTION or
     * RDSTATUS_SCOREEXCEPTION. It is left untouched on success, on warnings and on
     * parser-configuration failures.
     */
    public String errorMessage;
    private int measureCount = 0;
    private Element root;
    /**
     * The same list object as score.columns, aliased in initMuteFlags. Index i holds the StaffRow
     * of measure i. It is created while the first selected part is read and is reused by every
     * later part.
     */
    private ArrayList measures;
    /**
     * One list per selected part holding both slurs (kind 1) and ties (kind 2), open or closed. It
     * is kept across measures so that a tie or slur can start in one measure and end in a later
     * one.
     */
    private ArrayList[] tieLists;
    /**
     * Shared with score.wedgeLists and indexed by global staff line. It holds SlurRenderer wedges,
     * whose hasStop flag tells whether a stop has been matched yet.
     */
    private LinkedList[] wedgeLists;
    /**
     * tuplets and tupletNotes are parallel lists. Entry k of tuplets is the BeamRenderer opened by
     * the k-th tuplet start. Entry k of tupletNotes collects every note with time-modification
     * read while that renderer was the newest. linkTuplets joins the two at the end.
     */
    private ArrayList tuplets = new ArrayList();
    private ArrayList tupletNotes = new ArrayList();
    /**
     * Sized from the first selected part's measure count. Per measure, index 0 is the left-side
     * repeat (1 forward, 2 backward), index 1 the right-side barline code and index 2 the ending
     * number, 1 or 2.
     */
    private byte[][] barlineFlags = null;//{line,side,repeat}
    /**
     * measureNodes, measureElement and currentMeasure describe the measure being read. loadMeasure
     * sets the last two, and readNotes, readDirections and sumTimeShifts read them, so loadMeasure
     * must be called first for each measure.
     */
    private NodeList measureNodes;
    private Element measureElement;
    private StaffRow currentMeasure;
    /**
     * Maps a selected part's position (0 to staffCounts.length - 1) to its index among all
     * score-part elements. The same index is used on the part elements, since skipped parts still
     * occupy their slots there.
     */
    private int[] partIndices;
    /**
     * Indexes of score-part elements excluded by countStaves. It holds boxed Integers, and
     * contains(i) autoboxes i, so the test compares by value.
     */
    private ArrayList skippedParts = new ArrayList();
    /**
     * Staves per selected part, taken from a staves element or inferred from the instrument.
     * Summing the counts of earlier parts gives a part's first global staff line, and each line
     * owns noteLists slots line * 2 and line * 2 + 1.
     */
    private int[] staffCounts;
    /**
     * hasClefStaff is set only for parts whose two staves were inferred from the instrument.
     * defaultStaves then gives the 1-based staff used by notes and directions that carry no staff
     * element, chosen from the part's first clef sign.
     */
    private boolean[] hasClefStaff;
    private byte[] defaultStaves;
    /**
     * Buffer of pending grace notes with two slots. Slot 0 is used when the first grace steals
     * time from the previous note, slot 1 otherwise. It is null when nothing is pending;
     * flushGraceNotes attaches it to a note and resets it to null.
     */
    private NoteItem[] graceNotes = null;
    /**
     * The most recent rest, ornamented note or non-tail pitched note. Grace notes that steal time
     * from the previous note attach to it.
     */
    private ScoreSymbol lastNote = null;
    /**
     * Whether the latest grace note carried steal-time-previous. It persists across notes and
     * measures and decides which way flushGraceNotes attaches the buffer.
     */
    private boolean stealPreviousTime = false;
    /**
     * Static, so it is shared by all instances, and the constructor replaces it. Each warning text
     * is added only once, checked with contains before adding.
     */
    public static LinkedList warnings;

    /**
     * Set by readPitchedNote when a chord head is read. chordRemaining counts the tails still to
     * come. readNotes copies chordStaff and chordVoice onto each tail and resets both to 0 after
     * the last tail.
     */
    private byte chordStaff = 0;
    private byte chordVoice = 0;
    private int chordRemaining = 0;


    /**
     * Reads the whole score and returns an RDSTATUS code: SUCCESS when no warning was raised,
     * WARNINGS otherwise. I/O failures, parser-configuration failures and ScoreException map to
     * their own codes. SAXException from malformed XML is declared rather than caught. Unchecked
     * exceptions, such as NumberFormatException from bad numeric text or NullPointerException from
     * a missing required element, also reach the caller.
     */
    public final int parse() throws SAXException {
        try {
            Document document;
            {
                // The stream is closed in the finally block whether DOM parsing succeeds or
                // throws, so nothing stays open once the Document exists.
                InputStream inputStream;
                if (!isUri)
                    inputStream = new FileInputStream(source);
                else
                    inputStream = score.activity.getContentResolver().openInputStream(Uri.parse(source));

                try {
                    DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    document = docBuilder.parse(inputStream);
                } finally {
                    inputStream.close();
                }
            }

            {
                // Any root type other than score-partwise, for example a score-timewise file,
                // raises ScoreException and ends in RDSTATUS_SCOREEXCEPTION before any staff or
                // note is read.
                DocumentType doctype = document.getDoctype();
                // A file without a DOCTYPE is told by its root element.
                if (!(doctype == null ? document.getDocumentElement().getTagName() : doctype.getName()).equals("score-partwise")) {
                    throw new ScoreException(this, score.activity.getResources().getString(R.string.typeErrorException));
                } else if (doctype != null) {
                    String publicId = doctype.getPublicId();
                    String systemId = doctype.getSystemId();
                }
            }
            root = document.getDocumentElement();
            // countStaves fills staffCounts, partIndices, hasClefStaff and defaultStaves and
            // returns the total staff count. rowCount is twice that because each staff has two
            // voice layers. A single piano part with two staves therefore has voiceCount 2 and
            // rowCount 4, using noteLists slots 0 to 3.
            int staffCount = countStaves(root);
            score.voiceCount = staffCount;
            score.rowCount = staffCount << 1;

            // readPartAttributes sizes staffInstruments from the voiceCount set just above and
            // indexes partIndices, so it must follow countStaves and that assignment.
            this.readPartAttributes(staffCount);
            this.readMetadata();
            // initLayout gets the slot count (two per staff) and the staff count. It must come
            // before initMuteFlags, which takes wedgeLists from the score, and before any measure
            // is read.
            score.initLayout(staffCount << 1 , staffCount);
            initMuteFlags();

            // Collects the part elements in document order, leaving out skipped indexes and
            // stopping after MAXPARTS selected parts, so selectedParts lines up with staffCounts.
            // Example: three parts with part 1 skipped give selectedParts = {part 0, part 2}.
            NodeList parts = root.getElementsByTagName("part");
            Node[] selectedParts = new Node[staffCounts.length];
            for (int i = 0, j = 0; i < parts.getLength() && j < MAXPARTS; i++)
                if (!skippedParts.contains(i))
                    selectedParts[j++] = parts.item(i);


            // Only the first selected part creates StaffRow objects and reads barlines. Later
            // parts look up the same StaffRow by index, so every later part must have at least as
            // many measures as the first.
            boolean isFirst = true; // 只用来在第一遍扫描时初始化measures

            for (int partIndex = 0; partIndex < selectedParts.length; partIndex++) {
                measureCount = 0;
                measureNodes = ((Element) selectedParts[partIndex]).getElementsByTagName("measure");

                if (isFirst) {
                    // barlineFlags is sized from the first part only, and repeats and endings are
                    // read from that part alone.
                    barlineFlags = new byte[measureNodes.getLength()][3];
                }
                // For each measure, loadMeasure sets measureElement and currentMeasure and
                // readNotes places the notes. readDirections runs after readNotes because its
                // voice-3 routing tests whether a note slot is empty.
                for (int measureIndex = 0; measureIndex < measureNodes.getLength(); measureIndex++) {
                    measureCount++;

                    if (isFirst) {
                        loadMeasure(measureIndex, true);
                    } else {
                        loadMeasure(measureIndex, false);
                    }

                    readNotes(partIndex,
                            currentMeasure);
                    readDirections(partIndex,
                            currentMeasure);

                    if (isFirst) {
                        // The StaffRow enters the shared list only on the first pass. Later parts
                        // add their notes to it through the index lookup in loadMeasure.
                        measures.add(currentMeasure);
                    }
                    if (isFirst) {

                        // Barline decoding depends on how many barline elements the measure holds.
                        // None clears the flags. One is read for its ending, repeat direction and
                        // location. With two, only the first is read. Three or more leave the
                        // flags at their default of 0.
                        NodeList barlineNodes = measureElement.getElementsByTagName("barline");
                        if (barlineNodes.getLength() == 0) {
                            barlineFlags[measureIndex][0] = 0;
                            barlineFlags[measureIndex][1] = 0;
                            barlineFlags[measureIndex][2] = 0;
                        }

                        if (barlineNodes.getLength() == 1) {//一个barline
                            Element barline = (Element) barlineNodes.item(0);
                            // A missing location attribute is treated like left, since only the
                            // exact value right selects index 1. Example: a barline with a
                            // backward repeat and no location sets index 0 to 2.
                            String location = barline.getAttribute("location");
                            NodeList endings = barline.getElementsByTagName("ending");
                            NodeList repeats = barline.getElementsByTagName("repeat");
                            if (endings.getLength() != 0) {
                                // Only ending numbers 1 and 2 are recorded, and any other number
                                // leaves index 2 at 0. Text that is not a plain integer throws
                                // NumberFormatException.
                                int endingNumber = Integer.parseInt(((Element) endings.item(0)).getAttribute("number"));
                                if (endingNumber == 1) {
                                    barlineFlags[measureIndex][2] = 1;
                                }
                                if (endingNumber == 2) {
                                    barlineFlags[measureIndex][2] = 2;
                                }
                            }
                            if (repeats.getLength() != 0) {
                                Element repeat = (Element) repeats.item(0);
                                if (repeat.getAttribute("direction").equals("backward")) {
                                    if (location.equals("right")) {
                                        barlineFlags[measureIndex][1] = 2;
                                    } else {
                                        barlineFlags[measureIndex][0] = 2;//line==0
                                    }
                                }
                                if (repeat.getAttribute("direction").equals("forward")) {
                                    if (location.equals("right")) {
                                        barlineFlags[measureIndex][1] = 1;
                                    } else {
                                        barlineFlags[measureIndex][0] = 1;//line==0
                                    }
                                }
                            }
                            {
                                // A light-heavy bar-style on the last measure sets right code 3,
                                // but only when no repeat has already set the right side.
                                if ((measureIndex == measureNodes.getLength() - 1) & (barlineFlags[measureIndex][1] == 0)) {
                                    if ((barline.getElementsByTagName("bar-style").getLength() != 0) && ((Element) (barline.getElementsByTagName("bar-style").item(0))).getTextContent().equals("light-heavy")) {
                                        barlineFlags[measureIndex][1] = 3;
                                    }
                                }
                            }
                        }
                        // With two barlines only the first is examined. Ending 1 gives right code
                        // 2 and ending 2 gives right code 3. Any repeat inside it then sets left 1
                        // and right 2, overriding the ending's right code.
                        if (barlineNodes.getLength() == 2) {
                            Element barline = (Element) barlineNodes.item(0);
                            NodeList endings = barline.getElementsByTagName("ending");
                            NodeList repeats = barline.getElementsByTagName("repeat");
                            if (endings.getLength() != 0) {//有ending
                                int endingNumber = Integer.parseInt(((Element) endings.item(0)).getAttribute("number"));
                                if (endingNumber == 1) {
                                    barlineFlags[measureIndex][1] = 2;
                                    barlineFlags[measureIndex][2] = 1;
                                }
                                if (endingNumber == 2) {
                                    barlineFlags[measureIndex][1] = 3;
                                    barlineFlags[measureIndex][2] = 2;
                                }
                            }
                            if (repeats.getLength() != 0) {
                                barlineFlags[measureIndex][0] = 1;  //line==0
                                barlineFlags[measureIndex][1] = 2;
                            }
                        }
                    }

                }
                isFirst = false;
            }
            // These three steps need every part read. propagateRepeats uses the complete
            // barlineFlags, linkTuplets the complete note list of each tuplet, and resolveLinks
            // searches the filled note lists for wedge and dynamic anchors.
            propagateRepeats();
            linkTuplets();
            resolveLinks();
            // Warnings never change the score. They only choose RDSTATUS_WARNINGS over
            // RDSTATUS_SUCCESS, and the caller reads their texts from the static list.
            return (warnings.size() == 0) ? RDSTATUS_SUCCESS : RDSTATUS_WARNINGS;

        } catch (IOException e) {
            e.printStackTrace();
            errorMessage = score.activity.getResources().getString(R.string.readfailed);
            return RDSTATUS_IOEXCEPTION;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return RDSTATUS_PARSEEXCEPTION;
        } catch (ScoreException e) {
            e.printStackTrace();
            errorMessage = e.getMessage();
            return RDSTATUS_SCOREEXCEPTION;
        }
    }

    //初始化禁音数组
    private void initMuteFlags(){
        // Besides the hidden-staff flags, this creates the measure list, binds wedgeLists to the
        // score's array and gives each selected part an empty tie list. Hidden flags are restored
        // only for files stored directly in the app's files directory.
        score.columns = new ArrayList();
        measures = score.columns;
        wedgeLists = score.wedgeLists;
        tieLists = new ArrayList[staffCounts.length];
        for (int i = 0; i < tieLists.length; i++) {
            tieLists[i] = new ArrayList();
        }

        // The source is treated as a path even when it is a URI string. fileName is kept only when
        // the file's parent is exactly getFilesDir(), and is null otherwise.
        File sourceFile = new File(source);
        File parent = sourceFile.getParentFile();
        if(parent.equals(score.activity.getFilesDir())){
            score.fileName = sourceFile.getName();
        }else{
            score.fileName = null;
        }

        // The xmlFilesIsMute preferences map a file name to a string with one character per staff.
        // '1' sets staffHidden, '0' clears it, and any other character leaves it false. Example:
        // "01" marks only the second staff. The array length follows the string, not voiceCount.
        SharedPreferences pref = score.activity.getSharedPreferences("xmlFilesIsMute", Context.MODE_PRIVATE);
        Map<String,?> mp = pref.getAll();

        if(parent.equals(score.activity.getFilesDir())) {
            String k = sourceFile.getName();
            String v = (String)mp.get(k);

            if(v != null){
                score.staffHidden = new boolean[v.length()];
                for(int x=0;x < v.length();x++){
                    if(v.charAt(x) == '0'){
                        score.staffHidden[x] = false;
                    }else if(v.charAt(x) == '1'){
                        score.staffHidden[x] = true;
                    }
                }
            }else{
                // With no stored entry, every staff starts with staffHidden false, one flag per
                // staff line.
                score.staffHidden = new boolean[score.voiceCount];
            }
        }else {
            score.staffHidden = new boolean[score.voiceCount];
        }
    }

    /**
     * newBuild creates a fresh StaffRow for the first part. Otherwise the StaffRow built at the
     * same index by the first part is reused, which throws IndexOutOfBoundsException if a later
     * part has more measures.
     */
    private void loadMeasure(int index, boolean newBuild) {
        // sets fields of MusicXmlReader to contents of measure to be
        // read.
        if (newBuild) {
            currentMeasure = new StaffRow(score);
        } else {
            currentMeasure = (StaffRow) measures.get(index);
        }


        measureElement = (Element) measureNodes.item(index);
        // Any measure marked implicit="yes" sets hasPickup for the whole score, and nothing here
        // clears it.
        if (measureElement.getAttribute("implicit").equals("yes")) {
            score.hasPickup = true;
        }
        // A given width becomes scoreWidth. readDirections uses it as the right edge when a
        // direction has no later note in the same staff and voice.
        String w = measureElement.getAttribute("width");
        if (w != "") {
            float width = Float.parseFloat(w);
            currentMeasure.scoreWidth = width;
        }
    }

    /**
     * Reads every note of the current measure and places each in its noteLists slot with a start
     * time in quarter notes. It then moves voice 3 and 4 notes onto a free layer of a two-staff
     * part and fills gaps with spacer rests. Each note is classed by the first match: grace, rest,
     * ornamented or staccato note, plain pitched note. currentPosition is the running time, where
     * a whole note is 4 and a quarter is 1.
     */
    private void readNotes(int partIndex, StaffRow measure)
            throws ScoreException {
        // getElementsByTagName returns descendants in document order, and every later step relies
        // on that order for timing, chords, ties and graces.
        NodeList noteNodes = measureElement.getElementsByTagName("note");
        float currentPosition = 0;
        // Counts the tails of the current chord whose start must not advance the running time.
        int chordsToStop = 0;
        // Notes in MusicXML voices 3 and 4 wait here until the whole measure is read, because
        // where they go depends on which lower-staff layers stay empty.
        LinkedList overflowVoice3Notes = new LinkedList();
        LinkedList overflowVoice4Notes = new LinkedList();


        for (int m = 0; m < noteNodes.getLength(); m++) {
            Element noteNode = (Element) noteNodes.item(m);
            NodeList graceNoteNodes = noteNode.getElementsByTagName("grace");
            NodeList restNodes = noteNode.getElementsByTagName("rest");
            NodeList ornamentsNodes = noteNode.getElementsByTagName("ornaments");
            NodeList staccatissimoNodes = noteNode.getElementsByTagName("staccatissimo");
            NodeList staccatoNodes = noteNode.getElementsByTagName("staccato");
            ScoreSymbol currentNote;

            // Grace notes become NoteItem objects with value and pitch only. They get no chord,
            // tie or tuplet handling, are kept out of noteLists, and are still given a start time.
            if (graceNoteNodes.getLength() != 0) {
                NoteItem graceNote = new NoteItem(measure, (byte) 0);
                currentNote = graceNote;


                readNoteValue(currentNote, noteNode, partIndex);
                NodeList children;
                String step;
                children = noteNode.getElementsByTagName("step");
                step = ((Element) children.item(0)).getTextContent();
                // Step letters map C to 0 through B to 6; any other text leaves the step at its
                // default.
                if (step.equals("C"))
                    graceNote.step = 0;
                if (step.equals("D"))
                    graceNote.step = 1;
                if (step.equals("E"))
                    graceNote.step = 2;
                if (step.equals("F"))
                    graceNote.step = 3;
                if (step.equals("G"))
                    graceNote.step = 4;
                if (step.equals("A"))
                    graceNote.step = 5;
                if (step.equals("B"))
                    graceNote.step = 6;

                children = noteNode.getElementsByTagName("alter");
                if (children.getLength() != 0) {
                    String alter = ((Element) children.item(0))
                            .getTextContent();
                    graceNote.alter = Byte.parseByte(alter);
                }

                children = noteNode.getElementsByTagName("octave");
                graceNote.octave = Byte.parseByte(((Element) children
                        .item(0)).getTextContent());

                Element graceElement = (Element) graceNoteNodes.item(0);
                // An absent slash gives flagHidden true. Any slash value, even "no", gives false,
                // because only the empty string is tested.
                if (graceElement.getAttribute("slash").equals("")) {
                    graceNote.flagHidden = true;
                } else {
                    graceNote.flagHidden = false;
                }

                // When the graces switch from stealing the previous note's time to stealing the
                // following note's, the pending buffer first goes to the previous note. The two
                // groups therefore never share one buffer.
                boolean stealPreviousLast = stealPreviousTime;
                if (graceElement.getAttribute("steal-time-previous") != "")
                    stealPreviousTime = true;
                else
                    stealPreviousTime = false;
                if ((graceNotes != null) && stealPreviousLast && !stealPreviousTime) {
                    flushGraceNotes(currentNote, stealPreviousLast);
                }
                // The buffer keeps at most one grace per side. A following-note grace that arrives
                // while one is pending shifts slot 1 into slot 0 and takes slot 1; a value already
                // in slot 0 is lost with the graceNoteDataLoss warning. Example: three following
                // graces in a row keep the second and third and warn once.
                if (graceNotes == null) {
                    graceNotes = new NoteItem[2];
                    if (stealPreviousTime)
                        graceNotes[0] = graceNote;
                    else
                        graceNotes[1] = graceNote;
                } else {
                    if (!stealPreviousTime) {
                        if (graceNotes[0] != null) {
                            String warning = score.activity.getResources().getString(R.string.graceNoteDataLoss);
                            if (!warnings.contains(warning)) {
                                warnings.add(warning);
                            }
                        }
                        graceNotes[0] = graceNotes[1];
                    } else {
                        // A further steal-previous grace overwrites slot 1 and keeps slot 0,
                        // warning when slot 1 was already occupied.
                        if (graceNotes[1] != null) {
                            String warning = score.activity.getResources().getString(R.string.graceNoteDataLoss);
                            if (!warnings.contains(warning)) {
                                warnings.add(warning);
                            }
                        }
                    }
                    graceNotes[1] = graceNote;
                }
                // A grace note that ends the measure is flushed with itself as target. In the
                // following direction that matches no class branch of flushGraceNotes, so the
                // buffer is only cleared. In the steal direction it goes to lastNote.
                if (m == (noteNodes.getLength() - 1)) {
                    flushGraceNotes(currentNote, stealPreviousTime);
                }
            } else if (restNodes.getLength() != 0) {
                ScoreNote currentRestNote = new ScoreNote(measure, (byte) 0);
                currentNote = currentRestNote;
                Element restElement = (Element) restNodes.item(0);
                // Whole-measure rests are skipped before placement and timing. They add nothing to
                // noteLists, and currentPosition and lastNote stay unchanged.
                if (restElement.getAttribute("measure").equals("yes")) {
                    continue;
                } else {

                    readNoteValue(currentNote, noteNode, partIndex);

                    NodeList children = noteNode.getElementsByTagName("dot");
                    NodeList typeNodes = noteNode.getElementsByTagName("type");

                    // Dots are counted only when a type element exists. Without one, readNoteValue
                    // has already set numDots and duration from the duration element.
                    if (typeNodes.getLength() != 0) {
                        currentRestNote.numDots = (byte) children
                                .getLength();
                    }

                    // Rest values run 7 to 12, because readNoteValue adds 6 for rests. These
                    // checks reject a dotted 12 and a double-dotted 11 or 12, the combinations the
                    // duration table below has no entry for.
                    if (currentRestNote.numDots > 2) {
                        throw new ScoreException(this, score.activity.getResources().getString(R.string.tripleDotException) + currentRestNote.numDots);
                    }

                    if (currentRestNote.numDots == 1) {
                        if (currentRestNote.noteValue == 12) {
                            throw new ScoreException(this, score.activity.getResources().getString(R.string.sixTyFourthDotException));
                        }
                    } else if (currentRestNote.numDots == 2) {
                        if (currentRestNote.noteValue == 11) {
                            throw new ScoreException(this, score.activity.getResources().getString(R.string.thirtySecondDoubleDoteException));
                        }
                        if (currentRestNote.noteValue == 12) {
                            throw new ScoreException(this, score.activity.getResources().getString(R.string.sixTyFourthDotException));
                        }
                    }

                    NodeList tupletNodes = noteNode.getElementsByTagName("tuplet");
                    if (tupletNodes.getLength() != 0) {
                        Element tupletElement = (Element) tupletNodes.item(0);
                        String tupletType = tupletElement.getAttribute("type");
                        // A start opens a new BeamRenderer and its note list. Every later note
                        // with time-modification joins the most recently opened one.
                        if (tupletType.equals("start"))        //connect
                        {
                            currentRestNote.tupletRole = 1;
                            tuplets.add(new BeamRenderer());
                            tupletNotes.add(new ArrayList());
                        } else if (tupletType.equals("stop")) {        //end
                            currentRestNote.tupletRole = 3;
                        }
                    }

                    //set lengths
                    if (typeNodes.getLength() != 0) {
                        switch (currentRestNote.noteValue) {
                            case 1:
                            case 7:
                                if (children.getLength() == 0) {
                                    currentRestNote.duration = 4.0F;
                                }
                                if (children.getLength() == 1) {
                                    currentRestNote.duration = 6.0F;
                                }
                                if (children.getLength() == 2) {
                                    currentRestNote.duration = 7.0F;
                                }
                                break;

                            case 2:
                            case 8:
                                if (children.getLength() == 0) {
                                    currentRestNote.duration = 2.0F;
                                }
                                if (children.getLength() == 1) {
                                    currentRestNote.duration = 3.0F;
                                }
                                if (children.getLength() == 2) {
                                    currentRestNote.duration = 3.5F;
                                }
                                break;

                            case 3:
                            case 9:
                                if (children.getLength() == 0) {
                                    currentRestNote.duration = 1.0F;
                                }
                                if (children.getLength() == 1) {
                                    currentRestNote.duration = 1.5F;
                                }
                                if (children.getLength() == 2) {
                                    currentRestNote.duration = 1.75F;
                                }
                                break;

                            case 4:
                            case 10:
                                if (children.getLength() == 0) {
                                    currentRestNote.duration = 0.5F;
                                }
                                if (children.getLength() == 1) {
                                    currentRestNote.duration = 0.75F;
                                }
                                if (children.getLength() == 2) {
                                    currentRestNote.duration = 0.875F;
                                }
                                break;

                            case 5:
                            case 11:
                                if (children.getLength() == 0) {
                                    currentRestNote.duration = 0.25F;
                                }
                                if (children.getLength() == 1) {
                                    currentRestNote.duration = 0.375F;
                                }
                                break;

                            case 6:
                            case 12:
                                if (children.getLength() == 0) {
                                    currentRestNote.duration = 0.125F;
                                }
                                break;
                        }
                    }
                    // Only actual-notes is read; normal-notes is not consulted. The rest joins the
                    // newest tuplet, which requires a tuplet start earlier in the file. Each
                    // member overwrites the shared renderer's actualNotes with its own value.
                    NodeList timeMods = noteNode.getElementsByTagName("time-modification");
                    if (timeMods.getLength() != 0) {
                        NodeList actualNotesNodes;
                        actualNotesNodes = ((Element) timeMods.item(0)).getElementsByTagName("actual-notes");
                        String actualNotes = ((Element) actualNotesNodes.item(0)).getTextContent();
                        ((ArrayList) tupletNotes.get(tupletNotes.size() - 1)).add(currentNote);
                        currentRestNote.tuplet = (BeamRenderer) (tuplets.get(tuplets.size() - 1));
                        currentRestNote.tuplet.actualNotes = Byte.parseByte(actualNotes);
                        if (tupletNodes.getLength() == 0) {
                            currentRestNote.tupletRole = 2;
                        }

                        // Only 3 and 5 pass. Triplets are then scaled by 2/3 and quintuplets by
                        // 4/5. Example: a triplet eighth rest of 0.5 becomes 0.5 * 2 / 3, about
                        // 0.333, so three of them fill one quarter.
                        if ((currentRestNote.tuplet.actualNotes != 3) & (currentRestNote.tuplet.actualNotes != 5)) {
                            throw new ScoreException(this, score.activity.getResources().getString(R.string.tupletMarkIsNot3or5, currentRestNote.tuplet.actualNotes));
                        }
                        //corrects lengths
                        switch (currentRestNote.tuplet.actualNotes) {
                            case 3:
                                currentRestNote.duration *= 2;
                                currentRestNote.duration /= 3;
                                break;


                            case 5:
                            case 6:
                            case 7:
                                currentRestNote.duration *= 4;
                                currentRestNote.duration /= currentRestNote.tuplet.actualNotes;
                                break;

                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                                currentRestNote.duration *= 8;
                                currentRestNote.duration /= currentRestNote.tuplet.actualNotes;
                                break;
                        }
                    }

                    // With following-note graces pending, a rest target only adds the
                    // cannotHaveGraceInRests warning and the buffer is cleared. With
                    // steal-previous graces, the buffer goes to lastNote instead.
                    flushGraceNotes(currentNote, stealPreviousTime);

                    // display-step and display-octave give the rest's vertical place, using the
                    // same C = 0 to B = 6 mapping as pitches.
                    children = noteNode.getElementsByTagName("display-step");
                    if (children.getLength() != 0) {
                        String step = ((Element) children.item(0))
                                .getTextContent();
                        if (step.equals("C"))
                            currentRestNote.displayStep = 0;
                        if (step.equals("D"))
                            currentRestNote.displayStep = 1;
                        if (step.equals("E"))
                            currentRestNote.displayStep = 2;
                        if (step.equals("F"))
                            currentRestNote.displayStep = 3;
                        if (step.equals("G"))
                            currentRestNote.displayStep = 4;
                        if (step.equals("A"))
                            currentRestNote.displayStep = 5;
                        if (step.equals("B"))
                            currentRestNote.displayStep = 6;
                    }
                    children = noteNode.getElementsByTagName("display-octave");
                    if (children.getLength() != 0) {
                        currentRestNote.displayOctave = Byte
                                .parseByte(((Element) children.item(0))
                                        .getTextContent());
                    }

                    children = noteNode.getElementsByTagName("fermata");
                    if (children.getLength() != 0) {
                        currentRestNote.hasFermata = true;
                    }

                }
                // Rests become lastNote, so a following steal-previous grace lands on a rest and
                // only produces a warning.
                lastNote = currentNote;
            } else if ((ornamentsNodes.getLength() != 0)
                    | (staccatissimoNodes.getLength() != 0)
                    | (staccatoNodes.getLength() != 0)) {
                // Ornamented, staccatissimo and staccato notes become SymbolItem objects wrapping
                // a ScoreNote2. They are read by readPitchedNote like plain notes and then typed:
                // staccatissimo 1, staccato 2, tremolo 3 or 4, trill-mark 5, mordent 6,
                // inverted-mordent 7, turn 8, inverted-turn 9. Ornaments win over staccatissimo,
                // which wins over staccato.
                SymbolItem currentOrnamentNote = new SymbolItem(
                        new ScoreNote2(measure, (byte) 0), (byte) 1);
                currentNote = currentOrnamentNote;
                readPitchedNote(currentOrnamentNote, noteNode, partIndex);
                if (ornamentsNodes.getLength() != 0) {
                    Element ornamentsElement = (Element) ornamentsNodes
                            .item(0);
                    // Only one ornament is read: the first child if it is an element, otherwise
                    // the child after the leading whitespace text. A tremolo whose text is neither
                    // 1 nor 2 leaves the type unset.
                    Node firstChild = ornamentsElement.getFirstChild();
                    if (firstChild.getNodeType() == Node.ELEMENT_NODE) {
                        String name = firstChild.getNodeName();
                        if (name.equals("tremolo")) {
                            if (firstChild.getTextContent().equals("1"))
                                currentOrnamentNote.type = 3;
                            if (firstChild.getTextContent().equals("2"))
                                currentOrnamentNote.type = 4;
                        }
                        if (name.equals("trill-mark"))
                            currentOrnamentNote.type = 5;
                        if (name.equals("mordent"))
                            currentOrnamentNote.type = 6;
                        if (name.equals("inverted-mordent"))
                            currentOrnamentNote.type = 7;
                        if (name.equals("turn"))
                            currentOrnamentNote.type = 8;
                        if (name.equals("inverted-turn"))
                            currentOrnamentNote.type = 9;
                    } else {
                        Node secondChild = firstChild.getNextSibling();
                        String name = null;
                        if (secondChild.getNodeType() == Node.ELEMENT_NODE)
                            name = secondChild.getNodeName();
                        if (name.equals("tremolo")) {
                            if (secondChild.getTextContent().equals("1"))
                                currentOrnamentNote.type = 3;
                            if (secondChild.getTextContent().equals("2"))
                                currentOrnamentNote.type = 4;
                        }
                        if (name.equals("trill-mark"))
                            currentOrnamentNote.type = 5;
                        if (name.equals("mordent"))
                            currentOrnamentNote.type = 6;
                        if (name.equals("inverted-mordent"))
                            currentOrnamentNote.type = 7;
                        if (name.equals("turn"))
                            currentOrnamentNote.type = 8;
                        if (name.equals("inverted-turn"))
                            currentOrnamentNote.type = 9;
                    }

                } else if (staccatissimoNodes.getLength() != 0)
                    currentOrnamentNote.type = 1;
                else if (staccatoNodes.getLength() != 0)
                    currentOrnamentNote.type = 2;
                // A chord tail takes the head's staff and MusicXML voice from the shared chord
                // fields, overriding what readNoteValue read. After the last tail the fields
                // return to 0.
                if (currentOrnamentNote.chordState == -1) {
                    if (chordRemaining != 0) {
                        currentNote.voice = chordStaff;
                        currentNote.voiceLayer = chordVoice;
                        chordRemaining--;
                        if (chordRemaining == 0) {
                            chordStaff = 0;
                            chordVoice = 0;
                        }
                    }
                }
                lastNote = currentNote;
            } else {
                ScoreNote2 currentPitchedNote = new ScoreNote2(measure, (byte) 0);
                currentNote = currentPitchedNote;
                readPitchedNote(currentPitchedNote, noteNode, partIndex);
                if (currentPitchedNote.chordState == -1) {// a chord tail
                    if (chordRemaining != 0) {
                        currentNote.voice = chordStaff;
                        currentNote.voiceLayer = chordVoice;
                        chordRemaining--;
                        if (chordRemaining == 0) {
                            chordStaff = 0;
                            chordVoice = 0;
                        }
                    }
                }
                // lastNote skips chord tails, so steal-previous grace notes attach to the chord
                // head.
                if (currentPitchedNote.chordState != -1) {
                    lastNote = currentNote;
                }

            }

            int noteRestStartIndex = 0;
            for (int i = 0; i < partIndex; i++) {
                noteRestStartIndex += staffCounts[i];
            }

            if (currentNote.voiceLayer==1 && currentNote.voice ==1) {
                if (!currentNote.getClass().equals(NoteItem.class))//修饰音符不存slot
                    measure.noteLists[noteRestStartIndex<<1].add(currentNote);
                currentNote.voice = (byte) (noteRestStartIndex);
                currentNote.voiceLayer = 0;
                currentNote.index = (byte)((currentNote.voice<<1)+currentNote.voiceLayer);
            } else if (currentNote.voiceLayer == 2 && currentNote.voice == 2) {
                if (!currentNote.getClass().equals(NoteItem.class))
                    measure.noteLists[((noteRestStartIndex + 1)<<1)].add(currentNote);
                currentNote.voice = (byte) ++noteRestStartIndex;
                currentNote.voiceLayer = 0;
                currentNote.index = (byte)((currentNote.voice<<1)+currentNote.voiceLayer);
            } else if (currentNote.voiceLayer == 2 && currentNote.voice == 1) {
                if (!currentNote.getClass().equals(NoteItem.class))
                    measure.noteLists[((noteRestStartIndex <<1)+1)].add(currentNote);
                currentNote.voice = (byte) noteRestStartIndex;
                currentNote.voiceLayer = 1;
                currentNote.index = (byte)((currentNote.voice<<1)+currentNote.voiceLayer);
            } else if (currentNote.voiceLayer == 3) {
                overflowVoice3Notes.add(currentNote);
            } else if (currentNote.voiceLayer == 4) {
                overflowVoice4Notes.add(currentNote);
            } else if (currentNote.voiceLayer == 1 && currentNote.voice == 2) {
                if (!currentNote.getClass().equals(NoteItem.class))
                    measure.noteLists[((noteRestStartIndex + 1)<<1)].add(currentNote);
                currentNote.voice = (byte) ++noteRestStartIndex;
                currentNote.voiceLayer = 0;
                currentNote.index = (byte)((currentNote.voice<<1)+currentNote.voiceLayer);
            } else {
                String warning = score.activity.getResources().getString(R.string.ghostNote, currentNote.voiceLayer+"");
                if (!warnings.contains(warning)) {
                    warnings.add(warning);
                }
            }


            // The first note starts at the sum of backup and forward elements before it, scanned
            // from the measure's first child. Later notes start where the previous one ended.
            // noteTimeShift adds the backup or forward right after this note. Example: a backup of
            // 4 after four voice-1 quarters moves currentPosition from 4 back to 0 for voice 2.
            float timeShiftSum = 0;
            if (m == 0) {
                timeShiftSum += sumTimeShifts(measureElement
                        .getFirstChild(), partIndex, true);
            }
            float noteTimeShift = sumTimeShifts(noteNode, partIndex, false);
            if (m == 0) {
                currentNote.start = timeShiftSum;
            } else {
                currentNote.start = currentPosition;
            }

            currentPosition = currentNote.start + currentNote.duration
                    + noteTimeShift;

            // A chord head resets the running time to its own start, so its tails start with it.
            // chordsToStop counts the tails that keep it there, and the last tail advances the
            // time. Example: a head with two tails, start 1 and duration 1, leaves all three at 1
            // and the next note at 2.
            if (currentNote.getClass().equals(ScoreNote2.class)) {
                if (((ScoreNote2) currentNote).chordState > 0) {// chord head
                    chordsToStop = ((ScoreNote2) currentNote).chordState - 1;
                    currentPosition = currentNote.start;
                } else if ((((ScoreNote2) currentNote).chordState == -1)
                        && (chordsToStop != 0)) {
                    currentPosition = currentNote.start;
                    chordsToStop--;
                } else if ((((ScoreNote2) currentNote).chordState == -1)
                        && (chordsToStop == 0)) {
                    currentPosition = currentNote.start + currentNote.duration
                            + noteTimeShift;
                }
            } else if (currentNote.getClass().equals(SymbolItem.class)) {
                if (((SymbolItem) currentNote).chordState > 0) {
                    byte headCount = ((SymbolItem) currentNote).chordState;
                    currentPosition = currentNote.start;
                    chordsToStop = headCount - 1;
                }
            }

        }

        // Overflow voices are placed only in two-staff parts, and only on the part's second line.
        // Voice 3 takes layer 0 of that line if it is empty, else layer 1 if empty. Voice 4 then
        // takes layer 1 if it is still empty. The overflow list replaces the empty list, and each
        // note's voice, layer and index are rewritten. Voice 3 or 4 notes that find no empty
        // layer, or that belong to a one-staff part, stay out of noteLists.
        if (staffCounts[partIndex] == 2) {
            int line = 0;
            for (int i = 0; i < partIndex; i++) {
                line += staffCounts[i];
            }

            if (measure.noteLists[((line + 1)<<1)].isEmpty()
                    && !overflowVoice3Notes.isEmpty()) {
                measure.noteLists[((line + 1)<<1)] = overflowVoice3Notes;
                for (int x = 0; x < measure.noteLists[((line + 1)<<1)]
                        .size(); x++)
                    {
                    ScoreSymbol note = (ScoreSymbol) measure.noteLists[((line + 1)<<1)]
                            .get(x);
                    note.voice = (byte) (line + 1);
                    note.voiceLayer = 0;
                    note.index = (byte)((note.voice<<1)+note.voiceLayer);
                    }
            } else if (measure.noteLists[((line + 1)<<1)+1].isEmpty()
                    && !overflowVoice3Notes.isEmpty()) {
                measure.noteLists[((line + 1)<<1)+1] = overflowVoice3Notes;
                for (int x = 0; x < measure.noteLists[((line + 1)<<1)+1]
                        .size(); x++) {
                    ScoreSymbol note = (ScoreSymbol) measure.noteLists[((line + 1)<<1)+1]
                            .get(x);
                    note.voice = (byte) (line + 1);
                    note.voiceLayer = 1;
                    note.index = (byte)((note.voice<<1)+note.voiceLayer);
                    }
            }

            if (measure.noteLists[((line + 1)<<1)+1].isEmpty()) {
                if (!overflowVoice4Notes.isEmpty()) {
                    measure.noteLists[((line + 1)<<1)+1] = overflowVoice4Notes;
                    for (int x = 0; x < measure.noteLists[((line + 1)<<1)+1]
                            .size(); x++)
                    {
                        ScoreSymbol note = (ScoreSymbol) measure.noteLists[((line + 1)<<1)+1]
                                .get(x);
                        note.voice = (byte) (line + 1);
                        note.voiceLayer = 1;
                        note.index = (byte)((note.voice<<1)+note.voiceLayer);
                        }
                }
            }
        }

        int line = 0;
        for (int i = 0; i < partIndex; i++) {
            line += staffCounts[i];
        }
        int startingNoteSlot = -1;
        int endingNoteSlot = -1;
        if (staffCounts[partIndex] == 2) {
            startingNoteSlot = line<<1;
            endingNoteSlot = ((line + 1)<<1)+1;
        }
        if (staffCounts[partIndex] == 1) {
            startingNoteSlot = line<<1;
            endingNoteSlot = (line<<1)+1;
        }
        //fill gaps between notes with rests
        for (int noteRow = startingNoteSlot; noteRow <= endingNoteSlot; noteRow++) {
            if(measure.noteLists[noteRow].isEmpty()){
                continue;
            }

            // Each slot is walked in list order. blankLength is the first note's start, and
            // afterwards the space between the last non-tail note's end and the next note's start.
            // Chord tails are skipped because they share their head's start.
            float blankLength = 0;
            ListIterator iterator = measure.noteLists[noteRow]
                    .listIterator();
            for (Object currentNote = null; iterator.hasNext(); ) {
                if (currentNote == null) {
                    blankLength = ((ScoreSymbol) measure.noteLists[noteRow]
                            .get(0)).start;
                    currentNote = iterator.next();
                } else {
                    final ScoreSymbol nextNote = (ScoreSymbol)iterator.next();
                    if (nextNote.getClass().equals(ScoreNote2.class)&&((ScoreNote2)nextNote).chordState==-1) continue;
                    if (nextNote.getClass().equals(SymbolItem.class)) {
                        if(((SymbolItem)nextNote).chordState == -1) {
                            continue;
                        }
                    }

                    blankLength = nextNote.start
                            - (((ScoreSymbol) currentNote).duration
                            + ((ScoreSymbol) currentNote).start);
                    currentNote = nextNote;
                }
                // A gap is filled only when it is non-zero and shorter than a full measure of
                // score.beats * 4 / beatUnit quarter notes, 3 in both 3/4 and 6/8. Example: in
                // 4/4, a quarter ending at 1 followed by a note at 3 leaves a gap of 2, filled
                // with one half rest.
                if ((blankLength != 0) && (blankLength < (score.beats * 4f / (float) score.beatUnit))) {
                    fillSpacerRests(measure,noteRow, iterator,
                            blankLength);
                }
            }
        }
    }

    /**
     * Turns each direction of the current measure into a ComposerNote dynamic marking or into a
     * wedge start or stop. Each is tied to the next note element after it through that note's
     * default-x and a noteLists slot. Its time offset from that note becomes ratio in quarter
     * notes, taken from offset or estimated from relative-x. resolveLinks later turns the stored x
     * into a real note reference.
     */
    private void readDirections(int positionPartIndex, StaffRow measure) {
        NodeList dirNodes = measureElement.getElementsByTagName("direction");
        int currentDirectionLine = 0;
        for (int n = 0; n < dirNodes.getLength(); n++) {
            Element dirNode = (Element) dirNodes.item(n);
            Node previousSibling = dirNode;
            Node nextSibling;
            NodeList children;

            // A direction holding both dynamics and a wedge is read only as a dynamic, and only
            // the first dynamics element with its first element child counts.
            NodeList dynamicMarks = dirNode
                    .getElementsByTagName("dynamics");
            NodeList wedges = dirNode
                    .getElementsByTagName("wedge");
            if (dynamicMarks.getLength() != 0) {
                String dynamicMark = null;
                byte dynamicType;
                Element dynamicElement = (Element) dynamicMarks.item(0);
                Node firstChild = dynamicElement.getFirstChild();
                if (firstChild.getNodeType() == Node.ELEMENT_NODE) {
                    dynamicMark = firstChild.getNodeName();
                } else {
                    nextSibling = firstChild.getNextSibling();
                    if (nextSibling.getNodeType() == Node.ELEMENT_NODE) {
                        dynamicMark = nextSibling.getNodeName();
                    }
                }
                // Dynamic names map mf 1, f 2, ff 3, fff 4, mp 5, p 6, pp 7, ppp 8. Any other name
                // adds an unknownDynamicMark warning, and the direction is skipped.
                if (dynamicMark.equals("f"))
                    dynamicType = 2;
                else if (dynamicMark.equals("ff"))
                    dynamicType = 3;
                else if (dynamicMark.equals("fff"))
                    dynamicType = 4;
                else if (dynamicMark.equals("mf"))
                    dynamicType = 1;
                else if (dynamicMark.equals("p"))
                    dynamicType = 6;
                else if (dynamicMark.equals("pp"))
                    dynamicType = 7;
                else if (dynamicMark.equals("ppp"))
                    dynamicType = 8;
                else if (dynamicMark.equals("mp"))
                    dynamicType = 5;
                else {
                    String warning = score.activity.getResources().getString(R.string.unknownDynamicMark)+ dynamicMark;
                    if (!warnings.contains(warning)) {
                        warnings.add(warning);
                    }
                    continue;
                }

                int line = 0;
                children = dirNode.getElementsByTagName("staff");
                if (children.getLength() != 0) {
                    line = Integer.parseInt(((Element) children.item(0))
                            .getTextContent());
                } else {
                    line = 1;
                    if (hasClefStaff[positionPartIndex])
                        line = defaultStaves[positionPartIndex];
                }
                int staffNumber = 0;
                for (int i = 0; i < positionPartIndex; i++) {
                    staffNumber += staffCounts[i];
                }
                line--;
                if (line != currentDirectionLine) {
                    currentDirectionLine = line;
                }
                line = staffNumber + currentDirectionLine;

                // The marking goes into its line's dynamics list at once. resolveLinks may remove
                // it later if no anchor note is found.
                ComposerNote marking = new ComposerNote(
                        Objects.requireNonNull(measure), (byte) 0, line);
                marking.owner = measure;
                marking.type = dynamicType;
                marking.trackIndex = line;
                measure.dynamicsLists[line].add(marking);
                marking.scoreY = Float.parseFloat(dynamicElement
                        .getAttribute("default-y"));
                // the next note after this direction, or null
                nextSibling = dirNode;
                for (Node node = previousSibling; node != null; node = nextSibling) {
                    nextSibling = node.getNextSibling();
                    if ((nextSibling == null)
                            || (nextSibling.getNodeName().equals("note"))) {
                        break;
                    }
                }

                // When the direction names a staff, the anchor note must name the same staff. A
                // note without a staff element counts as -1 and never matches, so the marking is
                // left without an anchor.
                children = dirNode.getElementsByTagName("staff");
                if (children.getLength() != 0) {
                    if (nextSibling != null) {
                        int pointingLine = Integer
                                .parseInt(((Element) children.item(0))
                                        .getTextContent());
                        children = ((Element) nextSibling)
                                .getElementsByTagName("staff");
                        int pointedLine = -1;
                        if (children.getLength() != 0) {
                            pointedLine = Integer.parseInt(((Element) children
                                    .item(0)).getTextContent());
                        }
                        if (pointingLine != pointedLine) {
                            nextSibling = null;
                        }
                    }
                }

                // div is the positionPartIndex-th divisions element in the whole document, not the
                // measure's own value, and it converts offset and relative-x into quarter notes.
                // Example: offset 4 with divisions 2 gives ratio 2.
                children = dirNode.getElementsByTagName("offset");
                float div = Float
                        .parseFloat(((Element) root.getElementsByTagName("divisions").item(positionPartIndex)).getTextContent());
                // the width loadMeasure read, 0 when the measure gives none
                float currentMeasureWidth = measure.scoreWidth;
                float ratio = 0;
                if (children.getLength() != 0) {
                    ratio = Float.parseFloat(((Element) children.item(0)).getTextContent()) / div;
                } else {
                    // Without offset, a positive relative-x is turned into time by assuming even
                    // spacing between the anchor note and the next non-chord note: ratio = relX *
                    // duration / x distance / div. Example: relX 10, anchor duration 2 with
                    // divisions 2, and the next note 40 to the right give 10 * 2 / 40 / 2 = 0.25
                    // quarter.
                    String relativePosition = dynamicElement.getAttribute("relative-x");
                    if (relativePosition != "") {
                        float relXFloat = Float.parseFloat(relativePosition);
                        if (relXFloat > 0) {
                            Node tempSibling = nextSibling;
                            for (Node node = nextSibling; node != null; node = tempSibling) {
                                tempSibling = node.getNextSibling();
                                if ((tempSibling == null)
                                        || (tempSibling.getNodeName().equals("note") && ((Element) tempSibling)
                                        .getElementsByTagName("chord")
                                        .getLength() == 0)) {
                                    break;
                                }
                            }

                            float noteDuration = Float
                                    .parseFloat(((Element) (((Element) nextSibling)
                                            .getElementsByTagName("duration")
                                            .item(0))).getTextContent());
                            float notePosition = Float
                                    .parseFloat(((Element) nextSibling)
                                            .getAttribute("default-x"));

                            // The following note counts only if it shares the anchor's staff and
                            // voice, both defaulting to 1. Otherwise, or when the anchor is the
                            // last note, the distance is measured to the measure width instead.
                            if (tempSibling != null) {

                                int line1 = 1;
                                NodeList nodes;
                                nodes = ((Element) nextSibling)
                                        .getElementsByTagName("staff");
                                if (nodes.getLength() != 0) {
                                    line1 = Integer.parseInt(((Element) nodes
                                            .item(0)).getTextContent());
                                }
                                int voice1 = 1;
                                nodes = ((Element) nextSibling)
                                        .getElementsByTagName("voice");
                                if (nodes.getLength() != 0) {
                                    voice1 = Integer.parseInt(((Element) nodes
                                            .item(0)).getTextContent());
                                }
                                int line2 = 1;
                                nodes = ((Element) tempSibling)
                                        .getElementsByTagName("staff");
                                if (nodes.getLength() != 0) {
                                    line2 = Integer.parseInt(((Element) nodes
                                            .item(0)).getTextContent());
                                }
                                int voice2 = 1;
                                nodes = ((Element) tempSibling)
                                        .getElementsByTagName("voice");
                                if (nodes.getLength() != 0) {
                                    voice2 = Integer.parseInt(((Element) nodes
                                            .item(0)).getTextContent());
                                }
                                if ((line1 != line2) | (voice1 != voice2)) {
                                    tempSibling = null;
                                }
                            }
                            if (tempSibling != null) {
                                float spanSpace = Float
                                        .parseFloat(((Element) tempSibling)
                                                .getAttribute("default-x"))
                                        - notePosition;
                                ratio = relXFloat * noteDuration / spanSpace
                                        / div;
                            } else {
                                // ratio is set to 0 and then recomputed against the measure width
                                // whenever tempSibling is null, so the width case always replaces
                                // the 0.
                                ratio = 0f;
                            }
                            if (tempSibling == null) {
                                float spanSpace = currentMeasureWidth - notePosition;
                                ratio = relXFloat * noteDuration / spanSpace
                                        / div;
                            }
                        }
                        // A negative relative-x measures back from the anchor. The walk finds the
                        // note element before the anchor, or before the direction when there is no
                        // anchor, and spreads relX over that note's duration and its distance to
                        // the anchor, or to the measure width when there is no anchor. With no
                        // usable earlier note, ratio is simply relX / div.
                        if (relXFloat < 0) {
                            if (nextSibling != null) {
                                previousSibling = nextSibling;
                            }
                            Node tempSibling = nextSibling;
                            for (; previousSibling != null; previousSibling = tempSibling) {
                                tempSibling = previousSibling.getPreviousSibling();
                                if ((tempSibling == null)
                                        || tempSibling.getNodeName().equals(
                                        "note")) {
                                    break;
                                }
                            }
                            if (tempSibling != null) {
                                if (nextSibling != null) {

                                    int line1 = 1;
                                    NodeList nodes;
                                    nodes = ((Element) nextSibling)
                                            .getElementsByTagName("staff");
                                    if (nodes.getLength() != 0) {
                                        line1 = Integer.parseInt(((Element) nodes
                                                .item(0)).getTextContent());
                                    }
                                    int voice1 = 1;
                                    nodes = ((Element) nextSibling)
                                            .getElementsByTagName("voice");
                                    if (nodes.getLength() != 0) {
                                        voice1 = Integer.parseInt(((Element) nodes
                                                .item(0)).getTextContent());
                                    }
                                    int line2 = 1;
                                    nodes = ((Element) tempSibling)
                                            .getElementsByTagName("staff");
                                    if (nodes.getLength() != 0) {
                                        line2 = Integer.parseInt(((Element) nodes
                                                .item(0)).getTextContent());
                                    }
                                    int voice2 = 1;
                                    nodes = ((Element) tempSibling)
                                            .getElementsByTagName("voice");
                                    if (nodes.getLength() != 0) {
                                        voice2 = Integer.parseInt(((Element) nodes
                                                .item(0)).getTextContent());
                                    }
                                    if ((line1 != line2) | (voice1 != voice2)) {
                                        tempSibling = null;
                                    }
                                }
                            }
                            if (tempSibling != null) {
                                float noteDuration = Float
                                        .parseFloat(((Element) (((Element) tempSibling)
                                                .getElementsByTagName(
                                                        "duration").item(0)))
                                                .getTextContent());
                                float notePosition = Float
                                        .parseFloat(((Element) tempSibling)
                                                .getAttribute("default-x"));
                                if (nextSibling != null) {
                                    float spacingSpace = Float
                                            .parseFloat(((Element) nextSibling)
                                                    .getAttribute("default-x"))
                                            - notePosition;
                                    ratio = relXFloat * noteDuration
                                            / spacingSpace / div;
                                }
                                if (nextSibling == null) {
                                    float spacingSpace = currentMeasureWidth - notePosition;
                                    ratio = relXFloat * noteDuration
                                            / spacingSpace / div;
                                }
                            }
                            if (tempSibling == null) {
                                ratio = relXFloat / div;
                            }
                        }
                    } else
                        ratio = 0;
                }
                // scoreY comes again from default-y of the dynamics element, overwriting the same
                // value read when the marking was created.
                marking.ratio = ratio;
                marking.scoreY = Float.parseFloat(dynamicElement
                        .getAttribute("default-y"));
                // anchorX holds the anchor note's default-x and is compared with note scoreX in
                // resolveLinks. Both are parsed by Float.parseFloat from the same attribute text,
                // so equal text compares equal. A value of -1 means no anchor note.
                if (nextSibling != null) {
                    NodeList nodes;
                    int voice = 1;
                    int pointedStaff = 1;
                    marking.anchorX = Float
                            .parseFloat(((Element) nextSibling)
                                    .getAttribute("default-x"));
                    nodes = ((Element) nextSibling)
                            .getElementsByTagName("voice");
                    if (nodes.getLength() != 0)
                        voice = Integer.parseInt(((Element) nodes.item(0))
                                .getTextContent());
                    nodes = ((Element) nextSibling)
                            .getElementsByTagName("staff");
                    if (nodes.getLength() != 0)
                        pointedStaff = Integer.parseInt(((Element) nodes.item(0))
                                .getTextContent());
                    else {
                        pointedStaff = 1;
                        if (hasClefStaff[positionPartIndex])
                            pointedStaff = defaultStaves[positionPartIndex];
                    }

                    // The slot follows the note routing in readNotes for voices 1 and 2. Voice 4
                    // goes to layer 1 of the second line. Voice 3 goes to layer 0 of the second
                    // line when the first line's layer 1 has notes, and to layer 1 of the second
                    // line otherwise. Any other pairing gives -1, which resolveLinks reports as
                    // markLinkException before removing the marking.
                    int startingStaff = 0;
                    for (int i = 0; i < positionPartIndex; i++) {
                        startingStaff += staffCounts[i];
                    }

                    if ((voice == 1) && (pointedStaff == 1)) {//偶数
                        marking.noteListIndex = startingStaff<<1;
                    } else if ((voice == 2) && (pointedStaff == 2)) {
                        marking.noteListIndex = (startingStaff + 1)<<1;
                    } else if ((voice == 2) && (pointedStaff == 1)) {
                        marking.noteListIndex = (startingStaff<<1) + 1;
                    } else {
                        if (voice == 3)
                            if (!measure.noteLists[(startingStaff<<1)+1]
                                    .isEmpty())
                                marking.noteListIndex = (startingStaff + 1)<<1;
                            else
                                marking.noteListIndex = ((startingStaff + 1)<<1)+1;
                        else if (voice == 4)
                            marking.noteListIndex = ((startingStaff + 1)<<1)+1;
                        else if ((voice == 1) && (pointedStaff == 2))
                            marking.noteListIndex = (startingStaff + 1)<<1;
                        else
                            marking.noteListIndex = -1;
                    }
                } else
                    marking.anchorX = -1;
            } else if (wedges.getLength() != 0) {
                // Only the first wedge element counts. Its anchor note, staff line and ratio are
                // worked out exactly as for dynamics above.
                Element wedgeElement = (Element) wedges.item(0);
                SlurRenderer wedgeRenderer = null;
                int wedgeRendererMode;
                // the next note after this direction, or null
                nextSibling = dirNode;
                for (Node node = previousSibling; node != null; node = nextSibling) {
                    nextSibling = node.getNextSibling();
                    if ((nextSibling == null)
                            || (nextSibling.getNodeName().equals("note"))) {
                        break;
                    }
                }
                children = dirNode.getElementsByTagName("staff");
                if (children.getLength() != 0) {
                    if (nextSibling != null) {
                        int pointingLine = Integer
                                .parseInt(((Element) children.item(0))
                                        .getTextContent());
                        children = ((Element) nextSibling)
                                .getElementsByTagName("staff");
                        int pointedLine = -1;
                        if (children.getLength() != 0) {
                            pointedLine = Integer.parseInt(((Element) children
                                    .item(0)).getTextContent());
                        }
                        if (pointingLine != pointedLine) {
                            nextSibling = null;
                        }
                    }
                }
                int line = 0;
                children = dirNode.getElementsByTagName("staff");
                if (children.getLength() != 0) {
                    line = Integer.parseInt(((Element) children.item(0))
                            .getTextContent());
                } else {
                    line = 1;
                    if (hasClefStaff[positionPartIndex])
                        line = defaultStaves[positionPartIndex];
                }

                int startingLine = 0;
                for (int i = 0; i < positionPartIndex; i++) {
                    startingLine += staffCounts[i];
                }
                line--;

                if (line != currentDirectionLine) {
                    currentDirectionLine = line;
                }
                line = startingLine + currentDirectionLine;
                String wedgeType = wedgeElement.getAttribute("type");
                // crescendo and diminuendo open a new SlurRenderer on the line (mode 1). stop
                // closes the first renderer in that line's list whose hasStop is false (mode 2).
                // Other types, such as continue, change nothing (mode 0). wedgeLists persists
                // across measures, so a stop can close a wedge opened in an earlier measure.
                if (wedgeType.equals("diminuendo") | wedgeType.equals("crescendo")) {
                    wedgeRendererMode = 1;
                    wedgeRenderer = new SlurRenderer(
                            measure.score, (byte) 0, measure,
                            measure, line);
                    wedgeRenderer.offsets = new float[2];
                    wedgeRenderer.anchorXs = new float[2];
                    wedgeRenderer.noteListIndices = new int[2];
                    wedgeLists[line].add(wedgeRenderer);
                } else if (wedgeType.equals("stop")) {
                    wedgeRendererMode = 0;
                    wedgeRenderer = null;
                    // If every wedge on the line already has a stop, the mode stays 0 and this
                    // stop is ignored.
                    Iterator iterator = wedgeLists[line].iterator();
                    while (iterator.hasNext()) {
                        wedgeRenderer = (SlurRenderer) iterator.next();
                        if (!wedgeRenderer.hasStop) {
                            wedgeRendererMode = 2;
                            break;
                        }
                    }
                } else {
                    wedgeRendererMode = 0;
                }
                children = dirNode.getElementsByTagName("offset");
                float div = Float
                        .parseFloat(((Element) root.getElementsByTagName(
                                "divisions").item(positionPartIndex))
                                .getTextContent());

                // the width loadMeasure read, 0 when the measure gives none
                float currentMeasureWidth = measure.scoreWidth;
                float ratio = 0;
                if (children.getLength() != 0) {
                    ratio = Float
                            .parseFloat(((Element) children.item(0))
                                    .getTextContent())
                            / div;
                } else {

                    String relativePosition = wedgeElement
                            .getAttribute("relative-x");
                    if (relativePosition != "") {
                        float relXFloat = Float.parseFloat(relativePosition);
                        if (relXFloat > 0) {
                            Node tempSibling = nextSibling;
                            for (Node node = nextSibling; node != null; node = tempSibling) {
                                tempSibling = node.getNextSibling();
                                if ((tempSibling == null)
                                        || (tempSibling.getNodeName().equals("note") && ((Element) tempSibling)
                                        .getElementsByTagName("chord")
                                        .getLength() == 0)) {
                                    break;
                                }
                            }

                            float noteDuration = Float
                                    .parseFloat(((Element) (((Element) nextSibling)
                                            .getElementsByTagName("duration")
                                            .item(0))).getTextContent());
                            float notePosition = Float
                                    .parseFloat(((Element) nextSibling)
                                            .getAttribute("default-x"));

                            if (tempSibling != null) {
                                int line1 = 1;
                                NodeList nodes;
                                nodes = ((Element) nextSibling)
                                        .getElementsByTagName("staff");
                                if (nodes.getLength() != 0) {
                                    line1 = Integer.parseInt(((Element) nodes
                                            .item(0)).getTextContent());
                                }
                                int voice1 = 1;
                                nodes = ((Element) nextSibling)
                                        .getElementsByTagName("voice");
                                if (nodes.getLength() != 0) {
                                    voice1 = Integer.parseInt(((Element) nodes
                                            .item(0)).getTextContent());
                                }
                                int line2 = 1;
                                nodes = ((Element) tempSibling)
                                        .getElementsByTagName("staff");
                                if (nodes.getLength() != 0) {
                                    line2 = Integer.parseInt(((Element) nodes
                                            .item(0)).getTextContent());
                                }
                                int voice2 = 1;
                                nodes = ((Element) tempSibling)
                                        .getElementsByTagName("voice");
                                if (nodes.getLength() != 0) {
                                    voice2 = Integer.parseInt(((Element) nodes
                                            .item(0)).getTextContent());
                                }
                                if ((line1 != line2) | (voice1 != voice2)) {
                                    tempSibling = null;
                                }
                            }
                            if (tempSibling != null) {
                                float spanSpace = Float
                                        .parseFloat(((Element) tempSibling)
                                                .getAttribute("default-x"))
                                        - notePosition;
                                ratio = relXFloat * noteDuration / spanSpace
                                        / div;
                            } else {
                                ratio = 0f;
                            }
                            if (tempSibling == null) {
                                float spanSpace = currentMeasureWidth - notePosition;
                                ratio = relXFloat * noteDuration / spanSpace
                                        / div;
                            }
                        }
                        if (relXFloat < 0) {
                            if (nextSibling != null) {
                                previousSibling = nextSibling;
                            }
                            Node tempSibling = nextSibling;
                            for (; previousSibling != null; previousSibling = tempSibling) {
                                tempSibling = previousSibling.getPreviousSibling();
                                if ((tempSibling == null)
                                        || tempSibling.getNodeName().equals(
                                        "note")) {
                                    break;
                                }
                            }
                            if (tempSibling != null) {
                                if (nextSibling != null) {
                                    int line1 = 1;
                                    NodeList nodes;
                                    nodes = ((Element) nextSibling)
                                            .getElementsByTagName("staff");
                                    if (nodes.getLength() != 0) {
                                        line1 = Integer.parseInt(((Element) nodes
                                                .item(0)).getTextContent());
                                    }
                                    int voice1 = 1;
                                    nodes = ((Element) nextSibling)
                                            .getElementsByTagName("voice");
                                    if (nodes.getLength() != 0) {
                                        voice1 = Integer.parseInt(((Element) nodes
                                                .item(0)).getTextContent());
                                    }
                                    int line2 = 1;
                                    nodes = ((Element) tempSibling)
                                            .getElementsByTagName("staff");
                                    if (nodes.getLength() != 0) {
                                        line2 = Integer.parseInt(((Element) nodes
                                                .item(0)).getTextContent());
                                    }
                                    int voice2 = 1;
                                    nodes = ((Element) tempSibling)
                                            .getElementsByTagName("voice");
                                    if (nodes.getLength() != 0) {
                                        voice2 = Integer.parseInt(((Element) nodes
                                                .item(0)).getTextContent());
                                    }
                                    if ((line1 != line2) | (voice1 != voice2)) {
                                        tempSibling = null;
                                    }
                                }
                            }
                            if (tempSibling != null) {
                                float noteDuration = Float
                                        .parseFloat(((Element) (((Element) tempSibling)
                                                .getElementsByTagName(
                                                        "duration").item(0)))
                                                .getTextContent());
                                float notePosition = Float
                                        .parseFloat(((Element) tempSibling)
                                                .getAttribute("default-x"));
                                if (nextSibling != null) {
                                    float spacingSpace = Float
                                            .parseFloat(((Element) nextSibling)
                                                    .getAttribute("default-x"))
                                            - notePosition;
                                    ratio = relXFloat * noteDuration
                                            / spacingSpace / div;
                                }
                                if (nextSibling == null) {
                                    float spacingSpace = currentMeasureWidth
                                            - notePosition;
                                    ratio = relXFloat * noteDuration
                                            / spacingSpace / div;
                                }
                            }
                            if (tempSibling == null) {
                                ratio = relXFloat / div;
                            }
                        }
                    } else
                        ratio = 0f;
                }
                // The start end stores ratio, a direction (1 crescendo, 2 diminuendo), this
                // measure as anchors[0], the anchor note's default-x and its slot. anchorXs[0] of
                // -1 marks a start with no note after it. hasStop false keeps the wedge open for
                // the next stop on this line.
                if (wedgeRendererMode == 1) {
                    wedgeRenderer.offsets[0] = ratio;
                    if (wedgeType.equals("diminuendo"))
                        wedgeRenderer.direction = 2;
                    if (wedgeType.equals("crescendo"))
                        wedgeRenderer.direction = 1;
                    wedgeRenderer.anchors[0] = measure;
                    if (nextSibling != null) {
                        float span = Float
                                .parseFloat(((Element) nextSibling)
                                        .getAttribute("default-x"));
                        wedgeRenderer.anchorXs[0] = span;
                        int pointedStaff = 0;
                        int voice = 0;
                        NodeList nodes;
                        nodes = ((Element) nextSibling)
                                .getElementsByTagName("voice");
                        if (nodes.getLength() != 0)
                            voice = Integer.parseInt(((Element) nodes.item(0))
                                    .getTextContent());
                        else
                            voice = 1;
                        nodes = ((Element) nextSibling)
                                .getElementsByTagName("staff");
                        if (nodes.getLength() != 0)
                            pointedStaff = Integer.parseInt(((Element) nodes
                                    .item(0)).getTextContent());
                        else {
                            pointedStaff = 1;
                            if (hasClefStaff[positionPartIndex]) {
                                pointedStaff = defaultStaves[positionPartIndex];
                            }
                        }
                        int startingStaff = 0;
                        for (int i = 0; i < positionPartIndex; i++) {
                            startingStaff += staffCounts[i];
                        }

                        // Slot choice repeats the dynamics rule, so a wedge end resolves in the
                        // same list a marking would.
                        if ((voice == 1) & (pointedStaff == 1))
                            wedgeRenderer.noteListIndices[0] = startingStaff<<1;
                        else if ((voice == 2) & (pointedStaff == 2))
                            wedgeRenderer.noteListIndices[0] = (startingStaff + 1)<<1;
                        else if ((voice == 2) & (pointedStaff == 1))
                            wedgeRenderer.noteListIndices[0] = (startingStaff<<1) + 1;
                        else {
                            if (voice == 3)
                                if (!measure.noteLists[(startingStaff<<1)+1]
                                        .isEmpty())
                                    wedgeRenderer.noteListIndices[0] = (startingStaff + 1)<<1;
                                else
                                    wedgeRenderer.noteListIndices[0] = ((startingStaff + 1)<<1)+1;
                            else if (voice == 4)
                                wedgeRenderer.noteListIndices[0] = ((startingStaff + 1)<<1)+1;
                            else if ((voice == 1) & (pointedStaff == 2))
                                wedgeRenderer.noteListIndices[0] = (startingStaff + 1)<<1;
                            else
                                wedgeRenderer.noteListIndices[0] = -1;
                        }
                    } else
                        wedgeRenderer.anchorXs[0] = -1;
                    wedgeRenderer.hasStop = false;
                    wedgeRendererMode = 0;
                }
                // The stop end fills index 1 the same way, with this measure as anchors[1], and
                // sets hasStop so that later stops on the line skip this wedge.
                if (wedgeRendererMode == 2) {
                    wedgeRenderer.offsets[1] = ratio;
                    wedgeRenderer.anchors[1] = measure;
                    if (nextSibling != null) {
                        float span = Float
                                .parseFloat(((Element) nextSibling)
                                        .getAttribute("default-x"));
                        wedgeRenderer.anchorXs[1] = span;
                        int voice = 0;
                        int pointedStaff = 0;
                        NodeList nodes;
                        nodes = ((Element) nextSibling)
                                .getElementsByTagName("voice");
                        if (nodes.getLength() != 0)
                            voice = Integer.parseInt(((Element) nodes.item(0))
                                    .getTextContent());
                        else
                            voice = 1;
                        nodes = ((Element) nextSibling)
                                .getElementsByTagName("staff");
                        if (nodes.getLength() != 0)
                            pointedStaff = Integer.parseInt(((Element) nodes.item(0))
                                    .getTextContent());
                        else {
                            pointedStaff = 1;
                            if (hasClefStaff[positionPartIndex])
                                pointedStaff = defaultStaves[positionPartIndex];
                        }
                        int startingStaff = 0;
                        for (int i = 0; i < positionPartIndex; i++) {
                            startingStaff += staffCounts[i];
                        }

                        if ((voice == 1) & (pointedStaff == 1))
                            wedgeRenderer.noteListIndices[1] = startingStaff<<1;
                        else if ((voice == 2) & (pointedStaff == 2))
                            wedgeRenderer.noteListIndices[1] = (startingStaff + 1)<<1;
                        else if ((voice == 2) & (pointedStaff == 1))
                            wedgeRenderer.noteListIndices[1] = (startingStaff<<1) + 1;
                        else {
                            if (voice == 3)
                                if (!measure.noteLists[(startingStaff<<1)+1]
                                        .isEmpty())
                                    wedgeRenderer.noteListIndices[1] = (startingStaff + 1)<<1;
                                else
                                    wedgeRenderer.noteListIndices[1] = ((startingStaff+1)<<1)+1;
                            else if (voice == 4)
                                wedgeRenderer.noteListIndices[1] = ((startingStaff+1)<<1)+1;
                            else if ((voice == 1) & (pointedStaff == 2))
                                wedgeRenderer.noteListIndices[1] = (startingStaff + 1)<<1;
                            else
                                wedgeRenderer.noteListIndices[1] = -1;
                        }
                    } else
                        wedgeRenderer.anchorXs[1] = -1;
                    wedgeRenderer.hasStop = true;
                }
            }
        }

    }

    /**
     * Turns barlineFlags into StaffRow fields. Ending numbers first run forward: a measure with
     * ending 1 or 2 passes it to the next measure when that one has none, so flags 1,0,0,2,0
     * become 1,1,1,2,2. Each barlineType then comes from the measure's own right code, unless the
     * next measure opens a forward repeat on its left. In that case right 0 becomes 1 and right 2
     * becomes 4, and other right codes leave barlineType as it was.
     */
    private void propagateRepeats() {
        for (int i = 0; i < barlineFlags.length; i++) {
            if ((barlineFlags[i][2] != 0) & ((i + 1) < barlineFlags.length)) {
                if ((barlineFlags[i][2] == 1) & (barlineFlags[i + 1][2] == 0)) {
                    barlineFlags[i + 1][2] = 1;
                }
                if ((barlineFlags[i][2] == 2) & (barlineFlags[i + 1][2] == 0)) {
                    barlineFlags[i + 1][2] = 2;
                }
            }
        }
        for (int i = 0; i < measures.size(); i++) {
            StaffRow measure = (StaffRow) measures
                    .get(i);
            if ((i + 1 == measures.size()) || (barlineFlags[i + 1][0] == 0)) {
                measure.barlineType = barlineFlags[i][1];
            } else if (barlineFlags[i + 1][0] == 1) {
                if (barlineFlags[i][1] == 0) {
                    measure.barlineType = 1;
                }
                if (barlineFlags[i][1] == 2) {
                    measure.barlineType = 4;
                }
            }
            measure.endingNumber = barlineFlags[i][2];
        }
        // Left-side flags are otherwise used only through the previous measure's barlineType, so a
        // forward repeat on the first measure is kept as startsWithRepeat. A score with no
        // measures throws here.
        if (barlineFlags[0][0] == 1) {
            score.startsWithRepeat = true;
        }

    }

    /**
     * Attaches the pending grace buffer and resets it, doing nothing when the buffer is null. With
     * beforePrevious false, the graces go to currentNote with attachmentMode 1. Otherwise they go
     * to lastNote with attachmentMode 2, replacing any earlier attachment with an
     * overwriteGraceError warning. Only exact ScoreNote2 targets take them. SymbolItem and rest
     * targets only add a warning, and any other class, such as NoteItem, just clears the buffer.
     */
    private void flushGraceNotes(ScoreSymbol currentNote, boolean beforePrevious) {
        if (graceNotes != null) {
            if (!beforePrevious) {
                if (currentNote.getClass().equals(ScoreNote2.class)) {
                    ((ScoreNote2) currentNote).attachmentMode = 1;
                    ((ScoreNote2) currentNote).attachments = graceNotes;
                }
                if (currentNote.getClass().equals(SymbolItem.class)) {
                    //ornamentSymbol
                    String warning = score.activity.getResources().getString(R.string.cannotHaveGraceInOrnaments);
                    if (!warnings.contains(warning)) {
                        warnings.add(warning);
                    }
                }
                if (currentNote.getClass().equals(ScoreNote.class)) {
                    String warning = score.activity.getResources().getString(R.string.cannotHaveGraceInRests);
                    if (!warnings.contains(warning)) {
                        warnings.add(warning);
                    }
                }

            } else {
                if (lastNote.getClass().equals(ScoreNote2.class)) {
                    if (((ScoreNote2) lastNote).attachments != null) {
                        String warning = score.activity.getResources().getString(R.string.overwriteGraceError);
                        if (!warnings.contains(warning)) {
                            warnings.add(warning);
                        }
                    }
                    ((ScoreNote2) lastNote).attachmentMode = 2;
                    ((ScoreNote2) lastNote).attachments = graceNotes;
                }
                if (lastNote.getClass().equals(SymbolItem.class)) {
                    //ornamentSymbol
                    String warning = score.activity.getResources().getString(R.string.cannotHaveGraceInOrnaments);
                    if (!warnings.contains(warning)) {
                        warnings.add(warning);
                    }
                }
                if (lastNote.getClass().equals(ScoreNote.class)) {
                    String warning = score.activity.getResources().getString(R.string.cannotHaveGraceInRests);
                    if (!warnings.contains(warning)) {
                        warnings.add(warning);
                    }
                }

            }
            graceNotes = null;
        }
    }

    /**
     * Gives each tuplet renderer the notes gathered while it was the newest, then calls
     * updateBitmaps. It runs after every part is read, so each list is complete.
     */
    private void linkTuplets() {
        for (int tupletIndex = 0; tupletIndex < tuplets.size(); tupletIndex++) {
            BeamRenderer currentTuplet = (BeamRenderer) tuplets
                    .get(tupletIndex);
            currentTuplet.notes = (ArrayList) tupletNotes
                    .get(tupletIndex);
            currentTuplet.updateBitmaps();
        }

    }

    /**
     * Replaces stored x positions with note references. Wedge ends are first gathered in measure
     * order as (wedge, end) pairs. Each end is then matched to the first note in its anchor
     * measure's slot list whose scoreX equals the stored anchorX. A wedge with an unusable slot or
     * an unmatched start is removed from its line's list with a warning. Dynamics markings go
     * through the same search afterwards.
     */
    private void resolveLinks() {
        ArrayList wBackRefs = new ArrayList();
        ArrayList wAnchorEnds = new ArrayList();
        for (int measureIndex = 0; measureIndex < measures.size(); measureIndex++) {
            StaffRow measure = (StaffRow) measures
                    .get(measureIndex);
            for (int wedgeSlotIndex = 0; wedgeSlotIndex < wedgeLists.length; wedgeSlotIndex++) {
                Iterator currentSlotSlurs = wedgeLists[wedgeSlotIndex]
                        .iterator();
                while (currentSlotSlurs.hasNext()) {
                    SlurRenderer currentWedge = (SlurRenderer) currentSlotSlurs
                            .next();
                    // A wedge whose two ends lie in one measure yields two pairs, start first.
                    // Starts also come first across measures, so index 0 is resolved before index
                    // 1, and noteRefs exists by the time the stop end is matched.
                    if (currentWedge.anchors[0] == measure) {
                        wBackRefs.add(currentWedge);
                        wAnchorEnds.add(Integer.valueOf(0));
                    }
                    if (currentWedge.anchors[1] == measure) {
                        wBackRefs.add(currentWedge);
                        wAnchorEnds.add(Integer.valueOf(1));
                    }
                }
            }
        }
        Iterator wBackRefsIterator = wBackRefs.iterator();
        // The two iterators advance together, so each wedge stays paired with its end index; every
        // removal is done on both.
        Iterator wAnchorEndsIterator = wAnchorEnds.iterator();
        while (wBackRefsIterator.hasNext()) {
            SlurRenderer currentSlur = (SlurRenderer) wBackRefsIterator
                    .next();
            int position = ((Integer) wAnchorEndsIterator.next())
                    .intValue();
            if (currentSlur.noteListIndices[position] == -1) {
                String warning = score.activity.getResources().getString(R.string.wedgeConnectionError);
                if (!warnings.contains(warning)) {
                    warnings.add(warning);
                }
                wBackRefsIterator.remove();
                wAnchorEndsIterator.remove();
                wedgeLists[currentSlur.voice].remove(currentSlur);
            } else {
                Iterator noteIterator = currentSlur.anchors[position].noteLists[currentSlur.noteListIndices[position]]
                        .iterator();
                float pixelSpan = currentSlur.anchorXs[position];
                // pixelSpan -1 means the end had no anchor note. The end is then kept with a null
                // reference, and noteRefs is created if this is the start end.
                if (pixelSpan != -1) {
                    while (noteIterator.hasNext()) {
                        ScoreSymbol currentNote = (ScoreSymbol) noteIterator
                                .next();
                        // The first exact x match wins. For the start end, noteRefs is created
                        // only on a match, so an unmatched start leaves it null and the wedge is
                        // dropped below.
                        if (currentNote.scoreX == pixelSpan) {
                            if (position == 0) {
                                currentSlur.noteRefs = new ScoreSymbol[2];
                                currentSlur.noteRefs[position] = currentNote;
                            }

                            if (position == 1) {
                                currentSlur.noteRefs[position] = currentNote;
                            }

                            break;
                        }
                    }
                } else {
                    if (position == 0)
                        currentSlur.noteRefs = new ScoreSymbol[2];
                    currentSlur.noteRefs[position] = null;
                }
                if (currentSlur.noteRefs == null) {
                    String warning = score.activity.getResources().getString(R.string.wedgeTargetError);
                    if (!warnings.contains(warning)) {
                        warnings.add(warning);
                    }
                    wBackRefsIterator.remove();
                    wAnchorEndsIterator.remove();
                    wedgeLists[currentSlur.voice].remove(currentSlur);
                } else {
                    if (pixelSpan != -1) {
                        if (currentSlur.noteRefs[position] == null) {
                            String warning = score.activity.getResources().getString(R.string.wedgeTargetError);
                            if (!warnings.contains(warning)) {
                                warnings.add(warning);
                            }
                            wBackRefsIterator.remove();
                            wAnchorEndsIterator.remove();
                            wedgeLists[currentSlur.voice].remove(currentSlur);
                        }
                    }
                }
            }
        }
        // Every marking on every line is checked. A -1 slot gives markLinkException, and a stored
        // anchorX that matches no note gives rightAnchorLostError; both remove the marking through
        // the iterator. Markings with anchorX -1 stay, with a null anchor.
        Iterator measureIterator = measures.iterator();
        while (measureIterator.hasNext()) {
            StaffRow currentLine = (StaffRow) measureIterator.next();
            for (int lineIndex = 0; lineIndex < currentLine.dynamicsLists.length; lineIndex++) {
                if (!currentLine.dynamicsLists[lineIndex].isEmpty()) {
                    Iterator markingIterator = currentLine.dynamicsLists[lineIndex]
                            .iterator();
                    while (markingIterator.hasNext()) {
                        ComposerNote marking = (ComposerNote) markingIterator
                                .next();
                        if (marking.noteListIndex == -1) {
                            String warning = score.activity.getResources().getString(R.string.markLinkException);
                            if (!warnings.contains(warning)) {
                                warnings.add(warning);
                            }
                            markingIterator.remove();
                            currentLine.dynamicsLists[marking.trackIndex]
                                    .remove(marking);
                        } else {
                            Iterator noteIterator = currentLine.noteLists[marking.noteListIndex]
                                    .iterator();
                            float anchorX = marking.anchorX;
                            if (anchorX != -1) {
                                while (true) {
                                    if (!noteIterator.hasNext()) {
                                        break;
                                    }
                                    ScoreSymbol scoreSymbol = (ScoreSymbol) noteIterator.next();
                                    if (scoreSymbol.scoreX == anchorX) {
                                        marking.anchor = scoreSymbol;
                                        break;
                                    }
                                }
                            } else {
                                marking.anchor = null;
                            }
                            if ((anchorX != -1) && (marking.anchor == null)) {
                                String warning = score.activity.getResources().getString(R.string.rightAnchorLostError);
                                if (!warnings.contains(warning)) {
                                    warnings.add(warning);
                                }
                                markingIterator.remove();
                                currentLine.dynamicsLists[marking.trackIndex]
                                        .remove(marking);
                            }
                        }
                    }


                }
            }
        }
    }

    /**
     * Copies header text into the score. movement-title takes precedence over work-title, and the
     * title is empty only when both are missing; the subtitle is always empty. The first creator
     * with type composer names the composer. When creators exist but none is a composer,
     * composerName keeps its previous value. rights and software fall back to empty strings.
     */
    private void readMetadata() {
        NodeList children;
        children = root.getElementsByTagName("work-title");
        NodeList movementTitles = root.getElementsByTagName("movement-title");

        if (children.getLength() != 0) {
            String title = ((Element) children.item(0)).getTextContent();
            score.songTitle = title;
        }
        if (movementTitles.getLength() != 0) {
            String title = ((Element) movementTitles.item(0)).getTextContent();
            score.songTitle = title;
        } else if (children.getLength() == 0) {
            score.songTitle = "";//untitled
        }
        score.songSubtitle = "";//optional

        children = root.getElementsByTagName("creator");
        if (children.getLength() != 0) {
            for (int i = 0; i < children.getLength(); i++) {
                Element creator = (Element) children.item(i);
                if (creator.getAttribute("type").equals("composer")) {
                    String composer = creator.getTextContent();
                    score.composerName = composer;
                    break;
                }
            }
        } else {
            score.composerName = "";
        }

        children = root.getElementsByTagName("rights");
        if (children.getLength() != 0) {
            String copyright = ((Element) children.item(0)).getTextContent();
            score.copyright = copyright;
        } else {
            score.copyright = "";//none
        }
        children = root.getElementsByTagName("software");
        if (children.getLength() != 0) {
            String software = ((Element) children.item(0)).getTextContent();
            score.software = software;
        } else {
            score.software = "";//none
        }

    }

    /**
     * Decides which parts are read and how many staves each gets. Every score-part must carry a
     * midi-channel, and channel-10 parts are skipped with a noDrumParts warning. More than
     * MAXPARTS remaining parts are cut to MAXPARTS with a truncatePart warning, and none left
     * throws ScoreException. The returned total is the number of staff lines across the selected
     * parts.
     */
    private int countStaves(Element rootElement) throws ScoreException {
        NodeList midiChannels;
        Element midiChannelElement;
        NodeList scoreParts = rootElement.getElementsByTagName("score-part");

        for (int i = 0; i < scoreParts.getLength(); i++) {
            midiChannels = ((Element) scoreParts.item(i))
                    .getElementsByTagName("midi-channel");
            midiChannelElement = (Element) (midiChannels.item(0));
            int midiChannel = Integer.parseInt(midiChannelElement.getTextContent());
            if (midiChannel == 10) {
                String warning = score.activity.getResources().getString(R.string.noDrumParts);
                if (!warnings.contains(warning)) {
                    warnings.add(warning);
                }
                skippedParts.add(i);
            }
        }

        int partNumber = scoreParts.getLength() - skippedParts.size();

        if (partNumber > MAXPARTS) {
            String warning = score.activity.getResources().getString(R.string.truncatePart);
            if (!warnings.contains(warning)) {
                warnings.add(warning);
            }
            partNumber = MAXPARTS;
        } else if (partNumber == 0) {
            throw new ScoreException(this, "Actual part count:" + partNumber);
        }

        // Part i's first measure is taken from the flat list of all measure elements at i * total
        // / partCount, which assumes every part has the same number of measures. Example: 3 parts
        // of 20 measures give 60 elements, and part 2 starts at index 40.
        Node[] firstMeasures = new Node[partNumber];
        partIndices = new int[partNumber];
        Element firstMeasure;
        NodeList children = rootElement.getElementsByTagName("measure");
        for (int i = 0,j = 0; i < scoreParts.getLength() && j < MAXPARTS; i++) {
            if (!skippedParts.contains(i)) {
                firstMeasures[j] = children.item(i * children.getLength()
                        / scoreParts.getLength());
                partIndices[j] = i;
                j++;
            }
        }

        hasClefStaff = new boolean[partNumber];
        defaultStaves = new byte[partNumber];
        staffCounts = new int[partNumber];

        int staves = 0;
        for (int i = 0; i < partNumber; i++) {
            firstMeasure = (Element) (firstMeasures[i]);

            int partIndex = partIndices[i];
            children = firstMeasure.getElementsByTagName("staves");
            int noClefStaves;
            // An explicit staves element in the first measure sets the count. Otherwise the part
            // gets one staff, or two when NoteResources.instrumentStaffTypes at midi-program - 1
            // is 3, which needs a midi-program element. Such a part sets hasClefStaff and takes
            // defaultStaves from the first clef sign: G or C gives staff 1 and F gives staff 2,
            // each with a fakeBassClef warning naming the instrument.
            if (children.getLength() != 0) {
                noClefStaves = Integer.parseInt(((Element) children.item(0))
                        .getTextContent());
            } else {
                noClefStaves = 1;
                children = ((Element) (scoreParts.item(partIndex)))
                        .getElementsByTagName("midi-program");
                int midiProgram = Integer.parseInt(((Element) children
                        .item(0)).getTextContent());
                if (NoteResources.instrumentStaffTypes[midiProgram - 1] == 3) {
                    noClefStaves = 2;
                    hasClefStaff[i] = true;
                    children = firstMeasure.getElementsByTagName("sign");
                    String clef = ((Element) children.item(0)).getTextContent();
                    if (clef.equals("G")) {
                        defaultStaves[i] = 1;
                        String warning = score.activity.getResources().getString(R.string.fakeBassClef, NoteResources.instrumentNames[midiProgram - 1] + "");
                        if (!warnings.contains(warning)) {
                            warnings.add(warning);
                        }
                    }
                    if (clef.equals("F")) {
                        defaultStaves[i] = 2;
                        String warning = score.activity.getResources().getString(R.string.fakeBassClef, NoteResources.instrumentNames[midiProgram - 1] + "");
                        if (!warnings.contains(warning)) {
                            warnings.add(warning);
                        }
                    }
                    if (clef.equals("C")) {
                        defaultStaves[i] = 1;
                        String warning = score.activity.getResources().getString(R.string.fakeBassClef, NoteResources.instrumentNames[midiProgram - 1] + "");
                        if (!warnings.contains(warning)) {
                            warnings.add(warning);
                        }
                    }
                }
            }

            staves += noClefStaves;
            staffCounts[i] = noClefStaves;
        }
        return (staves);
    }

    /**
     * Time signature and tempo come from the first measure element in the document only. More time
     * elements than score-part elements throws tooManyEventsException. Example: one part with a
     * time element in measure 1 and another in measure 9 gives 2 > 1 and throws.
     */
    private void readPartAttributes(int staves) throws ScoreException {
        // populates instrumentTypes and staffKeys array and fills in
        // beats, beatUnit, and tempo fields
        NodeList scoreParts = root.getElementsByTagName("score-part");
        int partNumber = scoreParts.getLength();
        Element firstMeasure;
        NodeList children;
        String midiProgramText;
        int midiProgram;
        children = root.getElementsByTagName("time");
        if (children.getLength() > partNumber) {
            throw new ScoreException(this, score.activity.getResources().getString(R.string.tooManyEventsException));
        }

        firstMeasure = (Element) (root.getElementsByTagName(
                "measure").item(0));
        score.staffInstruments = new byte[score.voiceCount];
        // Each staff gets its part's midi-program minus 1, so a two-staff part fills two
        // consecutive entries with the same value. Every selected part needs a midi-program
        // element.
        for (int i = 0,j = 0; i < staffCounts.length; i++) {
            children = ((Element) (scoreParts.item(partIndices[i])))
                    .getElementsByTagName("midi-program");
            midiProgramText = ((Element) (children.item(0)))
                    .getTextContent();
            midiProgram = Integer.parseInt(midiProgramText);
            for (int m = 0; m < staffCounts[i]; m++) {
                score.staffInstruments[j++] = (byte) (midiProgram-1);
            }
        }
        /**
         * 需要初始化音源类型
         */
        score.staffClefs = new byte[staves];
        // Staves whose instrument staff type is 3 alternate between clef 1 and clef 2, starting
        // with 1. The alternation carries over from one part to the next, so two such two-staff
        // parts get 1, 2, 1, 2. Other staves use the staff type itself as the clef.
        int pianoTune = 1;
        for (int i = 0; i < score.staffClefs.length; i++) {
            byte noteType = score.staffInstruments[i];
            byte instrumentType = NoteResources.instrumentStaffTypes[noteType];
            if (instrumentType == 3) {
                switch (pianoTune) {
                    case 1:
                        score.staffClefs[i] = 1;
                        pianoTune = 2;
                        break;
                    case 2:
                        score.staffClefs[i] = 2;
                        pianoTune = 1;
                        break;
                }
            } else {
                score.staffClefs[i] = instrumentType;
            }
        }

        // The key of each staff comes from the fifths elements of its part's first measure: one
        // per staff when there are enough, otherwise the first value repeated. Example: a piano
        // part with a single fifths of -2 gives both staves -2.
        ArrayList lineOffsetStrings = new ArrayList();
        NodeList parts = root.getElementsByTagName("part");
        for (int i = 0; i < staffCounts.length; i++) {
            Element currentPart = (Element) (parts
                    .item(partIndices[i]));
            children = currentPart.getElementsByTagName("measure");

            children = ((Element) (children.item(0)))
                    .getElementsByTagName("fifths");
            if (children.getLength() >= staffCounts[i]) {
                for (int j = 0; j < staffCounts[i]; j++) {
                    lineOffsetStrings
                            .add(((Element) children.item(j))
                                    .getTextContent());
                }
            } else {
                String offset = ((Element) children.item(0))
                        .getTextContent();
                for (int j = 0; j < staffCounts[i]; j++) {
                    lineOffsetStrings.add(offset);
                }
            }
        }
        score.staffKeys = new byte[lineOffsetStrings.size()];
        for (int i = 0; i < score.staffKeys.length; i++) {
            score.staffKeys[i] = Byte
                    .parseByte((String) lineOffsetStrings.get(i));
        }
        // lineTable gets seven bytes per staff and is filled only after staffClefs and staffKeys
        // are stored.
        score.lineTable = new byte[staves][7];
        for (int i = 0; i < staves; i++) {
            score.fillLineTable(i);
        }

        // Missing beats or beat-type default to 4. The accepted signatures are 2/2; 1/4 to 5/4;
        // and 3/8, 6/8, 7/8, 9/8, 11/8 and 12/8. Any other unit, for example 3/16, throws
        // invalidTime.
        children = firstMeasure
                .getElementsByTagName("beats");
        if (children.getLength() != 0) {
            String beats = ((Element) (children.item(0)))
                    .getTextContent();
            score.beats = Byte.parseByte(beats);
        } else {
            score.beats = 4;
        }
        children = firstMeasure
                .getElementsByTagName("beat-type");
        if (children.getLength() != 0) {
            String beatType = ((Element) (children.item(0)))
                    .getTextContent();
            score.beatUnit = Byte.parseByte(beatType);
        } else {
            score.beatUnit = 4;
        }
        switch (score.beatUnit) {
            case 2:
                if (score.beats != 2) {
                    throw new ScoreException(this, score.activity.getResources().getString(R.string.invalidTime, "" + score.beats + "/" + score.beatUnit));
                }
                break;
            case 4:
                if ((score.beats != 2) & (score.beats != 3) & (score.beats != 4 & (score.beats != 1) & (score.beats != 5))) {
                    throw new ScoreException(this,
                            score.activity.getResources().getString(R.string.invalidTime, "" + score.beats + "/" + score.beatUnit));
                }
                break;

            case 8:
                if ((score.beats != 3) & (score.beats != 6) & (score.beats != 7) & (score.beats != 9) &
                        (score.beats != 11) & (score.beats != 12)) {
                    throw new ScoreException(this, score.activity.getResources().getString(R.string.invalidTime, "" + score.beats + "/" + score.beatUnit));
                }
                break;
            default:
                throw new ScoreException(this, score.activity.getResources().getString(R.string.invalidTime, "" + score.beats + "/" + score.beatUnit));
        }
        // Only the first sound element of the first measure is read. Its tempo attribute goes
        // through Integer.parseInt, so a fractional tempo such as 96.5 throws
        // NumberFormatException. With no sound element, the tempo is 90.
        children = firstMeasure
                .getElementsByTagName("sound");
        if (children.getLength() != 0) {
            String tempo = ((Element) (children.item(0)))
                    .getAttribute("tempo");
            if (tempo != "") {
                score.tempo = Integer.parseInt(tempo);
            }
        } else {
            score.tempo = 90;
        }
    }

    /**
     * Sums backup and forward elements until the next note or direction, in quarter notes: forward
     * counts positive and backup negative. Text nodes and other elements, such as attributes or
     * print, are passed over. Example: divisions 4 and a backup of 8 give -2.
     */
    private float sumTimeShifts(Node startNode, int partIndex, boolean first) {
        Element element;

        ArrayList shifts = new ArrayList();
        // when first is set the start node itself is examined, otherwise scanning starts after it
        boolean beginning = true;
        Node node = startNode;
        while (node != null) {
            if (first & beginning) {
                beginning = false;
                node = startNode;
            } else {
                node = node.getNextSibling();
            }
            if (node == null) {
                break;
            }
            if (node.getNodeType() == Node.TEXT_NODE) continue;
            if (node.getNodeName().equals("note")
                    | node.getNodeName().equals("direction")) {
                break;
            } else if (node.getNodeName().equals("backup")
                    | node.getNodeName().equals("forward")) {
                shifts.add(node);
            }
        }
        float result = 0;
        Iterator shiftIterator = shifts.iterator();
        while (shiftIterator.hasNext()) {
            Node shiftNode = (Node) shiftIterator.next();
            NodeList children = ((Element) shiftNode)
                    .getElementsByTagName("duration");
            String duration = ((Element) children
                    .item(0)).getTextContent();
            float newres;
            // Divisions come from the current measure when it has a divisions element, else from
            // the partIndex-th divisions element in the document. measureElement must therefore be
            // the measure being read.
            children = measureElement
                    .getElementsByTagName("divisions");
            if ((element = (Element) children.item(0)) != null) {
                newres = Float.parseFloat(duration)
                        / Float.parseFloat(element.getTextContent());
            } else {
                float div = Float.parseFloat(((Element) root.getElementsByTagName("divisions").item(partIndex)).getTextContent());
                newres = Float.parseFloat(duration) / div;
            }
            if (shiftNode.getNodeName().equals("backup"))
                newres = 0 - newres;
            result = result + newres;
        }
        return (result);
    }

    /**
     * Inserts rests before the note just returned by iterator. previous() steps back over that
     * note, add() places each rest in front of it, and the final next() moves past it again, so
     * the caller's walk continues unchanged. The gap is split greedily into values 7 (4), 8 (2), 9
     * (1), 10 (0.5), 11 (0.25) and 12 (0.125). Example: a gap of 2.75 gives one 8, one 10 and one
     * 11. A remainder below 0.125, or a negative gap, adds nothing.
     */
    private static void fillSpacerRests(StaffRow scoreLine, int noteRow,
                                        ListIterator iterator, float blankLength) {
        iterator.previous();
        int totalWholeNotes = (int) (blankLength / 4);
        for (int i = 0; i < totalWholeNotes; i++) {
            iterator.add(new ScoreNote(scoreLine,
                    (byte) 7, noteRow));
        }
        blankLength = blankLength - (4 * totalWholeNotes);

        int totalHalfNotes = (int) (blankLength / 2);
        for (int i = 0; i < totalHalfNotes; i++) {
            iterator.add(new ScoreNote(scoreLine,
                    (byte) 8, noteRow));
        }
        blankLength = blankLength - (2 * totalHalfNotes);
        int totalQuarterNotes = (int) blankLength;
        for (int i = 0; i < totalQuarterNotes; i++) {
            iterator.add(new ScoreNote(scoreLine,
                    (byte) 9, noteRow));
        }
        blankLength = blankLength - totalQuarterNotes;
        int totalEightNotes = (int) (blankLength * 2);
        for (int i = 0; i < totalEightNotes; i++) {
            iterator.add(new ScoreNote(scoreLine,
                    (byte) 10, noteRow));
        }
        blankLength = blankLength - (totalEightNotes / 2f);
        int total16Notes = (int) (blankLength * 4);
        for (int i = 0; i < total16Notes; i++) {
            iterator.add(new ScoreNote(scoreLine,
                    (byte) 11, noteRow));
        }
        blankLength = blankLength - (total16Notes / 4f);
        int total32Notes = (int) (blankLength * 8);
        for (int i = 0; i < total32Notes; i++) {
            iterator.add(new ScoreNote(scoreLine,
                    (byte) 12, noteRow));
        }
        iterator.next();

    }

    /**
     * Sets noteValue, and also duration and numDots when there is no type element, plus scoreX,
     * voiceLayer (the MusicXML voice, default 1) and voice (the 1-based staff). With a type
     * element, whole through 32nd map to 1 through 6. An unknown type throws only while noteValue
     * is still 0.
     */
    private void readNoteValue(ScoreSymbol currentNote, Element noteNode,
                               int partIndex) throws ScoreException {
        NodeList children;
        children = noteNode.getElementsByTagName("type");
        if (children.getLength() != 0) {
            String type = ((Element) children.item(0)).getTextContent();
            if (type.equals("whole")) {//决定底层实现为值越大音符越小
                currentNote.noteValue = 1;
            } else if (type.equals("half")) {
                currentNote.noteValue = 2;
            } else if (type.equals("quarter")) {
                currentNote.noteValue = 3;
            } else if (type.equals("eighth")) {
                currentNote.noteValue = 4;
            } else if (type.equals("16th")) {
                currentNote.noteValue = 5;
            } else if (type.equals("32nd")) {
                currentNote.noteValue = 6;
            } else {
                if (currentNote.noteValue == 0) {
                    throw new ScoreException(this, score.activity.getResources().getString(R.string.unrecognizedNoteException) + type);
                }

            }
            // This matches only objects whose class is exactly ScoreNote, which are the rests
            // built in readNotes, so rests use 7 to 12.
            if (currentNote.getClass() == ScoreNote.class) {
                currentNote.noteValue += 6;
            }
        } else {
            children = noteNode.getElementsByTagName("duration");
            if (children.getLength() != 0) {
                float dur = Float.parseFloat(((Element) children.item(0))
                        .getTextContent());
                float div = Float
                        .parseFloat(((Element) root.getElementsByTagName(
                                "divisions").item(partIndex))
                                .getTextContent());
                div = dur / div;

                // new BigDecimal takes the float's exact binary value, and rounding to four places
                // settles it before the exact comparisons. A value such as duration 1 with
                // divisions 3 rounds to 0.3333, matches nothing and throws
                // unknownDurationException.
                BigDecimal bd = new BigDecimal(div);
                bd = bd.setScale(4, BigDecimal.ROUND_HALF_UP);
                div = bd.floatValue();

                // Only rest values 7 to 12 come out of this path. Example: duration 3 with
                // divisions 2 gives 1.5, which is value 9 with one dot.
                if (div == 4f) {
                    currentNote.noteValue = 7;
                    ((ScoreNote) currentNote).numDots = 0;
                } else if (div == 6f) {
                    currentNote.noteValue = 7;
                    ((ScoreNote) currentNote).numDots = 1;
                } else if (div == 7f) {
                    currentNote.noteValue = 7;
                    ((ScoreNote) currentNote).numDots = 2;
                }
                if (div == 2f) {
                    currentNote.noteValue = 8;
                    ((ScoreNote) currentNote).numDots = 0;
                } else if (div == 3f) {
                    currentNote.noteValue = 8;
                    ((ScoreNote) currentNote).numDots = 1;
                } else if (div == 3.5) {
                    currentNote.noteValue = 8;
                    ((ScoreNote) currentNote).numDots = 2;
                }

                if (div == 1f) {
                    currentNote.noteValue = 9;
                    ((ScoreNote) currentNote).numDots = 0;
                } else if (div == 1.5) {
                    currentNote.noteValue = 9;
                    ((ScoreNote) currentNote).numDots = 1;
                } else if (div == 1.75) {
                    currentNote.noteValue = 9;
                    ((ScoreNote) currentNote).numDots = 2;
                }
                if (div == .5) {
                    currentNote.noteValue = 10;
                    ((ScoreNote) currentNote).numDots = 0;
                }
                if (div == .75) {
                    currentNote.noteValue = 10;
                    ((ScoreNote) currentNote).numDots = 1;
                }
                if (div == .875) {
                    currentNote.noteValue = 10;
                    ((ScoreNote) currentNote).numDots = 2;
                }
                if (div == .25) {
                    currentNote.noteValue = 11;
                    ((ScoreNote) currentNote).numDots = 0;
                }
                if (div == .375) {
                    currentNote.noteValue = 11;
                    ((ScoreNote) currentNote).numDots = 1;
                }
                if (div == .125) {
                    currentNote.noteValue = 12;
                    ((ScoreNote) currentNote).numDots = 0;

                }
                if (currentNote.noteValue == 0) {
                    throw new ScoreException(this, score.activity.getResources().getString(R.string.unknownDurationException) + div);
                }
                currentNote.duration = div;
            } else {
                // A note with neither type nor duration is taken as value 7 lasting 4 quarter
                // notes.
                currentNote.noteValue = 7;
                ((ScoreNote) currentNote).numDots = 0;
                currentNote.duration = 4f;
            }
        }
        // scoreX keeps the raw default-x; resolveLinks matches wedge and dynamic anchors against
        // it exactly.
        String defaultX = noteNode.getAttribute("default-x");
        if (defaultX != "") {
            float defaultPosition = Float.parseFloat(defaultX);
            currentNote.scoreX = defaultPosition;
        }

        children = noteNode.getElementsByTagName("voice");
        if (children.getLength() != 0) {
            String voice = ((Element) children.item(0))
                    .getTextContent();
            currentNote.voiceLayer =  Byte.parseByte(voice);
        } else
            currentNote.voiceLayer = 1;

        children = noteNode.getElementsByTagName("staff");
        if (children.getLength() != 0) {
            String line = ((Element) children.item(0)).getTextContent();
            currentNote.voice = Byte.parseByte(line);
        } else {
            currentNote.voice = 1;
            // Without a staff element, notes go to staff 1, or to the defaultStaves value of a
            // part whose two staves were inferred from its instrument.
            if (hasClefStaff[partIndex]) {
                currentNote.voice = defaultStaves[partIndex];
            }
        }

    }

    /**
     * Reads a pitched note's value, dots, tuplet membership, duration, chord role, pending graces,
     * pitch, accidental, fermata, accent, slurs and ties. The order matters: the duration is set
     * before tuplet scaling, and chordState is known before tie matching uses it.
     */
    private void readPitchedNote(ScoreNote2 currentPitchedNote,
                                 Element pitchedNoteNode, int partIndex) throws ScoreException {
        NodeList children;
        NodeList actualNotesNodes;
        Element element;
        readNoteValue(currentPitchedNote, pitchedNoteNode, partIndex);

        NodeList dots = pitchedNoteNode.getElementsByTagName("dot");
        currentPitchedNote.dots = (byte) dots.getLength();

        // Pitched values are 1 to 6, so a dotted 6, a double-dotted 5 or 6, and anything with more
        // than two dots are rejected. These are the combinations the duration table has no entry
        // for.
        if (currentPitchedNote.dots > 2) {
            throw new ScoreException(this, score.activity.getResources().getString(R.string.tripleDotException) + currentPitchedNote.dots);
        }
        if (currentPitchedNote.dots == 1) {
            if (currentPitchedNote.noteValue == 6) {
                throw new ScoreException(this, score.activity.getResources().getString(R.string.sixTyFourthDotException));
            }
        } else if (currentPitchedNote.dots == 2) {
            if (currentPitchedNote.noteValue == 5) {
                throw new ScoreException(this, score.activity.getResources().getString(R.string.thirtySecondDoubleDoteException));
            }
            if (currentPitchedNote.noteValue == 6) {
                throw new ScoreException(this, score.activity.getResources().getString(R.string.sixTyFourthDotException));
            }
        }
        NodeList tupletNodes = pitchedNoteNode.getElementsByTagName("tuplet");
        if (tupletNodes.getLength() != 0) {
            Element tupletElement = (Element) tupletNodes.item(0);
            String tupletType = tupletElement.getAttribute("type");
            if (tupletType.equals("start"))		//connect
            {
                currentPitchedNote.tupletRole = 1;
                tuplets.add(new BeamRenderer());
                tupletNotes.add(new ArrayList());
            }
            if (tupletType.equals("stop"))	//end
            {
                currentPitchedNote.tupletRole = 3;
            }
        }
        //修长度
        switch (currentPitchedNote.noteValue) {
            case 1:
            case 7:
                if (dots.getLength() == 0) {
                    currentPitchedNote.duration = 4.0F;
                }
                if (dots.getLength() == 1) {
                    currentPitchedNote.duration = 6.0F;
                }
                if (dots.getLength() == 2) {
                    currentPitchedNote.duration = 7.0F;
                }
                break;

            case 2:
            case 8:
                if (dots.getLength() == 0) {
                    currentPitchedNote.duration = 2.0F;

                }
                if (dots.getLength() == 1) {
                    currentPitchedNote.duration = 3.0F;

                }
                if (dots.getLength() == 2) {
                    currentPitchedNote.duration = 3.5F;

                }
                break;

            case 3:
            case 9:
                if (dots.getLength() == 0) {
                    currentPitchedNote.duration = 1.0F;

                }
                if (dots.getLength() == 1) {
                    currentPitchedNote.duration = 1.5F;

                }
                if (dots.getLength() == 2) {
                    currentPitchedNote.duration = 1.75F;

                }
                break;

            case 4:
            case 10:
                if (dots.getLength() == 0) {
                    currentPitchedNote.duration = 0.5F;

                }
                if (dots.getLength() == 1) {
                    currentPitchedNote.duration = 0.75F;

                }
                if (dots.getLength() == 2) {
                    currentPitchedNote.duration = 0.875F;

                }
                break;

            case 5:
            case 11:
                if (dots.getLength() == 0) {
                    currentPitchedNote.duration = 0.25F;

                }
                if (dots.getLength() == 1) {
                    currentPitchedNote.duration = 0.375F;

                }
                break;

            case 6:
            case 12:
                if (dots.getLength() == 0) {
                    currentPitchedNote.duration = 0.125F;

                }
                break;
            default:
                break;
        }
        // As with rests, the note joins the newest tuplet and its duration is scaled by 2/3 or
        // 4/5. Example: a quintuplet note of 0.25 becomes 0.25 * 4 / 5 = 0.2. Chord tails join the
        // tuplet's note list too.
        NodeList timeModifications = pitchedNoteNode.getElementsByTagName("time-modification");
        if (timeModifications.getLength() != 0) {
            actualNotesNodes = ((Element)  (timeModifications.item(0))).getElementsByTagName("actual-notes");
            element = (Element)  (actualNotesNodes.item(0));
            String totalNotes = element.getTextContent();
            ((ArrayList) tupletNotes.get(tupletNotes.size() - 1))
                    .add(currentPitchedNote);
            currentPitchedNote.tuplet = (BeamRenderer) (tuplets
                    .get(tuplets.size() - 1));
            currentPitchedNote.tuplet.actualNotes = Byte.parseByte(totalNotes);
            // a middle note, unless it is a chord tail (its chordState is set further down)
            if ((tupletNodes.getLength() == 0) & (pitchedNoteNode.getElementsByTagName("chord").getLength() == 0)) {
                currentPitchedNote.tupletRole = 2;
            }
            if((currentPitchedNote.tuplet.actualNotes != 3) & (currentPitchedNote.tuplet.actualNotes != 5)) {
                throw new ScoreException(this, score.activity.getResources().getString(
                        R.string.tupletMarkIsNot3or5, currentPitchedNote.tuplet.actualNotes+""));
            }

            switch (currentPitchedNote.tuplet.actualNotes) {
                case 3:
                    currentPitchedNote.duration *= 2;
                    currentPitchedNote.duration /= 3;
                    break;


                case 5:
                case 6:
                case 7:
                    currentPitchedNote.duration *= 4;
                    currentPitchedNote.duration /= currentPitchedNote.tuplet.actualNotes;
                    break;

                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    currentPitchedNote.duration *= 8;
                    currentPitchedNote.duration /= currentPitchedNote.tuplet.actualNotes;
                    break;
            }
        }
        Node previous;
        // chordState becomes the number of chord tails after this note, -1 for a tail and 0 for a
        // single note. Tails are the following element siblings that contain a chord element,
        // counted until the first element without one, such as a backup. Example: a head followed
        // by two chord notes gets 2, and chordRemaining starts at 2 so readNotes gives both tails
        // this head's staff and voice.
        if (pitchedNoteNode.getElementsByTagName("chord").getLength() == 0) {	//not a chord tail
            int chordsToStart = 0;
            previous = pitchedNoteNode;

            // count the chord tails that follow this head
            while (true) {
                previous = previous.getNextSibling();
                if (previous == null) {
                    break;
                }
                if (previous.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                NodeList chordNodes = ((Element) (previous))
                        .getElementsByTagName("chord");
                if (chordNodes.getLength() == 0) {
                    break;
                }
                chordsToStart++;
            }
            currentPitchedNote.chordState = (byte) chordsToStart;
            if (currentPitchedNote.chordState > 0) {
                chordStaff = currentPitchedNote.voice;
                chordVoice = currentPitchedNote.voiceLayer;
                chordRemaining = currentPitchedNote.chordState;
            }
        } else {//isATail
            currentPitchedNote.chordState = -1;
        }

        // Pending graces are flushed after chord detection, so the chord head receives them and
        // its tails find the buffer already empty.
        flushGraceNotes(currentPitchedNote, stealPreviousTime);

        children = pitchedNoteNode.getElementsByTagName("step");
        String step = ((Element) (children.item(0)))
                .getTextContent();
        if (step.equals("C"))
            currentPitchedNote.step = 0;
        if (step.equals("D"))
            currentPitchedNote.step = 1;
        if (step.equals("E"))
            currentPitchedNote.step = 2;
        if (step.equals("F"))
            currentPitchedNote.step = 3;
        if (step.equals("G"))
            currentPitchedNote.step = 4;
        if (step.equals("A"))
            currentPitchedNote.step = 5;
        if (step.equals("B"))
            currentPitchedNote.step = 6;
        // alter is parsed as a byte, so it must be a whole number; a value such as 0.5 throws
        // NumberFormatException.
        children = pitchedNoteNode.getElementsByTagName("alter");
        if (children.getLength() != 0) {
            String alter = ((Element) (children.item(0)))
                    .getTextContent();
            currentPitchedNote.alter = Byte.parseByte(alter);
        }

        children = pitchedNoteNode.getElementsByTagName("octave");
        currentPitchedNote.octave = Byte.parseByte(((Element) (children
                .item(0))).getTextContent());

        // Accidentals map sharp 1, flat 2, natural 3, double-sharp 4 and flat-flat 5; any other
        // text leaves the field unchanged.
        children = pitchedNoteNode.getElementsByTagName("accidental");
        if (children.getLength() != 0) {
            String accidental = ((Element) (children.item(0)))
                    .getTextContent();
            if (accidental.equals("sharp"))
                currentPitchedNote.accidental = 1;
            if (accidental.equals("flat"))
                currentPitchedNote.accidental = 2;
            if (accidental.equals("natural"))
                currentPitchedNote.accidental = 3;
            if (accidental.equals("double-sharp"))
                currentPitchedNote.accidental = 4;
            if (accidental.equals("flat-flat"))
                currentPitchedNote.accidental = 5;
        }

        NodeList fermata = pitchedNoteNode.getElementsByTagName("fermata");
        if (fermata.getLength() != 0) {
            currentPitchedNote.hasFermata = true;
        }

        NodeList accents = pitchedNoteNode.getElementsByTagName("accent");
        if (accents.getLength() != 0) {
            currentPitchedNote.hasAccent = true;
        }

        // Slurs share the part's tieLists with ties but use kind 1 and a slurNumber. A start opens
        // one with this note as notes[0]. A stop closes the last open slur in the list with the
        // same number, so nested slurs with distinct numbers pair correctly. A stop with no open
        // slur is ignored.
        children = pitchedNoteNode.getElementsByTagName("slur");
        if (children.getLength() != 0) {
            Element currentSlurNode;
            currentPitchedNote.slurs = new ArrayList();
            for (int i = 0; i < children.getLength(); i++) {
                currentSlurNode = (Element)  (children.item(i));

                String kind = currentSlurNode.getAttribute("type");
                if (kind.equals("start")) {
                    // number is optional and defaults to 1
                    String number = currentSlurNode.hasAttribute("number") ? currentSlurNode.getAttribute("number") : "1";
                    Slur connector = new Slur((byte) 1, currentPitchedNote, null);
                    connector.slurNumber = Byte.parseByte(number);
                    connector.kind = 1;
                    connector.notes[0] = currentPitchedNote;
                    tieLists[partIndex].add(connector);
                    currentPitchedNote.slurs.add(connector);
                }
                if (kind.equals("stop")) {
                    Slur connector = null;
                    Iterator connectorIterator;
                    connectorIterator = tieLists[partIndex]
                            .iterator();
                    while (connectorIterator.hasNext()) {
                        Slur nextConnector = (Slur) connectorIterator
                                .next();
                        if ((nextConnector.notes[1] == null)
                                & (nextConnector.kind != 2)
                                && (Byte.parseByte(currentSlurNode.hasAttribute("number") ? currentSlurNode.getAttribute("number") : "1") == nextConnector.slurNumber)) {
                            connector = nextConnector;
                        }
                    }

                    if (connector != null) {
                        connector.notes[1] = currentPitchedNote;
                        currentPitchedNote.slurs.add(connector);
                    }
                }
            }
        }

        // Ties are kind 2 and are matched by staff (lineIndex) and MusicXML voice (voiceIndex). A
        // single start opens a tie with tieState 1. A single stop closes one with tieState 2, or 0
        // if nothing matched. A note with two tie elements is treated as stop plus start: tieState
        // 3, or 1 if no open tie was found. endTies[0] holds the tie this note starts, endTies[1]
        // the one it ends.
        NodeList connectorNodes = pitchedNoteNode.getElementsByTagName("tie");
        if (connectorNodes.getLength() != 0) {
            Slur connector = null;
            Iterator connectorIterator;
            if (connectorNodes.getLength() == 2) {
                currentPitchedNote.tieState = 3;
                connectorIterator = tieLists[partIndex]
                        .iterator();
                // Chord notes first take the earliest open tie that began on a chord note, so
                // chord ties pair in order. Example: C, E, G tied to C, E, G open ties for C, E
                // and G, and the three stops take them in that same order. Single notes, or chord
                // notes with no open chord tie, take the last matching open tie instead.
                if (currentPitchedNote.chordState != 0) {// is a head
                    while (connectorIterator.hasNext()) {
                        Slur nextConnector = (Slur) connectorIterator
                                .next();
                        if ((nextConnector.notes[1] == null)
                                & (nextConnector.kind != 1)
                                & (currentPitchedNote.voice == nextConnector.lineIndex)
                                & (currentPitchedNote.voiceLayer == nextConnector.voiceIndex)
                                & (nextConnector.notes[0].chordState != 0)) {
                            connector = nextConnector;
                            break;
                        }
                    }
                }

                if ((connector == null)
                        | (currentPitchedNote.chordState == 0)) {
                    connectorIterator = tieLists[partIndex]
                            .iterator();
                    while (connectorIterator.hasNext()) {
                        Slur nextConnector = (Slur) connectorIterator
                                .next();
                        if ((nextConnector.notes[1] == null)
                                & (nextConnector.kind != 1)
                                & (currentPitchedNote.voice == nextConnector.lineIndex)
                                & (currentPitchedNote.voiceLayer == nextConnector.voiceIndex)) {
                            connector = nextConnector;
                        }
                    }
                }

                if (connector != null) {
                    connector.notes[1] = currentPitchedNote;
                    if (currentPitchedNote.endTies == null)
                        currentPitchedNote.endTies = new Slur[2];
                    currentPitchedNote.endTies[1] = connector;
                } else
                    currentPitchedNote.tieState = 1;
                // The new tie is added after the old one has been closed, so a note with two ties
                // never matches its own start.
                connector = new Slur((byte) 2, currentPitchedNote, null);
                connector.kind = 2;
                connector.notes[0] = currentPitchedNote;
                if (currentPitchedNote.endTies == null)
                    currentPitchedNote.endTies = new Slur[2];
                currentPitchedNote.endTies[0] = connector;
                connector.lineIndex = currentPitchedNote.voice;
                connector.voiceIndex = currentPitchedNote.voiceLayer;

                tieLists[partIndex].add(connector);
            } else {
                Element connectorNode;
                connectorNode = (Element) (connectorNodes.item(0));

                String kind = connectorNode.getAttribute("type");
                if (kind.equals("start")) {
                    currentPitchedNote.tieState = 1;
                    connector = new Slur((byte) 2, currentPitchedNote, null);
                    connector.kind = 2;
                    connector.notes[0] = currentPitchedNote;
                    if (currentPitchedNote.endTies == null)
                        currentPitchedNote.endTies = new Slur[2];
                    currentPitchedNote.endTies[0] = connector;
                    connector.lineIndex = currentPitchedNote.voice;
                    connector.voiceIndex = currentPitchedNote.voiceLayer;
                    tieLists[partIndex].add(connector);
                }
                // A single stop closes a tie by the same search as the two-tie case, so a tie can
                // end in a later measure of the same part.
                if (connectorNode.getAttribute("type").equals("stop")) {
                    currentPitchedNote.tieState = 2;
                    connectorIterator = tieLists[partIndex]
                            .iterator();
                    if (currentPitchedNote.chordState != 0) {// is a head
                        while (connectorIterator.hasNext()) {
                            Slur nextConnector = (Slur) connectorIterator
                                    .next();
                            if ((nextConnector.notes[1] == null)
                                    & (nextConnector.kind != 1)
                                    & (currentPitchedNote.voice == nextConnector.lineIndex)
                                    & (currentPitchedNote.voiceLayer == nextConnector.voiceIndex)
                                    & (nextConnector.notes[0].chordState != 0)) {
                                connector = nextConnector;
                                break;
                            }
                        }
                    }
                    if ((connector == null)
                            | (currentPitchedNote.chordState == 0)) {
                        connectorIterator = tieLists[partIndex]
                                .iterator();
                        while (connectorIterator.hasNext()) {
                            Slur nextConnector = (Slur) connectorIterator
                                    .next();
                            if ((nextConnector.notes[1] == null)
                                    & (nextConnector.kind != 1)
                                    & (currentPitchedNote.voice == nextConnector.lineIndex)
                                    & (currentPitchedNote.voiceLayer == nextConnector.voiceIndex)) {
                                connector = nextConnector;
                            }
                        }
                    }
                    if (connector != null) {
                        connector.notes[1] = currentPitchedNote;
                        if (currentPitchedNote.endTies == null)
                            currentPitchedNote.endTies = new Slur[2];
                        currentPitchedNote.endTies[1] = connector;
                    } else
                        currentPitchedNote.tieState = 0;
                }
            }
        }

    }

    /**
     * Upper limit on selected parts; countStaves warns and drops the parts beyond it, and parse
     * stops collecting part elements at this count.
     */
    private static final int MAXPARTS = 15;

    /**
     * Return codes of parse. RDSTATUS_WARNINGS means the score was read and warnings holds at
     * least one message.
     */
    static final int RDSTATUS_SUCCESS = 1;
    static final int RDSTATUS_SCOREEXCEPTION = 2;
    static final int RDSTATUS_WARNINGS = 3;
    static final int RDSTATUS_IOEXCEPTION = 5;
    static final int RDSTATUS_PARSEEXCEPTION = 7;

    /**
     * Only stores the arguments; nothing is read until parse. Replacing the static warnings list
     * here discards messages left by any earlier reader.
     */
    public MusicXmlReader(String sourceFile, ScoreTouchHandler score, boolean isUri) {
        this.isUri = isUri;
        source = sourceFile;
        this.score = score;
        warnings = new LinkedList();
    }

}
