/*
 * A message carrying one payload; parsePayload() stores the received bytes through setPayload(),
 * and payload() returns that array.
 */
package app.core.protocol.transport.reliable.message;

public class DataMessage extends Message {
  public DataMessage() {
  }

  public void setPayload(byte[] payload) {
    this.payload = payload;
  }

  public byte[] payload() {
    return payload;
  }

  public void parsePayload(byte[] payload) {
    setPayload(payload);
  }

  private byte[] payload;
}
