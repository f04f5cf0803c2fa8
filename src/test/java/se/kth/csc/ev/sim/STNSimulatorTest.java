/*
 * Talks to an STNSimulator over a SocketConnector: ATI names the current log, LOG lists or
 * switches the files in logs/, and unknown commands get "?". The test then sets a pass filter,
 * reads three monitored frames, and checks that sending ATI stops the stream. It needs at least
 * two files in logs/.
 */
package se.kth.csc.ev.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Test;

import se.kth.csc.ev.Fixtures;
import se.kth.csc.ev.connect.SocketConnector;

public class STNSimulatorTest {

	private static String ask(final SocketConnector adapter, final String command) throws Exception {
		adapter.sendCommand(command);
		return adapter.readResponse();
	}

	@Test(timeout = 30000)
	public void answersCommandsSwitchesLogsAndStreamsFilteredFrames() throws Exception {
		final ServerSocket sim = Fixtures.startSimulator(new ArrayList<Socket>());
		final SocketConnector adapter = new SocketConnector();
		final Properties p = new Properties();
		p.put("socket.host", sim.getInetAddress().getHostAddress());
		p.put("socket.port", "" + sim.getLocalPort());
		adapter.open(p);

		final String[] logs = new File("logs").list();
		final String ati = ask(adapter, "ATI");
		assertTrue(ati, ati.startsWith("STN Simulator ELM327 file:logs/"));
		// Picks a log that is not the current one, so the switch below has a visible effect.
		final String other = ati.endsWith(logs[0]) ? logs[1] : logs[0];
		final String list = ask(adapter, "LOG");
		assertTrue(list, list.startsWith("OK ") && list.contains(logs[0]) && list.contains(logs[1]));
		ask(adapter, "LOG " + other);
		assertEquals("STN Simulator ELM327 file:logs/" + other, ask(adapter, "ATI"));
		// A name that reaches outside the folder must leave the current log unchanged.
		ask(adapter, "LOG ../pom.xml");
		assertEquals("STN Simulator ELM327 file:logs/" + other, ask(adapter, "ATI"));
		assertEquals("?", ask(adapter, "ATXYZ"));
		final String folder = STNSimulator.logURL;
		// With logURL set to a single file instead of the folder, LOG lists nothing and replies
		// "OK "; the old value is restored even on failure.
		STNSimulator.logURL = "file:logs/" + other;
		try {
			assertEquals("OK ", ask(adapter, "LOG"));
		} finally {
			STNSimulator.logURL = folder;
		}

		// STFCP clears the pass filters and STFAP 412,FFF lets only id 412 through, so every
		// monitored frame must start with 412.
		assertEquals("OK", ask(adapter, "STFCP"));
		assertEquals("OK", ask(adapter, "STFAP 412,FFF"));
		adapter.sendCommand("STM");
		for (int frames = 0; frames < 3; ) {
			final String line = adapter.readLine();
			if (line.length() == 0) continue;
			assertTrue(line, line.startsWith("412"));
			frames++;
		}
		adapter.sendCommand("ATI");
		String line;
		while (!(line = adapter.readLine()).startsWith("STN")) assertTrue(line, line.length() == 0 || line.startsWith("412"));
		Thread.sleep(2000);
		while (adapter.available() > 0) adapter.readLine();
		// After draining, nothing new may arrive for 2 s, which shows monitoring has stopped.
		Thread.sleep(2000);
		assertEquals(0, adapter.available());
		adapter.close();
	}
}
