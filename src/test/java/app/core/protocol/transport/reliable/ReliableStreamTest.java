/*
 * Runs a reliable stream both ways between two PriorityMultiplexers, passing bytes in memory until
 * both are done. It then checks that each side received the other's text intact and that both
 * multiplexers end idle.
 */
package app.core.protocol.transport.reliable;

import app.channel.mux.PriorityMultiplexer;
import app.core.channel.chunk.ProtocolException;
import app.core.protocol.transport.TextHandler;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class ReliableStreamTest {
  private static byte[] text(int length, int seed) {
    byte[] rc = new byte[length];
    for (int i = 0; i < length; i++) {
      // The seed changes the pattern, so the two texts differ.
      rc[i] = (byte) (i * seed);
    }
    return rc;
  }

  /**
   * Feeds what one side sends to the other, a byte at a time while the other is not done.
   */
  private static void pass(PriorityMultiplexer from, PriorityMultiplexer to) throws ProtocolException {
    byte[] data = from.readBytes(100);
    // Bytes go one at a time and stop once the receiver is done, so nothing after its closing
    // frame reaches a channel that has ended.
    for (int i = 0; i < data.length && !to.isDone(); i++) {
      to.feed(new byte[] {data[i]});
    }
  }

  @Test(timeout = 20000)
  public void carriesTextsBothWaysOverTwoMultiplexers() throws ProtocolException {
    byte[] textA = text(248 * 130, 7);
    byte[] textB = text(600, 13);
    // Each handler expects the other's length, so it is ready only after all of that text has
    // arrived.
    TextHandler appA = new TextHandler(textA, textB.length);
    TextHandler appB = new TextHandler(textB, textA.length);
    PriorityMultiplexer a = new PriorityMultiplexer();
    PriorityMultiplexer b = new PriorityMultiplexer();
    a.attach(new RecordReader(appA), 5, new Byte((byte) 1));
    b.attach(new RecordReader(appB), 5, new Byte((byte) 1));

    while (!a.isDone() || !b.isDone()) {
      pass(a, b);
      pass(b, a);
    }

    assertArrayEquals(textB, appA.received.toByteArray());
    assertArrayEquals(textA, appB.received.toByteArray());
    // Idle means no channel is left attached on either side.
    assertTrue(a.isIdle() && b.isIdle());
  }
}
