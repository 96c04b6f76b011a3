/*
 * Runs a task on the Android main thread and blocks the calling thread until that task has
 * finished.
 */
package com.miriria.m.util;

import android.app.Activity;
import android.os.Looper;

public class ThreadUtil {

    public static void runOnUiThreadAndWait(final Activity activity, final Runnable runnable){

        // Already on the main thread, so the task runs inline; posting it and waiting here would
        // block the very thread that must run it.
        if(Looper.myLooper() == Looper.getMainLooper()){
            runnable.run();
            return;
        }

        final Object sync = new Object();
        // set once the runnable has finished, so an early notify is not lost
        final boolean[] done = {false};

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runnable.run();
                synchronized (sync){
                    done[0] = true;
                    sync.notify();
                }
            }
        });

        synchronized (sync){
            try {
                // The loop guards against spurious wakeups; if the caller is interrupted, the
                // stack trace is printed and the method returns without waiting further.
                while (!done[0]) {
                    sync.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
