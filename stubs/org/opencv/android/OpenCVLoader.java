package org.opencv.android;

/**
 * STAND-IN: replaces OpenCV's Android-only org.opencv.android.OpenCVLoader (not in the
 * org.openpnp:opencv jar). Loads the native library bundled in that jar for this JVM's platform.
 */
public class OpenCVLoader {

    /**
     * Loads OpenCV's native library; true on success, false when it cannot be loaded.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
