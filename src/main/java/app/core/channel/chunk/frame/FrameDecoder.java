package app.core.channel.chunk.frame;

import app.core.channel.ByteFifo;
import app.util.ByteUtils;

import java.util.Vector;

/**
 * Decodes the chunk format written by {@link app.chunk.ChunkBuffer} back into records (frames).
 * <p>
 * Each chunk is a header byte followed by data: header 0 means 255 bytes follow and the record
 * goes on in the next chunk; a header h &gt; 0 means the record's last h bytes follow, h &lt; 0 its
 * last 127 - h bytes. Bytes may be pushed in pieces of any size.
 */
public class FrameDecoder {
    /**
     * Bytes pushed and not yet decoded
     */
    private ByteFifo input = new ByteFifo();
    /**
     * Data bytes of the current chunk, or -1 while its header is still to be read
     */
    private int chunkLength = -1;
    /**
     * Whether the current chunk ends its record
     */
    private boolean lastChunk;
    /**
     * The record read so far
     */
    private byte[] record = new byte[0];
    /**
     * Complete records, oldest first
     */
    private Vector frames = new Vector();

    /**
     * Adds received bytes and decodes every chunk they complete.
     */
    public void push(byte data[]) {
        input.append(data);
        // While chunkLength is -1 the second test always holds, so any byte is read as a header.
        // Otherwise it waits until the chunk's data has fully arrived.
        while (input.available() > 0 && input.available() >= chunkLength) {
            if (chunkLength < 0) {
                byte[] header = new byte[1];
                input.read(header);
                // Any nonzero header ends the record, so a record is zero or more 255-byte chunks
                // followed by one final chunk.
                lastChunk = header[0] != 0;
                // Header 0 gives 255, header 45 gives 45, and header -73 gives 127 + 73 = 200. The
                // length is never 0.
                chunkLength = header[0] == 0 ? 255 : header[0] > 0 ? header[0] : 127 - header[0];
            } else {
                byte[] part = new byte[chunkLength];
                input.read(part);
                record = ByteUtils.concat(record, part);
                chunkLength = -1;
                if (lastChunk) {
                    frames.addElement(record);
                    record = new byte[0];
                }
            }
        }
    }

    /**
     * Says if a whole record has been decoded.
     */
    public boolean hasFrame() {
        return frames.size() > 0;
    }

    /**
     * Returns the oldest decoded record and forgets it.
     */
    public byte[] nextFrame() {
        // Fails when no frame is held, so check hasFrame() first.
        byte[] frame = (byte[]) frames.elementAt(0);
        frames.removeElementAt(0);
        return frame;
    }
}
