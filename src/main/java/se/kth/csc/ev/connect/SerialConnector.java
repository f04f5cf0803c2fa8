package se.kth.csc.ev.connect;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.TooManyListenersException;

/**
 * A class that handles the details of the serial connection to the modem.
 * 
 */
public class SerialConnector extends ODB2Connector {
	SerialPort mySerialPort;

	/**
	 * connect to the serial port
	 * 
	 * @return the connected serial port or null if the connection fails
	 */
	static SerialPort connect(String whichPort, int whichSpeed, PrintStream log) {

		SerialPort ret = null;
		try {
			CommPortIdentifier portId = CommPortIdentifier
					.getPortIdentifier(whichPort);
			// open serial port with a 2 second timeout
			ret = (SerialPort) portId.open("obd2ev " + whichPort, 2000);

			// Data-available events drive the notify-wait reading in SerialLineInput.
			ret.notifyOnDataAvailable(true);

			try {
				ret.setSerialPortParams(whichSpeed, SerialPort.DATABITS_8,
						SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			} catch (UnsupportedCommOperationException e) {
				log.println("Probably an unsupported Speed");
			}
		} catch (Exception e) {
			e.printStackTrace(log);
		}
		return ret;
	}

	@Override
	protected boolean isNotifyWait() {
		return true;
	}

	@Override
	protected void openStreams(Properties ctx) throws IOException {
		// The baud rate is fixed at 115200; only the port name is configurable here.
		openStreams(ctx.getProperty("serialPort"), 115200);
	}

	/**
	 * Establish the serial port connection and the streams
	 */
	public void openStreams(String portName, int portSpeed) {
		// create a connection to the serial port
		mySerialPort = connect(portName, portSpeed, log);
		try {
			mySerialPort.addEventListener(new SerialPortEventListener() {
				public void serialEvent(SerialPortEvent event) {
					// Events wake a reader blocked in SerialLineInput.read; in is created after
					// this listener is added, in open().
					synchronized (in) {
						in.notifyData();
					}
				}
			});
		} catch (TooManyListenersException e) {
			e.printStackTrace(log);
		}
	}

	@Override
	public InputStream getInput() throws IOException {
		return mySerialPort.getInputStream();
	}

	@Override
	public OutputStream getOutput() throws IOException {
		return mySerialPort.getOutputStream();
	}

	@Override
	public void close() throws IOException {
		mySerialPort.close();
	}

}
