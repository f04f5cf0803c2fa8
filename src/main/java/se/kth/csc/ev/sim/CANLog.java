package se.kth.csc.ev.sim;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Basic log repeater.
 * Give URL of a log file with lines of the form
 * <date>,<data>
 * and <data> some raw CAN message
 * 
 *
 */
public class CANLog implements Runnable {

	private BufferedReader logFile = null;
	private final int freq;
	private boolean running;
	final String url;
	
	/**
	 * Replay the log file 'url' with a frequency of 1750 Hertz
	 * @param url
	 */
	public CANLog(String url) {
		this (url, 1750);
	}
	
	/**
	 * Replay the log file 'url' with a frequency of 'freq' Hertz
	 * @param url
	 * @param freq frequency, 1 Hz is one message per second
	 */
	public CANLog(String url, int freq) {
		this.url = url;
		openLogFile();
		this.freq=freq;
		new Thread (this).start();
	}

	public interface Client {
		
		public void logLine(String s);
		
	}
	
	List<Client> clients = new ArrayList<Client>();
	 
	public synchronized void addClient(Client c) {
		clients.add (c);
	}
	
	public synchronized void removeClient(Client c) {
		clients.remove (c);
	}
	
		
	/**
	 * A client that throws is printed and removed.
	 */
	synchronized void printLine (String s) {
		List<Client> ousted = new ArrayList<Client>();
		for (Client w : clients) {
			try {
			  w.logLine(s);
			} catch (Throwable t) {
			    t.printStackTrace();
			    ousted.add(w);
			}
		}
		for (Client w : ousted)  {
			clients.remove (w);
		}
	}

	private void openLogFile() {
		try {
			logFile = new BufferedReader (
					new InputStreamReader(new URL(url).openStream()));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void run() {
		// 1000/freq ms delay between lines
		// A log that could not be opened has nothing to replay.
		if (logFile == null)
			return;
		running=true;
		while (running) {
		try {
			// This is the starting delay per line in ms, for example 1000/1750 ≈ 0.57 ms. After
			// the first two seconds it is recomputed from timing.
			double f = 1000./freq;
			logFile.ready();      
		    int lineNr = 0;
		    long startTime = new Date().getTime();
	        String prevDate = null;
	        int lastSecondLine = 0;
	        int secs = 0;
	        double sleep = 0;
	        long base = 0L;
			for (String ln; running && (ln=logFile.readLine())!=null; ) {
				lineNr++;
				
				// Find the first CSV field
                int comma = ln.indexOf (",");
                // A blank line or one without a comma holds no message.
                if (comma < 0)
                  continue;
                String date = ln.substring(0, comma);
	            boolean second = false;
	            try {
	              // On the first line prevDate is null; the NPE is swallowed, so the first line
	              // does not count as a new second.
	              second = ! prevDate.equals(date);
	            } catch (NullPointerException e) {}
	            prevDate = date;
	            if (second) {
	              // New second begins
	              secs++;
	              long now = System.currentTimeMillis();
	              long diff=now-startTime;
	              if (secs < 3) {
	                // First two second - send without pause
	                base=1000;
	                startTime=now;
	              } else {
	                // Repeat with some delay
	                long slp=(secs-2)*1000-diff; 
	                if (slp > 0)
	                  Thread.sleep(slp);
	                base += slp/2;
	                // The next second's per-line delay spreads base ms over the number of lines in
	                // the previous second.
	                f=(double)base/(lineNr-lastSecondLine);
	              }
	              System.out.println (""+base+" "+f);
	              lastSecondLine = lineNr;
	              sleep=0.;
	            }
				
				sleep += f;
				// Small delays add up and are slept in chunks of at least 10 ms, because sleeps of
				// less than a millisecond are not possible. The fractional rest carries over.
				if (sleep >= 10.) {
				  long sLong =  (long) sleep;
				  Thread.sleep(sLong);
				  sleep -= sLong;
				}

				String data = ln.substring (comma+1);
				printLine(data);
			}
			// EOF or stopped
			if (running && logFile.readLine() == null) {
			    // Log file exhausted -> rewind
			    System.err.println ("END OF LOG");
			    logFile.close();
			    openLogFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			// stopped
			return;
			
		}
		}
	}
	
	static class PrintStreamClient implements CANLog.Client {
		
		PrintStream ps;
		
		PrintStreamClient (PrintStream ps) {
			this.ps = ps;
		}

		public void logLine(String s) {
			ps.println (s);
		}

	}
	
	public static void main (String [] argv) throws MalformedURLException, IOException {
		CANLog log = new CANLog("file:i-Miev_capture2.txt");
		log.addClient(new PrintStreamClient(new PrintStream(new FileOutputStream ("/dev/null"))));
	}
}
