package com.fensanex.musiccomposerpro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app's screens as Android does and waits for their worker threads. */
final class Screens {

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

    /** Starts the editor and waits until its screen is set up. */
    static EditActivity edit(Intent intent) throws InterruptedException {
        final EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        idleUntil(() -> activity.scoreView != null);
        return activity;
    }

    /** Opens a saved score in the editor, as the open screen does. */
    static EditActivity open(String path) throws InterruptedException {
        return edit(editor().putExtra("createorload", false).putExtra("Xmlpath", path));
    }
}
