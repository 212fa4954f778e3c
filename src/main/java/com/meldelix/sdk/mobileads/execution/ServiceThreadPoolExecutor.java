/*
 * Provides one lazily created, process-wide pool of four named daemon threads for background work.
 * Tasks beyond four wait in an unbounded queue, and all threads, core ones included, exit after 30
 * idle seconds and are recreated when new work arrives.
 */
package com.meldelix.sdk.mobileads.execution;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The SDK's shared pool for network and storage work. */
public final class ServiceThreadPoolExecutor extends ThreadPoolExecutor {
    private static final int POOL_SIZE = 4;
    /**
     * Volatile so the double-checked locking in getSharedThreadPool publishes a fully constructed
     * pool to other threads.
     */
    private static volatile ServiceThreadPoolExecutor sSharedThreadPool;

    private ServiceThreadPoolExecutor() {
        // Core and maximum sizes are equal and the queue has no bound, so at most four tasks run
        // at once and extra tasks queue instead of being rejected for capacity.
        super(POOL_SIZE, POOL_SIZE, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "MeldelixAdsService-" + mCount.incrementAndGet());
                // Daemon threads do not keep the process's JVM alive on their own.
                thread.setDaemon(true);
                return thread;
            }
        });
        // Without this, the four core threads would stay alive forever once started.
        allowCoreThreadTimeOut(true);
    }

    public static ExecutorService getSharedThreadPool() {
        if (sSharedThreadPool == null) {
            synchronized (ServiceThreadPoolExecutor.class) {
                if (sSharedThreadPool == null) {
                    sSharedThreadPool = new ServiceThreadPoolExecutor();
                }
            }
        }
        return sSharedThreadPool;
    }
}
