package app.core.channel.chunk;

import app.util.ChainedException;

/**
 * Raised when a channel receives or produces data that breaks its protocol
 */
public class ProtocolException extends ChainedException {
    public ProtocolException(String message) {
        super(message);
    }

    /**
     * Passes t on as the cause.
     */
    public ProtocolException(String message, Throwable t) {
        super(message, t);
    }
}
