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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    static final List<Integer> SONG = Arrays.asList(72, 76, 79, 84);

    EditActivity activity;
    File folder;

    @Before
    public void openSong() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File xml = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.xml");
        Files.copy(ExportTest.class.getResourceAsStream("/export-song.xml"), xml.toPath());
        activity = Screens.open(xml.getPath());
        folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
    }

    /** Picks the item from the menu that Share opens on the score. */
    void share(int item) {
        shadowOf(activity).clickMenuItem(3);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item - 1);
    }

    void waitForToast(File file) throws InterruptedException {
        Screens.idleUntil(() -> file.getPath().equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Answers the question whether to overwrite the file. */
    static void overwrite(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The notes a MIDI file switches on, after checking its header. */
    static List<Integer> noteOns(File file) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        assertEquals("MThd", new String(b, 0, 4, "US-ASCII"));
        List<Integer> notes = new ArrayList<>();
        for (int p = 14; p < b.length; ) {
            assertEquals("MTrk", new String(b, p, 4, "US-ASCII"));
            int end = p + 8 + ((b[p + 4] & 0xff) << 24 | (b[p + 5] & 0xff) << 16 | (b[p + 6] & 0xff) << 8 | (b[p + 7] & 0xff));
            int status = 0;
            for (p += 8; p < end; ) {
                while ((b[p++] & 0x80) != 0) { }
                if ((b[p] & 0x80) != 0) {
                    status = b[p++] & 0xff;
                }
                if (status == 0xff || status == 0xf0 || status == 0xf7) {
                    p += status == 0xff ? 1 : 0;
                    int length = 0;
                    do {
                        length = (length << 7) | (b[p] & 0x7f);
                    } while ((b[p++] & 0x80) != 0);
                    p += length;
                } else if ((status & 0xe0) == 0xc0) {
                    p += 1;
                } else {
                    if ((status & 0xf0) == 0x90 && b[p + 1] != 0) {
                        notes.add((int) b[p]);
                    }
                    p += 2;
                }
            }
        }
        return notes;
    }

    @Test
    public void savesMusicXmlToStorageAndAsksBeforeOverwriting() throws Exception {
        File file = new File(folder, "Song.xml");
        share(1);
        waitForToast(file);
        EditActivity back = Screens.open(file.getPath());
        assertEquals("Song", back.scoreHandler.songTitle);
        assertEquals(4, back.scoreHandler.columns.get(0).noteLists[0].size());

        Files.write(file.toPath(), "old".getBytes());
        share(1);
        overwrite(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        share(1);
        overwrite(AlertDialog.BUTTON_POSITIVE);
        waitForToast(file);
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("<movement-title>Song</movement-title>"));
    }

    @Test
    public void exportsMidiToStorageAndAsksBeforeOverwriting() throws Exception {
        File file = new File(folder, "Song.mid");
        share(2);
        waitForToast(file);
        assertEquals(SONG, noteOns(file));

        Files.write(file.toPath(), "old".getBytes());
        share(2);
        overwrite(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        share(2);
        overwrite(AlertDialog.BUTTON_POSITIVE);
        waitForToast(file);
        assertEquals(SONG, noteOns(file));
    }

    @Test
    public void sendsMusicXmlAndMidiByEmail() throws Exception {
        String[] types = { "text/xml", "audio/midi" };
        for (int i = 0; i < 2; i++) {
            share(3 + i);
            Screens.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent send = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(types[i], send.getType());
            File file = new File(new File(folder, "send"), i == 0 ? "Song.xml" : "Song.mid");
            assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue(file.length() > 0);
        }
        assertEquals(SONG, noteOns(new File(new File(folder, "send"), "Song.mid")));
    }

    @Test
    public void setsTheScoreAsRingtoneOrAlarm() throws Exception {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM };
        String[] names = { "ringtone-", "alarm-" };
        for (int i = 0; i < 2; i++) {
            final int type = types[i];
            share(5);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
            Screens.idleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, type) != null);
            File file = new File(new File(folder, "ringtones"), names[i] + activity.getString(R.string.app_name) + ".mid");
            assertEquals(Uri.fromFile(file), RingtoneManager.getActualDefaultRingtoneUri(activity, type));
            assertEquals(SONG, noteOns(file));
        }
    }

    @Test
    public void eachItemShowsTheToastWithoutStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        for (int item = 1; item <= 5; item++) {
            ShadowToast.reset();
            share(item);
            assertEquals(activity.getString(0x7f06003d), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(folder.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
