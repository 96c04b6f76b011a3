/*
 * Handles each HTTP request by printing its method, URI, headers, parameters and uploaded-file
 * entries to standard output, then returns one shared Response.
 */
package com.miriria.m.nanohttpd;

import java.util.Iterator;
import java.util.Map;

class SimpleWebServerNew extends NanoHTTPD {

	/**
	 * Built once with the server and returned for every request, so all clients get the same
	 * Response object.
	 */
	private Response resp = new Response("aaaa1111");
	
    public SimpleWebServerNew(String host, int port) {
        super(host, port);
    }

    @Override
    public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> parms,
            Map<String, String> files) {

        System.out.println(method + " '" + uri + "' ");
        Iterator<String> e = headers.keySet().iterator();
        while (e.hasNext()) {
            String value = e.next();
            System.out.println("  HDR: '" + value + "' = '" + headers.get(value) + "'");
        }
        e = parms.keySet().iterator();
        while (e.hasNext()) {
            String value = e.next();
            System.out.println("  PRM: '" + value + "' = '" + parms.get(value) + "'");
        }
        e = files.keySet().iterator();
        while (e.hasNext()) {
            String value = e.next();
            System.out.println("  UPLOADED: '" + value + "' = '" + files.get(value) + "'");
        }

        return resp;
    }
}
