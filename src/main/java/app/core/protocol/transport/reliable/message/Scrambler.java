package app.core.protocol.transport.reliable.message;

/**
 * The message id encoding. Ids have 7 bits (0..127) and wrap; an id takes idLength bytes,
 * and bit 7 of its last byte is left to the control bit.
 * <p>
 * An instance hands out the ids of new messages in turn.
 */
public class Scrambler {
  public static final int idLength = 1;

  public Scrambler() {
  }

  /**
   * Encodes an id into a new array.
   */
  public static byte[] scramble(int id, Message message) {
    byte[] rc = new byte[idLength];
    // Keeps the low 7 bits, so bit 7 stays clear for the control bit; id 130 is encoded as 2.
    rc[0] = (byte) (id & 0x7f);
    return rc;
  }

  /**
   * Decodes an id encoded by scramble().
   */
  public static int decode(byte[] data) {
    return data[0] & 0x7f;
  }

  /**
   * Says if other lies no more than window ids behind id, counting the wrap.
   */
  public static boolean isInWindow(int id, int other, int window) {
    // The mask folds a negative difference into range: id 2 and other 120 give 10.
    return ((id - other) & 0x7f) <= window;
  }

  /**
   * The id that the next new message takes.
   */
  public int nextId() {
    return nextId;
  }

  public void advance() {
    // 127 wraps to 0.
    nextId = (nextId + 1) & 0x7f;
  }

  private int nextId;
}
