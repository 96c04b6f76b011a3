package shadows;

import android.media.CameraProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN (not part of the app): the phone's JPEG quality levels behind
 * android.media.CameraProfile, which reads them from the media service natively (under Robolectric
 * it finds none and throws). Low, medium and high are 70, 85 and 95, as phones commonly report.
 */
@Implements(CameraProfile.class)
public class ShadowDeviceCameraProfile {

    @Implementation
    protected static int getJpegEncodingQualityParameter(int cameraId, int quality) {
        switch (quality) {
            case CameraProfile.QUALITY_LOW:
                return 70;
            case CameraProfile.QUALITY_MEDIUM:
                return 85;
            case CameraProfile.QUALITY_HIGH:
                return 95;
            default:
                throw new IllegalArgumentException("Unsupported quality level: " + quality);
        }
    }
}
