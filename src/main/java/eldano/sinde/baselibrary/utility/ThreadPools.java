/*
 * Hands out one process-wide TaskExecutor, created lazily with double-checked locking on initLock.
 * Both getters size the pool from the processor count and share the same field.
 */
package eldano.sinde.baselibrary.utility;

/**
 * 线程池
 */

public class ThreadPools {

    private static Object lock = new Object();
    private static TaskExecutor sharedPool;
    private static Object initLock = new Object();

    public static TaskExecutor getTaskPool() {
        if (sharedPool == null) {
            synchronized (initLock) {
                if (sharedPool == null) {
                    // For example, 4 processors give 14, so the task pool gets core 7 and maximum
                    // 14.
                    int corePool = Runtime.getRuntime().availableProcessors() * 3 + 2;
                    sharedPool = new TaskExecutor(corePool / 2, corePool, 0);
                }
            }
        }

        return sharedPool;
    }

    public static TaskExecutor getFixedPool() {
        if (sharedPool == null) {
            synchronized (initLock) {
                if (sharedPool == null) {
                    int corePool = Runtime.getRuntime().availableProcessors() * 3 + 2;
                    sharedPool = new TaskExecutor(corePool, corePool, 0);
                }
            }
        }

        return sharedPool;
    }
}
