/*
 * Gives each thread its own lazily created java.util.Random, so threads calling currentRandom
 * never share one instance.
 */
package random

import java.util.Random

internal class ThreadLocalSource : RandomSource() {

    // One Random instance per thread
    private val holder = object : ThreadLocal<Random>() {
        override fun initialValue() = Random()
    }

    override fun currentRandom(): Random = holder.get()
}
