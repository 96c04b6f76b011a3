package com.miriria.m;

import com.miriria.m.run.AppConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import server.StandInServer;

/**
 * Test helper: the stand-in server on a free local port, and a fresh app start on a folder.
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
        Field f = AppConfig.class.getDeclaredField("initialized");
        f.setAccessible(true);
        f.setBoolean(null, false);
        AppConfig.init(dir);
    }
}
