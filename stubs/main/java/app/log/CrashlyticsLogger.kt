// Stand-in for the crash-reporting SDK's log printer: keeps the latest lines in memory as a crash
// report would carry them, and prints them to the Android log.
package app.log

import android.util.Log
import java.util.ArrayDeque

object CrashlyticsLogger : app.analytics2.Logger {
    private const val MAX_LINES = 200
    private val lines = ArrayDeque<String>()

    override fun wtf(tag: String?, msg: String?, cause: Throwable?): Int {
        record("$tag: $msg ${cause ?: ""}")
        return Log.wtf(tag, msg, cause)
    }

    override fun println(priority: Int, tag: String?, msg: String?): Int {
        record("$priority/$tag: $msg")
        return Log.println(priority, tag ?: "", msg ?: "")
    }

    private fun record(line: String) = synchronized(lines) {
        if (lines.size == MAX_LINES) lines.removeFirst()
        lines.addLast(line)
    }

    fun recentLines(): List<String> = synchronized(lines) { lines.toList() }
}
