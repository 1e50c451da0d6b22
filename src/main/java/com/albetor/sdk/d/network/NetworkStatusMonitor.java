/*
 * Tracks the device's current network type and notifies Observers with the new NetworkType
 * whenever it changes. start takes a first reading with NetworkType.create and then registers two
 * sources that both feed onNetworkTypeChanged: a PhoneStateListener for cellular data-connection
 * states, registered on the main thread, and a connectivity broadcast receiver that acts only on
 * non-mobile readings. The stored type and the networkId counter change only on a real change, so
 * comparing two networkId values shows whether the network switched in between. stop unregisters
 * both sources, and getNetworkType returns null until start has run.
 */
package com.albetor.sdk.d.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.albetor.sdk.auxiliary.NetworkType;
import com.albetor.sdk.util.Logger;
import com.albetor.sdk.util.PhoneUtils;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicReference;

public final class NetworkStatusMonitor extends Observable {

    private static final String TAG = Logger.makeTag("NetworkStatusMonitor");
    /**
     * Created lazily by getInstance; the Context argument plays no part in building it.
     */
    private static NetworkStatusMonitor instance = null;

    /** Current network type. */
    private final AtomicReference<NetworkType> currentNetworkType;

    /** Network connectivity change receiver. */
    private final NetworkChangeReceiver connectivityReceiver;

    /** Listener for mobile data connection state changes. */
    private PhoneStateListener phoneStateListener = null;

    /**
     * Set by start and cleared by stop, so repeated calls to either do not register or unregister
     * the sources twice.
     */
    private boolean initialized = false;

    /** Counts the network changes, so a result can be matched to the network it was made on. */
    private volatile int networkId = 0;

    private NetworkStatusMonitor() {
        currentNetworkType = new AtomicReference<NetworkType>();
        connectivityReceiver = new NetworkChangeReceiver();
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized NetworkStatusMonitor getInstance(Context context) {
        if (null == instance) {
            instance = new NetworkStatusMonitor();
        }
        return instance;
    }

    /** Called when current network type is changed, if new type does equal old type, do nothing. */
    private void onNetworkTypeChanged(NetworkType newNetworkType) {
        Logger.debug(TAG, "network type: " + newNetworkType.getName());
        NetworkType oldType = currentNetworkType.get();
        // When isSameAs reports a match, nothing is updated: networkId stays the same and no
        // Observer is called.
        if (!newNetworkType.isSameAs(oldType)) {
            Logger.debug(TAG, "network type changed: " + oldType.getName()
                    + " -> " + newNetworkType.getName());
            currentNetworkType.getAndSet(newNetworkType);
            networkId++;

            // Observable.notifyObservers does nothing unless setChanged was called first, so these
            // two calls must stay in this order.
            setChanged();
            notifyObservers(newNetworkType);
        }
    }

    /** Currently, only listen cellular network data connection change. */
    private void startListening(final Context context) {
        // Register the listener on the main thread.
        if (PhoneUtils.isMainThread()) {
            listenDataConnection(context);
        } else {
            // The listener is built inside listenDataConnection, so posting to the main Looper
            // makes it be created and registered on the main thread, where its callbacks then
            // arrive.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listenDataConnection(context);
                }
            });
        }
    }

    final void listenDataConnection(final Context context) {
        // Each call replaces the stored listener, and stopListening unregisters only the one
        // stored last.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {
                NetworkType old = currentNetworkType.get();
                Logger.debug(TAG, "onDataConnectionStateChanged: oldType=" + old.getName());
                // Starts as the "None" type built here, and only DATA_CONNECTED replaces it, so
                // connecting, suspended, unknown states and a mobile disconnect all report this
                // type to onNetworkTypeChanged.
                NetworkType newType = new NetworkType(0, "None", false);
                switch (state) {
                    case TelephonyManager.DATA_DISCONNECTED:
                        Logger.debug(TAG, "onDataConnectionStateChanged: DATA_DISCONNECTED");
                        // A data disconnect while a non-mobile type is stored returns early, so
                        // the reading that came from the broadcast receiver is not overwritten
                        // with "None".
                        if (!old.isMobile()) {
                            // Current network isn't mobile, don't change networkType field
                            return;
                        }
                        break;
                    case TelephonyManager.DATA_CONNECTING:
                        Logger.debug(TAG, "onDataConnectionStateChanged: DATA_CONNECTING");
                        break;
                    case TelephonyManager.DATA_CONNECTED:
                        Logger.debug(TAG, "onDataConnectionStateChanged: DATA_CONNECTED");
                        // networkType is the telephony network type code passed to this callback,
                        // mapped here to a mobile NetworkType.
                        newType = NetworkType.fromMobileType(networkType);
                        break;
                    case TelephonyManager.DATA_SUSPENDED:
                        Logger.debug(TAG, "onDataConnectionStateChanged: DATA_SUSPENDED");
                        break;
                    default:
                        Logger.debug(TAG, "onDataConnectionStateChanged: DATA_UNKNOWN");
                        break;
                }
                onNetworkTypeChanged(newType);
            }
        };
        TelephonyManager manager = PhoneUtils.getTelephonyManager(context);
        // LISTEN_DATA_CONNECTION_STATE limits the callbacks to data-connection state changes.
        manager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    private void stopListening(Context context) {
        TelephonyManager manager = PhoneUtils.getTelephonyManager(context);
        manager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    public final boolean isStarted() {
        return initialized;
    }
    public final int getNetworkId() {
        return networkId;
    }

    public final NetworkType getNetworkType() {
        return currentNetworkType.get();
    }

    public final void start(final Context context) {
        if (!initialized) {
            initialized = true;

            // The first type is stored before either source is registered, so every callback finds
            // a type to compare with; this reading neither notifies Observers nor changes
            // networkId.
            NetworkType networkType = NetworkType.create(context, null);
            currentNetworkType.set(networkType);
            Logger.debug(TAG, "init networkType="+ networkType.getName());

            startListening(context);
            connectivityReceiver.register(context);
        }
    }

    public final void stop(Context context) {
        if (initialized) {
            initialized = false;
            stopListening(context);
            connectivityReceiver.unregister(context);
        }
    }

    /**
     * Receives the connectivity broadcast and passes non-mobile readings to the enclosing monitor.
     */
    public final class NetworkChangeReceiver extends BroadcastReceiver {
        // Network connectivity change.
        private static final String CONNECTIVITY_ACTION =  ConnectivityManager.CONNECTIVITY_ACTION;

        private NetworkStatusMonitor networkMonitor;

        public NetworkChangeReceiver() {
            super();
            this.networkMonitor = NetworkStatusMonitor.this;
        }

        public final void register(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(CONNECTIVITY_ACTION);
            filter.setPriority(1000);
            context.registerReceiver(this, filter);
        }
        public final void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals(CONNECTIVITY_ACTION)) {
                    Logger.debug(TAG, "onReceive: connectivity_change");
                    // The type is read from the Context through NetworkType.create, not taken from
                    // the intent.
                    NetworkType current = NetworkType.create(context, null);
                    if (current.isMobile()) {
                        // Current network is mobile network, net change handled by data connection callback.
                        Logger.debug(TAG, "onReceive: current is mobile, return");
                        return;
                    }
                    // Only non-mobile readings get here, so this receiver and the data-connection
                    // listener each report changes for their own kind of network.
                    networkMonitor.onNetworkTypeChanged(current);
                }
            }
        }
    }
}
