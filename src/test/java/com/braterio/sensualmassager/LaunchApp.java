/*
 * Renders MainActivity under Robolectric with native graphics and saves PNG snapshots of the
 * activity window and of the dialog shown at startup. launch builds the activity through its
 * startup lifecycle and picks the most recent dialog, then save draws each decor view into a
 * bitmap and writes it to a file.
 */
package com.braterio.sensualmassager;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: `mvn -B test -Dtest=LaunchApp` opens MainActivity as the launcher would and writes what
 * the screen shows into target/screen.png (the activity) and target/disclaimer.png (the dialog).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The disclaimer is expected to be the latest dialog shown during setup; if none was
        // shown, this is null and the second save fails with a NullPointerException.
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        save(activity.getWindow().getDecorView(), "screen.png");
        save(disclaimer.getWindow().getDecorView(), "disclaimer.png");
    }

    private static void save(View view, String name) throws Exception {
        // The size comes from the last layout pass, and createBitmap throws
        // IllegalArgumentException if the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so the target directory must
        // already exist, as it does under a Maven build.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
