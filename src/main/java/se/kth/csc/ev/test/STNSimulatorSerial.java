/*
 * Runs a simulator over a serial port: it opens a serial connector, starts the simulator on its
 * own thread, and closes the connector from a shutdown hook. A watcher thread ends the process
 * when standard input yields a byte or reaches its end.
 */
package se.kth.csc.ev.test;

import java.io.IOException;
import java.util.Properties;

import se.kth.csc.ev.connect.SimpleSerialConnector;
import se.kth.csc.ev.sim.STNSimulator;

public class STNSimulatorSerial {
	public static void main(String[] argv) {
		
		// Die manually by piping to someting that eventually exits, 
		// e.g. echo x | java -cp  . se.kth.csc.ev.test.STNSimulatorSerial
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					System.err.println("wait for STNSimulator exit");
					// Blocks until one byte arrives or the stream ends, and both cases lead to
					// exit.
					System.in.read();
					System.err.println("STNSimulator exit");
					System.exit(0);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
		try {
			final SimpleSerialConnector sc = new SimpleSerialConnector();
			
			sc.setLogger(System.out);
			
			Properties p = new Properties();
			p.setProperty("serialPort", "/dev/tty.Bluetooth-Incoming-Port");
			p.setProperty("serialBaudrate", "115200");
			// The connector is opened before the simulator is built on it.
			sc.open(p);
			
			STNSimulator.setURL("file:logs");
			STNSimulator sim = new STNSimulator(sc);
			// Both exit paths run this hook, so the port gets closed.
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				@Override
				public void run() {
					System.err.println("STNSimulator shutdown");
					if (sc != null) 
						try {
							sc.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}));
			System.err.println("Connected, starting simulator");
			new Thread(sim).start();
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
