/*
 * Robolectric tests of the camera screen's controls with shadowed camera, profile, surface view
 * and geocoder: the flash cycle, tap-to-focus with its ring and three-second release, focus
 * failure and capture sound, opening settings and resuming the preview, and the camera permission
 * on a first run. tapAt sends a touch to a point of the preview, and ringAt tells whether the
 * focus ring is drawn there. CameraSession(false) starts without the camera permission; the other
 * tests pass true.
 */
package com.miriria.m.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.miriria.m.AppContext;
import com.miriria.m.R;
import com.miriria.m.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import shadows.ShadowDeviceCamera;
import shadows.ShadowDeviceCameraProfile;
import shadows.ShadowDeviceGeocoder;
import shadows.ShadowDeviceSurfaceView;

import static com.miriria.m.ui.CameraSession.device;
import static com.miriria.m.ui.CameraSession.parameters;
import static com.miriria.m.ui.CameraSession.runUntil;
import static com.miriria.m.ui.CameraSession.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen's controls: flash, focus, sound, settings, and the camera permission. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowDeviceCamera.class, ShadowDeviceCameraProfile.class, ShadowDeviceSurfaceView.class,
        ShadowDeviceGeocoder.class})
public class CameraControlsTest {

    @Test
    public void flashCyclesAutoOffOnAndATapFocusesWhereItLands() throws Exception {
        CameraSession s = new CameraSession(true).newDocument().previewing();
        ImageView flash = (ImageView) s.camera.findViewById(R.id.button_flash);
        // Starting from auto, each tap moves the flash on: off, on, then back to auto.
        String[] modes = {"off", "on", "auto"};
        int[] icons = {R.drawable.ic_flash_off_white_24dp, R.drawable.ic_flash_on_white_24dp,
                R.drawable.ic_flash_auto_white_24dp};
        for (int i = 0; i < 3; i++) {
            tap(flash);
            assertEquals(modes[i], parameters().getFlashMode());
            // After each tap, the camera parameters, the app's saved setting and the button's icon
            // all agree.
            assertEquals(modes[i], AppContext.getFlashMode());
            assertEquals(icons[i], shadowOf(flash.getDrawable()).getCreatedFromResId());
        }

        // a tap in the upper left of the preview: the sensor is turned 90 degrees, so in the
        // driver's coordinates (-1000..1000 of the sensor) the area is left of and below the middle
        View preview = s.camera.findViewById(R.id.preview_surface_view);
        tapAt(s, preview.getWidth() / 4, preview.getHeight() / 4);
        List<Camera.Area> areas = parameters().getFocusAreas();
        Rect area = areas.get(0).rect;
        // The rectangle is printed if the check fails.
        assertTrue(area.toString(), area.centerX() < 0 && area.centerY() > 0);
        assertTrue(device().hasRequestedAutoFocus());
        // The autofocus request is taken up and cleared as the clock runs.
        runUntil(() -> !device().hasRequestedAutoFocus());
        assertTrue(ringAt(s, preview.getWidth() / 4, preview.getHeight() / 4));
        // three seconds later the tap focus is given up
        long at = android.os.SystemClock.uptimeMillis();
        // 3100 ms leaves 100 ms beyond the three seconds.
        runUntil(() -> android.os.SystemClock.uptimeMillis() > at + 3100);
        // Once the tap focus is released, the focus areas are null and the ring is gone.
        assertNull(parameters().getFocusAreas());
        assertFalse(ringAt(s, preview.getWidth() / 4, preview.getHeight() / 4));
    }

