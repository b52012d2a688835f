package app.exceptions;

/** Reported by ErrorHandler.handleThrowable under its own error code. */
public class EncoderException extends Exception {
    public EncoderException(String message) {
        super(message);
    }
}
