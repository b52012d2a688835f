package taskchain;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

import task.Task;

/**
 * Runs a task on the executor it is told to run on, then reports its completion or its error.
 */
public final class TaskChain {
    private final Task task;
    private Executor executor = Runnable::run;

    private TaskChain(Task task) {
        this.task = task;
    }

    public static TaskChain fromTask(Task task) {
        return new TaskChain(task);
    }

    public TaskChain runOn(Executor executor) {
        this.executor = executor;
        return this;
    }

    /** Starts the task; onComplete runs after it succeeds, onError with what it threw. */
    public void subscribe(Task onComplete, Consumer<Throwable> onError) {
        executor.execute(() -> {
            try {
                task.run();
                onComplete.run();
            } catch (Throwable t) {
                onError.accept(t);
            }
        });
    }
}
