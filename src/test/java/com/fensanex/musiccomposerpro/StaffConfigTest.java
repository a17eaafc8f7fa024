package com.fensanex.musiccomposerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StaffConfigTest {

    static final byte FLUTE = 73, CELLO = 42, VIOLIN = 40, PIANO = 0;

    EditActivity activity;

    LinearLayout rows() {
        return (LinearLayout) activity.findViewById(R.id.instrument_list);
    }

    void press(int id) {
        activity.findViewById(id).performClick();
    }

    void select(int row) {
        rows().getChildAt(row).findViewById(R.id.staff_config_item).performClick();
    }

    /** Opens the instrument list the button asks for, clicks the instrument there and hands its result back. */
    void pick(int button, int group, int child) {
        press(button);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(button == R.id.cutcopypaste_cut ? 2 : 1, started.requestCode);
        Intent request = started.intent;
        InstrumentListActivity list = Robolectric.buildActivity(InstrumentListActivity.class, request).setup().get();
        ExpandableListView view = list.getExpandableListView();
        view.expandGroup(group);
        shadowOf(view).performItemClick(view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(group * 8 + child, shadowOf(list).getResultIntent().getIntExtra("instrument_type", -1));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
    }

    /** Answers the latest dialog: an item of its list first when item >= 0, then its button. */
    static void answer(int item, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (item >= 0) {
            shadowOf(dialog.getListView()).performItemClick(item);
        }
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void assertStaves(byte[] instruments, byte[] kinds, byte[] keys) {
        assertArrayEquals(instruments, activity.scoreHandler.noteTypes);
        assertArrayEquals(kinds, activity.scoreHandler.noteSelected);
        assertArrayEquals(keys, activity.scoreHandler.lineOffsets);
    }

    File duo;

    EditActivity openDuo() throws Exception {
        duo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "duo.xml");
        Files.copy(StaffConfigTest.class.getResourceAsStream("/staff-duo.xml"), duo.toPath());
        return Screens.open(duo.getPath());
    }

    @Test
    public void configuresTheStavesThroughTheOverlay() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        activity = openDuo();
        shadowOf(activity).clickMenuItem(4);
        assertEquals(2, rows().getChildCount());

        select(1);
        pick(R.id.cutcopypaste_cut, 5, 0);
        assertStaves(new byte[] { FLUTE, CELLO, VIOLIN }, new byte[] { 1, 2, 1 }, new byte[3]);
        assertTrue(EditActivity.unsaved);
        select(2);
        press(R.id.cutcopypaste_up);
        assertStaves(new byte[] { FLUTE, VIOLIN, CELLO }, new byte[] { 1, 1, 2 }, new byte[3]);
        pick(R.id.cutcopypaste_copy, 0, 0);
        answer(0, AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, rows().getChildCount());
        press(R.id.cutcopypaste_paste);
        press(R.id.cutcopypaste_paste);
        press(R.id.cutcopypaste_down);
        assertStaves(new byte[] { FLUTE, CELLO, PIANO, PIANO }, new byte[] { 1, 2, 1, 2 }, new byte[] { 0, 0, 2, 0 });
        ImageView icon = (ImageView) rows().getChildAt(0).findViewById(R.id.instrument_visibility);
        icon.performClick();
        assertEquals(R.drawable.checked, shadowOf(icon.getDrawable()).getCreatedFromResId());
        select(1);
        press(R.id.cutcopypaste_delete);
        answer(-1, AlertDialog.BUTTON_POSITIVE);
        press(R.id.cutcopypaste_cancel);

        assertNull(rows());
        assertStaves(new byte[] { FLUTE, PIANO, PIANO }, new byte[] { 1, 1, 2 }, new byte[] { 0, 2, 0 });
        assertEquals(3, activity.scoreHandler.voiceCount);
        activity.scoreView.draw(new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));

        shadowOf(activity).clickMenuItem(1);
        File midi = new File(activity.getFilesDir(), "PlayMusic.mid");
        Screens.idleUntil(() -> midi.exists() && activity.player != null);
        assertEquals(3, Files.readAllBytes(midi.toPath())[11]);
        assertTrue(ExportTest.noteOns(midi).isEmpty());

        shadowOf(activity).clickMenuItem(2);
        Screens.idleUntil(() -> activity.getSharedPreferences("xmlFilesIsMute", 0).contains(duo.getName()));
        activity = Screens.open(duo.getPath());
        assertStaves(new byte[] { FLUTE, PIANO, PIANO }, new byte[] { 1, 1, 2 }, new byte[] { 0, 2, 0 });
        assertArrayEquals(new boolean[] { true, false, false }, activity.scoreHandler.columnDrawn);
        StringBuilder flute = new StringBuilder();
        for (Object note : activity.scoreHandler.columns.get(0).noteLists[0]) {
            flute.append("CDEFGAB".charAt(((ScoreNote2) note).step)).append(((ScoreNote2) note).octave).append(' ');
        }
        assertEquals("C5 E5 G5 C6 ", flute.toString());
    }

    @Test
    public void pairsASingleStaffWithItsNextNeighbourButNotWithAMissingOne() throws Exception {
        activity = openDuo();
        shadowOf(activity).clickMenuItem(4);
        pick(R.id.cutcopypaste_copy, 0, 0);
        answer(3, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.unable_to_expand_note_backward), ShadowToast.getTextOfLatestToast());
        assertStaves(new byte[] { FLUTE, CELLO }, new byte[] { 1, 2 }, new byte[2]);

        pick(R.id.cutcopypaste_copy, 0, 0);
        answer(1, AlertDialog.BUTTON_POSITIVE);
        assertStaves(new byte[] { PIANO, PIANO }, new byte[] { 1, 2 }, new byte[2]);
        assertEquals(4, activity.scoreHandler.columns.get(0).noteLists[2].size());
    }

    @Test
    public void refusesToDeleteTheLastInstrumentToLeaveTheKeyRangeOrToAddASixteenth() throws Exception {
        activity = Screens.edit(Screens.editor());
        shadowOf(activity).clickMenuItem(4);
        press(R.id.cutcopypaste_delete);
        answer(-1, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.must_have_at_least_one_note), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows().getChildCount());

        for (int i = 0; i < 15; i++) {
            press(R.id.cutcopypaste_paste);
        }
        assertEquals(7, activity.scoreHandler.lineOffsets[0]);
        for (int i = 0; i < 15; i++) {
            press(R.id.cutcopypaste_visibility);
        }
        assertEquals(-7, activity.scoreHandler.lineOffsets[0]);

        pick(R.id.cutcopypaste_cut, 0, 0);
        assertArrayEquals(new byte[] { 1, 2, 1, 2 }, activity.scoreHandler.noteSelected);
        for (int i = 0; i < 14; i++) {
            pick(R.id.cutcopypaste_cut, 5, 0);
        }
        assertEquals(activity.getString(0x7f060046), ShadowToast.getTextOfLatestToast());
        assertEquals(17, rows().getChildCount());
        assertEquals(15, activity.scoreHandler.countVisibleNotes());
    }
}
