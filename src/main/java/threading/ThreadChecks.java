/*
 * Both checks compare the calling thread's Looper with the main Looper and throw
 * IllegalStateException on a mismatch.
 */
package threading;

import android.os.Looper;

/** Assertions on the thread the caller runs on. */
public final class ThreadChecks {
    private ThreadChecks() {
    }

    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the main thread, not " + Thread.currentThread().getName());
        }
    }

    public static void assertWorkerThread() {
        // A worker thread with no Looper gets null here, which differs from the main Looper, so
        // the check passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main thread");
        }
    }
}
