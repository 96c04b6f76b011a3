/*
 * Starts TestWebServer as a separate java process on this test's class path, with its combined
 * output sent to a temp file. Once port 9090 accepts connections, the test sends a GET and a form
 * POST and expects the same body for both. After the process is killed, the log must show each
 * request's method, path and parameters.
 */
package com.miriria.m.nanohttpd;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import static org.junit.Assert.*;

/**
 * TestWebServer's main on the desktop JVM. It runs in a JVM of its own because main never
 * returns (it spins to keep the server's daemon threads alive), so only ending that process
 * stops it.
 */
public class TestWebServerTest {

    /**
     * Fails unless the status is 200. The "\\A" delimiter matches only at the start of input, so
     * next() returns the whole body. An empty body makes next() throw NoSuchElementException.
     */
    static String request(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9090" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            // This body is the source of the "PRM: 'a' = 'b'" line the log check expects.
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void mainServesEveryRequestWithTheSharedReply() throws Exception {
        File log = File.createTempFile("testwebserver", ".txt");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), TestWebServer.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        try {
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                try {
                    // A successful connect is the readiness probe; ConnectException means nothing
                    // is listening yet.
                    new Socket("127.0.0.1", 9090).close();
                    break;
                } catch (java.net.ConnectException e) {
                    // Fails at once if the process has died or 20 s have passed, instead of
                    // polling forever.
                    assertTrue("server did not start", p.isAlive() && System.currentTimeMillis() < end);
                    Thread.sleep(100);
                }
            }
            assertEquals("aaaa1111", request("GET", "/hello?x=1", null));
            assertEquals("aaaa1111", request("POST", "/form", "a=b"));   // the same Response again
        } finally {
            // main never returns, so the process is killed. waitFor lets it exit before the log is
            // read.
            p.destroyForcibly().waitFor();
        }
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The log must begin with this text, meaning nothing is printed before it.
        assertTrue(out, out.startsWith("aabbccdd"));
        assertTrue(out, out.contains("GET '/hello'") && out.contains("PRM: 'x' = '1'"));
        assertTrue(out, out.contains("POST '/form'") && out.contains("PRM: 'a' = 'b'"));
        log.delete();
    }
}
