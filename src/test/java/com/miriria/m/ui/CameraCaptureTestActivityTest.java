/*
 * One Robolectric test of CameraCaptureTestActivity. Its capture click opens
 * CameraPreviewActivity, where a picture is taken by hand. The results text first shows the count
 * and, after the camera is finished, the original and processed file names.
 */
package com.miriria.m.ui;

import android.widget.TextView;

import com.miriria.m.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import shadows.ShadowDeviceCamera;
import shadows.ShadowDeviceCameraProfile;
import shadows.ShadowDeviceGeocoder;
import shadows.ShadowDeviceSurfaceView;

import static com.miriria.m.ui.CameraSession.runUntil;
import static com.miriria.m.ui.CameraSession.tap;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowDeviceCamera.class, ShadowDeviceCameraProfile.class, ShadowDeviceSurfaceView.class,
        ShadowDeviceGeocoder.class})
public class CameraCaptureTestActivityTest {

    @Test
    public void theTestScreenStartsTheCameraAndListsTheCapturedFiles() throws Exception {
        new CameraSession(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        CameraCaptureTestActivity screen = Robolectric.buildActivity(CameraCaptureTestActivity.class).setup().get();
        TextView results = (TextView) screen.findViewById(R.id.text_results);

        screen.onCaptureClick(null);
        // Follows the intent the capture click started into the camera screen.
        CameraPreviewActivity camera = CameraSession.follow(screen, CameraPreviewActivity.class);
        // Waits until the shadowed camera device exists and is previewing.
        runUntil(() -> CameraSession.device() != null && CameraSession.device().isPreviewing());
        ShadowDeviceCamera.pointAt(new PageScene(true));
        // The camera starts in auto mode; this tap switches to manual so the shutter can be
        // tapped.
        tap(camera.findViewById(R.id.btn_auto));
        tap(camera.findViewById(R.id.shutter_button));
        // The results show the count of one picture before the camera is closed.
        runUntil(() -> results.getText().toString().contains("1"));

        tap(CameraSession.button(camera, R.string.cap_finish));
        // After finishing, the results list the original and processed files of page 1.
        runUntil(() -> results.getText().toString().contains("1.original.jpeg"));
        assertTrue(results.getText().toString().contains("1.processed.jpeg"));
    }
}
