/*
 * Holds this side's outgoing data messages until they are positively acknowledged. It creates new
 * messages from chunks supplied by a ChunkHandler and chooses which message to send next.
 * nextMessage tries deferred ids first, then a new message, then the oldest pending id, which is
 * rotated to the back. acknowledge removes acked messages and defers messages that were negatively
 * acked or have fallen far behind an ack. Both paths recompute the congested flag that gates
 * createMessage, and messagesById serves as the lock for both.
 */
package app.core.protocol.transport.reliable.message;

import app.core.protocol.transport.ChunkHandler;
import app.core.protocol.transport.ProtocolException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SendWindow {
  public SendWindow(ChunkHandler source) {
    super();

    this.ageById = new Hashtable();
    this.messagesById = new Hashtable();
    this.congested = false;
    this.scrambler = new Scrambler();
    this.source = source;
  }

  public DataMessage nextMessage() throws ProtocolException {
    synchronized (messagesById) {
      Integer id = null;

      // try the round-robin lists first.
      if (deferredIds.size() > 0) {
        try {
          // Deferred ids are taken from the front and removed, so each deferral causes one resend.
          id = (Integer) deferredIds.elementAt(0);
          deferredIds.removeElementAt(0);
          markUsed(id);
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
      }

      // try and create a new message...
      if (id == null) {
        id = createMessage();
      }

      if (id == null && pendingIds.size() > 0) {
        try {
          // The oldest pending id is read but not removed; markUsed moves it to the back, so
          // repeated calls cycle through all pending ids.
          id = (Integer) pendingIds.elementAt(0);
          markUsed(id);
        } catch (ArrayIndexOutOfBoundsException ex) {
        }
      }

      if (id == null) {
        // nothing to send? return null.
        return null;
      }

      DataMessage rc = (DataMessage) messagesById.get(id);
      if (rc == null) {
        // this should not happen.
        throw new ProtocolException(errorText);
      }

      return rc;
    }
  }

  /**
   * Moves a pending id to the back of pendingIds and resets its age to 0 if it is tracked.
   */
  private void markUsed(Integer id) {
    if (pendingIds.contains(id)) {
      pendingIds.removeElement(id);
      pendingIds.addElement(id);
    }

    if (ageById.containsKey(id)) {
      ageById.put(id, new Integer(0));
    }
  }

  public void acknowledge(AckMessage ack) {
    // An ack whose hash does not match its id and payload is dropped without changing any state.
    if (!ack.isHashValid()) {
      return;
    }

    synchronized (messagesById) {
      int id = ack.getMessageId();
      Integer key = new Integer(id);

      if (messagesById.get(key) == null) {
        // message doesn't exist -- ignore.
        recomputeCongestion();
        return;
      }

      // A positive ack removes the message from every structure. A negative ack queues it for
      // resending; an id already deferred is not added again.
      if (ack.isPositive()) {
        messagesById.remove(key);
        ageById.remove(key);
        pendingIds.removeElement(key);
        deferredIds.removeElement(key);
      } else if (!deferredIds.contains(key)) {
        deferredIds.addElement(key);
      }

      // adjust ages of all IDs newer than the acknowledged one
      Enumeration keyIter = ageById.keys();

      while (keyIter.hasMoreElements()) {
        Object currentKey = keyIter.nextElement();
        int currentId = ((Integer) currentKey).intValue();

        // Only ids that are newer than the acked id and not yet deferred are aged, by their
        // distance from it. Acking 10 gives id 16 age 6, so it stays pending, and gives id 17 age
        // 7, so it is deferred.
        if (deferredIds.contains(currentKey) || currentId <= id) {
          continue;
        }

        Integer newAge = new Integer(Math.abs(id - currentId));
        ageById.put(currentKey, newAge);

        if (newAge.intValue() > 6) {
          // move it into the deferred queue
          deferredIds.addElement(currentKey);
        }
      }

      recomputeCongestion();
    }
  }

  /**
   * Idle requires both a ready source and no message awaiting an ack.
   */
  public boolean isIdle() {
    return this.source.isReady() && this.messagesById.size() == 0;
  }

  protected Integer createMessage() throws ProtocolException {
    recomputeCongestion();

    if (congested) {
      return null;
    }

    // Peeks at the next id without using it up. advance runs only once a payload exists, so no id
    // is consumed when there is nothing to send.
    int id = scrambler.nextId();

    if (pendingIds.contains(new Integer(id))) {
      // the next id is still pending.
      return null;
    }

    // Asks the source for its next chunk, passing 248; a null or empty result means there is
    // nothing to send.
    byte[] payload = source.nextChunk(248);

    if (payload == null || payload.length == 0) {
      return null;
    }

    scrambler.advance();

    DataMessage msg = new DataMessage();
    msg.setPayload(payload);
    msg.setMessageId(id);
    // The hash is set after the id and payload, since it covers both, and before any serialize
    // call needs it.
    msg.refreshHash();

    Integer key = new Integer(id);

    messagesById.put(key, msg);
    ageById.put(key, new Integer(0));
    // The new id enters all three tracking structures with age 0, at the back of the pending
    // rotation.
    pendingIds.addElement(key);

    recomputeCongestion();

    return key;
  }

  /**
   * Congested means an outstanding id fails Scrambler.isInWindow against the next id with a window
   * of 24, or 10 or more messages are outstanding. For example, creating the tenth outstanding
   * message sets congested, which blocks createMessage until an ack removes one.
   */
  private void recomputeCongestion() {
    boolean inWindow = true;

    if (messagesById.size() > 0) {
      int id = scrambler.nextId();
      Enumeration ids = messagesById.keys();

      while (ids.hasMoreElements() && inWindow) {
        inWindow = Scrambler.isInWindow(id, ((Integer) ids.nextElement()).intValue(), 24);
      }
    }

    // check to make sure that the number of outstanding messages
    // is below the maximum message count...
    boolean hasFreeSlots = messagesById.size() < 10;

    this.congested = !inWindow || !hasFreeSlots;
  }

  /**
   * Rotation order of unacked ids; the front is the next one resent when nothing else is
   * available.
   */
  private Vector pendingIds = new Vector();
  private Hashtable ageById;
  /**
   * Ids queued for priority resend, in the order they were deferred.
   */
  private Vector deferredIds = new Vector();
  private Hashtable messagesById;
  private boolean congested;
  private ChunkHandler source;
  private Scrambler scrambler;

  private static String errorText;


  static {
    // Builds the error text at class load, XORing each char with a key that cycles through five
    // values by index.
    char[] chars = "".toCharArray();

    for (int ncx = 0, ncy = chars.length; ncx < ncy; ncx++) {
      chars[ncx] ^= (char) (ncx % 5) == 0 ? 0x17 : (char)
              (((ncx % 5) == 1 ? 0x58 : (char)
                      (((ncx % 5) == 2 ? 0x22 : (char)
                              (((ncx % 5) == 3 ? 0x66 : 0x0e)))))
              );
    }

    errorText = (new String(chars)).intern();


  }
}
