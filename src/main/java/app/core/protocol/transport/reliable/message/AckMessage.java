/*
 * Acknowledgement carrying one flag, positive or negative, sent as a single payload byte of 1 or 0
 * inside Message's id and hash framing.
 */
package app.core.protocol.transport.reliable.message;

public class AckMessage extends Message {
  public AckMessage() {
  }

  public boolean isPositive() {
    return positive;
  }

  public void setPositive(boolean positive) {
    this.positive = positive;
  }

  public byte[] encodePayload() {
    byte[] payload = new byte[1];

    // Encodes positive as 1 and negative as 0, building a new array on each call.
    payload[0] = isPositive() ? (byte) 1 : (byte) 0;

    return payload;
  }

  public byte[] payload() {
    return encodePayload();
  }

  /**
   * Accepts only a one-byte payload holding 0 or 1. Any other length or value throws
   * WireFormatException and leaves positive unchanged.
   */
  public void parsePayload(byte[] payload) throws WireFormatException {
    if (payload.length != 1) {
      throw new WireFormatException(stringTable[0]);
    }

    if (payload[0] == 0) {
      this.setPositive(false);
    } else if (payload[0] == 1) {
      this.setPositive(true);
    } else {
      throw new WireFormatException(stringTable[1]);
    }
  }

  /**
   * False until set, so a new AckMessage is negative.
   */
  private boolean positive;

  private static String[] stringTable;


  static {
    // Builds both WireFormatException messages at class load, XORing each char with a key that
    // cycles through five values by index.
    String[] strings = new String[2];


    String theString = "".intern();

    char[] chars = theString.toCharArray();

    for (int ncx = 0, ncy = chars.length; ncx < ncy; ncx++) {
      chars[ncx] ^= (char) (ncx % 5) == 0 ? 0x27 : (char)
              (((ncx % 5) == 1 ? 0x05 : (char)
                      (((ncx % 5) == 2 ? 0x53 : (char)
                              (((ncx % 5) == 3 ? 0x7b : 0x6d)))))
              );
    }

    strings[0] = (new String(chars)).intern();


    theString = "".intern();

    chars = theString.toCharArray();

    for (int ncx = 0, ncy = chars.length; ncx < ncy; ncx++) {
      chars[ncx] ^= (char) (ncx % 5) == 0 ? 0x27 : (char)
              (((ncx % 5) == 1 ? 0x05 : (char)
                      (((ncx % 5) == 2 ? 0x53 : (char)
                              (((ncx % 5) == 3 ? 0x7b : 0x6d)))))
              );
    }

    strings[1] = (new String(chars)).intern();


    stringTable = strings;


  }
}
