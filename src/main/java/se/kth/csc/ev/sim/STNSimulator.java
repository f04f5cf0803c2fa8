/*
 * Answers one HTTP request per socket, and EVHttpServer runs it directly on its accept thread, so
 * one client is served at a time. It reads request lines until the blank line that ends the
 * headers. From a GET or POST line it keeps only the last path segment as the requested name. It
 * then writes a single response and closes the socket. The name "all" gives a page that refreshes
 * every second with the system status and every value, and any other name returns that
 * expression's value from server.sys.
 */
package se.kth.csc.ev.sim;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import se.kth.csc.ev.connect.Fps;
import se.kth.csc.ev.connect.ODB2Connector;

/**
 * Take a CAN log and emulate an STN ODB-II interface
 * 
 * ATE0 off
 * STM do
 * 
 * off to the races...
 *
 */
public class STNSimulator implements Runnable {
	
	private CANLog canLog; 
	
	/**
	 * Base URL of the logs, against which isInLogFolder and LOG commands resolve file names.
	 */
	static String logURL;

	public static void setURL(String url) {
		logURL = url;
		// For a folder, only the first entry that File.list returns gets a replayer up front, and
		// File.list guarantees no order.
		if (url.startsWith("file:") && new File(url.substring(5)).isDirectory()) {
			String first = new File(url.substring(5)).list()[0];
			logs.put(first, new CANLog (url + "/" + first));
		} else {
			logs.put("default", new CANLog (url));
		}
	}

	
	/**
	 * Keyed by file name, or by "default" for a single-file URL; each CANLog starts its replay
	 * thread when it is constructed.
	 */
	private static HashMap<String, CANLog> logs = new HashMap<String, CANLog>();

