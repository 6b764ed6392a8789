package app.core.protocol.transport;

/**
 * Raised when the transport receives or produces data that breaks its protocol.
 */
public class ProtocolException extends app.core.channel.chunk.ProtocolException {
  /**
   * Transport errors can be caught as channel ProtocolExceptions.
   */
  public ProtocolException(String message) {
    super(message);
  }
}
