package com.miriria.m.util;

import android.util.Log;

/**
 * Static logging facade over android.util.Log. The forms without a tag use DEFAULT_TAG. Verbose
 * logging is off unless verboseEnabled is set, because the object graph scanner logs every object
 * and field. Where android.util.Log cannot be used (a plain JVM with the android.jar stubs) the
 * messages go to System.err instead. Never throws.
 */
public final class ILog {

    public static final String DEFAULT_TAG = "miriria";

    /** enables v(..) */
    public static volatile boolean verboseEnabled = false;

    /** set once android.util.Log has failed, after which System.err is used directly */
    private static volatile boolean useStdErr = false;

    private static final int VERBOSE = Log.VERBOSE;
    private static final int DEBUG = Log.DEBUG;
    private static final int INFO = Log.INFO;
    private static final int WARN = Log.WARN;
    private static final int ERROR = Log.ERROR;

    private ILog() {
    }

    public static void v(String msg) {
        v(DEFAULT_TAG, msg);
    }

    public static void v(String tag, String msg) {
        if (verboseEnabled) {
            log(VERBOSE, tag, msg, null);
        }
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        log(DEBUG, tag, msg, null);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        log(INFO, tag, msg, null);
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        log(WARN, tag, msg, null);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        e(DEFAULT_TAG, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(ERROR, tag, msg, tr);
    }

    private static void log(int level, String tag, String msg, Throwable tr) {
        if (tag == null) {
            tag = DEFAULT_TAG;
        }
        if (msg == null) {
            msg = "null";
        }
        if (!useStdErr) {
            try {
                logAndroid(level, tag, msg, tr);
                return;
            } catch (RuntimeException | LinkageError e) {
                // android.jar stubs throw "Stub!"; without android classes at all a
                // NoClassDefFoundError is raised
                useStdErr = true;
            }
        }
        logStdErr(level, tag, msg, tr);
    }

    private static void logAndroid(int level, String tag, String msg, Throwable tr) {
        switch (level) {
            case VERBOSE:
                if (tr == null) Log.v(tag, msg); else Log.v(tag, msg, tr);
                break;
            case DEBUG:
                if (tr == null) Log.d(tag, msg); else Log.d(tag, msg, tr);
                break;
            case INFO:
                if (tr == null) Log.i(tag, msg); else Log.i(tag, msg, tr);
                break;
            case WARN:
                if (tr == null) Log.w(tag, msg); else Log.w(tag, msg, tr);
                break;
            default:
                if (tr == null) Log.e(tag, msg); else Log.e(tag, msg, tr);
                break;
        }
    }

    private static void logStdErr(int level, String tag, String msg, Throwable tr) {
        String prefix;
        switch (level) {
            case VERBOSE: prefix = "V"; break;
            case DEBUG:   prefix = "D"; break;
            case INFO:    prefix = "I"; break;
            case WARN:    prefix = "W"; break;
            default:      prefix = "E"; break;
        }
        synchronized (System.err) {
            System.err.println(prefix + "/" + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace(System.err);
            }
        }
    }
}
