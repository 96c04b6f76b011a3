/*
 * Checks that an error passed to GlobalState.logRemoteError reaches the shared StandInServer as an
 * ACRA crash report. The exception's message must appear in the report's STACK_TRACE field.
 */
package com.miriria.m;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import server.StandInServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void aSilentErrorReportReachesTheServer() throws Exception {
        StandInServer server = StandIn.server();
        // ACRA's own runtime configuration points it at the stand-in on this machine.
        ACRA.getConfig().setFormUri(server.getUrl() + StandInServer.REPORTS);

        GlobalState.logRemoteError(new IllegalStateException("page 3 could not be decoded"));

        // Sending happens off the test thread, so StandIn.waitUntil polls the server for up to 20
        // s.
        StandIn.waitUntil(() -> !server.getCrashReports().isEmpty());
        Map<String, Object> report = server.getCrashReports().values().iterator().next();
        assertTrue(String.valueOf(report.get("STACK_TRACE")).contains("page 3 could not be decoded"));
    }
}
