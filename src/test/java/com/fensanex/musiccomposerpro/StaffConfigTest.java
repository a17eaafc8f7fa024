/*
 * Tests the editor's staff overlay, which menu item 4 opens: its rows mirror the staves, a row is
 * selected by clicking it, and the toolbar buttons act on that staff. Instruments are chosen in
 * InstrumentListActivity and handed back as an activity result. The button ids are reused under
 * other names, so go by the asserts: cut adds an instrument, copy replaces the selected one and
 * then asks in a dialog how its staves are laid out, paste and visibility raise and lower the key,
 * up and down move a staff, and cancel closes the overlay. Every step is checked against
 * ScoreHandler's per-staff arrays.
 */
package com.fensanex.musiccomposerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StaffConfigTest {

    /**
     * Instrument numbers as InstrumentListActivity returns them, group * 8 + child: VIOLIN is
     * group 5, child 0, and PIANO is group 0, child 0.
     */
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
        // Adding asks for its instrument with request code 2 and replacing asks with 1.
        assertEquals(button == R.id.cutcopypaste_cut ? 2 : 1, started.requestCode);
        Intent request = started.intent;
        InstrumentListActivity list = Robolectric.buildActivity(InstrumentListActivity.class, request).setup().get();
        Screens.pick(list.getExpandableListView(), group, child);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(group * 8 + child, shadowOf(list).getResultIntent().getIntExtra("instrument_type", -1));
        // The result isn't routed back on its own here, so it is handed to the editor as if the
        // list had returned.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
    }

    /** Picks an item of the latest dialog's list and confirms it. */
    static void answer(int item) {
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
    }

    void assertStaves(byte[] instruments, byte[] kinds, byte[] keys) {
        assertArrayEquals(instruments, activity.scoreHandler.staffInstruments);
        assertArrayEquals(kinds, activity.scoreHandler.staffClefs);
        assertArrayEquals(keys, activity.scoreHandler.staffKeys);
    }

    @Test
    public void configuresTheStavesThroughTheOverlay() throws Exception {
        activity = Screens.openCopy("staff-duo.xml");
        shadowOf(activity).clickMenuItem(4);
        assertEquals(2, rows().getChildCount());

        select(1);
        pick(R.id.cutcopypaste_cut, 5, 0);
        // Adding with row 1 selected puts the violin after the cello, with its own clef, and all
        // keys stay 0.
        assertStaves(new byte[] { FLUTE, CELLO, VIOLIN }, new byte[] { 1, 2, 1 }, new byte[3]);
        assertTrue(EditActivity.unsaved);
        select(2);
        press(R.id.cutcopypaste_up);
        assertStaves(new byte[] { FLUTE, VIOLIN, CELLO }, new byte[] { 1, 1, 2 }, new byte[3]);
        pick(R.id.cutcopypaste_copy, 0, 0);
        answer(0);
        // Replacing the violin with a piano and taking the first layout gives the piano two
        // staves, so there are now four rows.
        assertEquals(4, rows().getChildCount());
        press(R.id.cutcopypaste_paste);
        press(R.id.cutcopypaste_paste);
        press(R.id.cutcopypaste_down);
        // The two paste clicks raised the key of the piano's upper staff by 2, and down moved both
        // piano staves below the cello as one.
        assertStaves(new byte[] { FLUTE, CELLO, PIANO, PIANO }, new byte[] { 1, 2, 1, 2 }, new byte[] { 0, 0, 2, 0 });
        ImageView icon = (ImageView) rows().getChildAt(0).findViewById(R.id.instrument_visibility);
        icon.performClick();
        // The icon switches to the checked drawable, and after the reload below the flute staff is
        // the one marked hidden.
        assertEquals(R.drawable.checked, shadowOf(icon.getDrawable()).getCreatedFromResId());
        select(1);
        press(R.id.cutcopypaste_delete);
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        press(R.id.cutcopypaste_cancel);

        assertNull(rows());
        // Deleting row 1, the cello, leaves the flute and the piano pair.
        assertStaves(new byte[] { FLUTE, PIANO, PIANO }, new byte[] { 1, 1, 2 }, new byte[] { 0, 2, 0 });
        assertEquals(3, activity.scoreHandler.voiceCount);
        Screens.draw(activity);

        List<List<int[]>> tracks = Screens.tracks(Screens.play(activity, 1000));
        assertEquals(3, tracks.size());
        assertTrue(tracks.stream().allMatch(track -> Screens.noteOns(track).isEmpty()));
        Screens.tap(activity, 10, 10); // stops playing

        activity = Screens.open(Screens.save(activity).getPath());
        assertStaves(new byte[] { FLUTE, PIANO, PIANO }, new byte[] { 1, 1, 2 }, new byte[] { 0, 2, 0 });
        assertArrayEquals(new boolean[] { true, false, false }, activity.scoreHandler.staffHidden);
        StringBuilder flute = new StringBuilder();
        for (Object note : activity.scoreHandler.columns.get(0).noteLists[0]) {
            // step indexes the letters from C, so step 2 at octave 5 prints E5.
            flute.append("CDEFGAB".charAt(((ScoreNote2) note).step)).append(((ScoreNote2) note).octave).append(' ');
        }
        assertEquals("C5 E5 G5 C6 ", flute.toString());
    }

    @Test
    public void pairsASingleStaffWithItsNextNeighbourButNotWithAMissingOne() throws Exception {
        activity = Screens.openCopy("staff-duo.xml");
        shadowOf(activity).clickMenuItem(4);
        pick(R.id.cutcopypaste_copy, 0, 0);
        // Item 3 asks for a neighbour that the first row doesn't have, so a toast refuses it and
        // the staves stay as they were.
        answer(3);
        assertEquals(activity.getString(R.string.unable_to_expand_note_backward), ShadowToast.getTextOfLatestToast());
        assertStaves(new byte[] { FLUTE, CELLO }, new byte[] { 1, 2 }, new byte[2]);

        pick(R.id.cutcopypaste_copy, 0, 0);
        // Item 1 pairs the first staff with the next one, so flute and cello become the two piano
        // staves.
        answer(1);
        assertStaves(new byte[] { PIANO, PIANO }, new byte[] { 1, 2 }, new byte[2]);
        assertEquals(4, activity.scoreHandler.columns.get(0).noteLists[2].size());
    }

    @Test
    public void refusesToDeleteTheLastInstrumentToLeaveTheKeyRangeOrToAddASixteenth() throws Exception {
        activity = Screens.edit(Screens.editor());
        shadowOf(activity).clickMenuItem(4);
        // The default score has one instrument on two rows, so deleting it is refused with a toast
        // and both rows remain.
        press(R.id.cutcopypaste_delete);
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.must_have_at_least_one_note), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows().getChildCount());

        // The key is held between -7 and 7: fifteen raises stop at 7 and fifteen lowers stop at
        // -7.
        for (int i = 0; i < 15; i++) {
            press(R.id.cutcopypaste_paste);
        }
        assertEquals(7, activity.scoreHandler.staffKeys[0]);
        for (int i = 0; i < 15; i++) {
            press(R.id.cutcopypaste_visibility);
        }
        assertEquals(-7, activity.scoreHandler.staffKeys[0]);

        pick(R.id.cutcopypaste_cut, 0, 0);
        assertArrayEquals(new byte[] { 1, 2, 1, 2 }, activity.scoreHandler.staffClefs);
        for (int i = 0; i < 14; i++) {
            pick(R.id.cutcopypaste_cut, 5, 0);
        }
        // After two pianos (four staves), thirteen violins fit and the fourteenth is refused,
        // leaving 17 rows but 15 parts, so the limit counts parts rather than staves.
        assertEquals(activity.getString(R.string.too_many_staves), ShadowToast.getTextOfLatestToast());
        assertEquals(17, rows().getChildCount());
        assertEquals(15, activity.scoreHandler.countParts());
    }
}
