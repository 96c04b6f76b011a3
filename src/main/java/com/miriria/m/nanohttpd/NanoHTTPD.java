package com.miriria.m.nanohttpd;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * The base of the app's web servers, with the old NanoHTTPD API they are written against
 * (5-argument serve, Response(String)), on top of org.nanohttpd 2.3.1.
 * Its serve(IHTTPSession) parses the body of PUT/POST requests and hands on to the 5-argument serve.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    public NanoHTTPD(int port) {
        super(port);
    }

    public NanoHTTPD(String hostname, int port) {
        super(hostname, port);
    }

    /**
     * A text/html response, status 200 unless changed by setStatus.
     */
    public static class Response extends fi.iki.elonen.NanoHTTPD.Response {

        private final byte[] bytes;

        public Response(String msg) {
            this(msg.getBytes(Charset.forName("UTF-8")));
        }

        private Response(byte[] bytes) {
            super(Status.OK, MIME_HTML, new ByteArrayInputStream(bytes), bytes.length);
            this.bytes = bytes;
        }

        /**
         * Sends the whole message each time, so one instance can answer more than one request.
         */
        @Override
        protected void send(OutputStream outputStream) {
            setData(new ByteArrayInputStream(bytes));
            super.send(outputStream);
        }
    }
}
