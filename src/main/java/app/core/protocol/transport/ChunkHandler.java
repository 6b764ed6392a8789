package app.core.protocol.transport;

/**
 * The application's end of a reliable stream, handed in by the library's caller.
 */
public interface ChunkHandler {
  /**
   * Returns up to max bytes to send now; empty or null when there are none.
   */
  public byte[] nextChunk(int max);

  /**
   * Says if the application has nothing more to send or to wait for.
   */
  public boolean isReady();

  /**
   * Takes a payload that arrived, in order.
   */
  public void accept(byte[] data);
}
