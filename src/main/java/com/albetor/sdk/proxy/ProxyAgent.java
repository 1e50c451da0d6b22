/*
 * Base of agents that run a local proxy. It keeps the application context and checks the
 * environment before a start. It also registers itself as an Observer on the shared
 * NetworkStatusMonitor, so each change arrives in update, is cast to NetworkType and reaches
 * onNetworkChanged. startNetworkMonitor and stopNetworkMonitor go in pairs. Subclasses supply the
 * proxy address, the start request, network info and socket handling.
 */
package com.albetor.sdk.proxy;

import android.content.Context;
import android.os.Build;

import com.albetor.sdk.auxiliary.NetworkType;
import com.albetor.sdk.auxiliary.ProxyInitException;
import com.albetor.sdk.d.network.NetworkStatusMonitor;
import com.albetor.sdk.util.PhoneUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Observable;
import java.util.Observer;

/**
 * Base of the proxy agents: owns the context and the network monitor whose changes reach
 * onNetworkChanged.
 */
public abstract class ProxyAgent implements Observer {

    private final Context context;
    /**
     * Null until startNetworkMonitor, which is why stopNetworkMonitor checks for it.
     */
    protected NetworkStatusMonitor networkWatcher;

    protected ProxyAgent(Context context) {
        this.context = getAppContext(context);
    }

    public static Context getAppContext(Context context) {
        // Falls back to the given context when there is no application context. A null context
        // stays null.
        return context == null || context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /** Refuses Android releases before 2.3 (-5) and a WAP connection (-4). */
    protected static void initEnvironment(Context context) throws ProxyInitException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            throw new ProxyInitException("android sdk version too low", -5);
        }
        if (PhoneUtils.isWapNetwork(context)) {
            throw new ProxyInitException("network is 3g wap", -4);
        }
    }

    public Context getContext() {
        return context;
    }

    protected void startNetworkMonitor() {
        networkWatcher = NetworkStatusMonitor.getInstance(context);
        // Registered before start, so the first change the monitor sends already reaches this
        // agent.
        networkWatcher.addObserver(this);
        networkWatcher.start(context);
    }

    protected void stopNetworkMonitor() {
        if (networkWatcher != null) {
            networkWatcher.deleteObserver(this);
            networkWatcher.stop(context);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // The monitor must notify with a NetworkType, and any other data object throws
        // ClassCastException here.
        onNetworkChanged((NetworkType) data);
    }

    protected ProxyInitException createStartException(int code) {
        return new ProxyInitException("proxy engine start failed: " + code, code);
    }

    /** localhost must resolve to the loopback address that the local proxy listens on. */
    protected boolean isLocalhostValid() {
        try {
            // A failed lookup, which is an IOException, returns false instead of throwing.
            return InetAddress.getByName("localhost").isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    protected abstract void onNetworkChanged(NetworkType networkType);

    public abstract Address getProxyAddress();

    public abstract void requestProxyStart();

    public abstract NetworkType getNetworkInfo();

    public abstract Socket openSocket(String host, int port, int timeout);

    public abstract void closeSocket(Socket socket) throws IOException;
}
