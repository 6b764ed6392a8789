package app.channel.mux;

import app.core.channel.chunk.ChunkHandler;
import app.core.channel.chunk.ProtocolException;

/**
 * Carries several logical channels over one byte stream.
 *
 * @see PriorityMultiplexer
 */
public interface Multiplexer {
    /**
     * Attaches a handler to the logical channel cId at the given priority.
     */
    public void attach(ChunkHandler lstn, int prio, Object cId);

    /**
     * Takes bytes received from the peer and routes them to the channels.
     */
    public void feed(byte data[]) throws ProtocolException;

    /**
     * Gives up to lth bytes to send to the peer.
     */
    public byte[] readBytes(int lth) throws ProtocolException;

    /**
     * Says if all channels have ended, and all of them successfully.
     */
    public boolean isDone();

    /**
     * Says if no channel is attached any more.
     */
    public boolean isIdle();
}
