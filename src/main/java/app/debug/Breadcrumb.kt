package app.debug

import app.log.Logger
import java.util.ArrayDeque

/** The last steps the app went through, kept for crash reports. */
object Breadcrumb {
    private const val MAX = 64
    private val marks = ArrayDeque<String>()

    @JvmStatic
    fun mark(step: String) {
        synchronized(marks) {
            if (marks.size == MAX) marks.removeFirst()
            marks.addLast(step)
        }
        Logger.d("Breadcrumb", step)
    }
}
