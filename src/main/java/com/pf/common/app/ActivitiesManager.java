/*
 * Keeps a weak reference to the activity most recently created or resumed, fed by lifecycle
 * callbacks that register installs only once, and clears it when that activity is destroyed.
 */
package com.pf.common.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/** Tracks the activity in front. */
public final class ActivitiesManager {
    /**
     * Weak so a tracked activity can still be garbage-collected; volatile so writes from the
     * callbacks are seen by getCurrentActivity on other threads.
     */
    private static volatile WeakReference<Activity> current = new WeakReference<>(null);
    private static boolean registered;

    private ActivitiesManager() {
    }

    public static synchronized void register(Application application) {
        if (registered) return;
        registered = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { current = new WeakReference<>(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { current = new WeakReference<>(activity); }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) {
                // Clears only when the destroyed activity is the tracked one, so destroying an
                // older activity keeps the newer one tracked.
                if (current.get() == activity) current = new WeakReference<>(null);
            }
        });
    }

    public static Activity getCurrentActivity() {
        return current.get();
    }
}
