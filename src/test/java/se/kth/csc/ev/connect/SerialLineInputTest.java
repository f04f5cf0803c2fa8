/*
 * Checks that SerialLineInput returns bytes 0x80 and 0xFF as 128 and 255 rather than negative, and
 * that a newline followed by a carriage return ends a single line.
 */
package se.kth.csc.ev.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SerialLineInputTest {

	@Test
	public void readsHighBytesAsThemselves() throws Exception {
		final SerialLineInput in = new SerialLineInput(new ByteArrayInputStream(new byte[] {(byte) 0x80, (byte) 0xFF}));
		assertEquals(0x80, in.read());
		assertEquals(0xFF, in.read());
		assertEquals(-1, in.read());
	}

	@Test
	public void takesNewlineThenReturnAsOneLineBreak() throws Exception {
		// "\n\r" must split into exactly two lines, with no empty line between them.
		final SerialLineInput in = new SerialLineInput(new ByteArrayInputStream("41 0D\n\rOK\r".getBytes("ISO-8859-1")));
		assertEquals("41 0D", in.readLine());
		assertEquals("OK", in.readLine());
		assertNull(in.readLine());
	}
}
