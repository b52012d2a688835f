/*
 * Collects named startup durations in milliseconds and sends them once, on a trace named
 * "android_app_start_breakdown". markApplicationCreate and markActivityCreate store timestamps
 * that the matching report methods subtract from the current uptime. Each mark must run before its
 * report, or the stored value is the raw uptime. Values added after reportStartupMetrics has run
 * are kept but never sent.
 */
package app.plugins

import W7.e_2
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

object StartupMetrics {
    /**
     * Base for the process_to_* metrics; SystemClock.uptimeMillis uses the same clock, so the
     * differences are meaningful.
     */
    private val processStartTime = Process.getStartUptimeMillis()
    private val metrics = ConcurrentHashMap<String, Long>()
    private val reported = AtomicBoolean(false)

    private var applicationCreateTime = 0L
    private var activityCreateTime = 0L

    fun markApplicationCreate() {
        applicationCreateTime = SystemClock.uptimeMillis()
        putMetric("process_to_application_ms", applicationCreateTime - processStartTime)
    }

    fun reportApplicationCreate() {
        putElapsed("application_on_create_ms", applicationCreateTime)
    }

    fun markActivityCreate() {
        activityCreateTime = SystemClock.uptimeMillis()
    }

    fun reportActivityCreate() {
        putElapsed("activity_on_create_ms", activityCreateTime)
    }

    fun reportActivityResume() {
        putMetric("process_to_activity_resume_ms", SystemClock.uptimeMillis() - processStartTime)
    }

    fun putMetric(name: String, value: Long) {
        // A reused name overwrites the earlier value. Negative results are clamped to 0, e.g.
        // since 5000 at uptime 4990 stores 0.
        metrics[name] = value.coerceAtLeast(0L)
    }

    fun putElapsed(name: String, since: Long) {
        putMetric(name, SystemClock.uptimeMillis() - since)
    }

    fun reportStartupMetrics() {
        // Only the first caller, on any thread, gets past this check; later calls return at once.
        if (!reported.compareAndSet(false, true)) return

        try {
            val trace = e_2.c().f("android_app_start_breakdown")
            trace.start()
            metrics.forEach { (metricName, metricValue) ->
                trace.putMetric(metricName, metricValue)
            }
            trace.stop()
        } catch (throwable: Throwable) {
            Log.w("StartupMetrics", "Unable to report startup metrics", throwable)
        }
    }
}
