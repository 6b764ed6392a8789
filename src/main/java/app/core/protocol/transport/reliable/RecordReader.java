/*
 * Runs one round of a reliable transport. It reads every available incoming record, passes data
 * messages to a MessageQueue and acknowledgements to a SendWindow, then writes outgoing acks and
 * data messages until a requested byte count is reached. parseMessage and toWireBytes convert
 * between records and message objects, using a control bit to tell data from acks. Both helpers
 * are built from the same ChunkHandler. The final flush runs only when the queue reports ready and
 * the window reports idle.
 */
package app.core.protocol.transport.reliable;

import app.core.protocol.transport.BufferedRecordStream;
import app.core.protocol.transport.ChunkHandler;
import app.core.protocol.transport.ProtocolException;
import app.core.protocol.transport.reliable.message.AckMessage;
import app.core.protocol.transport.reliable.message.DataMessage;
import app.core.protocol.transport.reliable.message.Message;
import app.core.protocol.transport.reliable.message.MessageQueue;
import app.core.protocol.transport.reliable.message.SendWindow;

import java.util.Vector;

public class RecordReader extends BufferedRecordStream {
  public RecordReader(ChunkHandler handler) {
    super();
    // The queue takes received data messages and yields acks to send; the window holds this side's
    // outgoing data messages until they are acknowledged.
    this.queue = new MessageQueue(handler);
    this.ackWindow = new SendWindow(handler);
  }

  protected int pump() throws ProtocolException {
    // With min 0 neither send loop in fillBuffer runs, so a pump only takes in records and may
    // flush.
    fillBuffer(0);
    return 1;
  }


  protected void fillBuffer(int min) throws ProtocolException {
    while (hasMoreInput()) {
      // A record that fails to parse or to be handled is dropped, and the loop goes on to the next
      // one.
      try {
        byte[] record = nextRecord();

        Object obj = parseMessage(record);

        if (obj instanceof DataMessage) {
          // A data message has been received.
          queue.enqueue((DataMessage) obj);
        } else if (obj instanceof AckMessage) {
          // Acks update the send window; any other object is ignored.
          ackWindow.acknowledge((AckMessage) obj);
        }
      } catch (ProtocolException ex) {
      }
    }

    // bytesToSend counts bytes written in this call across both loops, so acks and data share one
    // budget of min bytes.
    int bytesToSend = 0;
    boolean didSend = true;

    while (bytesToSend < min && didSend) {
      // Acks go out first; this loop stops at min bytes or when the queue returns null.
      AckMessage ack = queue.dequeue();

      if (ack != null) {
        byte[] msgBytes = toWireBytes(ack);
        bytesToSend += msgBytes.length;
        emit(msgBytes);
        flushPending();
      } else {
        didSend = false;
      }
    }

    didSend = true;
    // Holds the ids already written in this call. nextMessage can hand back the same pending id
    // again as it rotates, so a repeat ends the loop instead of sending that message twice.
    Vector sentIds = new Vector();

    while (bytesToSend < min && didSend) {
      Message msg = ackWindow.nextMessage();

      if (msg != null) {
        Integer id = new Integer(msg.getMessageId());

        if (!sentIds.contains(id)) {
          sentIds.addElement(id);
          byte[] msgBytes = toWireBytes(msg);
          bytesToSend += msgBytes.length;
          emit(msgBytes);

          flushPending();
        } else {
          didSend = false;
        }
      } else {
        didSend = false;
      }
    }

    // Flushes only when the queue is ready and the window has no outstanding messages and a ready
    // source.
    if (queue.isReady() && ackWindow.isIdle()) {
      flush(true);
    }
  }

  protected Object parseMessage(byte[] record) throws ProtocolException {
    if (record.length < 1) {
      throw new ProtocolException(stringTable[1]);
    }

    Message msg;

    // A record whose first byte has its high bit set is parsed as a DataMessage, otherwise as an
    // AckMessage; an empty record has already thrown.
    if (Message.hasControlBit(record)) {
      msg = new DataMessage();
      msg.deserialize(record);
    } else {
      msg = new AckMessage();
      msg.deserialize(record);
    }

    return msg;
  }

  protected byte[] toWireBytes(Message message) throws ProtocolException {
    // The control bit matches parseMessage: it is set for data and clear for acks, and any other
    // message type throws.
    if (message instanceof DataMessage) {
      return message.serialize(true);
    } else if (message instanceof AckMessage) {
      return message.serialize(false);
    } else {
      throw new ProtocolException(stringTable[0]);
    }
  }

  private MessageQueue queue;
  private SendWindow ackWindow;

  private static String[] stringTable;


  static {
    // Builds both exception messages at class load, XORing each char with a key that cycles
    // through five values by index.
    String[] strings = new String[2];


    String theString = "".intern();

    char[] chars = theString.toCharArray();

    for (int ncx = 0, ncy = chars.length; ncx < ncy; ncx++) {
      chars[ncx] ^= (char) (ncx % 5) == 0 ? 0x68 : (char)
              (((ncx % 5) == 1 ? 0x3c : (char)
                      (((ncx % 5) == 2 ? 0x27 : (char)
                              (((ncx % 5) == 3 ? 0x2f : 0x32)))))
              );
    }

    strings[0] = (new String(chars)).intern();


    theString = "".intern();

    chars = theString.toCharArray();

    for (int ncx = 0, ncy = chars.length; ncx < ncy; ncx++) {
      chars[ncx] ^= (char) (ncx % 5) == 0 ? 0x68 : (char)
              (((ncx % 5) == 1 ? 0x3c : (char)
                      (((ncx % 5) == 2 ? 0x27 : (char)
                              (((ncx % 5) == 3 ? 0x2f : 0x32)))))
              );
    }

    strings[1] = (new String(chars)).intern();


    stringTable = strings;


  }
}
