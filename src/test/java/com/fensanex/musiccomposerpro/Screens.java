package com.fensanex.musiccomposerpro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Starts the app's screens as Android does and waits for their worker threads. */
final class Screens {

    static {
        // The phone's own DOM parser, which skips the DTD the app's files name; the JVM's would fetch it.
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.harmony.xml.parsers.DocumentBuilderFactoryImpl");
    }

    /** Runs the main looper until done holds; the app's loaders post to it from their threads. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** An intent for the editor, which on its own starts a new score. */
    static Intent editor() {
        return new Intent(RuntimeEnvironment.getApplication(), EditActivity.class);
    }

    /**
     * Starts the editor and waits until its screen is set up. The app keeps its drawing resources
     * for the process: they are loaded again for this test's screen, and the prompt tone that an
     * added note plays gets a player.
     */
    static EditActivity edit(Intent intent) throws InterruptedException {
        NoteResources.images = null;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                RuntimeEnvironment.getApplication().getFilesDir().getPath() + "/PromptTone.mid"), new ShadowMediaPlayer.MediaInfo(500, 0));
        final EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        idleUntil(() -> activity.scoreView != null);
        return activity;
    }

    /** Opens a saved score in the editor, as the open screen does. */
    static EditActivity open(String path) throws InterruptedException {
        return edit(editor().putExtra("createorload", false).putExtra("Xmlpath", path));
    }

    /** Managed dialogs as Android runs them: Robolectric's shadow calls onCreateDialog(id), never onCreateDialog(id, args). */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Framework.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, realActivity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
