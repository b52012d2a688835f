package app.error;

/** A production (export) step failed; carries the cause. */
public class ProductionException extends RuntimeException {
    public ProductionException(Throwable cause) {
        super(cause);
    }
}
