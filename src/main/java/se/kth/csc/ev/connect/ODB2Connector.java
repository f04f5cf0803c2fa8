/*
 * Common base for links to an OBD-II adapter. open lets the subclass set up its connection and
 * then wraps its input in a line reader and its output in a writer, both using ISO-8859-1.
 * Commands go out ending in a carriage return, and replies are read back as lines.
 */
package se.kth.csc.ev.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Properties;

public abstract class ODB2Connector {

	protected SerialLineInput in;

	protected PrintWriter out;

	protected PrintStream log = System.out;

	public void open(Properties ctx) throws IOException {
		openStreams(ctx);
		in = new SerialLineInput(getInput(), "ISO-8859-1", getBufferSize());
		// Subclasses that return true make the reader wait for notifyData before each buffer
		// refill.
		if (isNotifyWait()) {
			in.setNotifyWait();
		}
		out = new PrintWriter(new OutputStreamWriter(getOutput(), "ISO-8859-1"));
	}

	protected boolean isNotifyWait() {
		return false;
	}

	protected int getBufferSize() {
		return 8192;
	}

	public void setLogger(PrintStream log) {
		this.log = log;
	}

	/**
	 * Closes the connection when the object is collected and logs any failure.
	 */
	@Override
	protected void finalize() {
		try {
			close();
		} catch (IOException e) {
			e.printStackTrace(log);
		}
	}

	public void sendCommand(String command) {
		out.print(command + "\r");
		out.flush();
		System.out.println("> " + command);
	}

	public String readResponse() throws IOException {
		String s = null, lastLine = null;
		// Stops at the first blank line or at end of stream, and returns the last non-blank line,
		// or null if none came. For example, lines A, B and then a blank line return B.
		while ((s = readLine()) != null && s.trim().length() > 0) {
			lastLine = s;
			System.out.println(s);
		}
		return lastLine;
	}

	/**
	 * Reads a line of data.
	 * 
	 * @return The data read, or null if end of stream. Use {@link #available()}
	 *         to check if more data is available for immediate reading.
	 * @throws IOException
	 *             When reading from the connection fails.
	 */
	public String readLine() throws IOException {
		return in.readLine();
	}

	protected void treatReadException(IOException e) {
		log.println("OBD-II communication interrupted: " + e);
	}

	protected abstract void openStreams(Properties ctx) throws IOException;

	public abstract void close() throws IOException;

	protected abstract InputStream getInput() throws IOException;

	protected abstract OutputStream getOutput() throws IOException;

	public PrintWriter getPrintWriter() {
		return out;
	}

	public int available() throws IOException {
		return in.available();
	}
}
