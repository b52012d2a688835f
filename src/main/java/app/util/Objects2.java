package app.util;

/**
 * Null checks that hand the checked value back.
 */
public final class Objects2 {

    private Objects2() {
    }

    public static <T> T requireNonNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }
}
