/*
 * Stores the dependency library names handed over at init and loads libraries by name. Any load
 * failure becomes a logged false return instead of a thrown error.
 */
package com.pf.common;

import app.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NativeLibLoader
{
    private static List<String> loadedLibraries;

    static List<String> getLoadedLibraries()
    {
        return loadedLibraries;
    }

    static void setLoadedLibraries(List<String> loadedLibraries)
    {
        // The list is copied into an unmodifiable list, so later edits to the caller's list have
        // no effect; a null argument throws here.
        NativeLibLoader.loadedLibraries = Collections.unmodifiableList(new ArrayList<>(loadedLibraries));
    }

    public static boolean loadLibrary(String lib)
    {
        try
        {
            Logger.debug("PfCommonsJni", "Load lib: " + lib);
            // loadLibrary reads the context, so it throws before init, and that throw is caught
            // below like any other failure.
            c.d.a.c_2.a(PfCommons.getContext(), lib);
            return true;
        }
        catch (Throwable t)
        {
            Logger.error("PfCommonsJni", "Could not load lib: " + lib);
        }
        return false;
    }
}
