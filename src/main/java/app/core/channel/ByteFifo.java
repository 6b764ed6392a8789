package app.core.channel;

import app.util.ByteUtils;

/**
 * A first-in first-out buffer of bytes
 */
public class ByteFifo {
    private byte[] data = new byte[0];

    /**
     * Adds bytes at the end of the buffer.
     */
    public synchronized void append(byte more[]) {
        // Every append copies the whole buffer, so appending n bytes costs data.length + n.
        byte[] joined = new byte[data.length + more.length];
        System.arraycopy(data, 0, joined, 0, data.length);
        System.arraycopy(more, 0, joined, data.length, more.length);
        data = joined;
    }

    /**
     * Number of bytes in the buffer.
     */
    public synchronized int available() {
        return data.length;
    }

    /**
     * Fills the array with the bytes at the front of the buffer and removes them.
     *
     * @throws ArrayIndexOutOfBoundsException if fewer bytes are available than the array holds
     */
    public synchronized void read(byte into[]) {
        System.arraycopy(data, 0, into, 0, into.length);
        // Keeps the rest. Reading 2 of 5 bytes leaves the 3 that began at index 2, and an empty
        // array leaves the buffer as it was.
        data = ByteUtils.copyRange(data, into.length, data.length - into.length);
    }
}
