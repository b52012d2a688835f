package threadpool.fragment

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Threads named "<name>-<n>", so each pool's workers can be told apart. */
object NamedThreadFactory {
    @JvmStatic
    fun create(name: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { runnable -> Thread(runnable, "$name-${count.incrementAndGet()}") }
    }
}
