package util.pool

import androidx.core.util.Pools.Pool

/**
 * Implementation of [Pool] that has a maximum number of possible pooled instances managing instances via a simple
 * array-based implementation.
 *
 * Makes no guarantees about timeliness or safety of pool access from multiple threads (use [SynchronizedPool]
 * for thread-safe pooling).
 */
abstract class ObjectPool<T : Any>(maxSize: Int) : Pool<T> {
    private val items: Array<Any?>
    private var size = 0

    /**
     * Constructor
     */
    init {
        // maxSize of 0 or less throws IllegalArgumentException.
        require(maxSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls(maxSize)
    }

    override fun release(instance: T): Boolean {
        // An identity scan over pooled slots, O(size); releasing one instance twice throws
        // IllegalStateException.
        check(!isInPool(instance)) { "Already in the pool!" }
        // When the pool is full it returns false and does not keep the instance.
        if (size < items.size) {
            items[size] = instance
            size += 1
            return true
        }
        return false
    }

    override fun acquire(): T? {
        if (size > 0) {
            // LIFO: the last released instance comes out first; its slot is cleared so the pool
            // keeps no reference.
            val item = items[--size] as T?
            items[size] = null
            return item
        }
        return null
    }

    fun isInPool(instance: T): Boolean {
        for (i in 0 until size) {
            if (items[i] === instance) {
                return true
            }
        }
        return false
    }
}
