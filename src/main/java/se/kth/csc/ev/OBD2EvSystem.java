/*
 * Loads a general configuration and a vehicle properties file, compiles each vehicle value as an
 * MVEL expression, and evaluates the expressions on demand against live PID readings. connect()
 * loads the connector class named by "connector". It reads the vehicle file named by "vehicle",
 * keeps its keys in file order, and picks CANPIDReader or OBD2PIDReader from READER. In each
 * expression, PID[n] calls the reader's readPID(n), and earlier results can be used by name. A
 * background thread reconnects when a watched file changes, and an optional thread sends current
 * values to logURL every logFrequency ms.
 */
package se.kth.csc.ev;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.mvel2.MVEL;

import se.kth.csc.ev.connect.ODB2Connector;

public class OBD2EvSystem { 
	private static final String OBD2_EV_PROPERTIES = "OBD2Ev.properties";
	ODB2Connector obd2Connector;
	OBD2PIDReader obd2Reader;
	private final PrintStream log;
	/**
	 * Compiled MVEL expressions keyed by trimmed value name; connect fills this map.
	 */
	Map<String, Serializable> vehicleValueExpressions = new HashMap<String, Serializable>();
	private final Properties conf;
	private final String basePath;
	private File confFile;
	private File vehicleFile;
	private long confFileDate;
	private long vehicleFileDate;
	Thread fileChecker;
	/**
	 * True when the caller passed non-empty Properties; the properties file is then neither loaded
	 * nor reloaded.
	 */
	private final boolean confProvided;
	private final CloudLogData cloudLogData;
	
	/**
	 * Supplies the query-string part placed after "?" in each cloud log URL. Returning null makes
	 * that round skip the request and report "off (no OBD data)".
	 */
	public interface CloudLogData {
		public String getLoggingInfo();
	}
	
	public OBD2EvSystem(final String basePath, final PrintStream log, final CloudLogData cloudLog) {
		this(basePath, new Properties(), log, cloudLog);
	}

	public OBD2EvSystem(final Properties conf, final PrintStream log) {
		this(null, conf, log, null);
	}

	private OBD2EvSystem(final String basePath, final Properties conf, final PrintStream log, final CloudLogData cloudLog) {
		{
			// exposes PID[n] to the expressions, reading the PID on access
			valueBindings.put("PID", new ArrayList<List<Integer>>() {
				private static final long serialVersionUID = 1L;

				// Overrides get on an empty list, so MVEL's PID[n] indexing turns into a live
				// readPID(n) call.
				public List<Integer> get(final int index) {
					return OBD2EvSystem.this.obd2Reader.readPID(index);
				}
			});
		}
		cloudLoggerStatus = "none configured";
		confProvided = !conf.isEmpty();
		this.conf = conf;
		this.log = log;
		this.basePath = basePath;
		cloudLogData = cloudLog;
		// If java.version is absent or contains no dot, it is set to "1.6".
		if (System.getProperty("java.version") == null || System.getProperty("java.version").indexOf(".") == -1) System.setProperty("java.version", "1.6");
		// Started before conf is loaded; it sleeps 2 s first and watches only files that
		// getFileStream has already recorded.
		fileChecker = new Thread(new Runnable() {
			public void run() {
				checkFiles();
			}	
		});
		fileChecker.setName("OBD2EV config file checker");
		fileChecker.start();
 		if (!confProvided)
			try {
 				conf.load(getFileStream(OBD2_EV_PROPERTIES));
			} catch (final IOException e) {
				log.println(e);
			}
		// The cloud logger starts only when logURL is set.
		if (getProperty("logURL") != null) startCloudLogger(); 
	}
	
	/**
	 * Every 2 s compares each recorded file's lastModified with the time stored at its last read.
	 * On a change it waits 2 s more, closes the reader, reloads conf unless it was provided, and
	 * calls connect again. An interrupt during either sleep ends the thread.
	 */
	private void checkFiles() {
		while (true) {
			try {
				Thread.sleep(2000);
			} catch (final InterruptedException e) {
				return;
			}
			if( (confFile != null && confFile.exists() && confFile.canRead() && confFile.lastModified() > confFileDate) ||
				(vehicleFile != null && vehicleFile.exists() && vehicleFile.canRead() && vehicleFile.lastModified() > vehicleFileDate)) {
				log.println("Configuration file change detected");
				try {
					Thread.sleep(2000);
				} catch (final InterruptedException e) {
					return;
				}
				// Clearing the references makes getFileStream log "Reading from" again and record
				// fresh dates. A file that has disappeared is no longer watched.
				confFile = null;
				vehicleFile = null;
				close();
				try {
					if (!confProvided) {
						conf.clear();
						conf.load(getFileStream(OBD2_EV_PROPERTIES));
					}
					connect();
				} catch (final IOException e) {
					e.printStackTrace(log);
				}
			}
		}		
	}


