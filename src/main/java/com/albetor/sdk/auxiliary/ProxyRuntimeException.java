/*
 * Unchecked, thrown by ProxyEngine.restart when there is no config or the engine refuses it.
 */
package com.albetor.sdk.auxiliary;

/**
 * The running engine refused a new request or a restart.
 */
public class ProxyRuntimeException extends RuntimeException {

    public ProxyRuntimeException(String message) {
        super(message);
    }
}
