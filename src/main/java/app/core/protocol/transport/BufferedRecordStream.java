package app.core.protocol.transport;

import app.chunk.ChunkBuffer;
import app.chunk.Chunker;
import app.core.channel.ByteFifo;
import app.core.channel.chunk.frame.FrameDecoder;

/**
 * A logical channel's end that carries records in the chunk format.
 * <p>
 * Received bytes are decoded into records, which pump() reads with hasMoreInput() and
 * nextRecord(). Records written with emit() and flushPending() wait in an output buffer until
 * the channel pulls them; when the buffer runs short, fillBuffer() is asked for more.
 * flush() ends the stream: it is done once all of its output has been pulled.
 */
public abstract class BufferedRecordStream implements app.core.channel.chunk.ChunkHandler {
  public BufferedRecordStream() {
  }

  public void accept(byte[] data) throws ProtocolException {
    decoder.push(data);
    // An empty block still runs pump(), which lets it act as a tick.
    pump();
  }

  public byte[] pull(int max) throws ProtocolException {
    // Asks only for the shortfall: with max 40 and 15 bytes buffered, it asks for 25.
    if (output.available() < max) {
      fillBuffer(max - output.available());
    }

    // Returns fewer than max bytes, or none, when fillBuffer() produced too little.
    byte[] rc = new byte[Math.min(max, output.available())];
    output.read(rc);
    return rc;
  }

  public boolean isDone() {
    // Ending is not enough: all buffered output must be pulled first.
    return ended && output.available() == 0;
  }

  public boolean isOk() {
    return ok;
  }

  protected boolean hasMoreInput() {
    return decoder.hasFrame();
  }

  protected byte[] nextRecord() {
    return decoder.nextFrame();
  }

  protected void emit(byte[] record) {
    // The record is not pullable until flushPending() moves its chunks to the output.
    chunker.appendData(record);
  }

  protected void flushPending() {
    byte[][] chunks = chunker.takeChunks();

    for (int i = 0; i < chunks.length; i++) {
      output.append(chunks[i]);
    }
  }

  /**
   * Flushes the pending records and ends the stream.
   *
   * @param ok whether the stream ended successfully
   */
  protected void flush(boolean ok) {
    // Pending records are flushed before ended is set, so isDone() waits until they are pulled.
    flushPending();
    this.ok = ok;
    this.ended = true;
  }

  /**
   * Reads the records received so far.
   */
  protected abstract int pump() throws ProtocolException;

  /**
   * Emits at least min bytes of output, if there are any to send.
   */
  protected abstract void fillBuffer(int min) throws ProtocolException;

  private FrameDecoder decoder = new FrameDecoder();
  private Chunker chunker = new ChunkBuffer();
  private ByteFifo output = new ByteFifo();
  private boolean ended;
  private boolean ok;
}
