package nativelib;

/** Loads the makeup engine's native library (Venus) once, before its JNI classes are used. */
public final class VenusLibrary {
    private static boolean loaded;

    private VenusLibrary() {
    }

    public static synchronized void ensureLoaded() {
        if (!loaded) {
            System.loadLibrary("Venus");
            loaded = true;
        }
    }
}
