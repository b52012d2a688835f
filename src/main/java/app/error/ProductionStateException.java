package app.error;

/** A production (export) step failed; carries the cause. */
public class ProductionStateException extends RuntimeException {
    public ProductionStateException(Throwable cause) {
        super(cause);
    }
}
