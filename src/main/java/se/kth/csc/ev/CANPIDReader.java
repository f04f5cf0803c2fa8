/*
 * Keeps the latest data bytes of each CAN id from a continuous frame stream, so that readPID
 * answers from a cache instead of sending a request per PID. readFromConnection sends "STM" and
 * then turns each frame line of three or more characters into a PIDData. Each PIDData parses
 * itself and stores itself in the shared pids map, replacing the older frame for that id. Entries
 * count as current for one second, and readPID and getCurrentPIDs skip older ones.
 * onConnectionClose sets closing, so the read loop returns on its next frame line.
 */
package se.kth.csc.ev;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import se.kth.csc.ev.connect.ConnectionManager;
import se.kth.csc.ev.connect.Fps;
import se.kth.csc.ev.connect.ODB2Connector;

public class CANPIDReader extends OBD2PIDReader {
	public CANPIDReader(ODB2Connector conn, String init, Properties config, PrintStream log) {
		super(conn, init, config, log);
	}
	
	/**
	 * One parsed frame, stamped with its creation time: "1A20304" gives id 0x1A2 (418) and data
	 * [3, 4]. The loop bound drops an odd trailing digit, so "1A20304F" also gives [3, 4].
	 */
	class PIDData {
		final String frame;
		final List<Integer> data;
		final long when = System.currentTimeMillis();
		
		public PIDData(final String frame) {
			this.frame = frame;
			this.data = new ArrayList<Integer>();	
			try {
				// first three hex digits are the CAN id, the rest are data bytes
				for (int i = 3; i < frame.length() - 1; i+=2) {
					data.add(Integer.parseInt(frame.substring(i, i + 2), 16 ));
				}
			
				// The put comes after the data loop, so a bad hex digit anywhere in the frame is
				// only logged and the frame is not stored. The previous entry for that id then
				// stays in place.
				pids.put(Integer.parseInt(frame.substring(0, 3), 16 ), this);
			} catch (Exception e) {
				log.println(e);
				e.printStackTrace(System.err);
			}
		}
		
		/**
		 * A frame counts as fresh for under 1000 ms after it was parsed.
		 */
		boolean isValid() {
			if (System.currentTimeMillis() - when < 1000) return true;
			return false;
		}
		
		public String toString() {
			return new StringBuilder().append(when).append(" ").append(data).toString();
		}
	}
	
	private final HashMap<Integer, PIDData> pids = new HashMap<Integer, CANPIDReader.PIDData>();
	private boolean closing;
	/**
	 * Replaced on each readFromConnection call; getStatus reads it only in the reading state.
	 */
	Fps fps;
	
	@Override
	protected boolean readFromConnection() throws IOException {
		conn.sendCommand("STM");
		fps = new Fps();
		String line = null;
		
		while ( (line = conn.readLine()) != null) {
			if (line.startsWith(">")) continue;
			if (line.length() < 3) {
				if (line.length() != 0) {
					log.println(new StringBuilder().append("unexpected line: ").append(line).toString());
				}
				continue;
			}
			// Checked only after a line has passed the filters above, so a close takes effect when
			// the next frame line arrives.
			if (closing) return true;
			if (fps.getFrameCount() == 0) {
				log.print("CAN data arrived... ");
				log.flush();
			}
			// The counter only grows, so the rate is logged once, at exactly 500 frames.
			if (fps.getFrameCount() == 500) {
				log.print(fps.getFPS());
				log.println(" fps.");
			}			
			fps.oneMoreFrame();
			new PIDData(line);
		}
		// Reached only when readLine returns null.
		return false;
	}	
	
	@Override
	protected ConnectionManager.StateEnum afterInit() {
		log.println("Initialized! Reading...");
		return ConnectionManager.StateEnum.reading;
	}

	@Override
	public String getCurrentPIDs() {
		final StringBuffer sb = new StringBuffer();
		String separator = "";
		for (final PIDData pd : pids.values()) {
			if (!pd.isValid()) continue;
			sb.append(separator);
			sb.append(pd.frame);
			separator = ",";
		}
		return sb.toString();
	}

	@Override
	public List<Integer> readPID(int pid) {
		final PIDData pd = pids.get(pid);
		if (pd == null) return null;
		if (!pd.isValid()) return null;
		return pd.data;
	}

	@Override
	public void close() {
		super.close();
	}
	
	@Override
	protected void onConnectionClose() {
		closing = true;
		if (manager.getState() == ConnectionManager.StateEnum.reading) conn.sendCommand("ATI");
	}

	@Override
	public void getStatus(PrintStream ps, final String lineSep) {
		super.getStatus(ps, lineSep);
		if (manager.getState() != ConnectionManager.StateEnum.reading) return;
		// -1 means no rate is available yet, and nothing is printed.
		final int fpsValue = fps.getFPS();
		if (fpsValue != -1) {
			ps.print(fpsValue);
			ps.println(" fps");
			ps.print(fps.getFrameCount());
			ps.println(" frames");
			ps.println(lineSep);
		}
	}	
}
