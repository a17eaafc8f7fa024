/*
 * Drives the measure toolbar, the information dialog and the part bar on a saved three-measure
 * score. Results are checked on the drawn canvas, in the saved MusicXML and in the notes or tempo
 * of the played MIDI. `thickBars` counts repeat and final barlines by the width of the drawn
 * rectangles. `save` returns the written MusicXML as text for pattern matching. Each playback is
 * stopped by a tap before the test ends.
 */
package com.fensanex.musiccomposerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class MeasureToolbarTest {

    /** The thick bars of the drawn score (repeat and final barlines), half a staff space wide. */
    static int thickBars(EditActivity activity) {
        ShadowLegacyCanvas canvas = Screens.draw(activity);
        int bars = 0;
        for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++) {
            // A bar counts when its rectangle is within 0.01 of `halfStaffSpacing` wide; all other
            // rectangles are ignored.
            if (Math.abs(canvas.getDrawnRect(i).rect.width() - activity.scoreHandler.halfStaffSpacing) < 0.01f) {
                bars++;
            }
        }
        return bars;
    }

    static String save(EditActivity activity) throws Exception {
        // Reads the saved file back as UTF-8 text.
        return new String(Files.readAllBytes(Screens.save(activity).toPath()), "UTF-8");
    }

    @Test
    public void deletesAMeasureAndRepeatsTheRestThroughTheToolbar() throws Exception {
        EditActivity activity = Screens.openCopy("toolbar-three-bars.xml");
        ScoreTouchHandler score = activity.scoreHandler;
        assertEquals(0, thickBars(activity));

        // Selecting measure 2 shows the toolbar. `toolbarButton1` deletes the measure and hides
        // the toolbar, and the former measure 3 moves up to `rowIndex` 1.
        Screens.select(activity, 1);
        assertEquals(View.VISIBLE, activity.columnToolbar.getVisibility());
        activity.toolbarButton1.performClick();
        assertEquals(View.INVISIBLE, activity.columnToolbar.getVisibility());
        assertEquals(2, score.columns.size());
        assertEquals(1, score.columns.get(1).rowIndex);
        Screens.draw(activity);

        Screens.select(activity, 0);
        activity.leftBarButton.performClick();
        Screens.select(activity, 1);
        activity.rightBarButton.performClick();
        // With a start repeat on measure 1 and an end repeat on measure 2, `toolbarButton2` clears
        // the selection. Each voice then draws two thick bars.
        activity.toolbarButton2.performClick();
        assertNull(score.selectedColumn);
        assertEquals(View.INVISIBLE, activity.columnToolbar.getVisibility());
        assertEquals(2 * score.voiceCount, thickBars(activity));

        String xml = save(activity);
        assertTrue(xml, xml.matches(".*<measure number=\"1\".*<repeat direction=\"forward\" />.*<step>C</step>.*</measure>.*"));
        assertTrue(xml, xml.matches(".*<measure number=\"2\".*<step>E</step>.*<repeat direction=\"backward\" />.*"));
        assertFalse(xml, xml.contains("<step>D</step>"));

        List<int[]> notes = Screens.tracks(Screens.play(activity, 8000)).get(1);
        // Each measure is 1920 ticks. The repeat plays C and E twice, at 0, 1920, 3840 and 5760.
        assertEquals(List.of("0:60", "1920:64", "3840:60", "5760:64"), Screens.noteOns(notes));
        Screens.tap(activity, 10, 10); // stops playing

        // Opened again from the list, the last bar keeps its end repeat, drawn and played.
        OpenActivity list = Robolectric.buildActivity(OpenActivity.class).setup().get();
        assertEquals(1, list.titles.size());
        // The score is reopened from the list of saved scores, its only entry.
        list.getListView().performItemClick(null, 0, 0);
        EditActivity reopened = Screens.edit(shadowOf(list).getNextStartedActivity());
        assertEquals(2, reopened.scoreHandler.columns.get(1).barlineType);
        assertEquals(2 * score.voiceCount, thickBars(reopened));
        notes = Screens.tracks(Screens.play(reopened, 8000)).get(1);
        assertEquals(List.of("0:60", "1920:64", "3840:60", "5760:64"), Screens.noteOns(notes));
        Screens.tap(reopened, 10, 10);
    }

    @Test
    public void anEndRepeatThatClosesAFirstEndingIsSavedOnce() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ending.xml");
        // Adds a stop of ending 1 and a backward repeat to the right barline of measure 2.
        Files.write(file.toPath(), new String(getClass().getResourceAsStream("/toolbar-three-bars.xml").readAllBytes()).replace("</note></measure>\n<measure number=\"3\">",
                "</note><barline location=\"right\"><bar-style>light-heavy</bar-style><ending number=\"1\" type=\"stop\"/><repeat direction=\"backward\"/></barline></measure>\n<measure number=\"3\">").getBytes());
        EditActivity activity = Screens.open(file.getPath());
        assertEquals(2, activity.scoreHandler.columns.get(1).barlineType);
        Screens.toggleMute(activity, 0);
        String xml = save(activity);
        // Two parts after the split mean the backward repeat is written exactly once.
        assertEquals(xml, 2, xml.split("<repeat direction=\"backward\" />").length);
    }

    @Test
    public void theInformationDialogWritesTitleComposerAndTempo() throws Exception {
        EditActivity activity = Screens.openCopy("toolbar-three-bars.xml");
        ScoreTouchHandler score = activity.scoreHandler;
        float y = score.staffY[0] + 2 * score.staffSpacing;
        // A slow drag right by more than the screen's width scrolls to the title page.
        Screens.drag(activity, 10, 410, y, 3000);
        Screens.draw(activity);
        Screens.tap(activity, 100, 100);

        assertEquals(30, activity.tempoSeekBar.getProgress());
        activity.titleEdit.setText("Air");
        activity.composerEdit.setText("Anon");
        activity.copyrightEdit.setText("Public domain");
        activity.tempoSeekBar.setProgress(40);
        Screens.answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming the dialog sets the static `unsaved` flag.
        assertTrue(EditActivity.unsaved);

        ShadowLegacyCanvas canvas = Screens.draw(activity);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        // The title is drawn as given, and the composer with "Composed by " in front.
        assertTrue(texts.toString(), texts.containsAll(List.of("Air", "Composed by Anon")));

        String xml = save(activity);
        assertTrue(xml, xml.contains("<movement-title>Air</movement-title>"));
        assertTrue(xml, xml.contains("<creator type=\"composer\">Anon</creator><rights>Public domain</rights>"));
        // A seek bar progress of 40 is saved as tempo 100.
        assertTrue(xml, xml.contains("<sound tempo=\"100\"/>"));

        List<int[]> tempo = Screens.tracks(Screens.play(activity, 8000)).get(0);
        // Track 0 must hold a set-tempo meta event (`0xff` `0x51`) of 600000 µs per quarter, which
        // is 60,000,000 / 100 = 100 beats a minute.
        assertTrue(tempo.stream().anyMatch(e -> e[1] == 0xff && e[2] == 0x51 && e[3] == 600000));
        Screens.tap(activity, 10, 10); // stops playing
    }

    @Test
    public void thePartBarSwitchesTheVoiceThatNotesGoToAndTheDisplayMode() throws Exception {
        EditActivity activity = Screens.openCopy("toolbar-three-bars.xml");
        ScoreTouchHandler score = activity.scoreHandler;
        Screens.partView(activity);

        activity.findViewById(R.id.toolbar_button5).performClick();
        // Part bar buttons 5 and then 4 set `screenMode` to 1. In that mode, the single tap
        // further down puts a note into both voice lists of measure 1.
        activity.findViewById(R.id.toolbar_button4).performClick();
        assertEquals(1, score.screenMode);
        Screens.draw(activity);
        activity.pageTab.performClick();
        activity.pageButton1.performClick();
        StaffRow first = score.columns.get(0);
        Screens.tap(activity, first.offsetX + first.columnStarts[0] + NoteResources.unit / 2, score.topLineY + 6 * score.halfLineSpacing);
        assertEquals(1, first.noteLists[0].size());
        assertEquals(1, first.noteLists[1].size());

        activity.findViewById(R.id.toolbar_button5).performClick();
        // Pressing button 5 again sets `staffIndex` back to 0.
        assertEquals(0, score.staffIndex);
    }
}
