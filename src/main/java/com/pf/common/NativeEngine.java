/*
 * Loads the native engine once per process: the library names stored by PfCommons.init are loaded
 * in list order, then the engine's main library. Only that last load decides isLoaded, and the
 * result is never recomputed.
 */
package com.pf.common;

import java.util.List;

public final class NativeEngine
{
    /**
     * The holder class runs the constructor on the first isLoaded call, exactly once, under the
     * JVM's class-initialization locking.
     */
    private static class InstanceHolder
    {
        private static final NativeEngine INSTANCE = new NativeEngine();
    }

    private final boolean loaded;

    public static void ensureLoaded()
    {
        if (!isLoaded())
        {
            throw new UnsatisfiedLinkError("Could not load the native engine libraries.");
        }
    }

    public static boolean isLoaded()
    {
        return InstanceHolder.INSTANCE.loaded;
    }

    private NativeEngine()
    {
        // PfCommons.init must have stored the list first; until then this list is null.
        List<String> dependencies = NativeLibLoader.getLoadedLibraries();
        for (String lib : dependencies)
        {
            NativeLibLoader.loadLibrary(lib);
        }
        // Dependency results are ignored, so a failed dependency shows up only if the main library
        // then fails to link.
        this.loaded = NativeLibLoader.loadLibrary("perfect");
    }
}