	/**
	 * Check that a log file name given on the connection stays inside the log folder
	 */
	private static boolean isInLogFolder(String file) {
		// URLs that are not file URLs are not checked and are always accepted.
		if (!logURL.regionMatches(true, 0, "file:", 0, 5))
			return true;
		try {
			// Both paths are decoded and made canonical so that ".." segments resolve before
			// comparing; for example, base /logs with file ../x gives /x, which fails the prefix
			// test.
			File base = new File(decodePath(new URL(logURL).getPath())).getCanonicalFile();
			File target = new File(decodePath(new URL(logURL + "/" + file).getPath())).getCanonicalFile();
			String basePath = base.getPath();
			// The trailing separator keeps a sibling such as /logs2/a from passing as inside
			// /logs.
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return target.getPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static String decodePath(String path) throws IOException {
		// '+' is escaped first because URLDecoder would turn it into a space, while in a URL path
		// it is a literal plus.
		return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
	}
	
	ODB2Connector conn;
	
	public STNSimulator (ODB2Connector conn) {
		this.conn = conn;
	}

	Set<String> filters = Collections.synchronizedSet(new HashSet<String>());
	boolean inSTM;
	Thread sim;
	private boolean running;
	/**
	 * A queue shared by the CANLog client callback and the streamer, guarded by the simulator's
	 * monitor.
	 */
	private final List<String> logLine = new ArrayList<String>();
	
	
	// Task used for throttling of CAN log
	class MessageStreamer implements Runnable {
		
		final Fps fps = new Fps();

		public void run() {
			while (inSTM) {
				synchronized (STNSimulator.this) {
					// The wait is skipped if lines are already queued or STM has stopped, so a
					// notify sent before this check is not lost.
					if (logLine.isEmpty() && inSTM) {
						try {
							STNSimulator.this.wait();
						} catch (InterruptedException e) {
						}
					}
					
				}
				while (! logLine.isEmpty()) {
					String logL;
					synchronized (STNSimulator.this) {
						// Re-checked under the lock, since the emptiness test in the loop
						// condition runs without it.
						if (logLine.isEmpty())
							break;
						logL = logLine.get(0);
						logLine.remove(0);
					}
					
						// A filter matches a line's first three characters; for example, filter
						// 123 passes "123 45" but not "12".
						if (filters.isEmpty() || (logL.length() > 3 && filters.contains(logL.substring(0, 3)))) {
							try {
								conn.getPrintWriter().println(logL + "\r");
								conn.getPrintWriter().flush();
							} catch (Throwable t) {
								// A failed write ends the whole simulation and closes the
								// connection.
								stop();
								return;
							}
							// Show current message rate 
							fps.oneMoreFrame();
						}
				}

			}
		}

	}

	CANLog.Client myClient;
	
	public void run() {
		// Uses whichever log the map yields first; if setURL never ran, the map is empty and this
		// throws.
		canLog = logs.get(logs.keySet().iterator().next());
		sim = Thread.currentThread();
		running = true;
		while (running) {
			try {
				String command;
				// -1 from available is treated as a closed connection.
				if (conn.available() == -1) {
					stop();
					return;
				}
				try {
					command = conn.readLine();
				} catch (Throwable t) {
					t.printStackTrace();
					command = null;
				}
				if (command != null) {
					System.err.println (command);
					if (command.trim().startsWith("LOG")) {
						if (command.trim().length() > 4) {
							String file = command.trim().substring(4);
							// An unknown name gets a new replayer only if it resolves inside the
							// log folder; otherwise the current log stays in use.
							if (logs.get(file) == null && isInLogFolder(file)) {
								logs.put(file, new CANLog (logURL + "/" + file));
							}

							if (logs.get(file) != null) {
								stopSTM();
							    canLog = logs.get(file);
							}
						} 
						StringBuffer sb = new StringBuffer("OK ");
						// The substring assumes logURL starts with "file:"; a log that is no folder
						// lists nothing.
						String[] files = new File (logURL.substring(5)).list();
						for (String f : files == null ? new String[0] : files) {
							sb.append(f).append(" ");
						}
						show(sb.toString());
					}
					// LOG commands also reach here, but they start with neither AT nor ST, so they
					// get no second reply.
					command = command.toUpperCase().trim();
					if ("ATI".equals(command) || "ATZ".equals(command)) {
						stopSTM();
						show("STN Simulator ELM327 " + canLog.url);
					} else if ("ATSP6".equals(command) || "ATE0".equals(command) || "ATS0".equals(command) || "ATH1".equals(command)) {
						stopSTM();
						show("OK");
					} else if ("STFCP".equals(command)) {
						stopSTM();
						filters.clear();
						show("OK");
					} else if (command.startsWith("STFAP")) {
						stopSTM();
						StringTokenizer st = new StringTokenizer (command.substring(5).trim(), ",");
						if (st.hasMoreTokens())
							filters.add (st.nextToken().trim());
						show("OK");
					} else if (command.equals("STM")) {
						// The client is registered once per STM session; stopSTM clears it so that
						// the next STM subscribes again.
						if (myClient == null) {
							canLog.addClient(myClient = new CANLog.Client() {
	
								public void logLine(String s) {
									synchronized (STNSimulator.this) {
										STNSimulator.this.logLine.add (s);
										STNSimulator.this.notifyAll();
									}
								}
								
							});
						}
						inSTM=true;
						// Each STM starts a fresh streamer thread and sends no reply of its own.
						new Thread (new MessageStreamer()).start();
					} else if (command.startsWith("AT") || command.startsWith("ST")) { 
						stopSTM();
						show("?");
					}
				} else {
					stop();
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	String start="";
	/**
	 * Every reply ends with two carriage returns.
	 */
	String end="\r\r"; 
	private void show (String str) {
	    System.out.println (">>>> " + str);
	    conn.getPrintWriter().print(str);
	    conn.getPrintWriter().print(end);
	    conn.getPrintWriter().flush();
	}
	
	public void stop() {
		running=false;
		sim.interrupt();
		stopSTM();
		try {
			conn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The client is removed before the streamer is woken, so no new lines are queued after it is
	 * told to stop.
	 */
	private void stopSTM() {
		if (inSTM) {
			try {
				System.err.println ("stopping STM " + conn.available());
			} catch (IOException e) {
				e.printStackTrace();
			}
			canLog.removeClient(myClient);
			myClient=null;
			// The streamer waits for lines that no longer come; it is woken to end.
			synchronized (this) {
				inSTM=false;
				notifyAll();
			}
		}
	}
	

}
