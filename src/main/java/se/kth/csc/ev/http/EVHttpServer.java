package se.kth.csc.ev.http;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import se.kth.csc.ev.OBD2EvSystem;

/**
 * HTTP server exposing the values of an OBD2 EV system
 *
 */
public class EVHttpServer implements Runnable {

	
	private ServerSocket listener = null;
	
	private boolean running;
	
	public LinkedList<Socket> clientList = new LinkedList<Socket>();
	
	/**
	 * Where to log messages to
	 */
   protected PrintStream log;

    OBD2EvSystem sys;
	Thread serverThread;
	private boolean serverOn = true;
	private final OBD2EvSystem.CloudLogData cloudLog;
	private final String basePath;

	/**
	 * Create new HTTP server communicating values of the OBD2 EV system
	 * @throws IOException if the server socket could not be created
	 */
	public EVHttpServer ( String ip, int port, PrintStream log, String basePath
			) throws IOException {
	  this (ip, port, log, basePath, null);
	}

	/**
	 * Create new HTTP server communicating values of the OBD2 EV system
	 * @throws IOException if the server socket could not be created
	 */
	public EVHttpServer ( String ip, int port, PrintStream log, String basePath,
	    OBD2EvSystem.CloudLogData cloudLog
			) throws IOException {
	  	  this.cloudLog = cloudLog;
		  this.log = log;
		  if (ip == null)
			listener = new ServerSocket(port);
		  else
			listener = new ServerSocket(port, 0, InetAddress.getByName(ip));
		  this.basePath = basePath;
	}

	
	@Override
	public void run() {
	    serverThread = Thread.currentThread();
	    serverThread.setName("OBD2 HTTP server");
		// The outer loop restarts the EV system after a reset; only stopServer(false) clears
		// serverOn and ends it.
		while (serverOn) {
			running=true;
			startEVSystem();
			while(running) {
				try {
					Socket client = listener.accept();
					clientList.add(client);
					// The handler runs on this thread, so one client is served at a time and a
					// slow client blocks further accepts.
					new ServerHandler(this, client).run();
				} catch (IOException e) {
					log.println("Error during accept " + e.getMessage());
				}
			}
			// The pause before reconnecting keeps a failing EV system from being retried in a
			// tight loop.
			if (serverOn) {
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace(log);
				}
			}
		}
	}

	private void startEVSystem() {
		try {
			if (sys == null) {
				sys = new OBD2EvSystem(basePath, log, cloudLog);
				sys.connect();
			}
		} catch (IOException e) {
			// If the connect fails, running is cleared, so the accept loop is skipped and the
			// outer loop retries after the pause.
			if (running) {
				log.println("Fix problem and reset: " + e);
				e.printStackTrace();
			} else
				log.println("Reset caused: " + e);
			running = false;
		}
	}

	/**
	 * Stopping the server stops it for good. Use {@link #resetServer()} instead to restart
	 */
	public void stopServer() {
		stopServer(false);
	}

	/**
	 * Stops the server for good, or only restarts the EV system if <code>restart</code> is set.
	 */
	public void stopServer(boolean restart) {
		// A restart keeps serverOn true and leaves the listener open; only the EV system is closed
		// and reopened.
		serverOn = restart;
		if (!restart) {
			running=false;
			// The interrupt wakes the server thread if it is in its sleep; a blocked accept ends
			// through the listener being closed.
			serverThread.interrupt();
		}
		try {
			if (listener!=null && !restart) {
				listener.close();
				listener = null;
			}
		} catch (IOException e) {
			log.println(e.getMessage());
		}
		if (sys!=null) {
			sys.close();
			sys = null;
		}
		if (restart)
			startEVSystem();
	}


	public void resetServer() {
		stopServer(true);
	}

	
	/**
	 * Handler retires closed sockets
	 * @param s
	 */
	public synchronized void remove(Socket s) {
		clientList.remove(s);
	}

	public OBD2EvSystem getOBDEvSystem() {
		return sys;
	}

}
