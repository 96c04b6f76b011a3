/*
 * Starts the logging web server on the loopback address at port 9090, then loops without end so
 * the process stays up.
 */
package com.miriria.m.nanohttpd;

import java.io.IOException;

public class TestWebServer {
	
	private static SimpleWebServerNew server;

	public static void main(String[] args) throws Exception
	{
		System.out.println("aabbccdd");
        startTheWebServer();
	}
	
    private static void startTheWebServer() throws IOException {
        server = new SimpleWebServerNew("127.0.0.1", 9090);
        server.start();
        
        while (true) {
        	// hang around...
        }
    }
	
}
