package com.albetor.sdk.auxiliary.fdn;

import android.os.SystemClock;

import com.albetor.sdk.config.FdnConfig;

public final class LogEntry {

    public String label;

    public String name;

    public long size;

    public long startTime;

    public long lastTime;

    public String sizeText;

    /**
     * Returns null for a null config. The base timestamp must parse as a long, or Long.valueOf
     * throws NumberFormatException.
     */
    public static LogEntry fromRequest(FdnConfig fdnLogConfig) {
        if (fdnLogConfig == null) {
            return null;
        }
        LogEntry entry = new LogEntry();
        entry.label = fdnLogConfig.getCpOrderNo();
        entry.name = fdnLogConfig.getAuthKey();
        entry.startTime = SystemClock.elapsedRealtime();
        entry.sizeText = fdnLogConfig.getBaseTimeStamp();
        entry.size = Long.valueOf(entry.sizeText);
        entry.lastTime = entry.startTime;
        return entry;
    }

    /**
     * Elapsed ms times 1000, plus a random term, plus base. For example, 3 ms, random 7 and base
     * 5000 give 8007.
     */
    public final String computeTimestamp() {
        lastTime = SystemClock.elapsedRealtime();
        long i = 1000L * (lastTime - startTime) + IVMTimestampFactory.randomNumber() + size;
        return String.valueOf(i);
    }
}
