/*
 * Writes one chunk of each of the seven types with PacketWriter and reads them back with
 * MessageCodec.readChunk, first from a stream that returns everything at once, then from one that
 * returns at most three bytes per read, so a reader that assumes full reads fails the second pass.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class MessageCodecTest {

	@Test
	public void everyChunkTypeReadsBackAsWritten() throws Exception {
		Object[] values = { Boolean.TRUE, new Byte((byte) -7), new Short((short) -30000), new Integer(-123456789),
				new Long(0x0102030405060708L), "ПРИВЕТ, HELLO", new byte[600] };
		((byte[]) values[6])[599] = 42; // longer than one 512-byte read
		PacketWriter writer = new PacketWriter();
		for (int type = 1; type <= 7; type++)
			writer.write(new DataChunk(800 + type, type, 0, values[type - 1]));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.writeTo(out);
		// writeTo leaves the writer empty.
		assertEquals(0, writer.size);
		byte[] bytes = out.toByteArray();
		ByteArrayInputStream inPieces = new ByteArrayInputStream(bytes) { // as a network stream may deliver it
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}
		};
		for (ByteArrayInputStream in : new ByteArrayInputStream[] { new ByteArrayInputStream(bytes), inPieces }) {
			for (int type = 1; type <= 7; type++) {
				DataChunk chunk = MessageCodec.readChunk(in);
				assertEquals(800 + type, chunk.tag);
				assertEquals(type, chunk.type);
				if (type == 7)
					assertArrayEquals((byte[]) values[6], (byte[]) chunk.data);
				else
					assertEquals(values[type - 1], chunk.data);
			}
			// After the seventh chunk the stream is exhausted and readChunk answers null rather
			// than throwing.
			assertNull("the end", MessageCodec.readChunk(in));
		}
	}
}
