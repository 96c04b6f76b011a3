package com.miriria.m.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.miriria.m.AppContext;
import com.miriria.m.GlobalState;
import com.miriria.m.R;
import com.miriria.m.StandIn;
import com.miriria.m.model.Batch;
import com.miriria.m.model.Page;
import com.miriria.m.run.AppConfig;
import com.miriria.m.run.AppConfigTest;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static com.miriria.m.run.AppConfigTest.newBatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the picture screens: input pictures, a batch the viewer shows, and driving the
 * screens one activity starts for another.
 */
final class Screens {

    /** Corners of the page in {@link #pagePhoto()}: TL, TR, BR, BL. */
    static final float[][] PAGE = {{150, 130}, {630, 170}, {600, 880}, {110, 850}};

    private Screens() {
    }

    /** A logged-in app with a new empty batch as the current one, as the list hands it to the viewer. */
    static Batch currentBatch() throws Exception {
        StandIn.newProcess();
        StandIn.loginDemo();
        final Batch batch = newBatch(AppConfig.getJobs().get(0), "Invoice", "Supplier invoice");
        batch.saveToLocalFile();
        GlobalState gs = (GlobalState) org.robolectric.RuntimeEnvironment.getApplication();
        gs.addRunningInstance(false, null, null);
        gs.setCurrentBatch(batch);
        gs.setIData(DocViewerActivity.class, (DocViewerActivity.IData) batch::getBatchFolder);
        return batch;
    }

    static void prefs(String key, Object value) {
        if (value instanceof Boolean) {
            AppContext.getPreferences().edit().putBoolean(key, (Boolean) value).commit();
        } else {
            AppContext.getPreferences().edit().putString(key, value.toString()).commit();
        }
    }

    /** A 760x1000 photo: a slightly turned light page with dark lines of "text" on a dark desk. */
    static Bitmap pagePhoto() {
        Bitmap bmp = Bitmap.createBitmap(760, 1000, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.rgb(40, 45, 50));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(235, 230, 220));
        Path page = new Path();
        page.moveTo(PAGE[0][0], PAGE[0][1]);
        for (int i = 1; i < 4; i++) {
            page.lineTo(PAGE[i][0], PAGE[i][1]);
        }
        page.close();
        c.drawPath(page, paint);
        paint.setColor(Color.rgb(60, 60, 60));
        paint.setStrokeWidth(6);
        for (int y = 250; y < 780; y += 40) {
            c.drawLine(200, y + (y - 250) / 20f, 520, y + 12 + (y - 250) / 20f, paint);
        }
        return bmp;
    }

    /** A page of dark text lines on white, upright, 900x1200 (text this large Leptonica reads reliably). */
    static Bitmap textPage() {
        Bitmap bmp = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        String[] lines = {"Dear Sir, the quick brown fox", "jumps over the lazy dog. Thank", "you for your kind letter of the",
                "third, which reached us today."};
        for (int i = 0, y = 80; y < 1150; i++, y += 64) {
            c.drawText(lines[i % lines.length], 30, y, paint);
        }
        return bmp;
    }

    /** A new page of the batch's document whose picture is the bitmap, saved as its original JPEG. */
    static Page addPage(Batch batch, Bitmap picture) throws Exception {
        Page page = AppConfigTest.addPage(batch, String.valueOf(batch.getLastDocument().getPageCount() + 1));
        try (FileOutputStream os = new FileOutputStream(page.getImageFile())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        batch.saveToLocalFile();
        return page;
    }

    static File jpeg(Bitmap bmp) throws Exception {
        File f = File.createTempFile("photo", ".jpg");
        f.deleteOnExit();
        try (FileOutputStream os = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        return f;
    }

    /** R, G and B equal everywhere (a JPEG's blocks allowed a little off); false for no bitmap. */
    static boolean isGray(Bitmap b) {
        if (b == null) {
            return false;
        }
        for (int y = 0; y < b.getHeight(); y += 7) {
            for (int x = 0; x < b.getWidth(); x += 7) {
                int c = b.getPixel(x, y);
                if (Math.abs(Color.red(c) - Color.blue(c)) > 6 || Math.abs(Color.green(c) - Color.blue(c)) > 6) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Only black and white pixels, and some of each; false for no bitmap. */
    static boolean isBlackAndWhite(Bitmap b) {
        if (b == null) {
            return false;
        }
        int black = 0;
        int white = 0;
        for (int y = 0; y < b.getHeight(); y += 3) {
            for (int x = 0; x < b.getWidth(); x += 3) {
                int c = b.getPixel(x, y);
                if (c == Color.BLACK) {
                    black++;
                } else if (c == Color.WHITE) {
                    white++;
                } else {
                    return false;
                }
            }
        }
        return black > 0 && white > black;
    }

    /**
     * Runs the main looper until the condition holds (20 s at most), moving its clock on no faster
     * than real time, so the app's own time-outs (PictureData waits 30 s) keep their real length.
     */
    static void settle(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Clicks the shown view whose content description is the string (the screens' buttons have no ids). */
    static void click(Activity a, int descriptionRes) {
        View v = find(a.getWindow().getDecorView(), a.getString(descriptionRes));
        assertTrue(a.getString(descriptionRes) + " is shown", v != null && v.isShown());
        v.performClick();
    }

    private static View find(View v, String description) {
        if (description.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())
                && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the colour toolbar and picks a mode from it, as the user does (once it has stopped fading). */
    static void chooseFilter(ImageFilteringActivity screen, int button) throws Exception {
        Screens.settle(() -> screen.findViewById(R.id.bottom_toolbar_2nd_capture).getAnimation() == null);
        screen.findViewById(R.id.btn_filter).performClick();
        Screens.settle(() -> screen.findViewById(button).isShown());
        screen.findViewById(button).performClick();
    }

    /** A finger drag on the view from one point to another, in the view's coordinates. */
    static void drag(View v, float[] from, float[] to) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    /** The screen another screen started last: that one goes to the background meanwhile. */
    static <T extends Activity> Started<T> next(Started<?> parent, Class<T> cls) throws Exception {
        Started<T> next = next(parent.get(), cls);
        parent.controller.pause().stop();
        next.below = parent;
        return next;
    }

    /** The screen the parent started last (waiting for it), created, started and resumed. */
    static <T extends Activity> Started<T> next(Activity parent, Class<T> cls) throws Exception {
        final Intent[] intent = new Intent[1];
        settle(() -> (intent[0] = shadowOf(parent).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), intent[0].getComponent().getClassName());
        return new Started<>(parent, intent[0], Robolectric.buildActivity(cls, intent[0]).setup());
    }

    static final class Started<T extends Activity> {
        final Activity parent;
        final Intent intent;
        final ActivityController<T> controller;
        /** The screen that started this one, when it is in the background meanwhile. */
        Started<?> below;

        Started(Activity parent, Intent intent, ActivityController<T> controller) {
            this.parent = parent;
            this.intent = intent;
            this.controller = controller;
        }

        T get() {
            return controller.get();
        }

        /** Waits until the screen finishes and ends it as the system does; the one below comes back. */
        void finished() throws Exception {
            end(false);
        }

        /** finished(), handing its result back to the screen that started it for one. */
        void returned() throws Exception {
            end(true);
        }

        private void end(boolean withResult) throws Exception {
            settle(() -> get().isFinishing());
            controller.pause().stop().destroy();
            if (below != null) {
                below.controller.restart().start();
            }
            if (withResult) {
                shadowOf(parent).receiveResult(intent, shadowOf(get()).getResultCode(), shadowOf(get()).getResultIntent());
            }
            if (below != null) {
                below.controller.resume();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
