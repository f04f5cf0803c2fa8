/*
 * Starts an HTTP server on port 3030 that logs to standard output, blocking the main thread.
 */
package se.kth.csc.ev.test;

import java.io.IOException;

import se.kth.csc.ev.http.EVHttpServer;

public class ServerTest {
	public static void main(String[] argv) throws IOException, InterruptedException {
		EVHttpServer server = new EVHttpServer(null, 3030, System.out, "src");
		server.run();
	}
}
