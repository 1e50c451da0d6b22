/*
 * Two fixed managers each own a cached thread pool created lazily. execute makes the pool on first
 * use or after shutdown, and wraps each job so a RuntimeException is logged with the job's name.
 * execute and shutdown share the instance lock, so a job is never given to a pool between its
 * shutdown and its replacement.
 */
package com.albetor.sdk.job;

import com.albetor.sdk.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thread pools for jobs: the default one and the background one. A pool that was shut down is
 * made anew by the next execute.
 */
public final class JobManager {

    private static final JobManager DEFAULT = new JobManager();
    private static final JobManager BACKGROUND = new JobManager();

    private ExecutorService executor;
    /**
     * The default is 30 s. It is volatile because Job.post reads it from pool threads.
     */
    private volatile int timeout = 30000;

    private JobManager() {
    }

    public static JobManager getDefault() {
        return DEFAULT;
    }

    public static JobManager getBackground() {
        return BACKGROUND;
    }

    /** The network timeout of the jobs, in ms. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public synchronized void execute(final Job job) {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } catch (RuntimeException e) {
                    // Only RuntimeException is caught here, and other throwables pass up to the
                    // pool.
                    Logger.error("JobManager", "job " + job.getName() + " failed", e);
                }
            }
        });
    }

    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }
}
