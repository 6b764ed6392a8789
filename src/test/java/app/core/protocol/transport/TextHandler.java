package app.core.protocol.transport;

import java.io.ByteArrayOutputStream;

/**
 * The application's end of a stream in the tests: sends its text, collects what arrives, and is
 * ready once all is sent and the expected number of bytes has arrived.
 */
public class TextHandler implements ChunkHandler {
  public ByteArrayOutputStream received = new ByteArrayOutputStream();
  private byte[] text;
  private int sent;
  private int expected;

  public TextHandler(byte[] text, int expected) {
    this.text = text;
    this.expected = expected;
  }

  public byte[] nextChunk(int max) {
    // Returns an empty array once all the text is sent.
    byte[] rc = new byte[Math.min(max, text.length - sent)];
    System.arraycopy(text, sent, rc, 0, rc.length);
    sent += rc.length;
    return rc;
  }

  public boolean isReady() {
    // Needs the exact byte count; receiving more than expected keeps it not ready for good.
    return sent == text.length && received.size() == expected;
  }

  public void accept(byte[] data) {
    received.write(data, 0, data.length);
  }
}
