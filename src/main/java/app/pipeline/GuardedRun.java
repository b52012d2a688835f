package app.pipeline;

import java.util.function.BooleanSupplier;

/**
 * PlaybackController's guarded callbacks: under the lock, the action runs only when the
 * condition holds.
 */
final class GuardedRun {

    private GuardedRun() {
    }

    static void runSynchronized(Object lock, BooleanSupplier condition, Runnable action) {
        synchronized (lock) {
            if (condition.getAsBoolean()) {
                action.run();
            }
        }
    }
}
