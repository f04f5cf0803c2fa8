/*
 * Talks to the adapter through a jSSC serial port. Each received-data event appends the port's
 * text to a shared buffer and wakes readLine, which blocks until a line end arrives. Commands go
 * out through an output stream that hands byte ranges to the port.
 */
package se.kth.csc.ev.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 * A class that handles the details of the serial connection to the modem.
 * 
 */
public class SimpleSerialConnector extends ODB2Connector implements
		SerialPortEventListener {

	private SerialPort serialPort;

	@Override
	protected void openStreams(Properties ctx) throws IOException {
		serialPort = new SerialPort(ctx.getProperty("serialPort"));
		try {
			serialPort.openPort();
			serialPort.setParams(
					Integer.parseInt(ctx.getProperty("serialBaudrate").trim()),
					SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			// Only received-character events are requested, so serialEvent runs when data arrives.
			serialPort.setEventsMask(SerialPort.MASK_RXCHAR);
			serialPort.addEventListener(this);
		} catch (SerialPortException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void close() throws IOException {
		try {
			if (serialPort.isOpened()) {
				// repeat until the port reports that no listener is left
				for (;;) {
					try {
						serialPort.removeEventListener();
					} catch (SerialPortException e) {
						if (e.getMessage().indexOf("listener not added") != -1) {
							break;
						}
						e.printStackTrace(log);
						continue;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		} finally {
			try {
				if (serialPort.isOpened()) {
					serialPort.closePort();
				}
			} catch (SerialPortException e1) {
				throw new IOException(e1);
			}
		}
	}

	@Override
	protected InputStream getInput() throws IOException {
		return null;
	}

	/**
	 * serialEvent fills this buffer and readLine consumes it, both synchronized on this connector.
	 */
	final StringBuffer readBuffer = new StringBuffer();

	private SerialPortException exc;

	@Override
	public synchronized String readLine() {
		if (exc != null) {
			treatReadException(new IOException(exc));
			return null;
		}
		int n, m;
		// The single & evaluates both indexOf calls, so n and m are both set for the code below.
		while (((n = readBuffer.indexOf("\r")) == -1)
				& ((m = readBuffer.indexOf("\n")) == -1)) {
			try {
				wait();
			} catch (InterruptedException e) {
				return null;
			}
		}
		// Picks the earlier line end. For "AB\r\nCD", n is 2 and m is 3, so "AB" is returned;
		// since m is n + 1, both end characters are deleted, leaving "CD".
		if ((n > m && m != -1) || n == -1) {
			n = m;
		}
		String ret = readBuffer.substring(0, n);
		if (m == n + 1) {
			n++;
		}
		readBuffer.delete(0, n + 1);
		return ret;
	}

	@Override
	protected OutputStream getOutput() throws IOException {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				try {
					serialPort.writeBytes(new String(b, off, len).getBytes());
				} catch (SerialPortException e) {
					throw new IOException(e);
				}
			}
		};
	}

	@Override
	public synchronized void serialEvent(SerialPortEvent serialPortEvent) {
		try {
			readBuffer.append(serialPort.readString());
			notify();
		} catch (SerialPortException e) {
			this.exc = e;
		}
	}

	@Override
	public int available() throws IOException {
		// Returns -1 once the port is closed, otherwise the count of buffered characters not yet
		// taken as lines.
		if (!serialPort.isOpened()) {
			return -1;
		}
		return readBuffer.length();
	}
}
