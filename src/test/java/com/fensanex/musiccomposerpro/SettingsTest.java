/*
 * Drives the settings screen under Robolectric and checks that each box and the slider write the
 * shared "settings" preferences and, at the same time, the static fields that NoteResources and
 * ScoreTouchHandler hold. It then checks that going back applies the new zoom to the label offset
 * and to a newly opened editor. Both tests share the preference file, and those statics outlive a
 * test, so the @After method clears the file and rebuilds the statics from it before the next test
 * runs.
 */
package com.fensanex.musiccomposerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("settings", 0);

    ActivityController<SettingsActivity> settings() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
    }

    @After
    public void defaults() {
        // commit() rather than apply(), so the file is already empty when the statics are reloaded
        // from it just after.
        prefs.edit().clear().commit();
        NoteResources.loadSettings(app);
        NoteResources.refreshMetrics();
        NoteResources.refreshResources();
    }

    @Test
    public void boxesAndSliderWriteTheSettingsThatBackAppliesToTheEditor() throws Exception {
        prefs.edit().putBoolean("displaymeasurenumber", false).commit();
        Screens.mainMenu();
        SettingsActivity activity = settings().get();
        // The ids don't match what they drive: as the asserts show, checkbox_note_c is the
        // measure-number box and checkbox_note_f the auto-scroll box.
        CheckBox intro = activity.findViewById(R.id.tutorial);
        CheckBox measures = activity.findViewById(R.id.checkbox_note_c);
        CheckBox scroll = activity.findViewById(R.id.checkbox_note_f);
        assertTrue(intro.isChecked());
        assertFalse(measures.isChecked());
        assertTrue(scroll.isChecked());

        intro.performClick();
        measures.performClick();
        scroll.performClick();
        assertFalse(prefs.getBoolean("firsttime_editview", true) || prefs.getBoolean("firsttime_scoreview", true));
        assertTrue(prefs.getBoolean("displaymeasurenumber", false) && NoteResources.showBarNumbers);
        assertFalse(prefs.getBoolean("automaticallyscrollwhenaddnote", true) || NoteResources.autoScrollWhenAddNote);

        SeekBar part = activity.findViewById(R.id.seekbar_speed);
        // A down and an up at a quarter of the bar's width and half its height set the progress at
        // that point without a drag.
        float x = part.getWidth() / 4f, y = part.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        part.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        part.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // The zoom the screen stores is 30 minus a fifth of the progress, so a progress of 25
        // gives 25, and the next check passes only for a progress below 75.
        float zoom = 30f - 0.2f * part.getProgress();
        assertTrue(zoom > 15f);
        assertEquals(zoom, prefs.getFloat("scaleonestaff", 0), 0);
        assertEquals(zoom, ScoreTouchHandler.scaleOneStaff, 0);

        activity.findViewById(R.id.confirm_button).performClick();
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(about).getMessage().toString().startsWith(activity.getString(R.string.app_name)));
        Screens.answer(AlertDialog.BUTTON_POSITIVE);

        Screens.back(activity);
        // Because the slider moved, back doesn't finish at once but first shows a progress dialog,
        // so the test idles the looper until the activity finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        Screens.idleUntil(activity::isFinishing);
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // labelOffset is the screen height over the zoom, e.g. 1920 / 25 = 76.8.
        assertEquals(height / zoom, NoteResources.labelOffset, 0.001f);

        EditActivity editor = Screens.edit(Screens.editor());
        assertEquals(editor.scoreHandler.screenHeight / zoom, editor.scoreHandler.lineSpacing, 0.001f);
        assertTrue(NoteResources.showBarNumbers);
        assertFalse(NoteResources.autoScrollWhenAddNote);
    }

    @Test
    public void backWithoutAMovedSliderJustCloses() throws Exception {
        ActivityController<SettingsActivity> controller = settings();
        ((CheckBox) controller.get().findViewById(R.id.checkbox_note_d)).performClick();
        // With only a box clicked and the slider untouched, back finishes at once and shows no
        // progress dialog.
        Screens.back(controller.get());
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }
}
