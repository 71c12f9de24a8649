/*
 * Sets the activity up fully before reading the decor view's size, since a window that has not
 * been laid out would give a bitmap of zero width.
 */
package io.github.obleno.shinobirecomp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import io.github.obleno.TestViews;
import io.github.obleno.ds.android.Notice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start under Robolectric, the Android host here (README): launches LauncherActivity
 * in landscape, writes the screen to target/start.png and prints what the status card or bar says.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public class Start {
    @Test
    public void start() throws Exception {
        ShadowEnvironment.addExternalDir("emulated0");
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and FileOutputStream fails if no target
        // folder exists there.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        for (Notice notice : TestViews.all(root, Notice.class)) {
            // Trailing " | " separators are stripped, so a notice that shows nothing prints no
            // line.
            String says = TestViews.texts(notice).replaceAll("( \\| )+$", "");
            if (!says.isEmpty()) System.out.println("Status: " + says);
        }
    }
}
