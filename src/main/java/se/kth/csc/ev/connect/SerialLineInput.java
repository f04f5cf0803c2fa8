package se.kth.csc.ev.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Buffers a serial input and reads it line by line. Lines end with \n or \r;
 * a \r directly following a \n is skipped.
 */
public class SerialLineInput {

	InputStream in;
	byte[] buffer;

	public SerialLineInput(InputStream in) {
		this.in = in;
		buffer = new byte[8192];
	}

	public SerialLineInput(InputStream in, String charsetName, int bufferSize)
			throws UnsupportedEncodingException {
		this.in = in;
		buffer = new byte[bufferSize];
	}

	int pos = 0;
	int valid = 0;
	/**
	 * Holds one byte read ahead by readLine, returned by the next read.
	 */
	int lookahead = -1;
	private boolean notifyWait;
	private boolean haveData;
	private boolean ended;

	public void setNotifyWait() {
		this.notifyWait = true;
	}

	public int read() throws IOException {
		if (lookahead != -1) {
			int c = lookahead;
			lookahead = -1;
			return c;
		}
		while (valid != -1) {
			if (pos < valid) {
				return buffer[pos++] & 0xFF;
			}
			pos = 0;
			// In notify-wait mode a refill blocks until the port signals data, unless a signal
			// already arrived.
			if (notifyWait) {
				synchronized (this) {
					try {
						if (!haveData) {
							wait();
						} else {
							haveData = false;
						}
					} catch (InterruptedException e) {
						// An interrupt is reported as end of stream.
						return -1;
					}
				}
			}
			// valid becomes -1 at end of stream, which ends the loop for all later calls.
			valid = in.read(buffer, 0, buffer.length);
		}
		return -1;
	}

	public String readLine() throws IOException {
		if (ended) {
			return null;
		}
		StringBuffer result = new StringBuffer(20);
		int c;
		while ((c = read()) != -1 && c != '\n' && c != '\r') {
			result.append((char) c);
		}
		if (c == -1 && result.length() == 0) {
			return null;
		} else if (c == -1) {
			ended = true;
		}
		// Peek next char (so as to alert if ended and skip a \r after \n)
		if (c == '\n') {
			// Only a \n triggers the peek; a \r followed by \n yields an extra empty line.
			lookahead = read();
			if (lookahead == -1){
				ended = true;
			} else if (lookahead == '\r') {
				lookahead = -1;
			}
		}
		return result.toString();
	}

	public void close() throws IOException {
		in.close();
	}

	public int available() throws IOException {
		return in.available();
	}

	/**
	 * Sets the flag first so a signal arriving before the reader waits is not lost.
	 */
	public synchronized void notifyData() {
		haveData = true;
		notify();
	}

}
