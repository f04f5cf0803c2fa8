/*
 * Reads one PID at a time by request and reply through an anonymous ConnectionManager, whose read,
 * after-init and close hooks forward to overridable methods. readPID on the caller's thread and
 * readFromConnection on the manager's thread hand work over through the manager's monitor. The
 * caller stores pid, notifies and waits. The reader thread sends a "01 XX" request, parses the
 * reply into pidVal, clears pid and notifies.
 */
package se.kth.csc.ev;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import se.kth.csc.ev.connect.ConnectionManager;
import se.kth.csc.ev.connect.ODB2Connector;

public class OBD2PIDReader {
	protected final PrintStream log;
	protected final ODB2Connector conn;
	protected final ConnectionManager manager;
	/**
	 * Null means no request is pending.
	 */
	private Integer pid;
	/**
	 * Bytes of the last reply after the first is dropped; null after NO DATA or a bus or data
	 * error.
	 */
	List<Integer> pidVal;
	
	public OBD2PIDReader(final ODB2Connector conn, String init, Properties config, final PrintStream log) {
		this.log = log;
		this.conn = conn;
		manager = new ConnectionManager(conn, init, config, log) {
			@Override
			protected boolean readData() throws IOException {
				return OBD2PIDReader.this.readFromConnection();
			}

			@Override
			protected StateEnum getStateAfterInit() {
				return OBD2PIDReader.this.afterInit();
			}

			@Override
			protected void onClose() {
				OBD2PIDReader.this.onConnectionClose();
			}
		};
	}

	protected ConnectionManager.StateEnum afterInit() {
		log .println("Initialized. Idle, waiting for read...");
		return ConnectionManager.StateEnum.idle;
	}

	protected void onConnectionClose() {}

	protected boolean readFromConnection() throws IOException {
		synchronized (manager) {
			if (pid == null) {
				try {
					manager.wait();
				} catch (InterruptedException e) {
					return false;
				}
			}
			
			// For example, pid 13 gives "01 0D".
			final String msg = "01 " + String.format("%02X", pid);
			conn.sendCommand(msg);
			String ln = null;
			// Skips and prints lines until one starts with "41" or ">41", or reports NO DATA, DATA
			// ERROR, or BUS INIT together with ERROR.
			while (!(ln = conn.readLine().trim()).startsWith(">41")
					&& !ln.startsWith("41")
					&& ln.indexOf("NO DATA") == -1
					&& ln.indexOf("DATA ERROR") == -1
					&& !(ln.indexOf("BUS INIT") != -1 && ln.indexOf("ERROR") != -1)) {
				System.out.println("ignoring "+ ln);
			}
			System.out.println(ln);
			if (ln.startsWith(">")) ln = ln.substring(1);
			pidVal = null;
			// For "41 0D 32" the tokens give [65, 13, 50]. Removing the first leaves [13, 50], so
			// the list starts with the echoed PID. Lines up to the next empty line are then read
			// and ignored.
			if (ln.indexOf("DATA") == -1 && ln.indexOf("BUS") == -1) {
				pidVal = new ArrayList<Integer>();
				final StringTokenizer st = new StringTokenizer(ln, " ");
				while (st.hasMoreTokens()) {
					pidVal.add(Integer.parseInt(st.nextToken(), 16));
				}
				while ((ln = conn.readLine()).trim().length() > 0) System.out.println("ignoring "+ ln);
				if (pidVal != null) pidVal.remove(0);
			}
			pid = null;
			manager.notify();
			return true;
		}
	}

	/**
	 * pidVal is cleared before the request is handed over, so a caller woken by an interrupt gets
	 * whatever pidVal holds at that moment.
	 */
	public List<Integer> readPID(final int pid) {
		pidVal = null;
		synchronized (manager) {
			this.pid = pid; 
			manager.notify();
			try {
				manager.wait();
			} catch (InterruptedException e) {
				e.printStackTrace(log);
			}
		}
		return pidVal;
	}

	/**
	 * Returns null here; CANPIDReader returns its cached frames.
	 */
	public String getCurrentPIDs() {
		return null;
	}
	
	public void close() {
		manager.close();
	}

	public void getStatus(final PrintStream ps, final String lineSep) {
		manager.getStatus(ps, lineSep);		
	}
}
