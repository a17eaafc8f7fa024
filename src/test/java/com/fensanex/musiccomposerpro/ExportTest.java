/*
 * Opens a copy of a saved song with external storage mounted, then drives the Share menu (menu
 * item 3) and its dialog items 1–5. These save MusicXML, export MIDI, email either file and set
 * the score as ringtone or alarm. Every file lands under a folder named after the app in external
 * storage. Writes run in the background, so each test idles until the toast shows the written
 * path, an activity has been started or a ringtone is set. Every MIDI file written must hold the
 * notes in `SONG`.
 */
package com.fensanex.musiccomposerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * The expected note-ons, as tick:pitch, one note every 480 ticks.
     */
    static final List<String> SONG = List.of("0:72", "480:76", "960:79", "1440:84");

    EditActivity activity;
    File folder;

    @Before
    public void openSong() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Screens.openCopy("export-song.xml");
        // The export folder is named after the app and sits at the root of external storage.
        folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
    }

    /** Picks the item from the menu that Share opens on the score. */
    void share(int item) {
        shadowOf(activity).clickMenuItem(3);
        // Items are numbered from 1, while `clickOnItem` counts from 0.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item - 1);
    }

    void waitForToast(File file) throws InterruptedException {
        Screens.idleUntil(() -> file.getPath().equals(ShadowToast.getTextOfLatestToast()));
        // The toast is reset so that a later wait cannot match this one.
        ShadowToast.reset();
    }

    /** The notes of the song's part in a MIDI file. */
    static List<String> notes(File midi) throws Exception {
        // Track 1 holds the part; other tracks are left out.
        return Screens.noteOns(Screens.tracks(midi).get(1));
    }

    @Test
    public void savesMusicXmlToStorageAndAsksBeforeOverwriting() throws Exception {
        File file = new File(folder, "Song.xml");
        share(1);
        waitForToast(file);
        EditActivity back = Screens.open(file.getPath());
        assertEquals("Song", back.scoreHandler.songTitle);
        assertEquals(4, back.scoreHandler.columns.get(0).noteLists[0].size());

        // With the file overwritten by "old", No keeps it unchanged and Yes writes the score
        // again.
        Files.write(file.toPath(), "old".getBytes());
        share(1);
        Screens.answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        share(1);
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        waitForToast(file);
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("<movement-title>Song</movement-title>"));
    }

    @Test
    public void exportsMidiToStorageAndAsksBeforeOverwriting() throws Exception {
        File file = new File(folder, "Song.mid");
        share(2);
        waitForToast(file);
        assertEquals(SONG, notes(file));

        Files.write(file.toPath(), "old".getBytes());
        share(2);
        Screens.answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        share(2);
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        waitForToast(file);
        assertEquals(SONG, notes(file));
    }

    @Test
    public void midiExportToAPathThatCannotBeWrittenSaysWhy() throws Exception {
        File file = new File(folder, "Song.mid");
        // A directory made at the file's path makes the write fail. The toast then carries the
        // path and the error reason, and playback stays off.
        assertTrue(file.mkdirs());
        share(2);
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        Screens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(file.getPath() + " (Is a directory)", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.scoreHandler.playing);
    }

    @Test
    public void sendsMusicXmlAndMidiByEmail() throws Exception {
        String[] types = { "text/xml", "audio/midi" };
        for (int i = 0; i < 2; i++) {
            // Items 3 and 4 send MusicXML and MIDI. Each file is first written into a "send"
            // subfolder, which the intent points to.
            share(3 + i);
            Screens.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent send = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(types[i], send.getType());
            File file = new File(new File(folder, "send"), i == 0 ? "Song.xml" : "Song.mid");
            assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue(file.length() > 0);
        }
        assertEquals(SONG, notes(new File(new File(folder, "send"), "Song.mid")));
    }

    @Test
    public void setsTheScoreAsRingtoneOrAlarm() throws Exception {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM };
        String[] names = { "ringtone-", "alarm-" };
        for (int i = 0; i < 2; i++) {
            // A final copy, so the lambda can read it.
            final int type = types[i];
            share(5);
            // A second dialog chooses between ringtone (0) and alarm (1).
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
            Screens.idleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null);
            File file = new File(new File(folder, "ringtones"), names[i] + activity.getString(R.string.app_name) + ".mid");
            assertEquals(Uri.fromFile(file), RingtoneManager.getActualDefaultRingtoneUri(activity, type));
            assertEquals(SONG, notes(file));
        }
    }

    @Test
    public void anExporterGivenItsRangeAgainWritesItOnce() {
        StaffRow row = activity.scoreHandler.columns.get(0);
        MusicXmlExporter exporter = new MusicXmlExporter();
        exporter.initialize(0, 0, row, activity.scoreHandler);
        String once = exporter.generateXml(0, 0, row).toString();
        // A second `initialize` with the same range must give the same XML, so output from the
        // first run does not pile up.
        exporter.initialize(0, 0, row, activity.scoreHandler);
        assertEquals(once, exporter.generateXml(0, 0, row).toString());
    }

    @Test
    public void eachItemShowsTheToastWithoutStorage() throws Exception {
        // With storage unmounted, every item only shows the toast. The folder is never made and no
        // activity is started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        for (int item = 1; item <= 5; item++) {
            ShadowToast.reset();
            share(item);
            assertEquals(activity.getString(R.string.storage_not_mounted), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(folder.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
