/*
 * Each method except refreshLocale forwards straight to PfCommons. getContext, get,
 * getApplicationContext and getAppContext all return the same context, and runOnMainThread and
 * runOnUiThread make the same call. refreshLocale is the only method with logic of its own.
 */
package app.context;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.pf.common.PfCommons;

import java.util.List;
import java.util.Locale;

/**
 * The application context and main-thread helpers, held by PfCommons.
 */
public final class AppContextHolder {
    private AppContextHolder() {
    }

    public static void init(Context context, List<String> loadedLibraries) {
        PfCommons.init(context, loadedLibraries);
    }

    public static boolean isInitialized() {
        return PfCommons.isInitialized();
    }

    public static Context getContext() {
        return PfCommons.getContext();
    }

    public static Context get() {
        return PfCommons.getContext();
    }

    public static Context getApplicationContext() {
        return PfCommons.getContext();
    }

    public static Context getAppContext() {
        return PfCommons.getContext();
    }

    public static boolean isDebuggable() {
        return PfCommons.isDebuggable();
    }

    public static boolean post(Runnable runnable) {
        // Passes back PfCommons' boolean unchanged.
        return PfCommons.post(runnable);
    }

    public static void runOnMainThread(Runnable runnable) {
        PfCommons.runOnMainThread(runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        PfCommons.runOnMainThread(runnable);
    }

    /**
     * Applies the system's current locale to the application's resources and returns it.
     */
    public static Locale refreshLocale() {
        // Takes the first of the system's locales, not the app's own, as the one to apply.
        Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        Resources resources = getContext().getResources();
        // A copy, so the resources' current configuration stays unchanged until
        // updateConfiguration applies it with the display metrics.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return locale;
    }
}
