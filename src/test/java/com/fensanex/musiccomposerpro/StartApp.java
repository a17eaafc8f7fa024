/*
 * Builds the launcher activity and waits for its start-up to settle. It then prints the visible
 * texts of its window and of the dialog over it, paints both into one bitmap with the dialog
 * centred, and saves that as a PNG. A dialog must be showing when the wait ends, because its
 * window is read straight away.
 */
package com.fensanex.musiccomposerpro;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does and shows its first screen: run by the README's start
 * command, not by the test run. Prints what the screen shows and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final MusicComposerActivity activity = Robolectric.buildActivity(MusicComposerActivity.class, launcher).setup().get();
        // Idles the main looper until the activity clears backEnabled, so what is printed is the
        // screen as shown after that point.
        Screens.idleUntil(() -> !activity.backEnabled);

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen:");
        print(screen);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View dialogView = dialog.getWindow().getDecorView();
        System.out.println("Dialog:");
        print(dialogView);

        // Native graphics mode makes draw() paint real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Centres the dialog on the screen: a 1080-pixel-wide screen and a 900-pixel dialog give a
        // shift of 90 pixels.
        canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
        dialogView.draw(canvas);
        File png = new File(System.getProperty("user.dir"), "target/start.png");
        // Creates the target folder, which may not exist yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }

    /** Prints the texts of the visible views, buttons marked. */
    private static void print(View view) {
        // A view that isn't visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Button extends TextView, so buttons reach this branch as well and are only marked.
            String kind = view instanceof android.widget.Button ? "  [button] " : "  ";
            System.out.println(kind + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
