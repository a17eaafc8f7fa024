/*
 * Drives the editor under Robolectric. Each test builds a score in part view by picking a duration
 * on the page bar and tapping staff steps, then picks a tool from the note, track or staff bar and
 * taps or drags across notes. Accepted edits are checked against the growth of the undo stack, and
 * refused ones against a toast and an unchanged stack. Most tests then save and reopen the score
 * to see that the marks survive. The dynamics tests also play the score and read the MIDI volume
 * events. All positions come from the same handler geometry: `row` gives y from `topLineY` and
 * `halfLineSpacing`, and `at` gives x from a measure's `offsetX` plus a note's x.
 */
package com.fensanex.musiccomposerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The editor's note, track and staff bars, worked with taps and drags in part view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class EditBarsTest {

    /**
     * `Screens.glide` runs after the tap, as it does after every gesture here. Only then does the
     * next helper read `offsetX` or a note's x again.
     */
    static void tap(EditActivity a, float x, float y) throws InterruptedException {
        Screens.tap(a, x, y);
        Screens.glide(a);
    }

    static void drag(EditActivity a, float x1, float x2, float y) throws InterruptedException {
        // The drag lasts 200 ms, then the view is glided like a tap.
        Screens.drag(a, x1, x2, y, 200);
        Screens.glide(a);
    }

    /** A new score, opened in part view on its first measure. */
    static EditActivity partView() throws Exception {
        // Chains the three screens helpers: a fresh editor, then the edit screen, then part view.
        return Screens.partView(Screens.edit(Screens.editor()));
    }

    /** y of the treble staff's step k, counted down from its top line (6 = G4). */
    static float row(EditActivity a, int k) {
        // Each step is half a line spacing, so 0 is the top line and 8 the bottom line of the
        // five-line staff. Step 2 is the second line, where tool spans are dragged. Step 12 lies
        // four steps under the bottom line, where dynamics and wedges are placed.
        return a.scoreHandler.topLineY + k * a.scoreHandler.halfLineSpacing;
    }

    static ScoreSymbol note(EditActivity a, int col, int i) {
        // Reads voice 0 only and casts to `ScoreSymbol`. An index past the measure's notes throws.
        return (ScoreSymbol) a.scoreHandler.columns.get(col).noteLists[0].get(i);
    }

    /** Screen x of note i of measure col. */
    static float at(EditActivity a, int col, int i) {
        // Half a unit is added to the note's x so that taps and drags land on the note rather than
        // at its x.
        return a.scoreHandler.columns.get(col).offsetX + note(a, col, i).x + 0.5f * NoteResources.unit;
    }

    /** Picks a duration on the page bar and taps a note at step k after the last note of measure col. */
    static void add(EditActivity a, ImageButton duration, int col, int k) throws InterruptedException {
        // The duration has to be chosen before the tap, because the tap itself places the note.
        duration.performClick();
        StaffRow c = a.scoreHandler.columns.get(col);
        LinkedList l = c.noteLists[0];
        // In an empty measure the tap goes to `columnStarts[0]`; otherwise it goes two units past
        // the last note's x. For example, with the last note at x=100 and unit=20, the tap lands
        // at `offsetX` + 140. This assumes the measure still has room there.
        tap(a, c.offsetX + (l.isEmpty() ? c.columnStarts[0] : ((ScoreSymbol) l.getLast()).x + 2 * NoteResources.unit), row(a, k));
    }

    /** Drags from left of note i of measure col1 to right of note j of measure col2. */
    static void span(EditActivity a, int col1, int i, int col2, int j, float y) throws InterruptedException {
        // The drag starts one unit before the first note's point and ends one unit after the last,
        // so both end notes lie inside the span.
        drag(a, at(a, col1, i) - NoteResources.unit, at(a, col2, j) + NoteResources.unit, y);
    }

    static int undos() {
        // The undo stack is static and outlives each activity, so tests compare differences from a
        // count taken earlier, never absolute sizes.
        return UndoHistory.undoStack.size();
    }

    /** Back to the score view, then saved and opened again. */
    static EditActivity saveAndReopen(EditActivity a) throws Exception {
        Screens.back(a);
        // `touchMode` must read 2 once back in the score view, before the score is saved.
        assertEquals(2, a.scoreHandler.touchMode);
        return Screens.open(Screens.save(a).getPath());
    }

    /**
     * Same lookup as `note(EditActivity, …)`, for handlers of reopened activities.
     */
    static ScoreSymbol note(ScoreTouchHandler s, int col, int i) {
        return (ScoreSymbol) s.columns.get(col).noteLists[0].get(i);
    }

    @Test
    public void noteBarDotsSharpensSlursTiesAndMakesTriplets() throws Exception {
        // Measure 1 gets three `pageButton1` notes at steps 6, 7 and 8 and a `pageButton2` note at
        // step 8. The equal steps of notes 2 and 3 allow the tie further down.
        EditActivity a = partView();
        add(a, a.pageButton1, 0, 6);
        add(a, a.pageButton1, 0, 7);
        add(a, a.pageButton1, 0, 8);
        add(a, a.pageButton2, 0, 8);
        // The undo count is taken after the notes are entered, so only tool edits and the second
        // measure count.
        int undo = undos();
        a.noteButton1.performClick();
        tap(a, at(a, 0, 0), row(a, 6));
        a.noteButton3.performClick();
        tap(a, at(a, 0, 1), row(a, 7));
        a.noteButton8.performClick();
        assertEquals(8, a.scoreHandler.toolCode);
        assertTrue(a.scoreHandler.toolMode);
        // The slur is dragged from note 0 to note 1.
        span(a, 0, 0, 0, 1, row(a, 2));
        a.noteButton9.performClick();
        // `noteButton9` is dragged from note 2 to note 3, the two notes at step 8; the test reads
        // the result back as a tie.
        span(a, 0, 2, 0, 3, row(a, 2));
        add(a, a.pageButton2, 1, 4);
        add(a, a.pageButton2, 1, 5);
        add(a, a.pageButton2, 1, 6);
        a.noteButton10.performClick();
        span(a, 1, 0, 1, 2, row(a, 2));
        // The 8 undo steps are the dot, the sharp, the slur and the tie, the three notes of
        // measure 2, and the tuplet.
        assertEquals(undo + 8, undos());

        ScoreTouchHandler s = saveAndReopen(a).scoreHandler;
        assertEquals(1, note(s, 0, 0).getDotCount());
        // The dot turns a duration of 1 into 1.5.
        assertEquals(1.5f, note(s, 0, 0).duration, 0.001f);
        assertEquals(1, note(s, 0, 1).getAlter());
        assertEquals(1, note(s, 0, 1).getAccidental());
        Slur slur = ((ScoreNote2) note(s, 0, 0)).slurs.get(0);
        assertSame(note(s, 0, 1), slur.notes[1]);
        assertSame(note(s, 0, 3), note(s, 0, 2).getTies()[0].notes[1]);
        assertNotNull(note(s, 1, 0).getTuplet());
        assertSame(note(s, 1, 0).getTuplet(), note(s, 1, 2).getTuplet());
        // Each of the three tuplet notes comes back with a duration of a third.
        assertEquals(1 / 3f, note(s, 1, 2).duration, 0.001f);
    }

    @Test
    public void trackBarAddsGraceNotesArticulationsAndOrnaments() throws Exception {
        EditActivity a = partView();
        // Five notes, at steps 6 down to 2.
        for (int k = 6; k >= 2; k--) {
            add(a, a.pageButton2, 0, k);
        }
        int undo = undos();
        a.trackButton6.performClick();
        assertEquals(-1, a.scoreHandler.decorationType);
        assertTrue(a.scoreHandler.decorationMode);
        // Tapping 0.3 unit left of note 0 at step 3 attaches a grace note. It comes back as
        // `getAttachments()[1]` with step 0 and octave 5.
        tap(a, at(a, 0, 0) - 0.3f * NoteResources.unit, row(a, 3));
        a.trackButton1.performClick();
        tap(a, at(a, 0, 1), row(a, 2));
        a.trackButton4.performClick();
        tap(a, at(a, 0, 2), row(a, 2));
        a.trackButton9.performClick();
        tap(a, at(a, 0, 3), row(a, 2));
        a.trackButton3.performClick();
        tap(a, at(a, 0, 4), row(a, 2));
        // One undo step for each of the five decorations.
        assertEquals(undo + 5, undos());

        ScoreTouchHandler s = saveAndReopen(a).scoreHandler;
        NoteItem grace = note(s, 0, 0).getAttachments()[1];
        assertEquals(0, grace.step);
        assertEquals(5, grace.octave);
        assertTrue(note(s, 0, 1).hasAccent());
        assertTrue(note(s, 0, 2).hasFermata());
        assertEquals(5, ((SymbolItem) note(s, 0, 3)).type);
        assertEquals(2, ((SymbolItem) note(s, 0, 4)).type);
    }

    /** Track 1's volume events as {tick, value}. */
    static List<int[]> volumes(File midi) throws IOException {
        List<int[]> out = new ArrayList<>();
        for (int[] e : Screens.tracks(midi).get(1)) {
            // Keeps MIDI control-change events (status high nibble `0xb`) for controller 7,
            // channel volume. Each event holds tick, status, data1 and data2.
            if ((e[1] & 0xf0) == 0xb0 && e[2] == 7) {
                out.add(new int[] { e[0], e[3] });
            }
        }
        return out;
    }

    /**
     * The screen x at which a mark's score-view x, where its MIDI events go, is that of note i of
     * measure c; lead is how far the mark's score-view x lies left of its centre.
     */
    static float onNote(StaffRow c, int i, float lead) {
        ScoreSymbol at = (ScoreSymbol) c.noteLists[0].get(i), next = (ScoreSymbol) c.noteLists[0].get(i + 1);
        // Linear interpolation against note i+1, so a note must follow i. The screen distance is
        // the score-view distance scaled by `next.offsetX` / `next.scoreOffsetX`. For example,
        // with `at.scoreX`=100, lead=0, `next.scoreX`=130, scale 40/20 and `next.x`=200, the
        // result is `offsetX` + 200 − 60 = `offsetX` + 140.
        return c.offsetX + next.x + (at.scoreX + lead - next.scoreX) * next.offsetX / next.scoreOffsetX;
    }

    /** The mf and the crescendo over measure 2; then the f and the crescendo on the third quarter of measure 3. */
    static void assertVolumes(File midi) throws IOException {
        List<int[]> volumes = volumes(midi);
        // The 28 events are 1 for the mf, 13 for the first crescendo, and 14 for the f and the
        // second crescendo.
        assertEquals(28, volumes.size());
        assertEquals(2 * 480, volumes.get(0)[0], 40);
        assertEquals(80, volumes.get(0)[1]);
        for (int i = 1; i < 14; i++) {
            // The crescendo steps rise by 5, from 50 at i=1 to 110 at i=13, each at a later tick
            // than the one before.
            assertEquals(45 + 5 * i, volumes.get(i)[1]);
            assertTrue(volumes.get(i)[0] > volumes.get(i - 1)[0]);
        }
        // At 480 ticks a quarter and four quarters a bar, measure 2 starts at tick 1920, and
        // measure 3 at tick 3840.
        assertEquals(4 * 480, volumes.get(1)[0], 40);
        assertTrue(volumes.get(13)[0] < 8 * 480);
        assertEquals(List.of(90, 50), List.of(volumes.get(14)[1], volumes.get(15)[1]));
        // The third quarter of measure 3 is 8×480 + 2×480 = 4800. Both the f and the reset to 50
        // fall there, within 40 ticks.
        assertEquals(10 * 480, volumes.get(14)[0], 40);
        assertEquals(10 * 480, volumes.get(15)[0], 40);
    }

    @Test
    public void staffBarPlacesDynamicsAndWedgesThatSetTheMidiVolume() throws Exception {
        EditActivity a = partView();
        // Measure 1 gets two `pageButton6` notes, measure 2 one `pageButton5` note.
        add(a, a.pageButton6, 0, 6);
        add(a, a.pageButton6, 0, 5);
        add(a, a.pageButton5, 1, 7);
        int undo = undos();
        a.staffButton1.performClick();
        // The `staffButton1` mark goes under note 1 and is read back as dynamic type 1.
        tap(a, at(a, 0, 1), row(a, 12));
        a.staffButton9.performClick();
        assertEquals(9, a.scoreHandler.dynamicType);
        assertTrue(a.scoreHandler.dynamicsMode);
        // The wedge runs from a unit before measure 2's note to eight units after it. It comes
        // back with direction 1, anchored to measure 2.
        drag(a, at(a, 1, 0) - NoteResources.unit, at(a, 1, 0) + 8 * NoteResources.unit, row(a, 12));
        assertEquals(undo + 2, undos());
        for (int k = 6; k > 2; k--) {
            // Four `pageButton1` notes fill measure 3 for the second wedge and dynamic.
            add(a, a.pageButton1, 2, k);
        }

        EditActivity reopened = saveAndReopen(a);
        ScoreTouchHandler s = reopened.scoreHandler;
        ComposerNote mf = (ComposerNote) s.columns.get(0).dynamicsLists[0].getFirst();
        assertEquals(1, mf.type);
        SlurRenderer wedge = (SlurRenderer) s.wedgeLists[0].getFirst();
        assertEquals(1, wedge.direction);
        assertSame(s.columns.get(1), wedge.anchors[0]);

        // A wedge and a dynamic exactly on a note start at that note, in the editor and once reopened.
        Screens.select(reopened, 2);
        Screens.select(reopened, 2);
        Screens.glide(reopened);
        StaffRow third = s.columns.get(2);
        reopened.staffButton9.performClick();
        // The wedge starts exactly at note 2's score-view x, so `lead` is 0.
        drag(reopened, onNote(third, 2, 0), at(reopened, 2, 3) + 2 * NoteResources.unit, row(reopened, 12));
        reopened.staffButton2.performClick();
        // A dynamic's score-view x lies half an icon height left of its centre. The tap is shifted
        // by that amount so that the mark's x falls on note 2.
        tap(reopened, onNote(third, 2, mf.iconHeight / 2), row(reopened, 12));
        Screens.back(reopened);
        // The MIDI is written while the score is played from the menu. The tap at (10, 10) stops
        // the playback.
        File midi = Screens.playFile(reopened, 8000);
        shadowOf(reopened).clickMenuItem(1);
        Screens.glide(reopened); // back to the top line, then it plays
        Screens.idleUntil(() -> s.playing);
        Screens.tap(reopened, 10, 10); // stops playing
        assertVolumes(midi);

        // Saved and opened once more, the same marks must give the same volumes.
        EditActivity again = Screens.open(Screens.save(reopened).getPath());
        assertVolumes(Screens.play(again, 8000));
        Screens.tap(again, 10, 10);
    }

    @Test
    public void wedgeIntoTheNextMeasureEndsWhereItIsDrawn() throws Exception {
        EditActivity a = partView();
        // Measure 1 gets a `pageButton5` note, measure 2 four `pageButton1` notes.
        add(a, a.pageButton5, 0, 6);
        for (int k = 6; k > 2; k--) {
            add(a, a.pageButton1, 1, k);
        }
        // From the whole note of measure 1, which the clef makes wider, to three quarters of the
        // way through the last quarter of measure 2.
        ScoreSymbol last = note(a, 1, 3);
        a.staffButton9.performClick();
        drag(a, at(a, 0, 0), a.scoreHandler.columns.get(1).offsetX + last.x + 0.75f * last.offsetX, row(a, 12));
        Screens.back(a);
        File midi = Screens.playFile(a, 8000);
        shadowOf(a).clickMenuItem(1);
        Screens.glide(a);
        Screens.idleUntil(() -> a.scoreHandler.playing);
        Screens.tap(a, 10, 10);
        List<int[]> volumes = volumes(midi);
        assertEquals(13, volumes.size());
        // The wedge ends three quarters into the last quarter of measure 2, so the last volume
        // event falls at 1920 + 3.75×480 = 3720, within 10 ticks.
        assertEquals(4 * 480 + 3.75f * 480, volumes.get(12)[0], 10);
    }

    static void assertToast(int message) {
        // Compares the text of the latest toast with the string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accidentalsFollowTheKeyAndCarryThroughTheBar() throws Exception {
        EditActivity a = Screens.edit(Screens.editor());
        // Menu item 4 and the first instrument list entry, followed by paste and cancel, set up a
        // score whose key raises step 7.
        shadowOf(a).clickMenuItem(4);
        ((LinearLayout) a.findViewById(R.id.instrument_list)).getChildAt(0).performClick();
        a.findViewById(R.id.cutcopypaste_paste).performClick();
        a.findViewById(R.id.cutcopypaste_cancel).performClick();
        Screens.partView(a);
        add(a, a.pageButton1, 0, 7);
        add(a, a.pageButton1, 0, 6);
        add(a, a.pageButton1, 0, 7);
        assertEquals(1, note(a, 0, 0).getAlter());
        // The raise comes from the key, so the note shows no accidental.
        assertEquals(0, note(a, 0, 0).getAccidental());
        a.noteButton5.performClick();
        tap(a, at(a, 0, 0), row(a, 7));
        // Accidental code 3 on note 0 takes the raise off note 2, which sits at the same step
        // later in the bar.
        assertEquals(3, note(a, 0, 0).getAccidental());
        assertEquals(0, note(a, 0, 2).getAlter());
        assertEquals(0, note(a, 0, 2).getAccidental());
        a.noteButton3.performClick();
        tap(a, at(a, 0, 2), row(a, 7));
        // A sharp on note 2 restores alter 1 and shows accidental 1.
        assertEquals(1, note(a, 0, 2).getAlter());
        assertEquals(1, note(a, 0, 2).getAccidental());
    }

    @Test
    public void noteBarRefusesOverfullDotsAndTupletsAcrossBarsOrOverTremolos() throws Exception {
        EditActivity a = partView();
        add(a, a.pageButton1, 0, 6);
        add(a, a.pageButton1, 0, 7);
        add(a, a.pageButton1, 0, 8);
        add(a, a.pageButton2, 0, 8);
        // The measure is already full, so dotting note 1 would overflow it and the dot is refused.
        a.noteButton2.performClick();
        tap(a, at(a, 0, 1), row(a, 7));
        assertEquals(0, note(a, 0, 1).getDotCount());

        add(a, a.pageButton2, 1, 4);
        add(a, a.pageButton2, 1, 5);
        add(a, a.pageButton2, 1, 6);
        a.noteButton10.performClick();
        // A tuplet dragged from measure 1 into measure 2 is refused.
        span(a, 0, 3, 1, 1, row(a, 2));
        assertToast(R.string.tuplet_range_error);
        a.trackButton5.performClick();
        // `trackButton5` puts a mark on note 0 of measure 2, which then blocks the tuplet.
        tap(a, at(a, 1, 0), row(a, 2));
        int undo = undos();
        a.noteButton10.performClick();
        span(a, 1, 0, 1, 2, row(a, 2));
        assertToast(R.string.tuplet_tremolo_error);
        assertNull(note(a, 1, 1).getTuplet());
        // Refused edits leave the undo stack as it was.
        assertEquals(undo, undos());
    }

    @Test
    public void tupletNotesRefuseTremolosAndInsertions() throws Exception {
        EditActivity a = partView();
        add(a, a.pageButton2, 0, 4);
        add(a, a.pageButton2, 0, 5);
        add(a, a.pageButton2, 0, 6);
        a.noteButton10.performClick();
        span(a, 0, 0, 0, 2, row(a, 2));
        int undo = undos();
        a.trackButton7.performClick();
        // `trackButton7` on a tuplet note is refused and the note keeps symbol type 0.
        tap(a, at(a, 0, 1), row(a, 2));
        assertToast(R.string.note_error_lyric_combine);
        assertEquals(0, note(a, 0, 1).getSymbolType());
        a.pageButton2.performClick();
        // A note tapped halfway between tuplet notes 0 and 1 is refused, so the measure still
        // holds three notes.
        tap(a, (at(a, 0, 0) + at(a, 0, 1)) / 2, row(a, 8));
        assertToast(R.string.note_error_split_tuplet);
        assertEquals(3, a.scoreHandler.columns.get(0).noteLists[0].size());
        assertEquals(undo, undos());
    }

    @Test
    public void staffBarRefusesEmptyMeasuresAndTooShortWedges() throws Exception {
        EditActivity a = partView();
        add(a, a.pageButton5, 0, 6);
        StaffRow empty = a.scoreHandler.columns.get(1);
        // The point at which an empty measure 2 would take its first note.
        float x = empty.offsetX + empty.columnStarts[0];
        int undo = undos();
        a.staffButton1.performClick();
        tap(a, x, row(a, 12));
        assertToast(R.string.note_error_tie);
        a.staffButton9.performClick();
        drag(a, x, x + 3 * NoteResources.unit, row(a, 12));
        assertToast(R.string.slur_error);
        // A wedge only half a `unitWidth` long is refused as too short.
        drag(a, at(a, 0, 0), at(a, 0, 0) + NoteResources.unitWidth / 2, row(a, 12));
        assertToast(R.string.slur_error_closeness);
        assertTrue(empty.dynamicsLists[0].isEmpty());
        assertTrue(a.scoreHandler.wedgeLists[0].isEmpty());
        assertEquals(undo, undos());
    }

    @Test
    public void staffBarDraggedLeftReplacesTheMarkBelowAndMakesDiminuendos() throws Exception {
        EditActivity a = partView();
        add(a, a.pageButton1, 0, 6);
        add(a, a.pageButton1, 0, 7);
        add(a, a.pageButton1, 0, 8);
        a.staffButton1.performClick();
        tap(a, at(a, 0, 0), row(a, 12));
        a.staffButton2.performClick();
        // Dragging leftward from note 2 to note 0 with `staffButton2` replaces the type-1 mark
        // rather than adding a second one.
        drag(a, at(a, 0, 2), at(a, 0, 0), row(a, 12));
        LinkedList marks = a.scoreHandler.columns.get(0).dynamicsLists[0];
        assertEquals(1, marks.size());
        assertEquals(2, ((ComposerNote) marks.getFirst()).type);
        a.staffButton9.performClick();
        // A wedge dragged right to left comes out with direction 2.
        drag(a, at(a, 0, 2), at(a, 0, 0), row(a, 12));
        assertEquals(2, ((SlurRenderer) a.scoreHandler.wedgeLists[0].getFirst()).direction);
    }
}
