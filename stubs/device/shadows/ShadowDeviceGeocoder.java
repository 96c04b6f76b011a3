package shadows;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN (not part of the app): the phone's geocoding backend behind android.location.Geocoder.
 * Robolectric's ShadowGeocoder answers only through the Geocoder instance it was told about, and
 * the app makes its own; here every Geocoder answers with the addresses of {@link #knows} (none
 * until then), checking the coordinates as Robolectric's does.
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {

    private static final List<Address> addresses = new ArrayList<>();

    /** The addresses the backend finds for any location, best first. */
    public static synchronized void knows(Address... found) {
        addresses.clear();
        for (Address a : found) addresses.add(a);
    }

    @Resetter
    public static synchronized void reset() {
        addresses.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        if (latitude < -90 || latitude > 90) throw new IllegalArgumentException("latitude == " + latitude);
        if (longitude < -180 || longitude > 180) throw new IllegalArgumentException("longitude == " + longitude);
        synchronized (ShadowDeviceGeocoder.class) {
            return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
        }
    }
}
