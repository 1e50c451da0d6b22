/*
 * Non-instantiable holder of nested types. P2PIoCallback declares no methods.
 */
package com.albetor.sdk.proxy;

/**
 * The MAA proxy's types.
 */
public final class Proxy {

    private Proxy() {
    }

    /** Listens to the MAA proxy's P2P traffic; ProxyCallbackState holds it. */
    public interface P2PIoCallback {
    }
}
