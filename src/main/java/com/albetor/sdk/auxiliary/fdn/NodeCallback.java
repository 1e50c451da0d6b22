package com.albetor.sdk.auxiliary.fdn;

/**
 * Receives a batch of access log lines.
 */
public interface NodeCallback {
    void sendLog(String log);
}
