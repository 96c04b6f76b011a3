package com.miriria.m.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.miriria.m.GlobalState;
import com.miriria.m.R;
import com.miriria.m.StandIn;
import com.miriria.m.camera.CameraHolder;
import com.miriria.m.camera.CameraManager;
import com.miriria.m.camera.SoundPoolPlayer;
import com.miriria.m.model.Page;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import shadows.ShadowDeviceCamera;
import shadows.ShadowDeviceGeocoder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a camera session as a user has it on a phone (the device stand-in in stubs/device):
 * the app started anew and logged in, a new document whose viewer opens the camera, taps, and the
 * clock running while the app's background work finishes.
 */
class CameraSession {

    DocViewerActivity viewer;
    ActivityController<CameraPreviewActivity> cameraController;
    CameraPreviewActivity camera;

    /**
     * A new process on a new phone: the camera classes' singletons forgotten, nothing in front of
     * the lens, the demo user logged in; with granted, the user has allowed camera and location.
     */
    CameraSession(boolean granted) throws Exception {
        StandIn.newProcess();
        StandIn.setStatic(CameraHolder.class, "sHolder", null);
        StandIn.setStatic(CameraManager.class, "sInstance", null);
        StandIn.setStatic(SoundPoolPlayer.class, "sInstance", null);
        ShadowDeviceCamera.reset();
        ShadowDeviceGeocoder.reset();
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION);
        }
        StandIn.loginDemo();
    }

    /** Main screen, new document, its first form: the viewer opens and opens the camera. */
    CameraSession newDocument() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        NewDocActivity newDoc = Robolectric.buildActivity(NewDocActivity.class).setup().get();
        ListView list = (ListView) newDoc.findViewById(R.id.newDocListView);
        runUntil(() -> list.getCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        viewer = follow(newDoc, DocViewerActivity.class);
        cameraController = start(viewer, CameraPreviewActivity.class);
        camera = cameraController.get();
        return this;
    }

    /** The camera's preview is running. */
    CameraSession previewing() throws Exception {
        runUntil(() -> device() != null && device().isPreviewing());
        return this;
    }

    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        return start(from, expected).get();
    }

    /** Starts the activity that from asked for, which must be of the class expected. */
    static <T extends Activity> ActivityController<T> start(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup();
    }

    static ShadowCamera device() {
        Camera c = ShadowDeviceCamera.lastOpened();
        return c == null ? null : shadowOf(c);
    }

    static Camera.Parameters parameters() {
        return ShadowDeviceCamera.lastOpened().getParameters();
    }

    int pages() {
        return ((ViewGroup) viewer.findViewById(R.id.page_grid)).getChildCount();
    }

    static Page lastPage() {
        List<Page> pages = GlobalState.getCurrentBatch().getLastDocument().getPages();
        return pages.get(pages.size() - 1);
    }

    /** Manual mode, then the shutter. */
    void shoot() {
        tap(camera.findViewById(R.id.btn_auto));
        tap(camera.findViewById(R.id.shutter_button));
    }

    /** The screen's button described (content description) by the string descRes. */
    static View button(Activity screen, int descRes) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(descRes),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** Whether the app has played its shutter click. */
    boolean shutterSoundPlayed() {
        try {
            Object player = StandIn.getStatic(SoundPoolPlayer.class, "sInstance");
            if (player == null) return false;
            Field pool = SoundPoolPlayer.class.getDeclaredField("mSoundPool");
            pool.setAccessible(true);
            return shadowOf((SoundPool) pool.get(player)).wasResourcePlayed(R.raw.shutter_click);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A finger on the view and off again at its centre. */
    static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lets the clock run in steps of 50 ms (frames, focus, animations) while real threads work,
     * until the condition holds; fails after 30 s of real time.
     */
    static void runUntil(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

}
