/*
 * Runs the app's process-wide startup in a fixed order: Flutter application init, the app context
 * holder, analytics, push registration, then the analytics id store and the log printer. Each step
 * is bracketed by an uptimeMillis start time that is passed to StartupMetrics.putElapsed under its
 * own key, and most steps also run inside a Tracer span. All of them are nested in one outer
 * "onCreate" span, which closes just before the application-create metrics are reported.
 */
package com.renvivel.ycvbeauty

import android.os.SystemClock
import app.analytics2.Analytics
import app.analytics2.AnalyticsIdHolder
import app.log.CrashlyticsLogger
import app.log.Logger
import app.notification.PushListener
import app.plugins.StartupMetrics
import io.flutter.app.FlutterApplication
import app.prefs.Prefs
import app.context.AppContextHolder
import app.debug.Breadcrumb
import app.trace.Tracer

class Globals: FlutterApplication() {
    /**
     * Persists the id handed over by AnalyticsIdHolder and returns it later, keyed by "AM_UMA_ID".
     */
    class UmaIdStore : AnalyticsIdHolder.IdListener {
        override fun set(id: String) {
            // Both methods read the context from AppContextHolder, so they depend on
            // AppContextHolder.init having run; onCreate installs this store only after that init.
            Prefs.put(AppContextHolder.getAppContext(), "AM_UMA_ID", id)
        }

        override fun get(): String {
            return Prefs.getKey(AppContextHolder.getAppContext(), "AM_UMA_ID")
        }

    }

    companion object {
        val INSTANCE: Globals = Globals()

    }

    override fun onCreate() {
        StartupMetrics.markApplicationCreate()
        // The start time is taken before super.onCreate, so "flutter_application_init_ms" covers
        // only the Flutter application setup, while markApplicationCreate comes first.
        val superOnCreateStartedAtMs = SystemClock.uptimeMillis()
        super.onCreate()
        StartupMetrics.putElapsed("flutter_application_init_ms", superOnCreateStartedAtMs)

        val globalsTracer = Tracer.start("Globals", "onCreate")

        val pfCommonsInitStartedAtMs = SystemClock.uptimeMillis()
        val pfCommonsTracer = Tracer.start("Globals", "PfCommons.init")
        // The context holder is initialised before analytics, push and the id store, because later
        // steps such as UmaIdStore and the isInitialized check read from it.
        AppContextHolder.init(this, emptyList())
        pfCommonsTracer.close()
        StartupMetrics.putElapsed("pf_commons_init_ms", pfCommonsInitStartedAtMs)
        val umaInitStartedAtMs = SystemClock.uptimeMillis()

        val umaTracer = Tracer.start("Globals", " - init - UMA.init(context, UMA.URL_DEFAULT, APP_KEY, null)")
        Analytics.init(applicationContext, null)
        umaTracer.close()
        StartupMetrics.putElapsed("uma_init_ms", umaInitStartedAtMs)

        val pushRegisterStartedAtMs = SystemClock.uptimeMillis()
        val pushListenerTracer = Tracer.start("Globals", "PushListener.preparePushRegister")
        val pushListener = PushListener.Companion
        pushListener.register(applicationContext)
        pushListenerTracer.close()
        StartupMetrics.putElapsed("push_register_ms", pushRegisterStartedAtMs)


        // The id listener is attached after Analytics.init, so ids handed over from then on are
        // written to preferences.
        AnalyticsIdHolder.setIdListener(UmaIdStore())

        Breadcrumb.mark("setAccountManagerStore")

        // The Crashlytics printer and level 3 are installed only when the context holder reports
        // it is initialised; otherwise Logger keeps whatever printer and level it already had.
        if (AppContextHolder.isInitialized()) {
            Logger.setPrinter(CrashlyticsLogger)
            Logger.setLevel(3)
            Breadcrumb.mark("Log.setDefaultPrinter()")
            Logger.d("Globals", "set DefaultPrinter to CRASHLYTICS")
        }
        // The outer span closes after every inner span has closed, so the step spans nest inside
        // it.
        globalsTracer.close()
        StartupMetrics.reportApplicationCreate()
        Logger.d(
            "Globals",
            "Globals onCreate Done"
        )
    }
}
