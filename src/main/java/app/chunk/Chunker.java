package app.chunk;

/**
 * Cuts records into chunks: a record handed to appendData() comes back from takeChunks()
 * as one or more chunks, each a header byte followed by data.
 *
 * @see ChunkBuffer
 */
public interface Chunker {
  /**
   * Appends one record.
   */
  public void appendData(byte[] data);

  /**
   * Returns the chunks made so far, oldest first, and forgets them.
   */
  public byte[][] takeChunks();
}
