/*
 * Runs OBD2EvSystem end to end against loopback fakes: the dummy connector, STN simulators from
 * Fixtures, a hand-written adapter that answers one PID, and a JDK HttpServer standing in for the
 * log URL. Each test builds its settings as Properties or as a folder from Fixtures.basePath,
 * calls connect, then waits for values through Fixtures.poll or a loop bounded only by the JUnit
 * timeout. SOC values from the simulator are checked against Fixtures.socValues, the set of every
 * SOC in logs/, because which frame arrives first is not fixed.
 */
package se.kth.csc.ev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class OBD2EvSystemTest {

	@Test(timeout = 30000)
	public void dummyConnectorReplaysTheSample() throws Exception {
		final Properties p = new Properties();
		p.put("connector", "se.kth.csc.ev.connect.DummyConnector");
		p.put("vehicle", "se.kth.csc.ev.iMiev");
		final OBD2EvSystem sys = new OBD2EvSystem(p, System.out);
		sys.connect();
		Fixtures.poll(sys, "SOC", 20000);
		// Waiting for SOC first means a frame has been decoded; the whole string is compared, so
		// the order, names and number formatting of every value must match.
		assertEquals("&SOC=75.0&Current=-2.5&Voltage=320.0&Speed=40&Power=-0.8", sys.getCurrentValues());
		// a frame counts for one second; the sample is replayed again only after a 5 second pause
		Thread.sleep(1500);
		assertNull(sys.getExpressionValue("SOC"));
		sys.close();
	}

	@Test(timeout = 30000)
	public void cloudLoggerSendsTheValuesToLogUrl() throws Exception {
		final List<String> queries = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which the logURL below reads back through
		// getAddress().
		final HttpServer http = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/log", new HttpHandler() {
			public void handle(final HttpExchange ex) throws IOException {
				// The handler runs on the server's thread while the test reads the plain
				// ArrayList, so both sides lock on queries.
				synchronized (queries) {
					queries.add(ex.getRequestURI().getQuery());
				}
				ex.getResponseHeaders().add("Content-Type", "text/plain");
				// The length 2 is the byte count of the "OK" body written below.
				ex.sendResponseHeaders(200, 2);
				final OutputStream out = ex.getResponseBody();
				out.write("OK".getBytes());
				out.close();
			}
		});
		http.start();
		final ServerSocket sim = Fixtures.startSimulator(new ArrayList<Socket>());
		// logFrequency=300 is the figure the status check below expects to see reported as "300
		// ms".
		final File dir = Fixtures.basePath(Fixtures.socketSettings(sim, "se.kth.csc.ev.iMiev")
				+ "logURL=http://localhost:" + http.getAddress().getPort() + "/log\nlogFrequency=300\n");
		final OBD2EvSystem sys = new OBD2EvSystem(dir.getPath(), System.out, null);
		sys.connect();
		String sent = null;
		// Requests whose query lacks "&SOC=" are skipped; if none ever comes, only the test
		// timeout ends this loop.
		while (sent == null) {
			Thread.sleep(100);
			synchronized (queries) {
				for (String q : queries) if (q != null && q.contains("&SOC=")) sent = q;
			}
		}
		// The query must start with &SOC= and hold only numeric values, for example
		// "&SOC=75.0&Current=-2.5" matches.
		assertTrue(sent, sent.matches("&SOC=[-0-9.]+(&\\w+=[-0-9.]+)*"));
		Thread.sleep(500);
		final ByteArrayOutputStream status = new ByteArrayOutputStream();
		sys.getStatus(new PrintStream(status), "\n");
		assertTrue(status.toString(), status.toString().contains("Cloud logger: on, 300 ms"));
		sys.close();
		http.stop(0);
	}

	/** An OBD2EvSystem on a vehicle file that polls PID 0D, on a fake adapter that answers 01 0D with answer. */
	private static OBD2EvSystem pidSystem(final String answer, final List<String> asked) throws IOException {
		final ServerSocket adapter = new ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress());
		new Thread(new Runnable() {
			public void run() {
				try {
					final Socket s = adapter.accept();
					// ISO-8859-1 maps each byte to one char, so replies go out byte for byte; a
					// command ends at \r or \n.
					final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
					final OutputStream out = s.getOutputStream();
					for (String cmd; (cmd = in.readLine()) != null; ) {
						asked.add(cmd);
						// Only "01 0D" gets the given answer, anything else gets OK; each reply
						// ends with the two carriage returns the reader waits for.
						out.write(((cmd.equals("01 0D") ? answer : "OK") + "\r\r").getBytes("ISO-8859-1"));
						out.flush();
					}
				} catch (IOException e) {
					// the system closed the connection
				}
			}
		}).start();
		final File dir = Fixtures.basePath(Fixtures.socketSettings(adapter, "pidcar"));
		// The vehicle file is named after vehicle=pidcar; INIT is sent as ATZ then ATE0, and Speed
		// is taken from the PID 0x0D reply.
		Fixtures.write(new File(dir, "pidcar.properties"), "INIT=ATZ;ATE0\nSpeed=PID[0x0D][1]\n");
		final OBD2EvSystem sys = new OBD2EvSystem(dir.getPath(), System.out, null);
		sys.connect();
		return sys;
	}

	@Test(timeout = 30000)
	public void pidPollingReadsTheReplyBytes() throws Exception {
		// A Vector, since the adapter thread adds commands while the test thread reads them.
		final List<String> asked = new Vector<String>();
		final OBD2EvSystem sys = pidSystem("41 0D 32", asked);
		// The reply byte 0x32 is 50, and the value must be an Integer for this comparison to pass.
		assertEquals(50, Fixtures.poll(sys, "Speed", 20000));
		// The two INIT commands must precede the first PID poll, in that order.
		assertEquals(Arrays.asList("ATZ", "ATE0", "01 0D"), asked.subList(0, 3));
	}

	@Test(timeout = 30000)
	public void pidPollingGivesNoValueOnNoData() throws Exception {
		final List<String> asked = new Vector<String>();
		final OBD2EvSystem sys = pidSystem("NO DATA", asked);
		while (!asked.contains("01 0D")) assertNull(sys.getExpressionValue("Speed"));
		assertNull(sys.getExpressionValue("Speed"));
	}

	@Test(timeout = 30000)
	public void reconnectsWhenTheLinkDrops() throws Exception {
		final List<Socket> accepted = new Vector<Socket>();
		final ServerSocket sim = Fixtures.startSimulator(accepted);
		final OBD2EvSystem sys = new OBD2EvSystem(Fixtures.basePath(Fixtures.socketSettings(sim, "se.kth.csc.ev.iMiev")).getPath(), System.out, null);
		sys.connect();
		assertTrue(Fixtures.socValues().contains(Fixtures.poll(sys, "SOC", 10000)));
		// Closing the server side of the first connection drops the link; the loop then waits for
		// a second accepted socket.
		accepted.get(0).close();
		while (accepted.size() < 2) Thread.sleep(100);
		assertTrue(Fixtures.socValues().contains(Fixtures.poll(sys, "SOC", 10000)));
		sys.close();
	}

	@Test(timeout = 40000)
	public void configChangeReconnectsWithTheNewSettings() throws Exception {
		final ServerSocket first = Fixtures.startSimulator(new ArrayList<Socket>());
		final List<Socket> toSecond = new Vector<Socket>();
		// Only the second simulator's sockets are tracked, to see when the system moves to it.
		final ServerSocket second = Fixtures.startSimulator(toSecond);
		final File dir = Fixtures.basePath(Fixtures.socketSettings(first, "se.kth.csc.ev.iMiev"));
		final OBD2EvSystem sys = new OBD2EvSystem(dir.getPath(), System.out, null);
		sys.connect();
		assertTrue(Fixtures.socValues().contains(Fixtures.poll(sys, "SOC", 10000)));
		Thread.sleep(1000);
		// Rewriting the properties file with the second simulator's port is what should make the
		// system reconnect there.
		Fixtures.write(new File(dir, "OBD2Ev.properties"), Fixtures.socketSettings(second, "se.kth.csc.ev.iMiev"));
		while (toSecond.isEmpty()) Thread.sleep(100);
		assertTrue(Fixtures.socValues().contains(Fixtures.poll(sys, "SOC", 10000)));
		// The value names, in order, must be the same after the reconnect.
		assertEquals(Arrays.asList("SOC", "Current", "Voltage", "Speed", "Power"), sys.getValueNames());
		sys.close();
	}
}
