package util;

import java.io.File;

public final class Objects2 {
    private Objects2() {
    }

    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }
        return obj;
    }

    /** Clears a plain file standing where the directory should be, so that mkdirs can make it. */
    public static void prepareDirectory(File dir) {
        if (dir.exists() && !dir.isDirectory()) {
            dir.delete();
        }
    }
}