	/**
	 * Prefers basePath/file and records it for the checker with its modification time; any name
	 * other than OBD2Ev.properties is recorded as the vehicle file. Otherwise it falls back to a
	 * classpath resource, which is null when none exists.
	 */
	private InputStream getFileStream(final String file) {
		if (basePath != null) {
			final File f = new File(new File(basePath), file);
			if (f.exists() && f.canRead()) {
				try {
					if (file.equals(OBD2_EV_PROPERTIES)) {
						if (confFile == null) log.println(new StringBuilder().append("Reading from ").append(f).toString());
						confFile = f;
						confFileDate = f.lastModified();
					} else {
						if (vehicleFile == null) log.println(new StringBuilder().append("Reading from ").append(f).toString());
						vehicleFile = f;
						vehicleFileDate = f.lastModified();
					}
					return new FileInputStream(f);
				} catch (final FileNotFoundException e) {
					e.printStackTrace(log);
				}
			}
		}
		return getClass().getClassLoader().getResourceAsStream(file);
	}

	public void printConfig(final PrintStream log) {
		if (!confProvided && (confFile == null)) log.println("Configuration file not found, using defaults:");
		final Enumeration<?> e = conf.propertyNames();
		while (e.hasMoreElements()) {
			final String s = (String)e.nextElement();
			log.println(new StringBuilder().append("\t").append(s).append("=").append(conf.getProperty(s)).toString());
		}
	}

	public String getProperty(final String prop) {
		return conf.getProperty(prop);
	}
	
	private final List<String> orderedValues = new ArrayList<String>();
	
	/**
	 * Returns the live list, which connect clears and refills.
	 */
	public List<String> getValueNames() {
		return orderedValues;
	}

	/**
	 * A failure to load or create the connector is only logged, and connect goes on to load the
	 * vehicle file.
	 */
	public void connect() throws IOException {	
		log.println();
		log.println();
		log.println("Starting OBD2EvSystem:");
		printConfig(log);
		log.println();
		try {
			final String driverName = conf.getProperty("connector").trim(); 
			obd2Connector = (ODB2Connector)getClass().getClassLoader().loadClass(driverName).newInstance();
			obd2Connector.setLogger(log);
		} catch (final Exception e) {
			log.println(e);
		}
		final Properties vehicle = new Properties();
		// For example, "se.kth.csc.ev.iMiev" becomes "se/kth/csc/ev/iMiev.properties".
		final String fileName = conf.getProperty("vehicle").trim().replace('.', '/') + ".properties";
		vehicle.load(getFileStream(fileName));
		orderedValues.clear();
		{
			// read the keys again to keep the order of the file
			BufferedReader rd = new BufferedReader(new InputStreamReader(getFileStream(fileName)));
			String line;
			while ((line = rd.readLine()) != null) {
				if (line.trim().startsWith("#")) continue;
				final int eq = line.indexOf("=");
				if (eq == -1) continue;
				line = line.substring(0, eq).trim();
				if (line.equals("INIT") || line.equals("READER")) continue;
				orderedValues.add(line);
			}
			rd.close();
		}
		for (final String k : orderedValues) {
			vehicleValueExpressions.put(k.trim(), MVEL.compileExpression(vehicle.getProperty(k)));
		}
		// Only the exact value "CANReader" selects the frame-cache reader; anything else gets
		// request-response reading. Both readers take INIT as their init string.
		if ("CANReader".equals(vehicle.getProperty("READER"))) obd2Reader = new CANPIDReader(obd2Connector, vehicle.getProperty("INIT").trim(), conf, log);
		else obd2Reader = new OBD2PIDReader(obd2Connector, vehicle.getProperty("INIT").trim(), conf, log);
	}
	
	/**
	 * Builds "&name=value" pairs in file order and omits null values, for example
	 * "&speed=42&soc=80".
	 */
	public String getCurrentValues() {
		final StringBuffer sb = new StringBuffer();
		for (final String exprName : orderedValues) {
			final Object val = getExpressionValue(exprName);
			if (val == null) continue;
			sb.append("&").append(exprName).append("=").append(val);
		}
		return sb.toString();
	}

	HashMap<String, Object> valueBindings = new HashMap<String, Object>();
	Thread cloudLogger;
	String cloudLoggerStatus;

