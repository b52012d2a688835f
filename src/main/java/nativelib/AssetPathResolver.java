package nativelib;

/** Loads the makeup engine's native library (Venus) once, before its JNI classes are used. */
public final class AssetPathResolver {
    private static boolean loaded;

    private AssetPathResolver() {
    }

    public static synchronized void ensureLoaded() {
        if (!loaded) {
            System.loadLibrary("Venus");
            loaded = true;
        }
    }
}
