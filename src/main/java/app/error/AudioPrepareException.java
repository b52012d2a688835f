package app.error;

/** A production (export) step failed; carries the cause. */
public class AudioPrepareException extends RuntimeException {
    public AudioPrepareException(Throwable cause) {
        super(cause);
    }
}
