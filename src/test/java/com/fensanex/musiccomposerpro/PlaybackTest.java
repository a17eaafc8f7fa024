/*
 * Plays saved or freshly entered scores through the editor's options menu and part bar, then reads
 * back the MIDI file the editor wrote and the shadow MediaPlayer's state. Screens.play or playFile
 * registers the file's duration first, since the shadow player runs to that length; taps at (10,
 * 10) stop playback. The checks cover the header and tempo, a muted part left out, the cursor,
 * time signatures, stopping by key or at the file's end, and note-offs before grace notes.
 */
package com.fensanex.musiccomposerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /** Opens a copy of a score with the mute string that the list of saved scores keeps for it. */
    static EditActivity open(String name, String mute) throws Exception {
        // Stored under the file name before the editor opens the score; here "01" leaves one part
        // out of the MIDI file and "11" leaves nothing to play.
        RuntimeEnvironment.getApplication().getSharedPreferences("xmlFilesIsMute", 0).edit().putString(name, mute).commit();
        return Screens.openCopy(name);
    }

    @Test
    public void playsTheScoreFromTheMenuWithoutTheMutedPartAndMovesTheCursor() throws Exception {
        EditActivity activity = open("playback-duo.xml", "01");
        ScoreTouchHandler score = activity.scoreHandler;
        // Built for Android 7 or later, the app may not open its files to every app.
        activity.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
        File midi = Screens.play(activity, 2000);
        ProgressDialog preparing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.preparing_midi_dialog), shadowOf(preparing).getMessage());
        // The preparing dialog was shown and is closed again by the time playing is set.
        assertFalse(preparing.isShowing());
        assertEquals(DataSource.toDataSource(midi.getPath()), shadowOf(activity.player).getDataSource());

        byte[] header = Files.readAllBytes(midi.toPath());
        // Byte 9 is the low byte of the MIDI format field, 1 meaning tracks played together; bytes
        // 12 and 13 hold the ticks per quarter.
        assertEquals(1, header[9]);
        assertEquals(480, (header[12] & 0xff) << 8 | (header[13] & 0xff));
        List<List<int[]>> tracks = Screens.tracks(midi);
        assertEquals(2, tracks.size());
        // Meta type 0x51 is the tempo: 500000 microseconds per quarter, 120 quarters a minute.
        assertTrue(tracks.get(0).stream().anyMatch(e -> e[1] == 0xff && e[2] == 0x51 && e[3] == 500000));
        // With "01", track 1 holds the one unmuted part: C4, D4 and E4 one quarter apart.
        assertEquals(List.of("0:60", "480:62", "960:64"), Screens.noteOns(tracks.get(1)));
        // Status 0xb0 with controller 7 sets channel 0's volume at the start.
        assertTrue(tracks.get(1).stream().anyMatch(e -> e[0] == 0 && e[1] == 0xb0 && e[2] == 7));

        ScoreSymbol last = (ScoreSymbol) score.columns.get(0).noteLists[0].get(2);
        // Where the cursor stops when the last note sounds: its measure's offset plus its own x.
        float lastX = last.measure.offsetX + last.scoreX;
        // 1100 ms of the 2000 ms run reaches the third note, which at 120 quarters a minute starts
        // at 960 / 480 × 0.5 s = 1 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Screens.idleUntil(() -> score.activeSymbol == last && score.playCursorX == lastX);

        Screens.tap(activity, 10, 10);
        assertFalse(score.playing);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.player).getState());
    }

    @Test
    public void playsTwelveEighthsUnderTheirTimeSignature() throws Exception {
        File saved = Screens.copy("playback-duo.xml", RuntimeEnvironment.getApplication().getFilesDir());
        // Only the time signature changes; the notes stay.
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace("<beats>4</beats><beat-type>4</beat-type>", "<beats>12</beats><beat-type>8</beat-type>"));
        EditActivity activity = Screens.open(saved.getPath());
        File midi = Screens.play(activity, 2000);
        Screens.tap(activity, 10, 10);
        // 12 over 2 to the 3rd, 24 clocks a click
        assertTrue(Screens.tracks(midi).get(0).stream().anyMatch(e -> e[1] == 0xff && e[2] == 0x58 && e[3] == (12 << 16 | 3 << 8 | 24)));
    }

    @Test
    public void backMenuAndTheEndOfTheFileStopPlayback() throws Exception {
        EditActivity activity = Screens.openCopy("playback-duo.xml");
        ScoreTouchHandler score = activity.scoreHandler;
        // Back and Menu each stop playback; each pass starts it again first.
        for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU }) {
            Screens.play(activity, 2000);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            assertFalse(score.playing);
            assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.player).getState());
        }
        Screens.play(activity, 2000);
        // 100 ms past the 2000 ms duration, so the shadow player completes by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(score.playing);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(activity.player).getState());
    }

    @Test
    public void refusesToPlayWhenEveryStaffIsHidden() throws Exception {
        EditActivity activity = open("playback-duo.xml", "11");
        // Menu item 1 is Play, as in Screens.play.
        shadowOf(activity).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.nothing_to_play), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(activity.getFilesDir(), "PlayMusic.mid").exists());
    }

    @Test
    public void playsTheEditedPartFromThePartBarAndRestoresTheBarWhenItHasNoNotes() throws Exception {
        EditActivity activity = Screens.openCopy("toolbar-three-bars.xml");
        ScoreTouchHandler score = activity.scoreHandler;
        // Registered up front, as the part bar starts playback without the menu.
        File midi = Screens.playFile(activity, 4000);
        Screens.partView(activity);

        // toolbar_button6 in part view plays the part being edited and hides the edit toolbar
        // while it plays.
        activity.findViewById(R.id.toolbar_button6).performClick();
        assertEquals(View.INVISIBLE, activity.editToolbar.getVisibility());
        Screens.idleUntil(() -> score.playing);
        List<List<int[]>> tracks = Screens.tracks(midi);
        assertEquals(2, tracks.size());
        // The notes start 1920 ticks apart, four quarters of 480 each.
        assertEquals(List.of("0:60", "1920:62", "3840:64"), Screens.noteOns(tracks.get(1)));
        Screens.tap(activity, 10, 10);
        assertFalse(score.playing);
        assertEquals(View.VISIBLE, activity.editToolbar.getVisibility());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Screens.draw(activity);
        StaffRow first = score.columns.get(0);
        // Two taps on the second staff's first bar open it in part view as staffIndex 2.
        Screens.tap(activity, first.offsetX + first.scoreWidth / 2, score.staffY[1] + 2 * score.staffSpacing);
        Screens.tap(activity, first.offsetX + first.scoreWidth / 2, score.staffY[1] + 2 * score.staffSpacing);
        assertEquals(2, score.staffIndex);
        activity.findViewById(R.id.toolbar_button6).performClick();
        Screens.idleUntil(() -> activity.editToolbar.getVisibility() == View.VISIBLE);
        // That staff has no notes, so playback refuses with error_no_rest and brings the edit
        // toolbar back.
        assertEquals(activity.getString(R.string.error_no_rest), ShadowToast.getTextOfLatestToast());
        assertFalse(score.playing);
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp")
    public void chordNotesStopWhereAGraceNoteFollowsInEitherVoice() throws Exception {
        EditActivity a = NoteEntryTest.firstBar();
        ScoreTouchHandler s = a.scoreHandler;
        // In each voice of the part view: a chord of two quarters, then a quarter with a grace note.
        for (int[] rows : new int[][] { { 6, 4 }, { 10, 8 } }) {
            a.pageTab.performClick();
            a.pageButton1.performClick();
            EditBarsTest.tap(a, NoteEntryTest.after(s), NoteEntryTest.row(s, rows[0]));
            EditBarsTest.tap(a, NoteEntryTest.at(s, 0), NoteEntryTest.row(s, rows[1]));
            EditBarsTest.tap(a, NoteEntryTest.after(s), NoteEntryTest.row(s, rows[0]));
            a.trackTab.performClick();
            a.trackButton6.performClick();
            // Three tenths of a unit left of the third note's head and half a space above rows[1],
            // where trackButton6 adds the grace note before it.
            EditBarsTest.tap(a, NoteEntryTest.at(s, 2) - 0.3f * NoteResources.unit, NoteEntryTest.row(s, rows[1] - 1));
            a.findViewById(R.id.toolbar_button5).performClick();
        }
        File midi = Screens.playFile(a, 4000);
        a.findViewById(R.id.toolbar_button6).performClick();
        Screens.idleUntil(() -> s.playing);
        Screens.tap(a, 10, 10);
        List<String> offs = new ArrayList<>();
        for (int[] e : Screens.tracks(midi).get(1)) {
            // A high nibble of 0x8 picks note-offs on any channel.
            if ((e[1] & 0xf0) == 0x80) {
                offs.add(e[0] + ":" + e[2]);
            }
        }
        // All four chord notes, G4 and B4 from the first voice and C4 and E4 from the second, end
        // at tick 480 after one quarter, ahead of the grace notes that follow.
        assertEquals(List.of("480:67", "480:71", "480:60", "480:64"), offs.subList(0, 4));
    }
}
