/*
 * Checked exception thrown by ProxyEngine when an engine call returns non-zero.
 */
package com.albetor.sdk.auxiliary;

/**
 * The tunnel engine refused a change of state.
 */
public class EngineException extends Exception {

    public EngineException(String message) {
        super(message);
    }
}
