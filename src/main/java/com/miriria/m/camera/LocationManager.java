package com.miriria.m.camera;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

/**
 * Follows the device location while recording is on, so pictures can be tagged with it. GPS and
 * network fixes are received separately; getCurrentLocation prefers the GPS one. The listener
 * is told whether GPS currently has a signal.
 */
public class LocationManager {
    private static final String TAG = "LocationManager";

    public interface Listener {
        void showGpsOnScreenIndicator(boolean hasSignal);
        void hideGpsOnScreenIndicator();
    }

    private final Context mContext;
    private final Listener mListener;
    private android.location.LocationManager mLocationManager;
    private boolean mRecordLocation;

    /**
     * Best first: GPS, then network.
     */
    private final LocationReceiver[] mLocationReceivers = new LocationReceiver[]{
            new LocationReceiver(android.location.LocationManager.GPS_PROVIDER),
            new LocationReceiver(android.location.LocationManager.NETWORK_PROVIDER)
    };

    public LocationManager(Context context, Listener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * Starts or stops the location updates; repeating the current setting does nothing. Must be
     * called on a thread with a Looper, which receives the updates.
     */
    public void recordLocation(boolean recordLocation) {
        if (mRecordLocation != recordLocation) {
            mRecordLocation = recordLocation;
            if (recordLocation) {
                startReceivingLocationUpdates();
            } else {
                stopReceivingLocationUpdates();
            }
        }
    }

    /**
     * The last valid fix, GPS before network, or null when recording is off or nothing was
     * received yet.
     */
    public Location getCurrentLocation() {
        if (!mRecordLocation) return null;

        for (LocationReceiver receiver : mLocationReceivers) {
            Location l = receiver.current();
            if (l != null) return l;
        }
        Log.d(TAG, "No location received yet.");
        return null;
    }

    /**
     * Updates at most every second from each provider. A provider that is missing, or a denied
     * location permission, only leaves that provider silent.
     */
    private void startReceivingLocationUpdates() {
        if (mLocationManager == null) {
            mLocationManager = (android.location.LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }
        if (mLocationManager != null) {
            for (LocationReceiver receiver : mLocationReceivers) {
                try {
                    mLocationManager.requestLocationUpdates(receiver.mProvider, 1000, 0F, receiver);
                } catch (SecurityException ex) {
                    Log.i(TAG, "fail to request location update, ignore", ex);
                } catch (IllegalArgumentException ex) {
                    Log.d(TAG, "provider does not exist " + ex.getMessage());
                }
            }
            if (mListener != null) mListener.showGpsOnScreenIndicator(false);
        }
    }

    private void stopReceivingLocationUpdates() {
        if (mLocationManager != null) {
            for (LocationReceiver receiver : mLocationReceivers) {
                try {
                    mLocationManager.removeUpdates(receiver);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listeners, ignore", ex);
                }
                receiver.mValid = false;
            }
        }
        if (mListener != null) mListener.hideGpsOnScreenIndicator();
    }

    /**
     * Keeps the last fix of one provider while the provider is available.
     */
    private class LocationReceiver implements LocationListener {
        private final String mProvider;
        private final Location mLastLocation;
        private boolean mValid = false;

        LocationReceiver(String provider) {
            mProvider = provider;
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location newLocation) {
            if (newLocation.getLatitude() == 0.0 && newLocation.getLongitude() == 0.0) {
                // Some providers report 0,0 while they have no real fix.
                return;
            }
            // The first GPS fix after losing the signal turns the indicator on.
            if (!mValid) {
                Log.d(TAG, "Got first location from " + mProvider);
                if (mListener != null && mRecordLocation
                        && android.location.LocationManager.GPS_PROVIDER.equals(mProvider)) {
                    mListener.showGpsOnScreenIndicator(true);
                }
            }
            mLastLocation.set(newLocation);
            mValid = true;
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            mValid = false;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Pre-API 29 status reports: an unavailable provider invalidates its fix.
            if (status == android.location.LocationProvider.OUT_OF_SERVICE
                    || status == android.location.LocationProvider.TEMPORARILY_UNAVAILABLE) {
                mValid = false;
                if (mListener != null && mRecordLocation
                        && android.location.LocationManager.GPS_PROVIDER.equals(provider)) {
                    mListener.showGpsOnScreenIndicator(false);
                }
            }
        }

        Location current() {
            return mValid ? mLastLocation : null;
        }
    }
}
