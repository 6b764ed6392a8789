package app.core.protocol.transport.reliable.message;

import app.core.protocol.transport.ChunkHandler;
import app.util.ObjectQueue;
import app.util.StreamException;

import java.util.Hashtable;

/**
 * The receiving side of the reliable transport.
 * <p>
 * Every data message is answered with an acknowledgement for its id, positive when its hash is
 * valid. Valid payloads are handed to the application's handler once each, in id order: early
 * ones are held until their turn, and repeats of ids already handed on are dropped.
 */
public class MessageQueue {
  public MessageQueue(ChunkHandler handler) {
    this.handler = handler;
    this.acks = new ObjectQueue();
    this.heldById = new Hashtable();
  }

  public void enqueue(DataMessage msg) {
    boolean valid = msg.isHashValid();

    AckMessage ack = new AckMessage();
    ack.setMessageId(msg.getMessageId());
    ack.setPositive(valid);
    ack.refreshHash();
    // Every message is acknowledged, whether it is invalid or a repeat, so the sender learns of
    // each one.
    acks.enqueue(ack);

    // ids up to half the id space ahead of the expected one are new; others were handed on.
    if (valid && Scrambler.isInWindow(msg.getMessageId(), expected.nextId(), 63)) {
      // With 7-bit ids and expected id 120, id 2 gives (2 - 120) & 127 = 10 and is held. Id 100
      // gives 108 and is dropped.
      heldById.put(new Integer(msg.getMessageId()), msg.payload());
    }

    // Runs after every message, so the arrival of the expected id also releases the held ids that
    // follow it, in order.
    byte[] payload = (byte[]) heldById.remove(new Integer(expected.nextId()));

    while (payload != null) {
      handler.accept(payload);
      expected.advance();
      payload = (byte[]) heldById.remove(new Integer(expected.nextId()));
    }
  }

  /**
   * Returns the next acknowledgement to send, or null if none waits.
   */
  public AckMessage dequeue() {
    try {
      return (AckMessage) acks.dequeue();
    } catch (StreamException ex) {
      return null;
    }
  }

  public boolean isReady() {
    // Ready only when no acknowledgement waits, nothing is held out of order, and the application
    // is ready.
    return acks.size() == 0 && heldById.size() == 0 && handler.isReady();
  }

  private ChunkHandler handler;
  private ObjectQueue acks;
  private Hashtable heldById;
  /**
   * Gives the id of the next payload to hand on
   */
  private Scrambler expected = new Scrambler();
}
