/*
 * Runs pool tasks on minimum-priority threads and holds each worker, just before its next task,
 * for as long as the shared paused flag is set. Pausing and resuming are done from outside through
 * the public paused flag, pauseLock and unpaused condition. A resumer has to clear paused and
 * signal unpaused while holding pauseLock, or workers already waiting stay blocked.
 */
package app.media4;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

//thread pool whose workers wait before each task while paused is set
public class PausableThreadPool extends ThreadPoolExecutor
{
    public boolean paused;
    public ReentrantLock pauseLock = new ReentrantLock();
    public Condition unpaused = pauseLock.newCondition();

    public PausableThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime
        , TimeUnit unit, BlockingQueue<Runnable> workQueue)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);

        setThreadFactory
        (
            new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable runnable)
                {
                    Thread t = new Thread(runnable);
                    t.setPriority(Thread.MIN_PRIORITY);

                    return t;
                }
            }
        );
    }

    @Override
    public void beforeExecute(Thread t, Runnable r)
    {
        super.beforeExecute(t, r);

        pauseLock.lock();
        try
        {
            while (paused) unpaused.await();
        }
        catch(InterruptedException e)
        {
            // await cleared the thread's interrupt status, so it is set again here; the task then
            // starts without checking the flag again.
            t.interrupt();
        }
        finally
        {
            pauseLock.unlock();
        }
    }
}
