package com.albetor.sdk.auxiliary;

/**
 * The reporter in force while no agent runs: errors are only logged.
 */
public final class StopReporter extends CrashReporter {
}
