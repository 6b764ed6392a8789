/*
 * Splits byte arrays into chunks of at most 255 data bytes, each preceded by a one-byte length
 * header, and holds them until takeChunks drains them. appendData cuts the input and makeHeader
 * encodes each header. Chunks from successive appendData calls build up in the shared vector in
 * call order, so takeChunks returns them oldest first.
 */
package app.chunk;

import java.util.Vector;

public class ChunkBuffer implements Chunker {
  public ChunkBuffer() {
  }

  public byte[][] takeChunks() {
    // Sizes the result once, then removes from the front on each pass, so chunks come out in
    // creation order and the queue is left empty.
    byte[][] rc = new byte[chunks.size()][];

    for (int i = 0; i < rc.length; i++) {
      rc[i] = (byte[]) chunks.elementAt(0);
      chunks.removeElementAt(0);
    }

    return rc;
  }

  public void appendData(byte[] data) {
    // Empty input adds no chunk at all, not even a header-only one.
    if (data.length == 0) {
      return;
    }

    byte[] chunk = null;
    int loc = 0;

    while (loc < data.length) {
      // When more than 255 bytes remain, a full 255-byte chunk gets header 0. Exactly 255 bytes or
      // fewer go to the else branch. For example, 600 bytes yield chunks of 255 (header 0), 255
      // (header 0) and 90 (header 90).
      if (data.length - loc > 255) {
        int length = 255;
        byte[] header = makeHeader(0);
        chunk = new byte[header.length + length];
        System.arraycopy(header, 0, chunk, 0, header.length);
        System.arraycopy(data, loc, chunk, header.length, length);
        loc += length;
        chunks.addElement(chunk);
      } else {
        // The last chunk carries its real length, and loc then reaches data.length, which ends the
        // loop.
        int length = data.length - loc;
        byte[] header = makeHeader(length);
        chunk = new byte[header.length + length];
        System.arraycopy(header, 0, chunk, 0, header.length);
        System.arraycopy(data, loc, chunk, header.length, length);
        loc += length;
        chunks.addElement(chunk);
      }
    }
  }

  /**
   * Returns one header byte; a length outside 0 to 255 throws NumberFormatException with a message
   * built from stringTable.
   */
  protected byte[] makeHeader(int length) throws NumberFormatException {
    if (length > 255 || length < 0) {
      throw new NumberFormatException(stringTable[0] + length + stringTable[1] + 255 + stringTable[2]);
    }

    byte header = (byte) length;

    // Lengths 0 to 127 are stored unchanged; above 127 the byte becomes 127 minus the length, a
    // negative value, so 200 gives -73 and 255 gives -128.
    if (length > 127) {
      header = (byte) (127 - length);
    }

    byte[] rc = new byte[1];
    rc[0] = header;
    return rc;
  }

  /**
   * Pending chunks in creation order, each a header byte followed by its data.
   */
  private Vector chunks = new Vector();

  private static String[] stringTable;


  static {
    // Builds the three exception-message pieces at class load, XORing each char with a key that
    // cycles through five values by index.
    String[] strings = new String[3];


    String theString = "".intern();

    char[] chars = theString.toCharArray();

    for (int ncx = 0, ncy = chars.length; ncx < ncy; ncx++) {
      chars[ncx] ^= (char) (ncx % 5) == 0 ? 0x75 : (char)
              (((ncx % 5) == 1 ? 0x49 : (char)
                      (((ncx % 5) == 2 ? 0x23 : (char)
                              (((ncx % 5) == 3 ? 0x3d : 0x33)))))
              );
    }

    strings[0] = (new String(chars)).intern();


    theString = "".intern();

    chars = theString.toCharArray();

    for (int ncx = 0, ncy = chars.length; ncx < ncy; ncx++) {
      chars[ncx] ^= (char) (ncx % 5) == 0 ? 0x75 : (char)
              (((ncx % 5) == 1 ? 0x49 : (char)
                      (((ncx % 5) == 2 ? 0x23 : (char)
                              (((ncx % 5) == 3 ? 0x3d : 0x33)))))
              );
    }

    strings[1] = (new String(chars)).intern();


    theString = "".intern();

    chars = theString.toCharArray();

    for (int ncx = 0, ncy = chars.length; ncx < ncy; ncx++) {
      chars[ncx] ^= (char) (ncx % 5) == 0 ? 0x75 : (char)
              (((ncx % 5) == 1 ? 0x49 : (char)
                      (((ncx % 5) == 2 ? 0x23 : (char)
                              (((ncx % 5) == 3 ? 0x3d : 0x33)))))
              );
    }

    strings[2] = (new String(chars)).intern();


    stringTable = strings;


  }
}
