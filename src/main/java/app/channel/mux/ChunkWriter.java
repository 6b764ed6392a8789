package app.channel.mux;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the data pulled from a logical channel into an output stream.
 *
 * @see ChunkScheduler
 */
public interface ChunkWriter {
    /**
     * Writes data that belongs to the indicated logical channel.
     */
    public void write(byte data[], byte channel, OutputStream out) throws IOException;
}
