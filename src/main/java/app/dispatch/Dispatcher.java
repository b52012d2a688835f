/*
 * Single operation handing a Runnable to be run for a given task runner.
 */
package app.dispatch;

public interface Dispatcher {
    void dispatch(final TaskHost.TaskRunner task_host, final Runnable task);
}
