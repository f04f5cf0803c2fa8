/*
 * Replays the classpath resource sample.txt as adapter replies and writes commands to the log
 * stream; opening and closing do nothing.
 */
package se.kth.csc.ev.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class DummyConnector extends ODB2Connector {

	@Override
	protected void openStreams(Properties ctx) throws IOException {
	}

	@Override
	protected InputStream getInput() throws IOException {
		return getClass()
				.getClassLoader()
				.getResourceAsStream("sample.txt");
	}

	@Override
	protected OutputStream getOutput() {
		return log;
	}

	@Override
	public void close() {
	}

}
