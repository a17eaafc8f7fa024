/*
 * Robolectric tests that drive CreateActivity by clicking its views and then check the
 * EditActivity it starts. One test fills in every field, steps the key, picks a time and two
 * instruments, and follows the Intent through to the saved MusicXML. The others check the key
 * limits, the fifteen-row limit, row deletion and the default score for an empty list.
 */
package com.fensanex.musiccomposerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreateScoreTest {

    /**
     * setup runs the activity through its start-up lifecycle, so views and listeners are in place.
     */
    static CreateActivity create() {
        return Robolectric.buildActivity(CreateActivity.class).setup().get();
    }

    static void click(CreateActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Selects a child within a group of the instrument list through the shared Screens helper.
     */
    static void pick(CreateActivity activity, int group, int child) {
        Screens.pick(activity.findViewById(R.id.instrumentList), group, child);
    }

    @Test
    public void createsTheEnteredScoreAndOpensItInTheEditor() throws Exception {
        CreateActivity create = create();
        ((EditText) create.findViewById(R.id.name_input)).setText("Song");
        ((EditText) create.findViewById(R.id.author_input)).setText("Ann");
        ((EditText) create.findViewById(R.id.description_input)).setText("Sub");
        ((EditText) create.findViewById(R.id.lyrics_input)).setText("Lyr");
        ((EditText) create.findViewById(R.id.note_input)).setText("Arr");
        ((EditText) create.findViewById(R.id.tempo_input)).setText("Andante");
        // Progress 30 becomes tempo 90, checked below.
        create.tempoSeekBar.setProgress(30);
        click(create, R.id.lowerButton);
        // Two presses of button 14 lower the key to two flats, seen later as staffKeys -2 and
        // fifths -2.
        click(create, R.id.noteButton14);
        click(create, R.id.noteButton14);
        // Minor then major leaves major chosen.
        click(create, R.id.A_minor_button);
        click(create, R.id.A_major_button);
        // Button 4 is index 3 of KEYBOARD_TIMES, 3/4, checked as beats 3 and beatUnit 4.
        click(create, R.id.noteButton4);
        assertEquals("Bb " + create.getString(R.string.key_major), create.majorKeyButton.getText().toString());
        click(create, R.id.extraButton);
        assertEquals(2, create.animator.getDisplayedChild());
        // The first pick yields two staves (instrument 0, clefs 1 and 2) and the second yields one
        // staff (instrument 40), hence three voices.
        pick(create, 0, 0);
        pick(create, 5, 0);
        click(create, R.id.confirm_button);

        Intent started = shadowOf(create).getNextStartedActivity();
        assertEquals(EditActivity.class.getName(), started.getComponent().getClassName());
        EditActivity editor = Screens.edit(started);
        ScoreTouchHandler score = editor.scoreHandler;
        assertEquals(3, score.voiceCount);
        assertArrayEquals(new byte[] { 0, 0, 40 }, score.staffInstruments);
        assertArrayEquals(new byte[] { 1, 2, 1 }, score.staffClefs);
        assertArrayEquals(new byte[] { -2, -2, -2 }, score.staffKeys);
        assertEquals(3, score.beats);
        assertEquals(4, score.beatUnit);
        assertEquals(90, score.tempo);
        assertEquals(Arrays.asList("Song", "Sub", "Ann", "Lyr", "Arr"),
                Arrays.asList(score.songTitle, score.songSubtitle, score.composerName, score.lyricist, score.arranger));

        // The finalizer writes the score into filesDir under score.fileName, which is read back as
        // UTF-8.
        new ScoreFinalizer(editor).run();
        String xml = new String(Files.readAllBytes(new File(editor.getFilesDir(), score.fileName).toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<movement-title>Song</movement-title>"));
        assertTrue(xml, xml.contains("<creator type=\"composer\">Ann</creator>"));
        assertTrue(xml, xml.contains("<fifths>-2</fifths>"));
        assertTrue(xml, xml.contains("<beats>3</beats><beat-type>4</beat-type>"));
        // The first part has two staves; the second instrument becomes part P2.
        assertTrue(xml, xml.contains("<staves>2</staves>"));
        assertTrue(xml, xml.contains("<sound tempo=\"90\"/>"));
        assertTrue(xml, xml.contains("<part id=\"P2\">"));
    }

    @Test
    public void keyStopsAtSevenSharpsAndSevenFlats() {
        CreateActivity create = create();
        // Eight raises is one more than needed, so the last one must be ignored at 7.
        for (int i = 0; i < 8; i++) {
            click(create, R.id.noteButton13);
        }
        assertEquals(7, create.keySelector.accidentalCount);
        assertEquals("C# " + create.getString(R.string.key_major), create.majorKeyButton.getText().toString());
        assertEquals("A# " + create.getString(R.string.key_minor), create.minorKeyButton.getText().toString());
        // Fifteen lowers from 7 go one past -7, checking the lower bound.
        for (int i = 0; i < 15; i++) {
            click(create, R.id.noteButton14);
        }
        assertEquals(-7, create.keySelector.accidentalCount);
        assertEquals("Cb " + create.getString(R.string.key_major), create.majorKeyButton.getText().toString());
        assertEquals("Ab " + create.getString(R.string.key_minor), create.minorKeyButton.getText().toString());
    }

    @Test
    public void takesFifteenInstrumentsRemovesRowsAndDefaultsToAPianoWhenEmpty() throws Exception {
        CreateActivity create = create();
        for (int i = 0; i < 16; i++) {
            // i >> 3 and i & 7 walk groups 0 and 1, children 0 to 7; for example, i = 9 is group
            // 1, child 1. The sixteenth pick must be refused.
            pick(create, i >> 3, i & 7);
        }
        assertEquals(15, create.itemContainer.getChildCount());
        assertEquals(15, create.selectedNotes.size());

        // Deleting row 1 drops value 1, so the pick of group 1, child 7 fits again and appends 15.
        create.itemContainer.getChildAt(1).findViewById(R.id.deleteNote).performClick();
        pick(create, 1, 7);
        Byte[] kept = { 0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
        assertEquals(Arrays.asList(kept), create.selectedNotes);
        assertEquals(15, create.itemContainer.getChildCount());

        // Always deletes the first row, so rows and list shrink together until empty.
        while (create.itemContainer.getChildCount() > 0) {
            create.itemContainer.getChildAt(0).findViewById(R.id.deleteNote).performClick();
        }
        assertTrue(create.selectedNotes.isEmpty());
        // With no instruments, the editor falls back to the same two-staff layout as the first
        // pick in the first test.
        click(create, R.id.confirm_button);
        EditActivity editor = Screens.edit(shadowOf(create).getNextStartedActivity());
        assertArrayEquals(new byte[] { 0, 0 }, editor.scoreHandler.staffInstruments);
        assertArrayEquals(new byte[] { 1, 2 }, editor.scoreHandler.staffClefs);
        assertEquals(2, editor.scoreHandler.voiceCount);
    }
}
