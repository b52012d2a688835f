/*
 * Static helper treating a null collection the same as an empty one.
 */
package app.log;

import java.util.Collection;

/** Null-safe collection checks. */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
