/*
 * Launches MainActivity under Robolectric with native graphics against the local BackendServer
 * that AppTestBase starts. It prints each visible text on screen and saves a PNG of the whole
 * window. run drives the flow, and print walks the view tree depth first, so texts come out in
 * layout child order.
 */
package com.altelor.stylishclothphotoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app (README: mvn -B -q test -Dtest=AppRun): launches MainActivity with the stand-in
 * backend running, prints the texts on screen and writes target/screenshot-main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTestBase {

    @Test
    public void run() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Flushes tasks the activity posted during setup, so the texts and the window size read
        // below are settled.
        idle();
        View root = main.getWindow().getDecorView();
        System.out.println("Backend: " + server.url() + "  Screen: " + main.getClass().getSimpleName()
                + " " + root.getWidth() + "x" + root.getHeight());
        print(root);
        // The bitmap matches the decor view's size, so a zero width or height would make
        // createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The relative path resolves against the working directory, and its target folder must
        // already exist or FileOutputStream throws.
        File png = new File("target/screenshot-main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View v) {
        // isShown checks this view and all its ancestors, so texts inside hidden containers are
        // skipped; child groups are still walked below.
        if (v instanceof TextView && v.isShown()) {
            System.out.println("  [" + ((TextView) v).getText() + "]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
