/*
 * Blocks the calling thread until isReady returns true, polling at a fixed interval. It gives up
 * with an exception on cancellation, timeout or thread interrupt. The clock and the park function
 * are constructor parameters, so a test can pass its own.
 */
package app.layer2

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.LockSupport

internal class VenusReadyWaiter(
    private val timeoutNanos: Long = TimeUnit.SECONDS.toNanos(30L),
    private val pollIntervalNanos: Long = TimeUnit.MILLISECONDS.toNanos(25L),
    private val nanoTime: () -> Long = NanoTimeSource,
    private val parkNanos: (Long) -> Unit = ParkNanosFunction,
) : ReadyWaiter {
    /**
     * Rejects a zero or negative timeout or interval with IllegalArgumentException.
     */
    init {
        require(timeoutNanos > 0L) { "Venus ready timeout must be positive." }
        require(pollIntervalNanos > 0L) { "Venus ready poll interval must be positive." }
    }

    override fun awaitReady(
        ownerId: String,
        isReady: () -> Boolean,
        isCancelled: () -> Boolean,
    ) {
        // The deadline is fixed once, and the remaining time is taken as a difference of nanoTime
        // readings, as System.nanoTime requires.
        val deadline = nanoTime() + timeoutNanos
        while (true) {
            // Cancellation is checked before readiness, so a cancelled wait throws even when the
            // models are already ready.
            if (isCancelled()) {
                throw CancellationException("Venus initialization was cancelled for $ownerId.")
            }
            if (isReady()) return
            val remainingNanos = deadline - nanoTime()
            if (remainingNanos <= 0L) {
                throw TimeoutException("Venus models were not ready before timeout for $ownerId.")
            }
            // Sleeps at most the remaining time: with 10 ms left it parks 10 ms, not 25.
            parkNanos(minOf(pollIntervalNanos, remainingNanos))
            // parkNanos can return early on interrupt, and Thread.interrupted clears the flag, so
            // it is set again before throwing and callers still see it.
            if (Thread.interrupted()) {
                Thread.currentThread().interrupt()
                throw InterruptedException("Venus initialization was interrupted for $ownerId.")
            }
        }
    }
}

private object NanoTimeSource : () -> Long {
    override fun invoke(): Long = System.nanoTime()
}

private object ParkNanosFunction : (Long) -> Unit {
    override fun invoke(nanos: Long) {
        LockSupport.parkNanos(nanos)
    }
}
