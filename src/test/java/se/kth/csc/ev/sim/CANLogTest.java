/*
 * Feeds CANLog a temporary file and checks that it passes the part of each line after the comma to
 * each client, in file order, skipping blank lines and lines without a comma. A client that throws
 * is dropped from clients, and the clients added after it still get every line.
 */
package se.kth.csc.ev.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import se.kth.csc.ev.Fixtures;

public class CANLogTest {

	@Test(timeout = 20000)
	public void replaysTheDataOfEachLineToItsClients() throws Exception {
		final File f = File.createTempFile("canlog", ".txt");
		// The blank line and the "no comma" line must yield nothing, so three frames are expected.
		Fixtures.write(f, "10:00:00,3740102\n\n10:00:00,3730304\nno comma\n10:00:01,4120506\n");
		final CANLog log = new CANLog(f.toURI().toString(), 5);
		final List<String> got = new Vector<String>();
		final CANLog.Client throwing = new CANLog.Client() {
			public void logLine(String s) {
				throw new IllegalStateException("gone");
			}
		};
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The throwing client is added first, so delivery to the later clients must go on after it
		// fails.
		log.addClient(throwing);
		log.addClient(new CANLog.PrintStreamClient(new PrintStream(printed, true)));
		log.addClient(new CANLog.Client() {
			public void logLine(String s) {
				got.add(s);
			}
		});
		while (got.size() < 3) Thread.sleep(50);
		assertEquals(Arrays.asList("3740102", "3730304", "4120506"), got.subList(0, 3));
		assertFalse(log.clients.contains(throwing));
		assertTrue(printed.toString(), printed.toString().startsWith("3740102"));
	}
}
