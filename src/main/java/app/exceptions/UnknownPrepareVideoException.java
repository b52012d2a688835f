package app.exceptions;

/** Reported by ErrorHandler.handleThrowable under its own error code. */
public class UnknownPrepareVideoException extends Exception {
    public UnknownPrepareVideoException(String message) {
        super(message);
    }
}
