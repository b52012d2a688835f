/*
 * Holds process-wide state: the application context, the debuggable flag and a handler on the main
 * looper. init must run before getContext, and so before channel creation or native loading, since
 * both read the context. The main-thread helpers run work inline when no main looper exists, as in
 * plain JVM tests. Channel creation is serialized on one lock and turns every failure into a null
 * result.
 */
package com.pf.common;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pf.common.app.ActivitiesManager;
import com.pf.common.app.NotificationChannelType;
import app.log.Logger;

import java.util.List;

/**
 * Root entry class of the PF Commons library.
 */
public final class PfCommons
{
    /**
     * Serializes createNotificationChannel, so two threads cannot interleave the lookup of an
     * existing channel with the creation of a new one.
     */
    private static final Object lock = new Object();
    private static final Handler mainHandler;
    /**
     * False only when the main looper could not be wrapped; isOnMainThread then reports true on
     * every thread.
     */
    public static final boolean mainLooperAvailable;
    /**
     * Volatile, so a context set by init on one thread is seen by other threads without locking.
     */
    private static volatile Context appContext;
    private static volatile boolean debuggable;

    static
    {
        Handler handler;
        try
        {
            handler = new Handler(Looper.getMainLooper());
        }
        catch (RuntimeException e)
        {
            // Without a mocked Looper (e.g. in unit tests) the message contains "not mocked".
            if (e.getMessage().contains("not mocked"))
            {
                handler = null;
            }
            else
            {
                // Any other runtime failure is rethrown and fails class initialization.
                throw e;

            }
        }
        mainHandler = handler;

        mainLooperAvailable = mainHandler != null;
    }

    @TargetApi(26)
    public static NotificationChannel createNotificationChannel(String id, String name, int importance)
    {
        return createNotificationChannel(id, name, importance, null);
    }

    @TargetApi(26)
    public static NotificationChannel createNotificationChannel(String id, String name, int importance, long[] vibratePattern)
    {
        synchronized (lock)
        {
            try
            {
                if (getContext().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O)
                {
                    return null;
                }
                NotificationManager notificationManager = getContext().getSystemService(NotificationManager.class);
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(id);
                if (notificationChannel != null)
                {
                    if (!TextUtils.isEmpty(name) && !name.equals(notificationChannel.getName()))
                    {
                        notificationChannel.setName(name);
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                    return notificationChannel;
                }

                notificationChannel = new NotificationChannel(id, name, importance);

                // A pattern turns vibration on; without one, vibration settings are left
                // untouched.
                if (vibratePattern != null)
                {
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(vibratePattern);
                }
                notificationManager.createNotificationChannel(notificationChannel);
                return notificationChannel;
            }
            catch (Throwable t)
            {
                Logger.debug("PfCommons", "" + t);
                return null;
            }
        }
    }

    @TargetApi(26)
    public static NotificationChannel createDefaultNotificationChannel()
    {
        return createNotificationChannel(NotificationChannelType.DEFAULT.name, getContext().getString(NotificationChannelType.DEFAULT.importance), NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static Context getContext()
    {
        if (appContext == null)
            throw new IllegalStateException("PfCommon.init() must be called first.");
        return appContext;
    }

    /**
     * Each call replaces the context, the debug flag and the library list. A null context throws
     * at getApplicationContext, before any state changes. NativeEngine reads the list once, on
     * first use, so a later call does not change which libraries it loads.
     */
    public static void init(Context context, List<String> loadedLibraries)
    {
        long begin = System.currentTimeMillis();
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null)
        {
            appContext = applicationContext;
        }
        else
        {
            Logger.error("PfCommons", "What the hell!!! Context.getApplicationContext() returned null.");
            appContext = context;
        }
        // True when the application flags have FLAG_DEBUGGABLE set.
        debuggable = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        NativeLibLoader.setLoadedLibraries(loadedLibraries);

        // Activity tracking is registered only when the caller passes the Application itself; any
        // other context skips it, even though appContext was still resolved.
        if (context instanceof Application)
        {
            ActivitiesManager.register((Application) context);
        }
    }

    public static boolean isInitialized()
    {
        return appContext != null;
    }

    public static boolean isDebuggable()
    {
        return debuggable;
    }

    public static boolean isOnMainThread()
    {
        return !mainLooperAvailable || (Thread.currentThread() == Looper.getMainLooper().getThread());
    }

    /**
     * Queues the runnable on the main looper and returns the handler's result; this requires
     * mainLooperAvailable.
     */
    public static boolean post(Runnable runnable)
    {
        return mainHandler.post(runnable);
    }

    /**
     * Runs the work immediately when already on the main thread; otherwise it queues the work and
     * returns before it runs.
     */
    public static void runOnMainThread(Runnable runnable)
    {
        if (isOnMainThread())
        {
            runnable.run();
        }
        else
        {
            post(runnable);
        }
    }
}
