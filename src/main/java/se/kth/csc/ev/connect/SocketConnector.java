/*
 * Connects over TCP, using a socket given through setSocket or else one opened to the socket.host
 * and socket.port properties.
 */
package se.kth.csc.ev.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

public class SocketConnector extends ODB2Connector {

	Socket sock;

	public void setSocket(Socket s) {
		this.sock = s;
	}

	@Override
	protected void openStreams(Properties ctx) throws IOException {
		try {
			if (sock == null) {
				sock = new Socket(ctx.getProperty("socket.host"),
						Integer.parseInt(ctx.getProperty("socket.port").trim()));
			}
		} catch (UnknownHostException e) {
			throw new IOException(e);
		}
	}

	@Override
	protected InputStream getInput() throws IOException {
		return sock.getInputStream();
	}

	@Override
	protected OutputStream getOutput() throws IOException {
		return sock.getOutputStream();
	}

	@Override
	public void close() throws IOException {
		try {
			if (sock!=null) {
				sock.close();
			}
		} finally { 
			// Clearing the field makes the next open create a new socket instead of reusing the
			// closed one.
			sock = null;
		}
	}

}
