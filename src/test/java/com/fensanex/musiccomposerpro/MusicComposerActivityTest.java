/*
 * Drives the main menu under Robolectric: Screens.mainMenu starts it as the launcher does and
 * waits for its loading, then each test checks dialogs, toasts and started screens through
 * Robolectric's shadows. The tests cover the dialog showing at start and the three menu buttons,
 * and the two dialogs that ExportStatusListener.a raises, with their retry and exit buttons. They
 * also cover the toast and finish that follow b, and a back key that does nothing while loading
 * still runs.
 */
package com.fensanex.musiccomposerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicComposerActivityTest {

    @Test
    public void startsBehindTheRefusedLicenceAndOpensEachScreen() throws Exception {
        MusicComposerActivity activity = Screens.mainMenu();

        assertEquals(View.VISIBLE, activity.firstButton.getVisibility());
        assertEquals(View.INVISIBLE, activity.logoImage.getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        Class<?>[] screens = { CreateActivity.class, OpenActivity.class, SettingsActivity.class };
        View[] buttons = { activity.firstButton, activity.secondButton, activity.thirdButton };
        // getNextStartedActivity takes each intent off the shadow's queue, so every pass sees only
        // the intent its own click started, in button order.
        for (int i = 0; i < 3; i++) {
            buttons[i].performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void eachRefusalDialogChecksAgainOrExits() throws Exception {
        int[] reasons = { 291, com.a.a.a.a.i.NOT_LICENSED };
        int[] messages = { R.string.license_finished_msg, R.string.network_fail_msg };
        for (int k = 0; k < 2; k++) {
            // A fresh activity each pass, since the negative answer at the end of a pass finishes
            // the one before.
            MusicComposerActivity activity = Screens.mainMenu();
            new ExportStatusListener(activity).a(reasons[k]);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(messages[k]), shadowOf(dialog).getMessage().toString());

            // Either dialog's positive button leads to a new dialog with the network message,
            // whichever message the first one showed.
            Screens.answer(AlertDialog.BUTTON_POSITIVE);
            AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotSame(dialog, again);
            assertTrue(again.isShowing());
            assertEquals(activity.getString(R.string.network_fail_msg), shadowOf(again).getMessage().toString());

            new ExportStatusListener(activity).a(reasons[k]);
            Screens.answer(AlertDialog.BUTTON_NEGATIVE);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void applicationErrorToastsTheCodeAndFinishesThenCallbacksDoNothing() throws Exception {
        MusicComposerActivity activity = Screens.mainMenu();
        ExportStatusListener callback = new ExportStatusListener(activity);
        callback.b(7);
        assertEquals(String.format(activity.getString(R.string.market_cropt_toast), 7), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        Dialog last = ShadowDialog.getLatestDialog();
        // After b has finished the activity these calls show nothing: the latest dialog is the
        // same object and only one toast was ever shown.
        callback.a(291);
        callback.b(8);
        assertSame(last, ShadowDialog.getLatestDialog());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void backIsSwallowedUntilLoadingCompletes() throws Exception {
        MusicComposerActivity activity;
        // Java monitors are reentrant, so the main thread's own work on the queue still runs
        // inside this block while the loading thread's posts wait for it to end.
        synchronized (Looper.getMainLooper().getQueue()) { // LoadingThread can't post until this ends
            activity = Robolectric.buildActivity(MusicComposerActivity.class).setup().get();
            Screens.back(activity);
            assertFalse(activity.isFinishing());
        }
        // Once the loading thread's posts have run and backEnabled is false, the same back press
        // finishes the activity.
        Screens.idleUntil(() -> !activity.backEnabled);
        Screens.back(activity);
        assertTrue(activity.isFinishing());
    }
}
