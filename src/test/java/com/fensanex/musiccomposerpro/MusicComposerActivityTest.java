package com.fensanex.musiccomposerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MusicComposerActivityTest {

    static MusicComposerActivity start(ActivityController<MusicComposerActivity> controller) throws Exception {
        MusicComposerActivity activity = controller.setup().get();
        Screens.idleUntil(() -> !activity.backEnabled);
        return activity;
    }

    @Test
    public void startsBehindTheRefusedLicenceAndOpensEachScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MusicComposerActivity activity = start(Robolectric.buildActivity(MusicComposerActivity.class, launcher));

        assertEquals(View.VISIBLE, activity.firstButton.getVisibility());
        assertEquals(View.INVISIBLE, activity.logoImage.getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        Class<?>[] screens = { CreateActivity.class, OpenActivity.class, SettingsActivity.class };
        View[] buttons = { activity.firstButton, activity.secondButton, activity.thirdButton };
        for (int i = 0; i < 3; i++) {
            buttons[i].performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }
}
