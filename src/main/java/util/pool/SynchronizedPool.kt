package util.pool

/**
 * Simple implementation of [Pool] that synchronizes access for a pooled instance using
 * synchronized.
 */
open class SynchronizedPool<T : Any>(maxSize: Int) : ObjectPool<T>(maxSize) {
    /**
     * Private lock, so outside code synchronizing on the pool cannot block acquire or release.
     */
    private val lock = Any()
    override fun release(instance: T): Boolean {
        synchronized(lock) {
            return super.release(instance)
        }
    }

    override fun acquire(): T? {
        synchronized(lock) {
            return super.acquire()
        }
    }
}
