package com.fensanex.musiccomposerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** Copies a score from the test resources into the app's files, with its stored mute string, and opens it. */
    static EditActivity open(String name, String mute) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (InputStream in = PlaybackTest.class.getResourceAsStream("/" + name)) {
            Files.copy(in, file.toPath());
        }
        if (mute != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("xmlFilesIsMute", 0).edit().putString(name, mute).commit();
        }
        EditActivity activity = Screens.open(file.getPath());
        MeasureToolbarTest.draw(activity);
        return activity;
    }

    /** Tells the player's stand-in that PlayMusic.mid lasts durationMs; returns that file. */
    static File playFile(EditActivity activity, int durationMs) {
        File midi = new File(activity.getFilesDir(), "PlayMusic.mid");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(midi.getPath()), new MediaInfo(durationMs, 0));
        return midi;
    }

    /** The events of each track of a MIDI file as {tick, status, data1, data2}; a meta event is {tick, 0xff, type, its first three bytes}. */
    static List<List<int[]>> tracks(File midi) throws Exception {
        byte[] b = Files.readAllBytes(midi.toPath());
        List<List<int[]>> tracks = new ArrayList<>();
        int p = 14;
        while (p < b.length) {
            int end = p + 8 + ((b[p + 4] & 0xff) << 24 | (b[p + 5] & 0xff) << 16 | (b[p + 6] & 0xff) << 8 | (b[p + 7] & 0xff));
            List<int[]> events = new ArrayList<>();
            int tick = 0;
            for (p += 8; p < end; ) {
                int delta = 0;
                do {
                    delta = delta << 7 | (b[p] & 0x7f);
                } while ((b[p++] & 0x80) != 0);
                tick += delta;
                int status = b[p++] & 0xff;
                if (status == 0xff) {
                    int type = b[p++] & 0xff, length = b[p++] & 0xff, value = 0;
                    for (int i = 0; i < Math.min(length, 3); i++) {
                        value = value << 8 | (b[p + i] & 0xff);
                    }
                    events.add(new int[] { tick, status, type, value });
                    p += length;
                } else if ((status & 0xf0) == 0xc0) {
                    events.add(new int[] { tick, status, b[p++] & 0xff, 0 });
                } else {
                    events.add(new int[] { tick, status, b[p++] & 0xff, b[p++] & 0xff });
                }
            }
            tracks.add(events);
        }
        assertEquals(b[11], tracks.size());
        return tracks;
    }

    /** The note-ons of a track as "tick:key". */
    static List<String> noteOns(List<int[]> track) {
        List<String> notes = new ArrayList<>();
        for (int[] e : track) {
            if ((e[1] & 0xf0) == 0x90 && e[3] > 0) {
                notes.add(e[0] + ":" + e[2]);
            }
        }
        return notes;
    }

    @Test
    public void playsTheScoreFromTheMenuWithoutTheMutedPartAndMovesTheCursor() throws Exception {
        EditActivity activity = open("playback-duo.xml", "01");
        ScoreTouchHandler score = activity.scoreHandler;
        File midi = playFile(activity, 2000);

        shadowOf(activity).clickMenuItem(1);
        ProgressDialog preparing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(2131099676), shadowOf(preparing).getMessage());
        Screens.idleUntil(() -> score.gestureLock);
        assertFalse(preparing.isShowing());
        assertEquals(DataSource.toDataSource(midi.getPath()), shadowOf(activity.player).getDataSource());

        byte[] header = Files.readAllBytes(midi.toPath());
        assertEquals(1, header[9]);
        assertEquals(480, (header[12] & 0xff) << 8 | (header[13] & 0xff));
        List<List<int[]>> tracks = tracks(midi);
        assertEquals(2, tracks.size());
        assertTrue(tracks.get(0).stream().anyMatch(e -> e[1] == 0xff && e[2] == 0x51 && e[3] == 500000));
        assertEquals(List.of("0:60", "480:62", "960:64"), noteOns(tracks.get(1)));
        assertTrue(tracks.get(1).stream().anyMatch(e -> e[0] == 0 && e[1] == 0xb0 && e[2] == 7));

        ScoreSymbol last = (ScoreSymbol) score.columns.get(0).noteLists[0].get(2);
        float lastX = last.score.offsetX + last.width;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Screens.idleUntil(() -> score.activeSymbol == last && score.playCursorX == lastX);

        MeasureToolbarTest.tap(activity, 10, 10);
        assertFalse(score.gestureLock);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.player).getState());
    }

    @Test
    public void backMenuAndTheEndOfTheFileStopPlayback() throws Exception {
        EditActivity activity = open("playback-duo.xml", null);
        ScoreTouchHandler score = activity.scoreHandler;
        playFile(activity, 2000);
        int[] keys = { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU };
        for (int key : keys) {
            shadowOf(activity).clickMenuItem(1);
            Screens.idleUntil(() -> score.gestureLock);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            assertFalse(score.gestureLock);
            assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.player).getState());
        }
        shadowOf(activity).clickMenuItem(1);
        Screens.idleUntil(() -> score.gestureLock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(score.gestureLock);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.player).getState());
    }

    @Test
    public void refusesToPlayWhenEveryStaffIsHidden() throws Exception {
        EditActivity activity = open("playback-duo.xml", "11");
        shadowOf(activity).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(0x7f06004c), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(activity.getFilesDir(), "PlayMusic.mid").exists());
    }

    @Test
    public void playsTheEditedPartFromThePartBarAndRestoresTheBarWhenItHasNoNotes() throws Exception {
        EditActivity activity = open("toolbar-three-bars.xml", null);
        ScoreTouchHandler score = activity.scoreHandler;
        File midi = playFile(activity, 4000);
        MeasureToolbarTest.select(activity, 0);
        MeasureToolbarTest.select(activity, 0);
        assertEquals(1, score.touchMode);

        activity.findViewById(R.id.toolbar_button6).performClick();
        assertEquals(View.INVISIBLE, activity.editToolbar.getVisibility());
        Screens.idleUntil(() -> score.gestureLock);
        List<List<int[]>> tracks = tracks(midi);
        assertEquals(2, tracks.size());
        assertEquals(List.of("0:60", "1920:62", "3840:64"), noteOns(tracks.get(1)));
        MeasureToolbarTest.tap(activity, 10, 10);
        assertFalse(score.gestureLock);
        assertEquals(View.VISIBLE, activity.editToolbar.getVisibility());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MeasureToolbarTest.draw(activity);
        StaffRow first = score.columns.get(0);
        MeasureToolbarTest.tap(activity, first.offsetX + first.rowHeight / 2, score.staffY[1] + 2 * score.staffSpacing);
        MeasureToolbarTest.tap(activity, first.offsetX + first.rowHeight / 2, score.staffY[1] + 2 * score.staffSpacing);
        assertEquals(2, score.staffIndex);
        activity.findViewById(R.id.toolbar_button6).performClick();
        Screens.idleUntil(() -> activity.editToolbar.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_no_rest), ShadowToast.getTextOfLatestToast());
        assertFalse(score.gestureLock);
    }
}
