package app.exceptions;

/** Reported by ErrorHandler.handleThrowable under its own error code. */
public class UnknownPrepareAudioException extends Exception {
    public UnknownPrepareAudioException(String message) {
        super(message);
    }
}
