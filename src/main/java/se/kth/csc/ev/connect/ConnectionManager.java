/*
 * Keeps one connector alive on a worker thread that the constructor starts, moving it through
 * states. Connecting opens the connector with the configuration. Initializing sends each
 * semicolon-separated init command, reads its reply, and then lets the subclass pick the next
 * state. Idle waits on this manager until notified and then switches to reading. Reading calls
 * readData until it returns false or throws, which leads to closing and back to connecting.
 * close() ends the loop, closes the connector and joins the thread.
 */
package se.kth.csc.ev.connect;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

public abstract class ConnectionManager implements Runnable {

	public static enum StateEnum {
		connecting, initializing, idle, reading, closing
	}

	StateEnum state;
	Date stateChange;
	boolean running;
	private final Thread reader;
	private final PrintStream log;
	private final ODB2Connector managedConn;
	private final String init;
	private final Properties conf;

	protected ConnectionManager(ODB2Connector conn, String init,
			Properties conf, PrintStream log) {
		this.log = log;
		this.managedConn = conn;
		this.init = init;
		this.conf = conf;
		running = true;
		reader = new Thread(this);
		reader.setName("OBD2Connector worker thread");
		reader.start();
	}

	Throwable exc = null;
	Throwable lastExc = null;
	int excRepeat;
	private boolean reconnectRequested;

	@Override
	public void run() {
		setState(StateEnum.connecting);
		log.println("Connecting...");
		// Each successful step uses continue to skip the five-second pause at the bottom of the
		// loop, while a break leads to that pause before the next pass.
		while (running) {
			switch (getState()) {
			case connecting:
				try {
					if (managedConn == null) {
						// Without a connector no open is tried, so the error is kept and
						// connecting is retried every five seconds.
						exc = new IllegalStateException("No connector");
						break;
					}
					managedConn.open(conf);
					setState(StateEnum.initializing);
					log.println("Connected! Initializing...");
					continue;
				} catch (IOException e) {
					exc = e;
				}
				break;
			case initializing:
				exc = null;
				try {
					StringTokenizer st = new StringTokenizer(init, ";");
					while (st.hasMoreTokens()) {
						managedConn.sendCommand(st.nextToken().trim());
						managedConn.readResponse();
					}
					setState(getStateAfterInit());
					continue;
				} catch (IOException e) {
					exc = e;
					log.println("IOException on initialization. Closing...");
					setState(StateEnum.closing);
				}
				break;
			case closing:
				if (managedConn != null) {
					try {
						managedConn.close();
					} catch (IOException e) {
						log.println(e);
					}
					exc = null;
					log.println("Closed. Reconnecting...");
					setState(StateEnum.connecting);
					break;
				}
			// With no connector, closing falls through into this branch. notifyAll wakes any
			// thread waiting on this manager, and another thread must then notify it before
			// reading starts; an interrupt ends run.
			case idle:
				synchronized (this) {
					notifyAll();
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
					log.println("Connected. Reading...");
					setState(StateEnum.reading);
				}
				break;
			case reading:
				try {
					// A false return means end of stream or timeout, and a true return keeps
					// reading with no pause between calls.
					if (!readData()) {
						log.println("EOF or timeout on read. Closing...");
						setState(StateEnum.closing);
					}
					continue;
				} catch (IOException e) {
					exc = e;
					log.println("Exception on read. Closing...");
					setState(StateEnum.closing);
					if (reconnectRequested) {
						reconnectRequested = false;
						setState(StateEnum.closing);
					}
				}
				break;
			}
			try {
				if (exc != null) {
					// Comparing string forms counts repeats, and a null lastExc compares as
					// "null". If the same IOException text comes three times in a row, it prints
					// once, then two dots follow, and excRepeat ends at 3.
					if (!exc.toString().equals(lastExc + "")) {
						log.println(exc);
						excRepeat = 1;
					} else {
						log.print(".");
						excRepeat++;
					}
				}
				lastExc = exc;
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				log.println(e);
				return;
			}
		}
		log.println("OBD2 connection manager exiting");
	}

	protected abstract boolean readData() throws IOException;

	protected abstract StateEnum getStateAfterInit();

	protected abstract void onClose();

	public void close() {
		running = false;
		closeConnection();
		reader.interrupt();
		try {
			reader.join();
		} catch (InterruptedException e) {
			e.printStackTrace(log);
		}
		log.println("OBD2 connection closed");
	}

	private void closeConnection() {
		log.println("Attempting to close... ");
		onClose();
		if (managedConn != null) {
			try {
				managedConn.close();
			} catch (Throwable e) {
				e.printStackTrace(log);
			}
		}
	}

	public void reconnect() {
		this.reconnectRequested = true;
		closeConnection();
	}

	private Throwable getCurrentException() {
		// A kept error is reported only outside idle and reading, so a working connection hides
		// it.
		if (getState() != StateEnum.idle && getState() != StateEnum.reading) {
			return exc;
		}
		return null;
	}

	public void getStatus(PrintStream logger, String lineSep) {
		logger.print("Status: ");
		logger.print(getState());
		logger.print(" since ");
		logger.print(getStateChangeDate());
		logger.print(lineSep);
		if (getCurrentException() != null) {
			logger.print(getCurrentException());
			logger.print(lineSep);
			if (excRepeat > 1) {
				logger.print("(");
				logger.print(excRepeat);
				logger.print(" times)");
				logger.print(lineSep);
			}
		}
	}

	private void setState(StateEnum newState) {
		state = newState;
		stateChange = new Date();
	}

	public StateEnum getState() {
		return state;
	}

	public Date getStateChangeDate() {
		return stateChange;
	}

}
