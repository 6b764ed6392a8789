/*
 * Tests both halves of the reliable transport. SendWindow must send messages again until they are
 * acknowledged, with at most ten outstanding. MessageQueue must acknowledge every message and hand
 * each valid payload on once, in id order, across the wrap of the 7-bit ids.
 */
package app.core.protocol.transport.reliable.message;

import app.core.protocol.transport.ProtocolException;
import app.core.protocol.transport.TextHandler;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SendWindowTest {
  private static AckMessage ack(int id, boolean positive) {
    AckMessage rc = new AckMessage();
    rc.setMessageId(id);
    rc.setPositive(positive);
    // The hash is refreshed after the fields are set, so it matches them.
    rc.refreshHash();
    return rc;
  }

  private static DataMessage data(int id, int payload) {
    DataMessage rc = new DataMessage();
    rc.setMessageId(id);
    rc.setPayload(new byte[] {(byte) payload});
    rc.refreshHash();
    return rc;
  }

  @Test
  public void sendsAgainUntilAcknowledged() throws ProtocolException {
    SendWindow window = new SendWindow(new TextHandler(new byte[248 * 12], 0));
    // Nothing is acknowledged yet, so each call creates a new message with the next id.
    for (int id = 0; id < 10; id++) {
      assertEquals(id, window.nextMessage().getMessageId());
    }
    // ten outstanding: no new message, the oldest is sent again
    assertEquals(0, window.nextMessage().getMessageId());

    // A negative ack for 4 makes 4 the next message sent again.
    window.acknowledge(ack(4, false));
    assertEquals(4, window.nextMessage().getMessageId());

    // Once 0 is positively acknowledged, it is never sent again and room opens for the new id 10
    // within 30 calls.
    window.acknowledge(ack(0, true));
    boolean madeNew = false;
    for (int i = 0; i < 30; i++) {
      int id = window.nextMessage().getMessageId();
      assertTrue(id != 0);
      madeNew = madeNew || id == 10;
    }
    assertTrue(madeNew);
    // Ids 1 to 10 are still unacknowledged, so the window is not idle.
    assertFalse(window.isIdle());
  }

  @Test
  public void queueHandsPayloadsOnOnceInIdOrder() {
    TextHandler app = new TextHandler(new byte[0], 129);
    MessageQueue queue = new MessageQueue(app);
    byte[] expected = new byte[129];
    for (int i = 0; i < 129; i++) {
      expected[i] = (byte) i;
    }

    // Id 1 arrives early and is held; 0 then releases 0 and 1; the repeat of 1 is (1 - 2) & 0x7f =
    // 127 behind the expected id 2, outside the window of 63, so it is dropped.
    queue.enqueue(data(1, 1));
    queue.enqueue(data(0, 0));
    queue.enqueue(data(1, 1));
    for (int id = 2; id < 127; id++) {
      queue.enqueue(data(id, id));
    }
    // across the wrap: 0 comes again as a new id, before 127
    queue.enqueue(data(0, 128));
    // After the loop the expected id is 127; id 0 is one ahead, so it is held as payload 128; 126
    // is 127 behind and dropped; 127 then releases itself and the held 0.
    queue.enqueue(data(126, 126));
    queue.enqueue(data(127, 127));
    assertArrayEquals(expected, app.received.toByteArray());

    // Every enqueue queued one ack, 3 + 125 + 3 = 131 in all, and every one of them is positive.
    for (int i = 0; i < 131; i++) {
      assertTrue(queue.dequeue().isPositive());
    }
    assertNull(queue.dequeue());
    assertTrue(queue.isReady());

    DataMessage broken = data(1, 1);
    // Changing the payload after refreshHash() leaves the hash stale, so the ack is negative and
    // nothing more is delivered.
    broken.setPayload(new byte[] {9});
    queue.enqueue(broken);
    AckMessage answer = queue.dequeue();
    assertEquals(1, answer.getMessageId());
    assertFalse(answer.isPositive());
    assertEquals(129, app.received.size());
  }
}
