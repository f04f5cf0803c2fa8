package se.kth.csc.ev;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.kth.csc.ev.connect.SocketConnector;
import se.kth.csc.ev.sim.STNSimulator;

/**
 * What the tests share: STN simulators on loopback, base path folders and the SOC values of logs/.
 */
public class Fixtures {
	private static boolean logsSet;

	/**
	 * Starts an STNSimulator for each connection to a free loopback port, as STNSimulatorSocket
	 * does, and adds each accepted socket to accepted.
	 */
	public static synchronized ServerSocket startSimulator(final List<Socket> accepted) throws IOException {
		// The log source is set only on the first start, so every later simulator reads the same
		// logs/ folder.
		if (!logsSet) STNSimulator.setURL("file:logs");
		logsSet = true;
		// Port 0 lets the system pick a free port; binding to loopback keeps the simulator off
		// other interfaces.
		final ServerSocket ss = new ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Each accepted connection gets its own simulator thread; the loop ends when
					// ss is closed and accept throws.
					while (true) {
						final Socket s = ss.accept();
						// The socket is recorded before the simulator starts, so a test can close
						// it to drop the link.
						accepted.add(s);
						SocketConnector sc = new SocketConnector();
						sc.setSocket(s);
						sc.open(null);
						new Thread(new STNSimulator(sc)).start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
		// A daemon thread, so an accept loop that is still open does not keep the JVM alive after
		// the tests.
		t.setDaemon(true);
		t.start();
		return ss;
	}

	/** A new folder holding OBD2Ev.properties with the given lines. */
	public static File basePath(final String settings) throws IOException {
		final File dir = Files.createTempDirectory("obd2ev").toFile();
		write(new File(dir, "OBD2Ev.properties"), settings);
		return dir;
	}

	/**
	 * Replaces any earlier content of f, which lets a test rewrite the properties of a running
	 * system.
	 */
	public static void write(final File f, final String text) throws IOException {
		final FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	/** Settings that connect to the simulator or adapter listening on ss. */
	public static String socketSettings(final ServerSocket ss, final String vehicle) {
		return "connector=se.kth.csc.ev.connect.SocketConnector\nsocket.host=" + ss.getInetAddress().getHostAddress()
				+ "\nsocket.port=" + ss.getLocalPort() + "\nvehicle=" + vehicle + "\n";
	}

	/** Calls getExpressionValue until it gives a value, for at most ms milliseconds. */
	public static Object poll(final OBD2EvSystem sys, final String name, final long ms) throws InterruptedException {
		// Reads at least once, even when ms is 0, and returns null if nothing came before the
		// deadline.
		final long end = System.currentTimeMillis() + ms;
		Object val;
		while ((val = sys.getExpressionValue(name)) == null && System.currentTimeMillis() < end) Thread.sleep(20);
		return val;
	}

	/** The SOC, (byte 1 - 10) / 2, of every frame of CAN id 374 in logs/. */
	public static Set<Double> socValues() throws IOException {
		final Set<Double> socs = new HashSet<Double>();
		// A missing logs/ folder makes listFiles return null, and this loop then throws.
		for (File f : new File("logs").listFiles()) {
			final BufferedReader rd = new BufferedReader(new FileReader(f));
			for (String ln; (ln = rd.readLine()) != null; ) {
				// The frame is the text after the first comma: "10:00:00,3740196" gives "3740196".
				// A line with no comma is taken whole.
				final String frame = ln.substring(ln.indexOf(",") + 1);
				// After the three-character id, byte 0 is characters 3-4 and byte 1 is characters
				// 5-6. For example, "3740196" has byte 1 0x96 = 150, so SOC is (150 - 10) / 2 =
				// 70.0. A 374 frame shorter than 7 characters throws.
				if (frame.startsWith("374")) socs.add((Integer.parseInt(frame.substring(5, 7), 16) - 10) / 2.0);
			}
			rd.close();
		}
		return socs;
	}
}
