package task;

/** A piece of work a TaskChain runs. */
public interface Task {
    void run() throws Exception;
}
