package app.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Supports exceptions that can have a cause
 */
public class ChainedException extends Exception {
    /**
     * Contains the cause of this exception, if any (may be null)
     */
    Throwable cause;

    public ChainedException() {
    }

    public ChainedException(String message) {
        super(message);
    }

    public ChainedException(String message, Throwable t) {
        this(message);
        cause = t;
    }

    public ChainedException(Throwable t) {
        this();
        cause = t;
    }

    public Throwable getCause() {
        return cause;
    }


    /**
     * Prints the stack trace of this exception to the standard error stream.
     */
    public void printStackTrace() {
        super.printStackTrace(System.err);
        if (cause != null) {
            System.err.print("");
            cause.printStackTrace(System.err);
        }
    }

    /**
     * Prints stack trace to provided stream
     */
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if (cause != null) {
            s.print("");
            cause.printStackTrace(s);
        }
    }

    /**
     * Prints stack trace to provided stream
     */
    public void printStackTrace(PrintWriter pw) {
        super.printStackTrace(pw);
        if (cause != null) {
            pw.print("");
            cause.printStackTrace(pw);
        }
    }
}
