package app.channel.mux;

import app.chunk.ChunkBuffer;
import app.chunk.Chunker;
import app.util.ByteUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the channel byte followed by the data as one record of the chunk format, which the
 * receiving multiplexer decodes and routes by its first byte.
 *
 * @see PriorityMultiplexer#feed(byte[])
 */
public class MultiplexWriter implements ChunkWriter {
    private Chunker chunker;

    /**
     * @param mux the multiplexer whose output this writer produces
     */
    public MultiplexWriter(Multiplexer mux) {
        // takeChunks() empties the chunker on every write, so each call writes only the chunks of
        // its own record.
        chunker = new ChunkBuffer();
    }

    public void write(byte data[], byte channel, OutputStream out) throws IOException {
        // The channel byte leads the record: channel 1 with data {11, 12} becomes the record {1,
        // 11, 12}.
        chunker.appendData(ByteUtils.concat(new byte[] {channel}, data));
        byte chunks[][] = chunker.takeChunks();
        for (int i = 0; i < chunks.length; i++) {
            out.write(chunks[i]);
        }
    }
}
