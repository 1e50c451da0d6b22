/*
 * Probes the failed node on a background thread. After a six-second pause and a network check, it
 * tries a TCP connect to the node IP on the configured port with an eight-second timeout. A failed
 * connect hands over to fetchNodeConfig, which releases busy itself. No network or a successful
 * connect releases busy here.
 */
package com.albetor.sdk.auxiliary.fdn;

import com.albetor.sdk.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

final class SocketCheckThread extends Thread {
    private final String ip;

    private HttpFailedHandler owner;

    SocketCheckThread(HttpFailedHandler owner, String ip) {
        this.owner = owner;
        this.ip = ip;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(6000);
        } catch (InterruptedException e) {
        }
        if (!owner.manager.isNetworkConnected()) {
            owner.scheduleBusyReset();
            return;
        }

        Logger.info(HttpFailedHandler.logTag, "check node start");
        Socket socket = new Socket();
        InetSocketAddress sockAddr = new InetSocketAddress(ip, owner.manager.getConfig().getPort());
        try {
            socket.connect(sockAddr, 8000);
        } catch (Exception socketError) {
            Logger.error(HttpFailedHandler.logTag, "Socket connect error");
            owner.fetchNodeConfig(ip);
            return;
        } finally {
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
        owner.scheduleBusyReset();
        Logger.info(HttpFailedHandler.logTag, "Socket connect success");
    }
}
