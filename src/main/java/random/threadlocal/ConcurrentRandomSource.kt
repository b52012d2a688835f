/*
 * Backs the random source with ThreadLocalRandom, using it for currentRandom and handing from and
 * until straight to it for bounded nextInt.
 */
package random.threadlocal

import random.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

internal class ConcurrentRandomSource : RandomSource() {
    override fun nextInt(from: Int, until: Int): Int = ThreadLocalRandom.current().nextInt(from, until)
    override fun currentRandom(): Random = ThreadLocalRandom.current()
}
