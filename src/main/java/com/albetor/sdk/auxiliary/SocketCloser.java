/*
 * Non-instantiable static wrapper that passes a local port number straight to
 * HttpHandler.closeLocalPort.
 */
package com.albetor.sdk.auxiliary;

import com.albetor.android.matoid.service.mtunnel.HttpHandler;

/**
 * Tells the tunnel engine that a socket of the app on this local port is closing.
 */
public final class SocketCloser {

    private SocketCloser() {
    }

    public static void close(int localPort) {
        HttpHandler.closeLocalPort(localPort);
    }
}
