package com.miriria.m.util;

import android.util.Log;

/**
 * Timing log. start() resets the timer of the calling thread; each trace(label) logs the time
 * since the previous trace (or start) and since start. Threads time independently, since the
 * image worker runs several timed tasks at once.
 */
public class ProfileUtil {

    private static final String TAG = "Profile";

    private static final ThreadLocal<long[]> times = new ThreadLocal<long[]>() {
        @Override
        protected long[] initialValue() {
            long now = System.currentTimeMillis();
            return new long[]{now, now};
        }
    };

    public static void start() {
        long now = System.currentTimeMillis();
        long[] t = times.get();
        t[0] = now;
        t[1] = now;
    }

    /**
     * Example: "decoded: 120 ms (total 450 ms)".
     */
    public static void trace(String label) {
        long now = System.currentTimeMillis();
        long[] t = times.get();
        Log.d(TAG, String.format("%s: %d ms (total %d ms)", label, now - t[1], now - t[0]));
        t[1] = now;
    }
}
