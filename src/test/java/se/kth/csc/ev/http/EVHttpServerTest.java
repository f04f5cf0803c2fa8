/*
 * Starts EVHttpServer against a simulator and reads its pages over HTTP: the SOC page, the "all"
 * page with status and one heading per value, then resetServer, which must swap in a new
 * OBD2EvSystem that still reads SOC, and stopServer, which must let the run thread end.
 */
package se.kth.csc.ev.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.junit.Test;

import se.kth.csc.ev.Fixtures;
import se.kth.csc.ev.OBD2EvSystem;

public class EVHttpServerTest {

	private static String get(final int port, final String doc) throws IOException {
		final HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/" + doc).openConnection();
		final InputStream in = c.getInputStream();
		// The \A delimiter makes next() return the whole body as one token.
		final String s = new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
		in.close();
		return s;
	}

	@Test(timeout = 60000)
	public void servesTheValuesOfTheEvSystemAndResetsAndStops() throws Exception {
		final ServerSocket sim = Fixtures.startSimulator(new ArrayList<Socket>());
		final File dir = Fixtures.basePath(Fixtures.socketSettings(sim, "se.kth.csc.ev.iMiev"));
		// Binding port 0 and then closing the socket finds a free port for the server to bind.
		final ServerSocket free = new ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		final EVHttpServer server = new EVHttpServer("localhost", port, System.out, dir.getPath());
		final Thread t = new Thread(server);
		t.start();

		// The SOC page gives the text "null" until a value is known; the loop tries for up to 200
		// × 50 ms = 10 s.
		String soc = "null";
		for (int i = 0; i < 200 && "null".equals(soc); i++) {
			Thread.sleep(50);
			soc = get(port, "SOC");
		}
		assertTrue(soc, Fixtures.socValues().contains(Double.valueOf(soc)));
		final String all = get(port, "all");
		assertTrue(all, all.contains("Status: reading"));
		assertTrue(all, all.contains("Cloud logger: none configured"));
		for (String name : new String[] {"SOC", "Current", "Voltage", "Speed", "Power"}) {
			// Splitting on the heading gives one more piece than there are matches, so each name
			// must appear exactly once.
			assertEquals(all, 1, all.split("<h1>" + name + ": ").length - 1);
		}

		final OBD2EvSystem before = server.getOBDEvSystem();
		server.resetServer();
		assertNotSame(before, server.getOBDEvSystem());
		assertTrue(Fixtures.socValues().contains(Fixtures.poll(server.getOBDEvSystem(), "SOC", 10000)));

		server.stopServer();
		t.join(5000);
		// stopServer must end run within the 5 s join.
		assertFalse(t.isAlive());
	}
}
