package com.albetor.sdk.auxiliary.fdn;

import com.albetor.sdk.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Waits six seconds, then tries a TCP connect to the node on the configured port with an
 * eight-second timeout.
 */
final class SocketCheckThread extends Thread {
    private final String ip;

    private HttpFailedHandler outer;

    SocketCheckThread(HttpFailedHandler node, String ip) {
        outer = node;
        this.ip = ip;
    }

    @Override
    public final void run() {
        try {
            // An interrupt only shortens the wait; the check still runs.
            Thread.sleep(6000);
        } catch (InterruptedException e) {
        }
        if (!outer.manager.isNetworkConnected()) {
            outer.scheduleBusyReset();
            return;
        }

        Logger.info(HttpFailedHandler.logTag, "check node start");
        Socket socket = new Socket();
        InetSocketAddress sockAddr = new InetSocketAddress(ip, outer.manager.getConfig().getPort());
        try {
            socket.connect(sockAddr, 8000);
        } catch (Exception socketError) {
            Logger.error(HttpFailedHandler.logTag, "Socket connect error");
            // After a failed connect, fetchNodeConfig owns the busy reset. The success path resets
            // it below.
            outer.fetchNodeConfig(ip);
            return;
        } finally {
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
        outer.scheduleBusyReset();
        Logger.info(HttpFailedHandler.logTag, "Socket connect success");
    }
}
