package app.core.util.hash;

import java.util.zip.CRC32;

/**
 * Computes a hash (a CRC-32) over everything given to update().
 */
public class Hasher {
    private CRC32 crc = new CRC32();

    public void update(byte data[]) {
        crc.update(data, 0, data.length);
    }

    public long value() {
        // The CRC covers every update() since creation, and its 32-bit unsigned value needs a
        // long.
        return crc.getValue();
    }
}