	/**
	 * Connects on first use. Each result is stored under its name in valueBindings, so an
	 * expression can use values evaluated before it.
	 */
	public Object getExpressionValue(final String exprName) {
		if (obd2Connector == null) {
			try {
				connect();
			} catch (final IOException e) {
				e.printStackTrace(log);
			}
		}
		// Cleared before evaluation, so the expression sees null for its own name, and a failed
		// evaluation leaves null in place of the old value.
		valueBindings.put(exprName.trim(), null);
		try {
			final Serializable expr = vehicleValueExpressions.get(exprName.trim());
			if (expr == null) return null;
			final Object result = MVEL.executeExpression(expr, null, valueBindings);
			// A result whose text starts with "[Error" counts as a failure; its class name goes to
			// stderr and null is returned.
			if (result == null || !result.toString().startsWith("[Error")) {
				valueBindings.put(exprName.trim(), result);
				return result;
			}
			System.err.println(result.getClass().getName());
			return null;
		} catch (final NullPointerException e) {
			return null;
		} catch (final Throwable t) {
			if (t.toString().indexOf("unresolvable property or identifier") != -1) {
				log.println(t);
			} else {
				if (!(t.getCause() instanceof NullPointerException))
					t.printStackTrace(log);
			}
			return null;
		}
	}
	
	public void close() {
		if (obd2Reader != null) try {
			obd2Reader.close();
		} catch (final Throwable t) {
			t.printStackTrace(log);
		}
		log.println("OBD2EvSystem closed");
	}
	
	protected void finalize() {
		close();
	}
	
	/**
	 * Connects with a fixed sample configuration on a serial connector; no values are read.
	 */
	public static void main(final String[] argv) throws IOException {
		final Properties p = new Properties();
		p.put("connector", "se.kth.csc.ev.connect.SerialConnector");
		p.put("serialPort" , "/dev/tty.ScanToolnet-FD4D-SPP");
		p.put("vehicle", "se.kth.csc.ev.iMiev");
		new OBD2EvSystem(p, System.out).connect();
	}

	public OBD2PIDReader getReader() {
		return obd2Reader;
	}
	
	/**
	 * After a 2 s start delay, each round sends logURL + "?" + loggingInfo + current values with
	 * URL.getContent and records the outcome in cloudLoggerStatus. The sleep is measured from the
	 * start of the round: with logFrequency 5000 and a round of 1200 ms, it sleeps 3800 ms. A
	 * round that runs longer than logFrequency starts the next one at once.
	 */
	private void startCloudLogger() {
		cloudLogger = new Thread(new Runnable() {
			public void run() {
				int baseSleep;
				try {
					Thread.sleep(2000);
					baseSleep = 20000;
				} catch (final InterruptedException e) {
					return;
				}
				try {
					while (true) {
						final long base = System.currentTimeMillis();
						String url = OBD2EvSystem.this.getProperty("logURL") + "?";
						String loggingInfo = "";
						final String currentValues = OBD2EvSystem.this.getCurrentValues();						
						if (cloudLogData != null) {
							loggingInfo = cloudLogData.getLoggingInfo();
							if (loggingInfo != null) 
								url += loggingInfo;
						}
						if (loggingInfo != null) {
							url += currentValues; 
							System.out.println(url);
							try {
								new URL(url).getContent();
								cloudLoggerStatus = "on, " + OBD2EvSystem.this.getProperty("logFrequency") + " ms";
							} catch (MalformedURLException e) {
								cloudLoggerStatus = e.toString();
							} catch (IOException e) {
								cloudLoggerStatus = e.toString();
							}
						} else cloudLoggerStatus = "off (no OBD data)";
						// A missing or non-numeric logFrequency throws here, outside the inner
						// try, so the outer catch logs it and the thread ends.
						baseSleep = Integer.parseInt(OBD2EvSystem.this.getProperty("logFrequency"));
						{
							try {
								final long slp = baseSleep + base - System.currentTimeMillis();
								if (slp > 0) Thread.sleep(slp);
							} catch (final InterruptedException e) {
								return;
							} catch (IllegalArgumentException e) {
								e.printStackTrace(log);
							}
						}
					}
				} catch (final Throwable t) {
					t.printStackTrace(log);
					return;
				}
			}	
		});		
		cloudLogger.setName("OBD2EV cloud logger");
		cloudLogger.start();
	}

	/**
	 * Requires that connect has already created the reader.
	 */
	public void getStatus(final PrintStream ps, final String lineSep) {
		getReader().getStatus(ps, lineSep);
		ps.print("Cloud logger: ");
		ps.print(cloudLoggerStatus);
		ps.print(lineSep);
	}
}
