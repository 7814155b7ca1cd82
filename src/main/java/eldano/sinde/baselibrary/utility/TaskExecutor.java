/*
 * Wraps a ThreadPoolExecutor whose creation is deferred until the first task is submitted. The
 * sizes given to the constructor are kept so that execute() can build a fresh pool whenever none
 * exists or the previous one was shut down.
 */
package eldano.sinde.baselibrary.utility;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private int corePoolSize;
    private int maximumPoolSize;
    private long keepAliveTime;

    private ThreadPoolExecutor executor;

    public TaskExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        this.keepAliveTime = keepAliveTime;
    }

    /**
     * Synchronized so that concurrent first calls create only one executor. keepAliveTime is read
     * as milliseconds, and the task queue is unbounded.
     */
    private synchronized void ensureExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            TimeUnit unit = TimeUnit.MILLISECONDS;
            LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
            ThreadFactory factory = Executors.defaultThreadFactory();
            ThreadPoolExecutor.DiscardPolicy policy = new ThreadPoolExecutor.DiscardPolicy();
            executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, unit, queue, factory, policy);
        }
    }

    public void execute(Runnable runnable) {
        ensureExecutor();
        executor.execute(runnable);
    }
}
