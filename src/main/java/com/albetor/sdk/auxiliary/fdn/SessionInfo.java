/*
 * Session state built from an FdnConfig: user id, key and the server's base time. The state is
 * anchored to the elapsed clock at creation, so later timestamps move forward from the server time
 * without reading the wall clock.
 */
package com.albetor.sdk.auxiliary.fdn;

import android.os.SystemClock;

import com.albetor.sdk.config.FdnConfig;

public final class SessionInfo {

    public String userId;

    public String key;

    public long serverTime;

    /**
     * Set from elapsedRealtime at creation. That clock keeps counting in deep sleep and ignores
     * wall-clock changes.
     */
    public long startElapsed;

    /**
     * Equal to startElapsed until the first computeTimestamp, which updates it on each call.
     */
    public long lastElapsed;

    public String serverTimeText;

    /**
     * Returns null for a null config. The base timestamp must parse as a long, or Long.valueOf
     * throws NumberFormatException.
     */
    public static SessionInfo fromRequest(FdnConfig config) {
        if (config == null) {
            return null;
        }
        SessionInfo entry = new SessionInfo();
        entry.userId = config.getCpOrderNo();
        entry.key = config.getAuthKey();
        entry.startElapsed = SystemClock.elapsedRealtime();
        entry.serverTimeText = config.getBaseTimeStamp();
        // The raw text is kept beside the parsed value.
        entry.serverTime = Long.valueOf(entry.serverTimeText);
        entry.lastElapsed = entry.startElapsed;
        return entry;
    }

    /**
     * Elapsed ms, plus a random term, plus base. For example, 3 ms, random 7 and base 5000 give
     * 5010.
     */
    public final String computeTimestamp() {
        // Records when this stamp was made, as a side effect of every call.
        lastElapsed = SystemClock.elapsedRealtime();
        return String.valueOf((lastElapsed - startElapsed) + FdnValidator.randomNumber() + serverTime);
    }
}
