/*
 * propagate rethrows unchecked throwables as they are and wraps checked ones, throwing on every
 * path. Its return type only lets callers write "throw propagate(t)". wrap returns instead of
 * throwing.
 */
package common;

/** Turns any throwable into an unchecked one for rethrowing. */
public final class Errors {
    private Errors() {
    }

    public static RuntimeException propagate(Throwable t) {
        if (t instanceof RuntimeException) throw (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        throw new RuntimeException(t);
    }

    public static RuntimeException wrap(Throwable t) {
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }
}
