package app.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A collection of utility methods relating to binary streams.
 * Multibyte values are stored little-endian (least significant byte first).
 */
public class ByteUtils {

    /**
     * Creates a 4 byte array representing the specified 4 byte integer.
     *
     * @return 4 byte (array) representation of an integer
     */
    public static byte[] intToBytes(int val) {
        byte[] data = new byte[4];

        for (int i = 0; i < 4; i++) {
            data[i] = (byte) (val >> (i * 8) & 0xFF);
        }

        return data;
    }

    /**
     * Reads an integer from up to the first 4 bytes of an array.
     *
     * @return the integer value
     */
    public static int bytesToInt(byte[] data) {
        int rtnVal = 0;

        if (data == null) data = new byte[0];
        int l = 4;
        if (data.length < l) l = data.length;

        for (int i = 0; i < l; i++) {
            rtnVal += (data[i] & 0xFF) << (i * 8);
        }

        return rtnVal;
    }

    /**
     * Creates a 8 byte array representing the specified long integer.
     *
     * @return 8 byte (array) representation of an integer
     */
    public static byte[] longToBytes(long val) {
        byte[] data = new byte[8];

        for (int i = 0; i < 8; i++) {
            data[i] = (byte) ((val >> (i * 8)) & 0xFF);
        }

        return data;
    }

    /**
     * Gets a long value from up to the first 8 bytes of an array
     */
    public static long bytesToLong(byte[] data) {
        long rtnVal = 0;

        if (data == null) data = new byte[0];
        int l = 8;
        if (data.length < l) l = data.length;

        for (int i = 0; i < l; i++) {
            rtnVal += ((long) (data[i] & 0xFF)) << (i * 8);
        }

        return rtnVal;
    }

    /**
     * Returns unsigned value of a byte
     */
    public static int unsignedByte(byte b) {
        int rtnVal = b;
        if (b < 0) rtnVal += 256;
        return rtnVal;
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        if(a == null && b==null) {
            return true;
        } else if(a == null || b==null) {
            return false;
        } else if (a.length != b.length) {
            return false;
        } else {
            boolean equal = true;
            for (int i = 0; i < a.length && equal; i++) {
                equal = a[i]==b[i];
            }
            return equal;
        }
    }

    /**
     * Concatenates two byte arrays
     */
    public static byte[] concat(byte[] origin, byte[] concat) {
        if (origin == null && concat == null) return null;
        if (origin == null || origin.length == 0) return concat;
        if (concat == null || concat.length == 0) return origin;

        byte[] rtnVal = new byte[origin.length + concat.length];
        System.arraycopy(origin, 0, rtnVal, 0, origin.length);
        System.arraycopy(concat, 0, rtnVal, origin.length, concat.length);

        return rtnVal;
    }

    /**
     * Copies a range out of a byte array
     *
     * @param data  Some byte array
     * @param from  Index to start at
     * @param count Number of elements to copy
     */
    public static byte[] copyRange(byte[] data, int from, int count) throws ArrayIndexOutOfBoundsException {
        if (from + count <= data.length && count >= 0) {
            byte r[] = new byte[count];
            System.arraycopy(data, from, r, 0, r.length);
            return r;
        } else {
            throw new ArrayIndexOutOfBoundsException("");
        }
    }

    /**
     * Gets all data from an input stream as a byte array. This method blocks until EOF
     */
    public static byte[] readFully(InputStream is) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] data = new byte[128];
        int lth = 0;
        while (is.available() >= 0 && lth >= 0) {
            lth = is.read(data, 0, data.length);
            if (lth < 1) continue;
            bao.write(data, 0, lth);
        }
        return bao.toByteArray();
    }

    /**
     * Gzip compresses a sequence of bytes
     */
    public static byte[] gzip(byte[] in) throws StreamException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(baos);
            gos.write(in, 0, in.length);
            gos.finish();
            gos.close();
            baos.close();

            return baos.toByteArray();
        } catch (IOException ioe) {
            throw new StreamException(ioe);
        }

    }

    /**
     * Decompresses a gzip compressed sequence of bytes
     */
    public static byte[] gunzip(byte[] in) throws StreamException {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(in);
            GZIPInputStream gis = new GZIPInputStream(bais);
            byte result[] = ByteUtils.readFully(new BufferedInputStream(gis));
            gis.close();
            bais.close();
            return result;
        } catch (IOException ioe) {
            throw new StreamException(ioe);
        }
    }

}
