/*
 * Enters notes, rests, dynamics and wedges on a new score's first bar by tapping the score view at
 * computed screen points. It checks the bar's contents, the drawn glyphs, the undo stack and the
 * prompt tone's MIDI file. The helpers turn a note index or staff row into screen coordinates from
 * ScoreTouchHandler's layout fields, so they hold only after a frame has been drawn; values gives
 * the bar as a compact string. The page, note, staff and track tabs choose what a tap enters, and
 * modeButton turns taps into erasing. PlaybackTest reuses firstBar, after, at and row.
 */
package com.fensanex.musiccomposerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** View the score, enter notes and rests, erase, undo; all through the editor's EditView. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class NoteEntryTest {

    /**
     * Screens.edit registers a 500 ms duration for this path, so the shadow player can open the
     * tone the editor writes here.
     */
    private final File promptTone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "PromptTone.mid");

    /** How many times the glyph is drawn, leaving out the highlight drawn over the newest note. */
    static int drawn(EditActivity a, String glyph) {
        int n = 0;
        for (String line : Screens.draw(a).getDescription().split("\n")) {
            // The trailing space keeps a glyph from also matching a longer name that starts with
            // it.
            if (line.contains("drawable/" + glyph + " ") && !line.contains("ColorFilter")) {
                n++;
            }
        }
        return n;
    }

    static LinkedList bar(ScoreTouchHandler s) {
        // noteLists is indexed by staffIndex itself, while after reads columnStarts by staffIndex
        // >> 1, so staff indices 2 and 3 share columnStarts[1].
        return s.columns.get(0).noteLists[s.staffIndex];
    }

    static ScoreSymbol note(ScoreTouchHandler s, int i) {
        return (ScoreSymbol) bar(s).get(i);
    }

    /** x of the note's head on screen. */
    static float at(ScoreTouchHandler s, int i) {
        return s.columns.get(0).offsetX + note(s, i).x + NoteResources.unit / 2;
    }

    /** x right of the first bar's last note, short of where the next one goes (the bar's end). */
    static float after(ScoreTouchHandler s) {
        StaffRow c = s.columns.get(0);
        if (bar(s).isEmpty()) {
            // An empty bar has no last note, so the tap goes half a unit past where the staff's
            // notes start.
            return c.offsetX + c.columnStarts[s.staffIndex >> 1] + NoteResources.unit / 2;
        }
        ScoreSymbol last = (ScoreSymbol) bar(s).getLast();
        // Half a unit short of last.x + last.offsetX, so the tap lands in the bar's free end and
        // not on the last note.
        return c.offsetX + last.x + last.offsetX - NoteResources.unit / 2;
    }

    /** y of a half-space row of the part view's staff (0 = top line). */
    static float row(ScoreTouchHandler s, int r) {
        // With the treble clef, row 6 gives G4 (key 67), row 4 B4 (71), row 8 E4 (64) and row 10
        // C4 (60) on one ledger line, as the MIDI keys and ledger counts in these tests show.
        return s.topLineY + r * s.halfLineSpacing;
    }

    static String values(ScoreTouchHandler s) {
        StringBuilder b = new StringBuilder();
        for (Object o : bar(s)) {
            ScoreSymbol n = (ScoreSymbol) o;
            // Values up to 6 print with their staff row, as notes do; larger values, such as the
            // eighth rest 10, print alone.
            b.append(n.noteValue <= 6 ? n.noteValue + "@" + n.staffPosition : "" + n.noteValue).append(' ');
        }
        return b.toString().trim();
    }

    /** A new score, its first bar opened in part view for the first staff. */
    static EditActivity firstBar() throws Exception {
        return Screens.partView(Screens.edit(Screens.editor()));
    }

    /** Three quarters at rows 6, 4, 2 and an eighth rest, through the page bar; the rest glides into view. */
    static void enterThreeQuartersAndARest(EditActivity a) throws InterruptedException {
        ScoreTouchHandler s = a.scoreHandler;
        a.pageTab.performClick();
        a.pageButton1.performClick();
        // Rows 6, 4 and 2, each tapped past the previous note so it is appended to the bar.
        for (int r = 6; r >= 2; r -= 2) {
            Screens.tap(a, after(s), row(s, r));
        }
        a.pageTab.performClick();
        a.pageButton8.performClick();
        Screens.tap(a, after(s), row(s, 4));
        Screens.glide(a);
    }

    /**
     * The resource id the background drawable was created from, which tells the undo button's
     * states apart.
     */
    static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void scoreViewScrollsSelectsAndOpensAStaffAndBackReturns() throws Exception {
        EditActivity a = Screens.edit(Screens.editor());
        ScoreTouchHandler s = a.scoreHandler;
        // touchMode is 2 in score view and 1 in part view.
        assertEquals(2, s.touchMode);
        assertTrue(drawn(a, "glyph_clef_treble") > 0);
        // Middle of the second staff less the vertical offset, so taps land on it however far it
        // has been scrolled.
        float y = s.staffY[1] + 2 * s.staffSpacing - s.staffOffset;

        // A slow 200 px drag to the right moves the score with the finger and does not fling:
        // scrollOffset ends at exactly -200.
        Screens.drag(a, 400, 600, y, 2000);
        assertEquals(-200, s.scrollOffset, 0.01);
        Screens.glide(a);

        int k = s.firstVisibleColumn;
        // Skips columns that end left of the screen's middle, so column is the one under x.
        while (s.columns.get(k).offsetX + s.columns.get(k).scoreWidth < s.screenWidth / 2) {
            k++;
        }
        StaffRow column = s.columns.get(k);
        float x = s.screenWidth / 2;
        Screens.tap(a, x, y);
        assertSame(column, s.selectedColumn);
        assertEquals(View.VISIBLE, a.columnToolbar.getVisibility());
        Screens.tap(a, x, y);
        assertEquals(1, s.touchMode);
        assertEquals(2, s.staffIndex);
        assertEquals(k, s.firstVisibleColumn);
        assertEquals(View.VISIBLE, a.editToolbar.getVisibility());
        Screens.draw(a);
        float part = s.rowScroll;
        // A 200 px drag to the left along the bottom edge scrolls the part view's row by +200.
        Screens.drag(a, 600, 400, s.screenHeight - 5, 2000);
        assertEquals(part + 200, s.rowScroll, 0.01);

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, s.touchMode);
        assertEquals(View.INVISIBLE, a.editToolbar.getVisibility());
        assertTrue(drawn(a, "glyph_clef_treble") > 0);

        // A quick drag back flings the score on, past where the finger left it, to the title page.
        Screens.drag(a, 400, 700, y, 40);
        // Checked before glide, while the fling is still running.
        assertTrue(s.columnScroll > -s.screenWidth);
        Screens.glide(a);
        assertEquals(-s.screenWidth, s.columnScroll, 0);
    }

    @Test
    public void pageBarAndTapsEnterNotesAndRestsUntilTheBarIsFull() throws Exception {
        EditActivity a = firstBar();
        ScoreTouchHandler s = a.scoreHandler;
        // Built for Android 7 or later, the app may not open its files to every app.
        a.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        a.pageTab.performClick();
        a.pageButton1.performClick();
        Screens.tap(a, after(s), row(s, 6));
        // pageButton1 gives noteValue 3, the quarter, here placed at row 6.
        assertEquals("3@6", values(s));
        // The prompt tone: G4 (row 6, the treble staff's second line) for a quarter (480 ticks).
        List<List<int[]>> tone = Screens.tracks(promptTone);
        // The tone's notes are in the file's last track.
        List<int[]> notes = tone.get(tone.size() - 1);
        assertEquals(List.of("0:67"), Screens.noteOns(notes));
        // Status 0x80 is a MIDI note-off, so the G4 must end at tick 480.
        assertTrue(notes.stream().anyMatch(e -> e[0] == 480 && e[1] == 0x80 && e[2] == 67));

        Screens.tap(a, after(s), row(s, 4));
        Screens.tap(a, after(s), row(s, 2));
        assertEquals("3@6 3@4 3@2", values(s));
        assertEquals(3, drawn(a, "glyph_head_quarter"));

        // Deleted so that the check below shows the rest wrote no new prompt tone.
        promptTone.delete();
        a.pageTab.performClick();
        a.pageButton8.performClick();
        Screens.tap(a, after(s), row(s, 4));
        // The rest ends past the right edge: auto-scroll glides it into view.
        Screens.glide(a);
        assertTrue(s.scrollOffset > 0);
        assertEquals(1, drawn(a, "glyph_rest_8"));
        assertEquals("3@6 3@4 3@2 10", values(s));
        assertFalse(promptTone.exists());
        // Filled durations count in quarters: three quarters and an eighth rest give 1 + 1 + 1 +
        // 0.5 = 3.5.
        assertEquals(3.5f, s.columns.get(0).filledDurations[0], 0);
        // One undo entry per tap.
        assertEquals(4, UndoHistory.undoStack.size());

        a.pageTab.performClick();
        a.pageButton6.performClick();
        // The value from pageButton6 is refused whole at this point: nothing spills into
        // columns.get(1) and the undo stack keeps its four entries.
        Screens.tap(a, after(s), row(s, 4));
        assertEquals("3@6 3@4 3@2 10", values(s));
        assertTrue(s.columns.get(1).noteLists[0].isEmpty());
        assertEquals(4, UndoHistory.undoStack.size());
    }

    @Test
    public void eraserRemovesATouchedNoteAndUndoRestoresEachStep() throws Exception {
        EditActivity a = firstBar();
        ScoreTouchHandler s = a.scoreHandler;
        assertEquals(R.drawable.undo_empty_bg, background(a.toolbarButton3));
        enterThreeQuartersAndARest(a);
        // With entries on the stack the undo button's background switches from undo_empty_bg to
        // evbar_disabled.
        assertEquals(R.drawable.evbar_disabled, background(a.toolbarButton3));

        a.modeButton.performClick();
        assertEquals(1, s.deleteMode);
        // at(s, 1) on row 4 hits the second quarter's head, so that quarter is the one erased.
        Screens.tap(a, at(s, 1), row(s, 4));
        assertEquals("3@6 3@2 10", values(s));
        assertEquals(2, drawn(a, "glyph_head_quarter"));

        // Each click undoes one step, newest first: first the erase, then the rest's entry.
        a.toolbarButton3.performClick();
        assertEquals("3@6 3@4 3@2 10", values(s));
        assertEquals(3, drawn(a, "glyph_head_quarter"));
        a.toolbarButton3.performClick();
        assertEquals("3@6 3@4 3@2", values(s));
        assertEquals(0, drawn(a, "glyph_rest_8"));
        assertEquals(R.drawable.evbar_disabled, background(a.toolbarButton3));
        // Three entries remain, so the fourth click finds the stack empty and changes nothing.
        for (int i = 0; i < 4; i++) {
            a.toolbarButton3.performClick();
        }
        assertTrue(bar(s).isEmpty());
        assertEquals(R.drawable.undo_empty_bg, background(a.toolbarButton3));
    }

    @Test
    public void eraserRemovesATouchedDynamicAndWedge() throws Exception {
        EditActivity a = firstBar();
        ScoreTouchHandler s = a.scoreHandler;
        a.pageTab.performClick();
        a.pageButton1.performClick();
        Screens.tap(a, after(s), row(s, 6));
        Screens.tap(a, after(s), row(s, 6));
        a.staffTab.performClick();
        a.staffButton1.performClick();
        // Row 11 lies below the staff under the first note; staffButton1 puts a dynamic there.
        Screens.tap(a, at(s, 0), row(s, 11));
        a.staffTab.performClick();
        a.staffButton9.performClick();
        // The drag runs from a unit before the first note to a unit after the second, so the wedge
        // spans both.
        Screens.drag(a, at(s, 0) - NoteResources.unit, at(s, 1) + NoteResources.unit, row(s, 11), 200);
        // Drawing sets the dynamic's bounds and the wedge's anchors that the erase taps below are
        // aimed at.
        Screens.draw(a);
        StaffRow c = s.columns.get(0);
        ComposerNote dynamic = (ComposerNote) c.dynamicsLists[0].getFirst();
        SlurRenderer wedge = (SlurRenderer) s.wedgeLists[0].getFirst();

        a.modeButton.performClick();
        Screens.tap(a, c.offsetX + dynamic.bounds.centerX(), dynamic.bounds.centerY());
        assertTrue(c.dynamicsLists[0].isEmpty());
        // The wedge's midpoint: halfway between its two anchored ends, and half its height below
        // its top.
        Screens.tap(a, (wedge.anchors[0].offsetX + wedge.startOffset + wedge.anchors[1].offsetX + wedge.endOffset) / 2,
                wedge.yTop + SlurRenderer.wedgeHeight / 2);
        assertTrue(s.wedgeLists[0].isEmpty());
        assertEquals("3@6 3@6", values(s));
        a.toolbarButton3.performClick();
        assertEquals(1, s.wedgeLists[0].size());
    }

    @Test
    public void tapOnANoteJoinsOrReplacesItsChordAndCarriesAccidentals() throws Exception {
        EditActivity a = firstBar();
        ScoreTouchHandler s = a.scoreHandler;
        a.pageTab.performClick();
        a.pageButton1.performClick();
        Screens.tap(a, after(s), row(s, 6));
        Screens.tap(a, after(s), row(s, 4));
        // A tap on an existing note at another row joins it as a chord: the new note follows it in
        // the list, and getChordState gives 1 for the first and -1 for the added one.
        Screens.tap(a, at(s, 0), row(s, 3));
        assertEquals("3@6 3@3 3@4", values(s));
        assertEquals(1, note(s, 0).getChordState());
        assertEquals(-1, note(s, 1).getChordState());

        a.pageTab.performClick();
        a.pageButton2.performClick();
        // A tap on the third note with a new value replaces it, so 3@4 becomes 4@8.
        Screens.tap(a, at(s, 2), row(s, 8));
        assertEquals("3@6 3@3 4@8", values(s));
        // The chord counts once: 1 for the chord plus 0.5 for value 4 gives 1.5, so value 4 is an
        // eighth.
        assertEquals(1.5f, s.columns.get(0).filledDurations[0], 0);

        a.noteTab.performClick();
        a.noteButton3.performClick();
        // noteButton3's accidental goes on the eighth at row 8; the next note on that row in the
        // bar takes the same alter while its accidental stays 0.
        Screens.tap(a, at(s, 2), row(s, 8));
        a.pageTab.performClick();
        a.pageButton2.performClick();
        Screens.tap(a, after(s), row(s, 8));
        assertEquals(1, note(s, 3).getAlter());
        assertEquals(0, note(s, 3).getAccidental());
    }

    @Test
    public void dotsComeOffAgainAndThePromptTonesPlayerIsReleased() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps the shadow of every MediaPlayer created, to check the prompt tone's player at the
        // end.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        EditActivity a = firstBar();
        ScoreTouchHandler s = a.scoreHandler;
        a.pageTab.performClick();
        a.pageButton1.performClick();
        Screens.tap(a, after(s), row(s, 6));
        a.pageTab.performClick();
        a.pageButton8.performClick();
        Screens.tap(a, after(s), row(s, 4));
        a.noteTab.performClick();
        a.noteButton1.performClick();
        // noteButton1 dots the quarter and the rest: 1.5 + 0.75 = 2.25.
        Screens.tap(a, at(s, 0), row(s, 6));
        Screens.tap(a, at(s, 1), row(s, 4));
        assertEquals(2.25f, s.columns.get(0).filledDurations[0], 0);

        // No button takes the dots off; the engine call removes them from the note and the rest.
        note(s, 0).setDotCount((byte) 0);
        note(s, 1).setDotCount((byte) 0);
        // Undotted again: 1 + 0.5 = 1.5; one dot on the 0.5 rest gives 0.5 × 1.5 = 0.75.
        assertEquals(1.5f, s.columns.get(0).filledDurations[0], 0);
        assertEquals(0.5f, note(s, 1).duration, 0);
        note(s, 1).setDotCount((byte) 1);
        assertEquals(0.75f, note(s, 1).duration, 0);

        // Only the quarter's entry made a player; no other tap in this test made one.
        assertEquals(1, players.size());
        // Past the tone's 500 ms set in Screens.edit, the player completes and is released, which
        // leaves it in END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void aNoteReplacedAtTheSameHeightIsLaidOut() throws Exception {
        EditActivity a = firstBar();
        ScoreTouchHandler s = a.scoreHandler;
        a.pageTab.performClick();
        a.pageButton1.performClick();
        Screens.tap(a, after(s), row(s, 10));
        a.pageTab.performClick();
        a.pageButton2.performClick();
        // Same row 10 with a new value: the replacing note must also get its one ledger line.
        Screens.tap(a, at(s, 0), row(s, 10));
        assertEquals("4@10", values(s));
        assertEquals(1, ((ScoreNote2) note(s, 0)).ledgerLines.length);
    }
}
