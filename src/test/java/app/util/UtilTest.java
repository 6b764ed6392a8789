/*
 * Tests the utilities: ByteUtils conversions, joining, copying, comparing and reading, gzip round
 * trips and how gzip errors are wrapped, ObjectQueue order and its refusal when empty,
 * ChainedException printing its cause, and VersionCheck comparisons.
 */
package app.util;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UtilTest {
    private static final byte[] DATA = "some bytes, some bytes, some more bytes".getBytes();

    @Test
    public void byteUtilsConvertJoinAndCopy() throws IOException {
        // The least significant byte comes first: 0x01020304 becomes 4, 3, 2, 1.
        assertArrayEquals(new byte[] {4, 3, 2, 1}, ByteUtils.intToBytes(0x01020304));
        // Negative values must survive the round trip with their sign.
        assertEquals(-123456789, ByteUtils.bytesToInt(ByteUtils.intToBytes(-123456789)));
        assertEquals(-1234567890123L, ByteUtils.bytesToLong(ByteUtils.longToBytes(-1234567890123L)));
        // Byte -1 read as unsigned is 255.
        assertEquals(255, ByteUtils.unsignedByte((byte) -1));

        assertArrayEquals(new byte[] {1, 2, 3}, ByteUtils.concat(new byte[] {1}, new byte[] {2, 3}));
        // Joining two nulls gives null, not an empty array.
        assertNull(ByteUtils.concat(null, null));
        // The arguments are source, offset and length: two bytes from index 1.
        assertArrayEquals(new byte[] {2, 3}, ByteUtils.copyRange(new byte[] {1, 2, 3}, 1, 2));
        try {
            // Offset 2 with length 2 runs past the 3-byte array, so it must throw rather than pad.
            ByteUtils.copyRange(new byte[] {1, 2, 3}, 2, 2);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }

        // Two nulls count as equal; a null against an array, a length difference or a content
        // difference each counts as unequal.
        assertTrue(ByteUtils.bytesEqual(null, null));
        assertFalse(ByteUtils.bytesEqual(new byte[] {1}, null));
        assertFalse(ByteUtils.bytesEqual(new byte[] {1}, new byte[] {1, 2}));
        assertFalse(ByteUtils.bytesEqual(new byte[] {1, 2}, new byte[] {1, 3}));

        assertArrayEquals(DATA, ByteUtils.readFully(new ByteArrayInputStream(DATA)));
    }

    @Test
    public void gzipRoundTripsAndBadInputRaisesStreamException() throws StreamException {
        assertArrayEquals(DATA, ByteUtils.gunzip(ByteUtils.gzip(DATA)));
        try {
            // Plain bytes are not gzip data; the resulting IOException must come back as the cause
            // of a StreamException.
            ByteUtils.gunzip(DATA);
            fail();
        } catch (StreamException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
    }

    @Test
    public void objectQueueIsFirstInFirstOutAndRefusesWhenEmpty() throws StreamException {
        ObjectQueue queue = new ObjectQueue();
        queue.enqueue("a");
        queue.enqueue("b");
        // peek() returns the head without removing it, so "a" is still dequeued next.
        assertEquals("a", queue.peek());
        assertEquals("a", queue.dequeue());
        assertEquals("b", queue.dequeue());
        // An empty queue raises StreamException on both dequeue() and peek() instead of returning
        // null.
        try {
            queue.dequeue();
            fail();
        } catch (StreamException expected) {
        }
        try {
            queue.peek();
            fail();
        } catch (StreamException expected) {
        }
    }

    @Test
    public void chainedExceptionPrintsItsCause() {
        IOException cause = new IOException("the cause");
        StreamException chained = new StreamException(cause);
        // getCause() returns the very exception that was passed in.
        assertSame(cause, chained.getCause());

        StringWriter writer = new StringWriter();
        // Both printStackTrace() overloads must include the cause's message.
        chained.printStackTrace(new PrintWriter(writer));
        assertTrue(writer.toString().contains("the cause"));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        chained.printStackTrace(new PrintStream(stream));
        assertTrue(stream.toString().contains("the cause"));
    }

    @Test
    public void versionCheckComparesVersions() {
        // Versions compare as numbers: 17 is at least 8, though "17" sorts before "8" as text.
        assertTrue(VersionCheck.isVersionAtLeast("17", "8"));
        assertFalse(VersionCheck.isVersionAtLeast("8", "17"));
        // A null version never counts as at least any version.
        assertFalse(VersionCheck.isVersionAtLeast(null, "8"));
    }
}
