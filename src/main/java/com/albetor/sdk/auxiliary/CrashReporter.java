/*
 * Holds the process-wide error sink in a volatile static, so every thread sees the latest
 * setReporter. Subclasses override report and reportPending, and the base only logs through
 * Logger.
 */
package com.albetor.sdk.auxiliary;

import com.albetor.sdk.util.Logger;

/**
 * Where the SDK's caught errors go. The process-wide reporter is swapped with setReporter; until
 * one is set, and after a stop, errors are only logged.
 */
public class CrashReporter {

    /**
     * Starts as a StopReporter, so get returns null only if null was set.
     */
    private static volatile CrashReporter current = new StopReporter();

    public static void setReporter(CrashReporter reporter) {
        current = reporter;
    }

    public static CrashReporter get() {
        return current;
    }

    /** Sends what earlier runs stored. */
    public void reportPending() {
    }

    public void report(Throwable e) {
        Logger.error("CrashReporter", "sdk error", e);
    }
}
