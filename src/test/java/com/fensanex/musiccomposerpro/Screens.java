/*
 * Helpers shared by the tests, all run on the main thread: they start activities through
 * Robolectric, send touches and keys to the score view, and step the main looper while the app's
 * worker threads post to it. idleUntil is the wait the other helpers build on; edit, open and
 * openCopy start the editor, and play and save drive its options menu. tracks and noteOns read
 * back the MIDI files the editor writes, and ManagedDialogs sends dialog calls to Activity's own
 * code.
 */
package com.fensanex.musiccomposerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Starts the app's screens as Android does, works them as a user does and waits for their worker threads. */
final class Screens {

    static {
        // The phone's own DOM parser, which skips the DTD the app's files name; the JVM's would fetch it.
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
    }

    /**
     * Runs the main looper until done holds, for up to a minute; the app's worker threads post to it.
     * Passes are counted, as the clock here is Robolectric's, which stands still.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 6000 passes with a real 10 ms sleep after each give the worker threads about a minute;
        // the sleep is what lets them run.
        for (int pass = 0; pass < 6000; pass++, Thread.sleep(10)) {
            // Runs what is due now on Robolectric's clock without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }

    /** Starts the main menu as the launcher does and waits until its loading is done. */
    static MusicComposerActivity mainMenu() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume and makes its window visible.
        MusicComposerActivity activity = Robolectric.buildActivity(MusicComposerActivity.class, launcher).setup().get();
        // backEnabled turns false once loading is done; until then the back key is swallowed.
        idleUntil(() -> !activity.backEnabled);
        return activity;
    }

    /** An intent for the editor, which on its own starts a new score. */
    static Intent editor() {
        return new Intent(RuntimeEnvironment.getApplication(), EditActivity.class);
    }

    /**
     * Starts the editor, waits until its screen is set up and draws its first frame. The app keeps
     * its drawing resources for the process: they are loaded again for this test's screen, and the
     * prompt tone that an added note plays gets a player.
     */
    static EditActivity edit(Intent intent) throws InterruptedException {
        // Clearing the process-wide images makes this screen load them again from its own
        // resources.
        NoteResources.images = null;
        // MediaInfo(500, 0): a 500 ms tone with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/PromptTone.mid"), new ShadowMediaPlayer.MediaInfo(500, 0));
        final EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        // scoreView is set only after the editor's worker threads have posted their setup; before
        // that there is nothing to draw or touch.
        idleUntil(() -> activity.scoreView != null);
        draw(activity);
        return activity;
    }

    /** Opens a saved score in the editor, as the open screen does. */
    static EditActivity open(String path) throws InterruptedException {
        // createorload false with Xmlpath makes the editor open that file instead of starting a
        // new score.
        return edit(editor().putExtra("createorload", false).putExtra("Xmlpath", path));
    }

    /** Copies a score from the test resources into dir. */
    static File copy(String name, File dir) throws IOException {
        File file = new File(dir, name);
        try (InputStream in = Screens.class.getResourceAsStream("/" + name)) {
            // REPLACE_EXISTING lets a test copy a score again over an earlier copy.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Opens a copy of a score from the test resources, kept in the app's files as a saved score is. */
    static EditActivity openCopy(String name) throws IOException, InterruptedException {
        return open(copy(name, RuntimeEnvironment.getApplication().getFilesDir()).getPath());
    }

    /** The options menu's Save of a changed score; waits until its dialog closes and returns the file. */
    static File save(EditActivity editor) throws InterruptedException {
        // Save is only checked on a changed score, so unsaved must already be set.
        assertTrue(EditActivity.unsaved);
        shadowOf(editor).clickMenuItem(2);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog closes once the save's worker has posted back.
        idleUntil(() -> !progress.isShowing());
        return new File(editor.getFilesDir(), editor.scoreHandler.fileName);
    }

    /** Gives PlayMusic.mid, the file the editor plays, a player that takes durationMs; returns that file. */
    static File playFile(EditActivity editor, int durationMs) {
        File midi = new File(editor.getFilesDir(), "PlayMusic.mid");
        // Must be registered before the editor opens the file; the shadow player then reports
        // durationMs and completes after it, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(midi.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return midi;
    }

    /** The options menu's Play; returns the MIDI file once it plays. */
    static File play(EditActivity editor, int durationMs) throws InterruptedException {
        File midi = playFile(editor, durationMs);
        shadowOf(editor).clickMenuItem(1);
        // playing is set only after the file is written and the player started, which come through
        // the looper.
        idleUntil(() -> editor.scoreHandler.playing);
        return midi;
    }

    /** Mutes or unmutes a staff in the staff settings overlay, then closes it. */
    static void toggleMute(EditActivity editor, int staff) {
        shadowOf(editor).clickMenuItem(4);
        LinearLayout rows = editor.findViewById(R.id.instrument_list);
        // The rows follow the staff order, so child staff is that staff's row.
        rows.getChildAt(staff).findViewById(R.id.instrument_visibility).performClick();
        editor.findViewById(R.id.cutcopypaste_cancel).performClick();
    }

    /** Draws the score view once on a canvas that records what is drawn. */
    static ShadowLegacyCanvas draw(EditActivity editor) {
        Canvas canvas = new Canvas();
        // Drawing also steps glides and lays out symbols, which the coordinate helpers depend on.
        editor.scoreView.draw(canvas);
        // The shadow's getDescription lists each draw call, which NoteEntryTest.drawn counts.
        return Shadow.extract(canvas);
    }

    /**
     * Draws frames 16 ms apart until the score stands still. The app times its glides with the
     * clock, which Robolectric keeps for the app's classes (robolectric.properties).
     */
    static void glide(EditActivity editor) {
        ScoreTouchHandler s = editor.scoreHandler;
        float[] last = null;
        for (int frame = 0; frame < 1000; frame++) {
            // The app reads the clock to time glides, so every frame must move it.
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            draw(editor);
            // A snapshot of every scroll field; the first frame compares against null and never
            // matches.
            float[] now = { s.firstVisibleColumn, s.scrollOffset, s.columnScroll, s.rowScroll, s.staffOffset };
            // Two frames in a row with equal fields mean the score has stopped.
            if (Arrays.equals(now, last)) {
                return;
            }
            last = now;
        }
        fail("the score kept moving");
    }

    static void touch(EditActivity editor, long down, long time, int action, float x, float y) {
        // The last argument is metaState 0; recycle returns the event to the pool once dispatched.
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        editor.scoreView.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(EditActivity editor, float x, float y) {
        // Robolectric's clock stands still unless advanced, so down and up share this base time.
        long t = SystemClock.uptimeMillis();
        touch(editor, t, t, MotionEvent.ACTION_DOWN, x, y);
        // Up 50 ms after down at the same point, with no move in between.
        touch(editor, t, t + 50, MotionEvent.ACTION_UP, x, y);
    }

    /** A drag along y from x0 to x1 that takes ms. */
    static void drag(EditActivity editor, float x0, float x1, float y, long ms) {
        long t = SystemClock.uptimeMillis();
        touch(editor, t, t, MotionEvent.ACTION_DOWN, x0, y);
        for (int i = 1; i <= 8; i++) {
            // Example: drag(a, 400, 600, y, 2000) moves to 425, 450, … 600 at 250 ms steps; a
            // small ms such as 40 makes the finger fast enough to fling.
            touch(editor, t, t + ms * i / 8, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 8, y);
        }
        // Up 10 ms after the last move, at the end point.
        touch(editor, t, t + ms + 10, MotionEvent.ACTION_UP, x1, y);
    }

    /** Taps the middle of a measure on the first staff in score view: the first tap selects it, the next opens it in part view. */
    static void select(EditActivity editor, int measure) {
        StaffRow column = editor.scoreHandler.columns.get(measure);
        // Middle of the first staff: its top plus two line spaces.
        tap(editor, column.offsetX + column.scoreWidth / 2, editor.scoreHandler.staffY[0] + 2 * editor.scoreHandler.staffSpacing);
    }

    /** Opens the first measure of the first staff in part view. */
    static EditActivity partView(EditActivity editor) {
        select(editor, 0);
        // The first tap selects the measure and the second opens it; touchMode 1 is part view.
        select(editor, 0);
        assertEquals(1, editor.scoreHandler.touchMode);
        draw(editor);
        return editor;
    }

    static void back(Activity activity) {
        // Sends both down and up, as a real key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static ShadowAlertDialog latest() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Clicks a button of the dialog on screen and runs what it posts. */
    static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Runs what the click posted, such as the next dialog, before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks child of group in an instrument list, as a tap on that row does. */
    static void pick(ExpandableListView list, int group, int child) {
        // A collapsed group's children have no flat position, so the group is expanded first.
        list.expandGroup(group);
        // The packed child position is turned into the row's index in the flat list, which the
        // click takes.
        shadowOf(list).performItemClick(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
    }

    /** The events of each track of a MIDI file as {tick, status, data1, data2}; a meta event is {tick, 0xff, type, its first three bytes}. */
    static List<List<int[]>> tracks(File midi) throws IOException {
        byte[] b = Files.readAllBytes(midi.toPath());
        assertEquals("MThd", new String(b, 0, 4, StandardCharsets.US_ASCII));
        List<List<int[]>> tracks = new ArrayList<>();
        // Track chunks start after the 14-byte header chunk.
        for (int p = 14; p < b.length; ) {
            assertEquals("MTrk", new String(b, p, 4, StandardCharsets.US_ASCII));
            // The track length is a big-endian 32-bit count after "MTrk"; the chunk ends 8 bytes
            // after the tag's start plus that count.
            int end = p + 8 + ((b[p + 4] & 0xff) << 24 | (b[p + 5] & 0xff) << 16 | (b[p + 6] & 0xff) << 8 | (b[p + 7] & 0xff));
            List<int[]> events = new ArrayList<>();
            int tick = 0, status = 0;
            for (p += 8; p < end; ) {
                int delta = 0;
                do {
                    // Delta times are variable-length, 7 bits per byte with the high bit set on
                    // all but the last: 0x83 0x60 gives 3 << 7 | 0x60 = 480.
                    delta = delta << 7 | (b[p] & 0x7f);
                } while ((b[p++] & 0x80) != 0);
                tick += delta;
                // A data byte here means running status: the previous status byte applies again.
                if ((b[p] & 0x80) != 0) {
                    status = b[p++] & 0xff;
                }
                if (status == 0xff) {
                    // The length is read as one byte and at most the first three bytes are packed
                    // into value, so a tempo of 0x07 0xA1 0x20 gives 500000.
                    int type = b[p++] & 0xff, length = b[p++] & 0xff, value = 0;
                    for (int i = 0; i < Math.min(length, 3); i++) {
                        value = value << 8 | (b[p + i] & 0xff);
                    }
                    events.add(new int[] { tick, status, type, value });
                    p += length;
                } else if ((status & 0xe0) == 0xc0) {
                    events.add(new int[] { tick, status, b[p++] & 0xff, 0 });
                } else {
                    // Other channel messages carry two data bytes; Java evaluates array elements
                    // left to right, so data1 is read before data2.
                    events.add(new int[] { tick, status, b[p++] & 0xff, b[p++] & 0xff });
                }
            }
            tracks.add(events);
        }
        // Byte 11 is the low byte of the header's track count.
        assertEquals(b[11], tracks.size());
        return tracks;
    }

    /** The note-ons of a track as "tick:key". */
    static List<String> noteOns(List<int[]> track) {
        List<String> notes = new ArrayList<>();
        for (int[] e : track) {
            // A note-on with velocity 0 acts as a note-off and is left out.
            if ((e[1] & 0xf0) == 0x90 && e[3] > 0) {
                notes.add(e[0] + ":" + e[2]);
            }
        }
        return notes;
    }

    /** Managed dialogs as Android runs them: Robolectric's shadow calls onCreateDialog(id), never onCreateDialog(id, args). */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // reflector with @Direct calls Activity's own showDialog, bypassing this shadow, so
            // the activity's onCreateDialog(id, args) is reached.
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            // Dismiss and remove also go to Activity's own code, so they act on the dialogs its
            // showDialog created.
            reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
