package shadows;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * STAND-IN (not part of the app): the phone's camera hardware behind android.hardware.Camera.
 * Robolectric's ShadowCamera stands in for the camera; this shadow adds what a phone has and
 * ShadowCamera lacks:
 * <ul>
 * <li>a back camera (sensor turned 90 degrees, as on phones), registered when the cameras are
 * first listed, that opens only for an app holding the CAMERA permission;</li>
 * <li>autofocus that completes by itself ({@link #FOCUS_MS} later; {@link #setFocusSucceeds});</li>
 * <li>preview frames: while the preview runs, an NV21 frame of the {@link Scene} at the preview
 * size and frame rate the app set;</li>
 * <li>the 4-argument takePicture (not shadowed by Robolectric, so no picture ever arrived): it
 * stops the preview and delivers shutter, raw (null), postview (null) and a JPEG of the Scene at
 * the picture size, with the rotation the app set in its EXIF orientation tag; like a phone it
 * throws when the preview is not running.</li>
 * </ul>
 * As on a phone whose camera was opened from a thread without a looper, the callbacks come on the
 * main looper. Nothing is in front of the lens until {@link #pointAt} is called.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    /** What the lens sees, at the sizes the camera asks for. */
    public interface Scene {
        byte[] jpeg(int width, int height);

        byte[] nv21(int width, int height);
    }

    public static final int FOCUS_MS = 100;

    private static Scene scene;
    private static boolean focusSucceeds = true;
    private static Camera lastOpened;

    @RealObject
    private Camera camera;
    private final Handler events = new Handler(Looper.getMainLooper());
    private int focusRequest;
    private int previewRun;

    /** Puts a scene in front of the lens (null: nothing). */
    public static void pointAt(Scene s) {
        scene = s;
    }

    public static void setFocusSucceeds(boolean succeeds) {
        focusSucceeds = succeeds;
    }

    /** The camera the app opened last, or null. */
    public static Camera lastOpened() {
        return lastOpened;
    }

    /** A new device: no scene, focus succeeds, no cameras listed yet, default parameters. */
    @Resetter
    public static void reset() {
        scene = null;
        focusSucceeds = true;
        lastOpened = null;
        ShadowCamera.clearCameraInfo();
    }

    private static void registerBackCamera() {
        if (ShadowCamera.getNumberOfCameras() == 0) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            ShadowCamera.addCameraInfo(0, back);
        }
    }

    @Implementation
    protected static int getNumberOfCameras() {
        registerBackCamera();
        return ShadowCamera.getNumberOfCameras();
    }

    /** Like a phone's camera service, refuses an app that does not hold the CAMERA permission. */
    @Implementation
    protected static Camera open(int cameraId) {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        registerBackCamera();
        ShadowCamera.getCameraInfo(cameraId, info);
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        final int run = ++previewRun;
        events.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (run != previewRun || !isPreviewing() || isReleased()) return;
                Camera.Parameters p = camera.getParameters();
                if (scene != null) {
                    invokePreviewCallback(scene.nv21(p.getPreviewSize().width, p.getPreviewSize().height));
                }
                events.postDelayed(this, 1000 / Math.max(1, p.getPreviewFrameRate()));
            }
        }, 100);
    }

    @Implementation
    @Override
    protected void autoFocus(Camera.AutoFocusCallback cb) {
        super.autoFocus(cb);
        final int request = ++focusRequest;
        events.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (request == focusRequest && hasRequestedAutoFocus()) {
                    invokeAutoFocusCallback(focusSucceeds, camera);
                }
            }
        }, FOCUS_MS);
    }

    @Implementation
    @Override
    protected void cancelAutoFocus() {
        focusRequest++;
        super.cancelAutoFocus();
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
                               final Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        if (!isPreviewing()) throw new RuntimeException("takePicture failed");
        stopPreview();
        Camera.Parameters p = camera.getParameters();
        final byte[] data = scene == null ? new byte[0]
                : withOrientation(scene.jpeg(p.getPictureSize().width, p.getPictureSize().height), p.get("rotation"));
        events.post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) shutter.onShutter();
                if (raw != null) raw.onPictureTaken(null, camera);
                if (postview != null) postview.onPictureTaken(null, camera);
                if (jpeg != null) jpeg.onPictureTaken(data, camera);
            }
        });
    }

    /** As phone drivers do, the rotation asked for goes into the EXIF orientation tag. */
    private static byte[] withOrientation(byte[] jpeg, String rotation) {
        int tag = "90".equals(rotation) ? ExifInterface.ORIENTATION_ROTATE_90
                : "180".equals(rotation) ? ExifInterface.ORIENTATION_ROTATE_180
                : "270".equals(rotation) ? ExifInterface.ORIENTATION_ROTATE_270 : 0;
        if (tag == 0) return jpeg;
        try {
            File f = File.createTempFile("picture", ".jpg");
            try {
                Files.write(f.toPath(), jpeg);
                ExifInterface exif = new ExifInterface(f.getPath());
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(tag));
                exif.saveAttributes();
                return Files.readAllBytes(f.toPath());
            } finally {
                f.delete();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
