/*
 * Defines the analytics calls and routes the app-wide ones through a volatile Session holder. init
 * swaps in an AnalyticsWrapper, start clears the terminated flag before starting it, and stop sets
 * the flag before terminating it. NoOpAnalytics ignores every call, and TERMINATED chooses its
 * delegate from that flag.
 */
package app.analytics2

import android.content.Context
import common.SessionInfoProvider

interface Analytics {
    fun start()

    fun terminate()

    fun setProperty(key: String?, value: String?)

    fun trackEvent(eventName: String?, values: Map<*, *>?, page: Int, delta: Double)

    fun trackPage(pageName: String?)

    open class NoOpAnalytics : Analytics {
        override fun start() {
        }

        override fun terminate() {
        }

        override fun setProperty(key: String?, value: String?) {
        }

        override fun trackEvent(eventName: String?, values: Map<*, *>?, page: Int, delta: Double) {
        }

        override fun trackPage(pageName: String?) {
        }
    }

    /**
     * The app's analytics: init installs the metrics service, start and stop bracket each visible
     * session. Until init, every call goes to NO_OP.
     */
    companion object {
        @JvmField
        val NO_OP: Analytics = NoOpAnalytics()

        @JvmField
        val TERMINATED: Analytics = object : AbstractAnalytics() {
            override fun getDelegate(): Analytics {
                // While the flag is set, that is after stop and until the next start, asking for
                // the delegate throws; otherwise calls go to NO_OP.
                if (Session.terminated) {
                    throw IllegalStateException("Already terminated! onTerminate() was called.")
                } else {
                    return NO_OP
                }
            }
        }

        fun init(context: Context, sessionProvider: SessionInfoProvider?) {
            Session.instance = AnalyticsWrapper(context, sessionProvider)
        }

        fun start() {
            Session.terminated = false
            Session.instance.start()
        }

        fun stop() {
            Session.terminated = true
            Session.instance.terminate()
        }
    }

    private object Session {
        /**
         * Volatile so the instance that init installs on one thread is seen by start and stop on
         * others.
         */
        @Volatile var instance: Analytics = NO_OP
        @Volatile var terminated = false
    }
}