    private static void tapAt(CameraSession s, int x, int y) {
        View preview = s.camera.findViewById(R.id.preview_surface_view);
        int[] at = new int[2];
        // Converts the view-relative point to window coordinates, since the events go to the root
        // view.
        preview.getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        View root = preview.getRootView();
        // Action 0 is ACTION_DOWN and action 1 is ACTION_UP, 50 ms apart, which makes a plain tap.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, at[0] + x, at[1] + y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, 1, at[0] + x, at[1] + y, 0));
        // Runs the work the tap posted to the main thread.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Whether the focus ring is drawn around x, y of the preview. */
    private static boolean ringAt(CameraSession s, int x, int y) {
        View overlay = s.camera.findViewById(R.id.render_overlay);
        Bitmap bmp = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bmp));
        int drawn = 0;
        // Scans a 121x121 square centred on the point, skipping pixels outside the bitmap.
        for (int dx = -60; dx <= 60; dx++) {
            for (int dy = -60; dy <= 60; dy++) {
                int px = x + dx, py = y + dy;
                if (px >= 0 && py >= 0 && px < bmp.getWidth() && py < bmp.getHeight()
                        && Color.alpha(bmp.getPixel(px, py)) > 0) drawn++;
            }
        }
        // More than 50 drawn pixels out of up to 14641 count as a ring.
        return drawn > 50;
    }

    @Test
    public void aFailedFocusStillTakesThePictureAndTheClickSoundsOnlyWhenAllowed() throws Exception {
        CameraSession s = new CameraSession(true);
        // Capture sounds are switched off before the camera opens.
        AppContext.getPreferences().edit().putBoolean(AppContext.PREF_CAPTURE_SOUNDS_AUDIBLE, false).commit();
        s.newDocument().previewing();
        // Focusing fails, yet the page must still be taken.
        ShadowDeviceCamera.setFocusSucceeds(false);
        ShadowDeviceCamera.pointAt(new PageScene(true));
        s.shoot();
        runUntil(() -> s.pages() == 1);
        assertFalse(s.shutterSoundPlayed());
    }

    @Test
    public void settingsOpenFromTheCameraAndThePreviewRunsAgainAfterwards() throws Exception {
        CameraSession s = new CameraSession(true).newDocument().previewing();
        tap(CameraSession.button(s.camera, R.string.cap_settings));
        Intent next = shadowOf(s.camera).peekNextStartedActivity();
        // The settings screen is started with no history.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        SettingsActivity settings = CameraSession.follow(s.camera, SettingsActivity.class);
        // The settings screen knows that the camera called it.
        assertEquals(AppContext.CALLING_IS_CAMERA, settings.previousActivityClass);
        // The edge-detection preference is listed in the settings fragment.
        assertNotNull(((android.preference.PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(AppContext.PREF_PREVIEW_EDGE_DETECT));
        // the camera is paused behind the settings, and resumed after them
        ActivityController<CameraPreviewActivity> c = s.cameraController;
        // Pausing and stopping the camera screen stops the preview, and restarting it brings the
        // preview back.
        c.pause().stop();
        assertFalse(device().isPreviewing());
        c.restart().start().resume();
        runUntil(() -> device().isPreviewing());
        // the camera's start-up thread (started again when the screen paused) has finished
        Thread startUp = (Thread) StandIn.getField(c.get(), "mCameraStartUpThread");
        runUntil(() -> startUp == null || !startUp.isAlive());
    }

    @Test
    public void onTheFirstRunTheCameraAsksForPermissionAndStartsOnceAllowed() throws Exception {
        // Without the permission, the new document asks for CAMERA.
        CameraSession s = new CameraSession(false).newDocument();
        String[] asked = shadowOf(s.camera).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        // For a second, no dialog appears while the request is pending.
        long end = System.currentTimeMillis() + 1000;
        runUntil(() -> System.currentTimeMillis() > end);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The grant is delivered with the request code of the same request.
        s.camera.onRequestPermissionsResult(shadowOf(s.camera).getLastRequestedPermission().requestCode, asked, granted);
        // Once allowed, the preview starts, and the screen is neither showing a dialog nor
        // finishing.
        s.previewing();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(s.camera.isFinishing());
    }
}
