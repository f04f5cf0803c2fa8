/*
 * Checks that OBD2EvSystem reads SOC values over a serial link: socat joins two pseudo-terminals,
 * an STNSimulator is attached to one through SimpleSerialConnector, and the system uses
 * SerialConnector on the other. It needs socat on the path, and socat is killed whatever the
 * outcome.
 */
package se.kth.csc.ev.connect;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import se.kth.csc.ev.Fixtures;
import se.kth.csc.ev.OBD2EvSystem;
import se.kth.csc.ev.sim.STNSimulator;

public class SerialConnectorTest {

	@Test(timeout = 40000)
	public void evSystemReadsTheSimulatorOverASerialLink() throws Exception {
		final File dir = Files.createTempDirectory("ptys").toFile();
		final String simPort = new File(dir, "sim").getPath();
		final String evPort = new File(dir, "ev").getPath();
		// The link= options make symlinks at the two paths, and raw,echo=0 passes bytes through
		// unchanged without echoing them back.
		final Process socat = new ProcessBuilder("socat", "pty,link=" + simPort + ",raw,echo=0", "pty,link=" + evPort + ",raw,echo=0").inheritIO().start();
		try {
			while (!new File(simPort).exists() || !new File(evPort).exists()) Thread.sleep(50);
			// as STNSimulatorSerial wires it
			final SimpleSerialConnector sc = new SimpleSerialConnector();
			final Properties s = new Properties();
			s.setProperty("serialPort", simPort);
			s.setProperty("serialBaudrate", "115200");
			sc.open(s);
			STNSimulator.setURL("file:logs");
			new Thread(new STNSimulator(sc)).start();

			// RXTX opens only ports it has been told about, so the temp symlink is listed through
			// this property.
			System.setProperty("gnu.io.rxtx.SerialPorts", evPort);
			final Properties p = new Properties();
			p.put("connector", "se.kth.csc.ev.connect.SerialConnector");
			p.put("serialPort", evPort);
			p.put("vehicle", "se.kth.csc.ev.iMiev");
			final OBD2EvSystem sys = new OBD2EvSystem(p, System.out);
			sys.connect();
			assertTrue(Fixtures.socValues().contains(Fixtures.poll(sys, "SOC", 20000)));
			sys.close();
		} finally {
			socat.destroy();
		}
	}
}
