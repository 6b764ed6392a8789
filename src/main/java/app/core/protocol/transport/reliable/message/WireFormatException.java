package app.core.protocol.transport.reliable.message;

import app.core.protocol.transport.ProtocolException;

/**
 * Raised when a message's bytes do not follow the wire format.
 */
public class WireFormatException extends ProtocolException {
  /**
   * Catching the transport ProtocolException also catches this.
   */
  public WireFormatException(String message) {
    super(message);
  }
}
