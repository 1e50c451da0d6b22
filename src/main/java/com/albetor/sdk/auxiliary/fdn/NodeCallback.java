package com.albetor.sdk.auxiliary.fdn;

/**
 * Receives a node result as raw JSON text.
 */
public interface NodeCallback {
    void sendLog(String json);
}
