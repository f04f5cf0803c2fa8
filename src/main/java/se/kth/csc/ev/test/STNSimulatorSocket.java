/*
 * Listens on TCP port 3000 and gives each accepted socket its own simulator on a new thread, so
 * several clients run at once; only an exception ends the loop, with status 1.
 */
package se.kth.csc.ev.test;

import java.net.ServerSocket;
import java.net.Socket;

import se.kth.csc.ev.connect.SocketConnector;
import se.kth.csc.ev.sim.STNSimulator;

/** Respond to connections, create a new simulator for each connection. */
public class STNSimulatorSocket {
	public static void main(String[] argv) {
		try {
			ServerSocket ss = new ServerSocket(3000);
			System.err.println("Port bound");
			STNSimulator.setURL("file:logs");
			while (true) {
				System.err.println(" waiting for connection");
				final Socket s = ss.accept();
				SocketConnector sc = new SocketConnector();
				sc.setSocket(s);
				// The socket is already set, so no properties are passed.
				sc.open(null);
				STNSimulator sim = new STNSimulator(sc);
				System.err.println("Connected, starting simulator");
				new Thread(sim).start();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
