/*
 * Base for transport messages, with the wire layout: id bytes, then a hash of hashLength() bytes,
 * then the subclass payload. serialize writes this layout and can set a control bit in the last id
 * byte. deserialize reads it back, clears that bit before decoding the id, and hands the remaining
 * bytes to parsePayload. The hash covers the encoded id and the payload; refreshHash stores it
 * before sending and isHashValid checks it after receipt.
 */
package app.core.protocol.transport.reliable.message;

import app.util.ByteUtils;
import app.core.util.hash.Hasher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public abstract class Message {
  public int getMessageId() {
    return messageId;
  }

  public void setMessageId(int messageId) {
    this.messageId = messageId;
  }

  protected int idLength() {
    return Scrambler.idLength;
  }

  protected byte[] encodeId() {
    // Scrambler encodes the id, so the id width comes from Scrambler.idLength.
    return Scrambler.scramble(getMessageId(), this);
  }

  protected int hashLength() {
    return 4;
  }

  public byte[] getHash() {
    return hash;
  }

  protected void setHash(byte[] hash) {
    this.hash = hash;
  }

  public void refreshHash() {
    setHash(computeHash());
  }

  /**
   * A null id or payload is hashed as an empty array, so the hash still covers whichever part
   * exists.
   */
  protected byte[] computeHash() {
    byte[] encodedId = encodeId();
    byte[] payload = payload();

    if (encodedId == null) {
      encodedId = new byte[0];
    }

    if (payload == null) {
      payload = new byte[0];
    }

    Hasher hasher = new Hasher();
    hasher.update(encodedId);
    hasher.update(payload);

    byte[] hashAll = ByteUtils.longToBytes(hasher.value());
    // Keeps only the first hashLength() bytes, 4 here, of the long's byte form; a shorter form is
    // kept whole.
    int length = Math.min(hashLength(), hashAll.length);

    if (length != hashAll.length) {
      byte[] rc = new byte[length];
      System.arraycopy(hashAll, 0, rc, 0, length);
      hashAll = rc;
    }

    return hashAll;
  }

  protected boolean isHashValid() {
    // Compares a hash recomputed from the current id and payload with the stored one, which after
    // deserialize is the token read from the record.
    return ByteUtils.bytesEqual(computeHash(), getHash());
  }

  public void deserialize(byte[] data) throws WireFormatException {
    ByteArrayInputStream bais = new ByteArrayInputStream(data);

    // Each section is length-checked before it is read, and a short record throws
    // WireFormatException. The payload is whatever remains and may be empty.
    if (bais.available() < idLength()) {
      throw new WireFormatException(stringTable[1]);
    }

    byte[] idData = new byte[idLength()];
    bais.read(idData, 0, idData.length);
    // Clears the bit that serialize sets for data messages, so data records and ack records decode
    // to the same id.
    idData[idData.length - 1] &= 0x7f;
    setMessageId(Scrambler.decode(idData));

    if (bais.available() < hashLength()) {
      throw new WireFormatException(stringTable[0]);
    }

    byte[] integrityToken = new byte[hashLength()];
    bais.read(integrityToken, 0, integrityToken.length);
    setHash(integrityToken);

    byte[] payloadBytes = new byte[bais.available()];
    bais.read(payloadBytes, 0, payloadBytes.length);

    parsePayload(payloadBytes);
  }

  /**
   * getHash must be non-null here because its length is read when writing, so refreshHash or
   * setHash has to run first.
   */
  public byte[] serialize(boolean controlBit) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    byte[] idData = encodeId();

    // The flag goes in the top bit of the last id byte, and deserialize masks it out again.
    if (controlBit) {
      idData[idData.length - 1] |= 0x80;
    }

    byte[] integrityToken = getHash();
    byte[] payloadBytes = payload();

    baos.write(idData, 0, idData.length);
    baos.write(integrityToken, 0, integrityToken.length);
    baos.write(payloadBytes, 0, payloadBytes.length);

    return baos.toByteArray();
  }

  /**
   * Tests the top bit of the first record byte; an empty record counts as having no control bit.
   */
  public static boolean hasControlBit(byte[] recordBytes) {
    if (recordBytes.length == 0) {
      return false;
    }

    return (recordBytes[0] & 0x80) != 0;
  }

  protected abstract byte[] payload();

  protected abstract void parsePayload(byte[] payloadBytes) throws WireFormatException;

  private int messageId;
  private byte[] hash;


  private static String[] stringTable;


  static {
    // Builds both exception messages at class load, XORing each char with a key that cycles
    // through five values by index.
    String[] strings = new String[2];


    String theString = "".intern();

    char[] chars = theString.toCharArray();

    for (int ncx = 0, ncy = chars.length; ncx < ncy; ncx++) {
      chars[ncx] ^= (char) (ncx % 5) == 0 ? 0x59 : (char)
              (((ncx % 5) == 1 ? 0x55 : (char)
                      (((ncx % 5) == 2 ? 0x11 : (char)
                              (((ncx % 5) == 3 ? 0x2f : 0x29)))))
              );
    }

    strings[0] = (new String(chars)).intern();


    theString = "".intern();

    chars = theString.toCharArray();

    for (int ncx = 0, ncy = chars.length; ncx < ncy; ncx++) {
      chars[ncx] ^= (char) (ncx % 5) == 0 ? 0x59 : (char)
              (((ncx % 5) == 1 ? 0x55 : (char)
                      (((ncx % 5) == 2 ? 0x11 : (char)
                              (((ncx % 5) == 3 ? 0x2f : 0x29)))))
              );
    }

    strings[1] = (new String(chars)).intern();


    stringTable = strings;


  }
}
