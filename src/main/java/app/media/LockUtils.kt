/*
 * Runs a block while holding every lock in a list, taking them in list order with a tryLock
 * timeout per lock. A timeout, an interrupt or an exception from the block yields null, which
 * looks the same as null returned by work itself. The locks taken are unlocked before returning.
 */
package app.media

import app.collections.flatten
import app.log.Logger
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/** 多锁 + 超时 tryLock，在持有所有锁时执行 work；任一锁超时则返回 null */
object LockUtils {

    /**
     * 多锁 + tryLock，在锁内执行 work
     * @param locks 要获取的锁列表（顺序会影响死锁，建议调用方按约定顺序传）
     * @param timeoutMs 每把锁 tryLock 超时
     * @param work 在持有所有锁时执行的逻辑，返回值由 withLocks 返回
     * @return work 的返回值，或任一锁超时、发生异常时返回 null
     */
    fun <T> withLocks(
        locks: List<ReentrantLock>,
        timeoutMs: Long = 300,
        tag: String = "LockUtils",
        work: () -> T?
    ): T? {
        // With no locks the block runs directly, outside the try, so its exceptions reach the
        // caller.
        if (locks.isEmpty()) return work()
        val acquired = mutableListOf<ReentrantLock>()
        try {
            for (lock in locks) {
                // The timeout applies to each lock separately, so three locks at the default 300
                // ms can wait up to 900 ms in total.
                if (!lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                    acquired.flatten().forEach { lock ->
                        try {
                            lock.unlock()
                        } catch (e: Exception) {
                            Logger.error(
                                tag,
                                "unlock exception: $e",
                                e
                            )
                        }
                    }
                    // Cleared so that the finally block finds nothing to unlock a second time.
                    acquired.clear()
                    return null
                }
                acquired.add(lock)
            }
            return work()
        } catch (e: Exception) {
            Logger.error(tag, "withLocks exception: $e", e)
            return null
        } finally {
            acquired.flatten().forEach { lock ->
                try {
                    lock.unlock()
                } catch (e: Exception) {
                    Logger.error(tag, "unlock exception: $e", e)
                }
            }
        }
    }
}
