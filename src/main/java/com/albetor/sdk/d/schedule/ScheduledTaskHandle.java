/*
 * Pairs a scheduled Runnable with the ScheduledFuture returned when it was scheduled, so a holder
 * can get the task back or cancel it; cancel passes true, which interrupts a run already in
 * progress.
 */
package com.albetor.sdk.d.schedule;

import java.util.concurrent.ScheduledFuture;

public final class ScheduledTaskHandle {

    private final Runnable task;
    private final ScheduledFuture<?> future;

    public ScheduledTaskHandle(ScheduledFuture<?> future, Runnable task) {
        this.future = future;
        this.task = task;
    }

    private boolean isCancelled() {
        return future.isCancelled();
    }

    private boolean isDone() {
        return future.isDone();
    }

    public final Runnable getTask() {
        return task;
    }

    public final boolean cancel() {
        return future.cancel(true);
    }
}
