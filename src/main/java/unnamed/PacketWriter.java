/*
 * Collects encoded, tagged values in a growable byte array and sends them to a stream in a single
 * write. write picks a MessageCodec encoder by DataChunk.type, and append copies the result after
 * the current size. writeTo and reset both empty the buffer but keep its capacity.
 */
package unnamed;

import java.io.OutputStream;

public final class PacketWriter {

    /**
     * Always equals buffer.length.
     */
    private int capacity;
    /**
     * Number of valid bytes at the front of buffer; bytes beyond it are stale.
     */
    public int size;
    private byte[] buffer;

    public PacketWriter() {
        capacity = 512;
        size = 0;
        buffer = new byte[capacity];
    }

    /**
     * Copies only the first size bytes, so newCap must be at least size.
     */
    private void resize(int newCap) {
        byte[] nb = new byte[newCap];
        System.arraycopy(buffer, 0, nb, 0, size);
        buffer = nb;
        capacity = newCap;
    }

    private synchronized void append(byte[] data) {
        if (size + data.length > capacity) {
            // Growth is exactly what is needed plus 64 spare bytes, e.g. size 500 plus 20 new
            // bytes exceeds 512, giving a capacity of 584.
            resize(size + data.length + 64);
        }
        System.arraycopy(data, 0, buffer, size, data.length);
        size += data.length;
    }

    /**
     * Only append is synchronized, so encoding runs unlocked. Each branch casts data to the
     * wrapper matching type, so mismatched data throws ClassCastException. A type outside 1–7
     * leaves buf null, and append then throws NullPointerException.
     */
    public final void write(DataChunk dd) {
        byte[] buf = null;
        switch (dd.type) {
            case 1:
                buf = MessageCodec.encodeBool(dd.tag, ((Boolean)dd.data).booleanValue());
                break;
            case 2:
                buf = MessageCodec.encodeByte(dd.tag, ((Byte)dd.data).byteValue());
                break;
            case 3:
                buf = MessageCodec.encodeShort(dd.tag, ((Short)dd.data).shortValue());
                break;
            case 4:
                buf = MessageCodec.encodeInt(dd.tag, ((Integer)dd.data).intValue());
                break;
            case 5:
                buf = MessageCodec.encodeLong(dd.tag, ((Long)dd.data).longValue());
                break;
            case 6:
                buf = MessageCodec.encodeString(dd.tag, (String)dd.data);
                break;
            case 7:
                buf = MessageCodec.encodeBytes(dd.tag, (byte[])dd.data);
        }
        append(buf);
    }

    public final synchronized void reset() {
        size = 0;
    }

    public final synchronized void writeTo(OutputStream out) throws Exception {
        // size is cleared only after out.write returns, so an exception from the stream leaves the
        // buffered bytes in place.
        out.write(buffer, 0, size);
        size = 0;
    }
}
