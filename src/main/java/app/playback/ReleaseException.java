package app.playback;

public final class ReleaseException extends RuntimeException {

    public final IllegalStateException cause;

    public ReleaseException(final IllegalStateException cause) {
        super(cause);
        this.cause = cause;
    }

    /**
     * Swallows any failure and attaches it to cause. The identity check is needed because a
     * throwable cannot suppress itself.
     */
    public final void runSafely(final Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable e) {
            // important - preserve the IllegalStateException and add the second exception
            // as suppressed to be able to get both the stack traces for further investigation
            if (e != cause) {
                cause.addSuppressed(e);
            }
        }
    }

    /**
     * Runs both actions even if the first fails, then always throws cause.
     */
    public void runAndThrow(final Runnable runnable, final Runnable runnable2) {
        runSafely(runnable);
        runSafely(runnable2);
        throw cause;
    }
}
