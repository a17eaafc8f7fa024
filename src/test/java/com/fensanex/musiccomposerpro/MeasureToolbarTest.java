package com.fensanex.musiccomposerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MeasureToolbarTest {

    /** Draws the score view on a canvas that records what is drawn: Robolectric's bitmap canvas can't clip a symbol at its edge. */
    static ShadowLegacyCanvas draw(EditActivity activity) {
        Canvas canvas = new Canvas();
        activity.scoreView.draw(canvas);
        return Shadow.extract(canvas);
    }

    static void touch(EditActivity activity, int action, long downTime, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        activity.scoreView.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(EditActivity activity, float x, float y) {
        long time = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, time, time, x, y);
        touch(activity, MotionEvent.ACTION_UP, time, time + 50, x, y);
    }

    /** Taps the middle of a measure in score view, on the first staff. */
    static void select(EditActivity activity, int measure) {
        StaffRow column = activity.scoreHandler.columns.get(measure);
        tap(activity, column.offsetX + column.rowHeight / 2, activity.scoreHandler.staffY[0] + 2 * activity.scoreHandler.staffSpacing);
    }

    /** The thick bars of the drawn score (repeat and final barlines), half a staff space wide. */
    static int thickBars(EditActivity activity) {
        ShadowLegacyCanvas canvas = draw(activity);
        int bars = 0;
        for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++) {
            if (Math.abs(canvas.getDrawnRect(i).rect.width() - activity.scoreHandler.halfStaffSpacing) < 0.01f) {
                bars++;
            }
        }
        return bars;
    }

    static String save(EditActivity activity) throws Exception {
        File file = new File(activity.getFilesDir(), activity.scoreHandler.fileName);
        file.setLastModified(0);
        shadowOf(activity).clickMenuItem(2);
        Screens.idleUntil(() -> file.lastModified() != 0);
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void deletesAMeasureAndRepeatsTheRestThroughTheToolbar() throws Exception {
        EditActivity activity = PlaybackTest.open("toolbar-three-bars.xml", null);
        ScoreTouchHandler score = activity.scoreHandler;
        assertEquals(0, thickBars(activity));

        select(activity, 1);
        assertEquals(View.VISIBLE, activity.columnToolbar.getVisibility());
        activity.toolbarButton1.performClick();
        assertEquals(View.INVISIBLE, activity.columnToolbar.getVisibility());
        assertEquals(2, score.columns.size());
        assertEquals(1, score.columns.get(1).rowIndex);
        draw(activity);

        select(activity, 0);
        activity.leftBarButton.performClick();
        select(activity, 1);
        activity.rightBarButton.performClick();
        activity.toolbarButton2.performClick();
        assertNull(score.selectedColumn);
        assertEquals(View.INVISIBLE, activity.columnToolbar.getVisibility());
        assertEquals(2 * score.voiceCount, thickBars(activity));

        String xml = save(activity);
        assertTrue(xml, xml.matches(".*<measure number=\"1\".*<repeat direction=\"forward\" />.*<step>C</step>.*</measure>.*"));
        assertTrue(xml, xml.matches(".*<measure number=\"2\".*<step>E</step>.*<repeat direction=\"backward\" />.*"));
        assertFalse(xml, xml.contains("<step>D</step>"));

        File midi = PlaybackTest.playFile(activity, 8000);
        shadowOf(activity).clickMenuItem(1);
        Screens.idleUntil(() -> score.gestureLock);
        List<List<int[]>> tracks = PlaybackTest.tracks(midi);
        assertEquals(List.of("0:60", "1920:64", "3840:60", "5760:64"), PlaybackTest.noteOns(tracks.get(1)));
        tap(activity, 10, 10);
    }

    @Test
    public void theInformationDialogWritesTitleComposerAndTempo() throws Exception {
        EditActivity activity = PlaybackTest.open("toolbar-three-bars.xml", null);
        ScoreTouchHandler score = activity.scoreHandler;
        float y = score.staffY[0] + 2 * score.staffSpacing;
        // A slow drag right by more than the screen's width scrolls to the title page.
        long time = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, time, time, 10, y);
        for (int i = 1; i <= 10; i++) {
            touch(activity, MotionEvent.ACTION_MOVE, time, time + 300 * i, 10 + 40 * i, y);
        }
        touch(activity, MotionEvent.ACTION_UP, time, time + 3300, 410, y);
        draw(activity);
        tap(activity, 100, 100);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(30, activity.tempoSeekBar.getProgress());
        activity.titleEdit.setText("Air");
        activity.composerEdit.setText("Anon");
        activity.copyrightEdit.setText("Public domain");
        activity.tempoSeekBar.setProgress(40);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EditActivity.unsaved);

        ShadowLegacyCanvas canvas = draw(activity);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        assertTrue(texts.toString(), texts.containsAll(List.of("Air", "Composed by Anon")));

        String xml = save(activity);
        assertTrue(xml, xml.contains("<movement-title>Air</movement-title>"));
        assertTrue(xml, xml.contains("<creator type=\"composer\">Anon</creator><rights>Public domain</rights>"));
        assertTrue(xml, xml.contains("<sound tempo=\"100\"/>"));

        File midi = PlaybackTest.playFile(activity, 8000);
        shadowOf(activity).clickMenuItem(1);
        Screens.idleUntil(() -> score.gestureLock);
        assertTrue(PlaybackTest.tracks(midi).get(0).stream().anyMatch(e -> e[1] == 0xff && e[2] == 0x51 && e[3] == 600000));
        tap(activity, 10, 10);
    }

    @Test
    public void thePartBarSwitchesTheVoiceThatNotesGoToAndTheDisplayMode() throws Exception {
        EditActivity activity = PlaybackTest.open("toolbar-three-bars.xml", null);
        ScoreTouchHandler score = activity.scoreHandler;
        select(activity, 0);
        select(activity, 0);
        assertEquals(1, score.touchMode);

        activity.findViewById(R.id.toolbar_button5).performClick();
        activity.findViewById(R.id.toolbar_button4).performClick();
        assertEquals(1, score.screenMode);
        draw(activity);
        activity.pageTab.performClick();
        activity.pageButton1.performClick();
        StaffRow first = score.columns.get(0);
        tap(activity, first.offsetX + first.columnStarts[0] + NoteResources.unit / 2, score.topLineY + 6 * score.halfLineSpacing);
        assertEquals(1, first.noteLists[0].size());
        assertEquals(1, first.noteLists[1].size());

        activity.findViewById(R.id.toolbar_button5).performClick();
        assertEquals(0, score.staffIndex);
    }
}
