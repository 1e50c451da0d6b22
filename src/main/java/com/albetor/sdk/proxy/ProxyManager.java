/*
 * Holds the agent that the rest of the code asks for a proxy address, network info and sockets. It
 * starts as DEFAULT_AGENT and changes only through setAgent. The field is volatile, so a swap made
 * on one thread is seen by readers on other threads without locking.
 */
package com.albetor.sdk.proxy;

import com.albetor.sdk.auxiliary.NetworkType;

import java.net.Socket;

/**
 * The process-wide current agent; DEFAULT_AGENT, which proxies nothing, while none runs.
 */
public final class ProxyManager {

    /**
     * The inert agent: no proxy address, null sockets, and a NetworkType built from -1, "Unknown"
     * and false.
     */
    public static final ProxyAgent DEFAULT_AGENT = new ProxyAgent(null) {
        @Override
        protected void onNetworkChanged(NetworkType networkType) {
        }

        @Override
        public Address getProxyAddress() {
            return null;
        }

        @Override
        public void requestProxyStart() {
        }

        @Override
        public NetworkType getNetworkInfo() {
            return new NetworkType(-1, "Unknown", false);
        }

        @Override
        public Socket openSocket(String host, int port, int timeout) {
            return null;
        }

        @Override
        public void closeSocket(Socket socket) {
        }
    };

    private static volatile ProxyAgent agent = DEFAULT_AGENT;

    private ProxyManager() {
    }

    public static void setAgent(ProxyAgent proxyAgent) {
        agent = proxyAgent;
    }

    public static ProxyAgent getAgent() {
        return agent;
    }
}
