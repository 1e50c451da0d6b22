/*
 * Singleton around the static HttpHandler. start stores the request and starts the engine with its
 * level-0 config. restart rebuilds the bytes from the stored request, and release stops the engine
 * and forgets the request. start, updateRequest, restart and release share the instance lock,
 * while the port, enable and network calls go straight to HttpHandler.
 */
package com.albetor.sdk.proxy;

import com.albetor.android.matoid.service.mtunnel.HttpHandler;
import com.albetor.android.matoid.service.mtunnel.TunnelCallback;
import com.albetor.sdk.auxiliary.EngineException;
import com.albetor.sdk.auxiliary.ProxyConfigSource;
import com.albetor.sdk.auxiliary.ProxyRuntimeException;

/**
 * Drives the tunnel engine: starts its local proxy with a request's config bytes, switches it,
 * restarts it with a new request and releases it.
 */
public final class ProxyEngine {

    private static ProxyEngine instance;
    private ProxyConfigSource request;

    private ProxyEngine() {
    }

    public static synchronized ProxyEngine getInstance() {
        if (instance == null) {
            instance = new ProxyEngine();
        }
        return instance;
    }

    /** 0 when the local proxy runs, else the engine's error code. */
    public synchronized int start(ProxyConfigSource request, TunnelCallback callback) {
        byte[] config = request.getConfigBytes(0);
        // With no config the engine is never called, and any earlier request stays stored.
        if (config == null) {
            return -1;
        }
        // Stored before the engine's result is known, so a later restart uses it even when start
        // failed.
        this.request = request;
        return HttpHandler.start(config, callback);
    }

    public int getPort() {
        return HttpHandler.getPort();
    }

    public void setEnabled(boolean enabled) throws EngineException {
        if (HttpHandler.setEnabled(enabled) != 0) {
            throw new EngineException("engine not running");
        }
    }

    public void onNetworkChanged() throws EngineException {
        if (HttpHandler.onNetworkChanged() != 0) {
            throw new EngineException("engine not running");
        }
    }

    public synchronized void updateRequest(ProxyConfigSource request) {
        // Takes effect only at the next restart, and the running engine keeps its current config.
        this.request = request;
    }

    public synchronized void restart() {
        // The bytes are rebuilt from the source on every restart, so changes in the source show
        // up.
        byte[] config = request == null ? null : request.getConfigBytes(0);
        if (config == null || HttpHandler.restart(config) != 0) {
            throw new ProxyRuntimeException("engine restart failed");
        }
    }

    public synchronized void release() {
        HttpHandler.stop();
        // After release, restart throws until start or updateRequest sets a request again.
        request = null;
    }
}
