package app.util;

/**
 * Raised by the stream and queue utilities when an operation fails
 */
public class StreamException extends ChainedException {
    public StreamException() {
    }

    public StreamException(String message) {
        super(message);
    }

    public StreamException(Throwable t) {
        super(t);
    }
}
