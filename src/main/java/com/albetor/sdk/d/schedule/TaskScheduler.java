/*
 * Runs PeriodicTask instances repeatedly on one shared two-thread ScheduledThreadPoolExecutor and
 * keeps a handle for each scheduled task, so that cancelAll can cancel them together. Each task's
 * own initial delay and period, in milliseconds, are passed to scheduleAtFixedRate. Both shutdown
 * policies are false, so pending delayed and periodic runs are dropped if the executor is shut
 * down.
 */
package com.albetor.sdk.d.schedule;

import com.albetor.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskScheduler {

    private static TaskScheduler instance = new TaskScheduler();

    private ScheduledThreadPoolExecutor executor = null;
    private final List<ScheduledTaskHandle> tasks = new ArrayList<ScheduledTaskHandle>();

    private TaskScheduler() {
        final int CORE_POOL_SIZE = 2;
        executor = new ScheduledThreadPoolExecutor(CORE_POOL_SIZE);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    }

    /**
     * Starts at once with no initial delay and repeats every delay milliseconds; unlike schedule,
     * an IllegalArgumentException from the executor reaches the caller.
     */
    private ScheduledTaskHandle schedulePeriodic(Runnable task, int delay) {
        if (null == task) {
            throw new IllegalArgumentException("task can not be null");
        }
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(task, 0, delay, TimeUnit.MILLISECONDS);
        ScheduledTaskHandle handle = new ScheduledTaskHandle(future, task);
        tasks.add(handle);
        return handle;
    }

    public static TaskScheduler getInstance() {
        return instance;
    }

    public final ScheduledTaskHandle schedule(PeriodicTask task) {
        if (null == task) {
            throw new IllegalArgumentException("task can not be null");
        }
        ScheduledTaskHandle handle = null;
        try {
            ScheduledFuture<?> future = executor.scheduleAtFixedRate(task,
                    task.getInitialDelay(), task.getPeriod(), TimeUnit.MILLISECONDS);
            handle = new ScheduledTaskHandle(future, task);
            //add shchedul task into list
            tasks.add(handle);
        } catch (IllegalArgumentException e) {
            // A period of 0 or less makes scheduleAtFixedRate throw, so the handle stays null and
            // nothing is added to the list.
            Logger.warn("Schedual", "task illegal argument");
        } catch (Exception e) {
            // Any other failure, such as a rejected execution, also yields null.
            return handle;
        }
        return handle;
    }

    /**
     * Handles stay in the list after cancelling, so calling this again just cancels them again.
     */
    public final void cancelAll() {
        for (ScheduledTaskHandle handle : tasks) {
            handle.cancel();
        }
    }
}
