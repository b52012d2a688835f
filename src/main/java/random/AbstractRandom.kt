package random

import platform.RandomFactory
import java.io.Serializable

abstract class AbstractRandom {
    /**
     * Returns a [Double] built from 26 and 27 random bits.
     */
    open fun nextDouble(): Double = FaceConfig.combine(nextBits(26), nextBits(27))

    /**
     * Returns 32 random bits as an [Int].
     */
    open fun nextInt(): Int = nextBits(32)

    /**
     * Returns a random [Int] from 0 (inclusive) to [until] (exclusive).
     */
    open fun nextInt(until: Int): Int = nextInt(0, until)

    /**
     * Returns a random [Int] from [from] (inclusive) to [until] (exclusive).
     *
     * Ranges whose size is a power of two take the bits directly, other ranges use rejection sampling.
     * When the size of the range does not fit in an [Int], values are drawn until one falls inside it.
     */
    open fun nextInt(from: Int, until: Int): Int {
        checkRange(from, until)

        val n = until - from

        // n is negative when until - from overflows Int. Int.MIN_VALUE is a span of exactly 2^31
        // and passes the power-of-two test.
        if (n > 0 || n == Int.MIN_VALUE) {
            if (n and -n == n) {  // n is a power of 2
                return (from + nextBits(log2(n)))
            }
            while (true) {
                // Dropping the sign bit gives a non-negative 31-bit value.
                val bits = nextInt().ushr(1)
                val value = bits % n
                // This sum overflows to negative only for bits in the last partial block of n.
                // Those bits are rejected so every remainder is equally likely. Example: n = 3
                // rejects only the topmost value 2^31-1.
                if (bits - value + (n - 1) >= 0) {
                    return from + value
                }
            }
        } else {
            // The span exceeds Int, so full 32-bit draws repeat until one lands in [from, until).
            while (true) {
                val nextInt = nextInt()
                if (from <= nextInt && nextInt < until) {
                    return nextInt
                }
            }
        }
    }

    /**
     * Returns [bitCount] random bits.
     */
    abstract fun nextBits(bitCount: Int): Int

    companion object Default : AbstractRandom(), Serializable {
        private val defaultRandom: AbstractRandom = RandomFactory.instance.create()
        override fun nextBits(bitCount: Int): Int = defaultRandom.nextBits(bitCount)
        override fun nextInt(): Int = defaultRandom.nextInt()
        override fun nextInt(until: Int): Int = defaultRandom.nextInt(until)
        override fun nextInt(from: Int, until: Int): Int = defaultRandom.nextInt(from, until)
        override fun nextDouble(): Double = defaultRandom.nextDouble()

        /**
         * Default is serialized as a marker that resolves back to Default. Deserializing therefore
         * never yields a second instance.
         */
        private fun writeReplace(): Any = SerializedDefault
        private object SerializedDefault : Serializable {
            @Suppress("unused") private const val serialVersionUID: Long = 0L
            private fun readResolve(): Any = Default
        }
    }
}
