/*
 * Walks the app through Robolectric one screen at a time. Each pass builds the activity the
 * current Intent names, idles the main looper and draws its decor view into a numbered PNG. The
 * activity that screen started becomes the next Intent. The walk ends when a screen starts nothing
 * or after ten screens.
 */
package com.miriria.m;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.miriria.m.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import server.StandInServer;

/**
 * The app's start on this machine (README): the stand-in server on port 8080 (-Dport=N), then the
 * manifest's launcher activity as a user opens the app, following every screen it opens and
 * saving a PNG of each under target/screens/. Robolectric is the device; it does nothing else.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Integer.getInteger falls back to 8080 when the "port" property is absent or not a
        // number.
        StandInServer server = new StandInServer(Integer.getInteger("port", 8080), new File("stubs/server"));
        server.start();
        System.out.println("Stand-in server: " + server.getUrl());
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        for (int n = 1; next != null && n <= 10; n++) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            // Runs queued main-thread work first, so the PNG shows the settled screen.
            ShadowLooper.idleMainLooper();
            Activity activity = c.get();
            File png = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
            save(activity.getWindow().getDecorView(), png);
            System.out.println("Screen " + n + ": " + png);
            // A null result means nothing was started, which ends the loop.
            next = Shadows.shadowOf(activity).getNextStartedActivity();
        }
        // The server is stopped only when the loop completes without an exception.
        server.stop();
    }

    static void save(View view, File png) throws Exception {
        // Math.max keeps both sides at least 1, because createBitmap rejects zero. A view that was
        // never laid out therefore gives a 1×1 image.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
