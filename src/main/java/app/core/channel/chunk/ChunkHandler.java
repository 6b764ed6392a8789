package app.core.channel.chunk;

/**
 * One end of a logical channel.
 * <p>
 * The channel's reader hands received bytes to accept() (an empty block is just a tick);
 * its writer asks pull() for bytes to send. Once isDone() says so, isOk() tells whether
 * the channel ended successfully.
 */
public interface ChunkHandler {
    /**
     * Takes bytes received on the channel.
     */
    public void accept(byte data[]) throws ProtocolException;

    /**
     * Gives up to max bytes to send; an empty array if there are none now.
     */
    public byte[] pull(int max) throws ProtocolException;

    /**
     * Says if the channel has ended and has nothing more to send.
     */
    public boolean isDone();

    /**
     * Says if the channel ended successfully.
     */
    public boolean isOk();
}
