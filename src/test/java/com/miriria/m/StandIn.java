package com.miriria.m;

import com.miriria.m.run.AppConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import server.StandInServer;

/**
 * Test helper: the stand-in server on a free local port, and a fresh app start.
 */
public final class StandIn {

    private StandIn() {
    }

    private static StandInServer server;

    /** One stand-in server for the whole test run, on a free port. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            server = new StandInServer(0, new File("stubs/server"));
            server.start();
        }
        return server;
    }

    public static File newBaseDir() throws Exception {
        return Files.createTempDirectory("miriria").toFile();
    }

    /** As a new process would: AppConfig forgets that it was initialised, then inits on dir. */
    public static void restartApp(File dir) throws Exception {
        setStatic(AppConfig.class, "initialized", false);
        AppConfig.init(dir);
    }

    /**
     * The app's static state as a new process has it, for tests that start the app's screens
     * (Robolectric keeps the app's classes, and so their statics, from one test to the next).
     */
    public static void newProcess() throws Exception {
        UploadManager upload = (UploadManager) getStatic(UploadManager.class, "instance");
        if (upload != null) {
            upload.shutdown();
            Thread worker = (Thread) getField(upload, "worker");
            if (worker != null) {
                worker.join(10000);   // the old process's upload thread has stopped
            }
            setStatic(UploadManager.class, "instance", null);
        }
        if (GlobalState.trxWebServer != null) {
            GlobalState.trxWebServer.stop();
            GlobalState.trxWebServer = null;
        }
        ((List<?>) getStatic(GlobalState.class, "runningEnvList")).clear();
        ((List<?>) getStatic(AppConfig.class, "logoutListeners")).clear();
        GlobalState.trxTaskID = null;
        GlobalState.trxIsFinished = false;
        setStatic(AppContext.class, "preferences", null);
        setStatic(AppConfig.class, "initialized", false);
        setStatic(ImageWorker.class, "instance", null);
    }

    /** Logs the demo user in to the stand-in, as the login screen does. */
    public static void loginDemo() throws Exception {
        if (getStatic(AppContext.class, "preferences") == null) {
            AppContext.init(org.robolectric.RuntimeEnvironment.getApplication());
        }
        AppConfig.login(server().getUrl(), "demo", "demo", "A.test.1");
    }

    /**
     * Runs the main looper until the condition holds (background work such as AsyncTasks runs on
     * real threads), failing after 20 s.
     */
    public static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    public static Object getField(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    public static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
