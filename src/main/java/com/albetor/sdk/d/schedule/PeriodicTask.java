package com.albetor.sdk.d.schedule;

/**
 * At a fixed rate, a run that overruns its period delays the next one, and runs never overlap.
 */
public abstract class PeriodicTask implements Runnable {
    //Delay before the first execution, in milliseconds
    protected abstract long getInitialDelay();
    //The interval between successive executions, in milliseconds
    protected abstract long getPeriod();

    protected abstract void execute();

    @Override
    public void run() {
        // An exception thrown from execute stops all later runs.
        execute();
    }
}
