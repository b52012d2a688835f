package app.exceptions;

import java.util.Locale;

/**
 * A GL call that left an error code: the operation and the glGetError value.
 */
public class GlException extends RuntimeException {

    public final int error;

    public GlException(String op, int error) {
        super(String.format(Locale.US, "%s: glError 0x%x", op, error));
        this.error = error;
    }
}
