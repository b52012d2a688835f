package taskchain;

import java.util.function.Consumer;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import task.Task;

/**
 * Runs a task as an RxJava Completable on the scheduler it is told to run on, then reports its completion or its error.
 */
public final class TaskChain {
    private Completable completable;

    private TaskChain(Completable completable) {
        this.completable = completable;
    }

    public static TaskChain fromTask(Task task) {
        return new TaskChain(Completable.fromAction(task::run));
    }

    public TaskChain runOn(Scheduler scheduler) {
        completable = completable.subscribeOn(scheduler);
        return this;
    }

    /** Starts the task; onComplete runs after it succeeds, onError with what it threw. */
    public void subscribe(Task onComplete, Consumer<Throwable> onError) {
        completable.subscribe(onComplete::run, onError::accept);
    }
}
