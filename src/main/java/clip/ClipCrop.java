package clip;

import io.reactivex.functions.Consumer;

import app.log.Logger;

/** Error callbacks for task chains. */
public final class ClipCrop {
    /** Logs the error a task threw. */
    public static final Consumer<Throwable> IoUtils = t -> Logger.logThrowable("TaskChain", t);

    private ClipCrop() {
    }
}
