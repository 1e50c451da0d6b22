/*
 * Opens client sockets, either directly or through an HTTP proxy at the address given to
 * setLocalProxy. MaaAgent sets that address when its proxy starts and clears it on stop.
 */
package com.albetor.sdk.util;

import com.albetor.sdk.proxy.Address;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/**
 * Sockets through the local proxy that setLocalProxy names; direct while none is set.
 */
public final class NetUtils {

    private static volatile Address localProxy;

    private NetUtils() {
    }

    public static void setLocalProxy(Address address) {
        localProxy = address;
    }

    public static Socket createSocket(String host, int port, int timeout) throws IOException {
        // Read once, so a concurrent setLocalProxy cannot change the choice halfway through the
        // call.
        Address proxy = localProxy;
        Socket socket;
        if (proxy == null) {
            socket = new Socket();
            // The timeout is in milliseconds for connect; zero waits without limit.
            socket.connect(new InetSocketAddress(host, port), timeout);
        } else {
            socket = new Socket(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
            // An unresolved address leaves the host name for the proxy to resolve, so no local DNS
            // lookup happens.
            socket.connect(InetSocketAddress.createUnresolved(host, port), timeout);
        }
        return socket;
    }
}
