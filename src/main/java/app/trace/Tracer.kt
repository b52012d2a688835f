package app.trace

import android.os.SystemClock
import app.log.Logger
import java.io.Closeable

/** Times a named step; closing the handle logs how long it took. */
class Tracer private constructor(private val tag: String, private val name: String) : Closeable {
    private val startedAt = SystemClock.uptimeMillis()

    override fun close() {
        Logger.d(tag, "$name took ${SystemClock.uptimeMillis() - startedAt} ms")
    }

    companion object {
        @JvmStatic
        fun start(tag: String, name: String): Tracer = Tracer(tag, name)
    }
}
