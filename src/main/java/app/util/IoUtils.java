package app.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers shared by the effect catalogue, the movie model and the params.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Closes c, ignoring null and any IOException from close.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
