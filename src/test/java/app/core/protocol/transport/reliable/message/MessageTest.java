/*
 * Tests the message wire format. Data and ack messages must round trip through serialize() and
 * deserialize() with their id, payload, sign and hash intact. The control bit must tell the two
 * kinds apart, a flipped bit must fail the hash check, and malformed ack bytes must be refused.
 */
package app.core.protocol.transport.reliable.message;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MessageTest {
  @Test
  public void messagesRoundTripAndTheControlBitTellsThemApart() throws WireFormatException {
    DataMessage data = new DataMessage();
    // 127 is the largest 7-bit id, so this checks that the control bit does not clobber the id.
    data.setMessageId(127);
    data.setPayload(new byte[] {1, 2, 3});
    data.refreshHash();
    // serialize(true) sets the control bit and serialize(false) leaves it clear, as the asserts
    // below check.
    byte[] dataBytes = data.serialize(true);

    AckMessage ack = new AckMessage();
    ack.setMessageId(5);
    ack.setPositive(true);
    ack.refreshHash();
    byte[] ackBytes = ack.serialize(false);

    assertTrue(Message.hasControlBit(dataBytes));
    assertFalse(Message.hasControlBit(ackBytes));

    DataMessage dataRead = new DataMessage();
    dataRead.deserialize(dataBytes);
    assertEquals(127, dataRead.getMessageId());
    assertArrayEquals(new byte[] {1, 2, 3}, dataRead.payload());
    assertTrue(dataRead.isHashValid());

    AckMessage ackRead = new AckMessage();
    ackRead.deserialize(ackBytes);
    assertEquals(5, ackRead.getMessageId());
    assertTrue(ackRead.isPositive());
    assertTrue(ackRead.isHashValid());

    // Flipping one bit in the last byte still deserializes, but the stored hash no longer matches.
    dataBytes[dataBytes.length - 1] ^= 4;
    dataRead.deserialize(dataBytes);
    assertFalse(dataRead.isHashValid());
  }

  @Test
  public void malformedBytesAreRefused() {
    // Each of these arrays is malformed and must raise WireFormatException.
    byte[][] bad = {{1, 0, 0, 0, 0, 2}, {1, 0, 0, 0, 0, 1, 1}, {1, 0}};
    for (int i = 0; i < bad.length; i++) {
      try {
        new AckMessage().deserialize(bad[i]);
        fail("case " + i);
      } catch (WireFormatException expected) {
      }
    }
  }
}
