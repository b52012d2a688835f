/*
 * Runs one piece of work at a time, then waits on a state lock until the guard is running again.
 * pause and cancel can end the run state from other threads. lock serializes runAndThen calls,
 * while stateLock guards running and cancelled and is the monitor that waiters are woken on.
 */
package app.media3;

public final class RunGuard {
    public final Object lock;
    public final Object stateLock;
    public boolean running;
    public boolean cancelled;

    public RunGuard() {
        lock = new Object();
        stateLock = new Object();
    }

    public boolean pause() {
        synchronized (stateLock) {
            // Returns true only for a live, uncancelled run, so a second pause, or a pause after
            // cancel, returns false.
            if (running && !cancelled) {
                running = false;
                stateLock.notifyAll();
                return true;
            }

            return false;
        }
    }

    public final boolean isRunning() {
        return this.running && !cancelled;
    }

    // Runs the work, then hands the state lock, the running check and the follow-up to the waiter.
    public void runAndThen(final Runnable work, final Runnable whenContinue) {
        synchronized (lock) {
            synchronized (stateLock) {
                // Once the guard is cancelled, the work is skipped entirely.
                if (cancelled)
                    return;
                running = true;
            }
            try {
                work.run();
            } catch (RuntimeException | Error e) {
                // Clears running before rethrowing, so waiters do not keep seeing a run that ended
                // by exception.
                pause();
                throw e;
            }
            ConditionWaiter.awaitCondition(stateLock, this::isRunning, whenContinue);
        }
    }

    public void cancel() {
        synchronized (stateLock) {
            // Permanent: nothing resets cancelled, so every later runAndThen returns without
            // running its work.
            cancelled = true;
            running = false;
            stateLock.notifyAll();
        }
    }
}
