package app.exceptions;

/** Reported by ErrorHandler.handleThrowable under its own error code. */
public class DecoderIllegalStateException extends Exception {
    public DecoderIllegalStateException(String message) {
        super(message);
    }
}
