/*
 * Static front end over one FDNAgent. start creates the agent with the shared FdnServiceState and
 * a CallbackForwarder that wraps the caller's callback. connect, close and getAddress go through
 * that agent while it exists. The agent field is the shared state: stop or a failed start result
 * clears it, after which start may build a new one. saveFDNInfo validates the phone number and
 * token and stores them in FdnPreferences without touching the agent. Errors from the agent's
 * socket, address and webview calls are logged and turn into a null result or no action.
 */
package com.albetor.sdk.proxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.albetor.sdk.auxiliary.fdn.FdnValidator;
import com.albetor.sdk.auxiliary.fdn.FDNServiceStartState;
import com.albetor.sdk.util.Logger;
import com.albetor.sdk.util.PhoneUtils;
import com.albetor.sdk.proxy.agent.FDNAgent;
import com.albetor.sdk.proxy.agent.FdnPreferences;
import com.albetor.sdk.proxy.agent.FdnServiceListener;
import com.albetor.sdk.proxy.agent.FdnServiceState;
import com.albetor.sdk.proxy.agent.IFDNServiceCallback;

import java.io.IOException;
import java.net.Socket;

public final class FDNProxy {

    private static FDNAgent agent = null;
    /**
     * This object is passed to FDNAgent.create, so the flag that supportWebview sets before start
     * is already in place when the agent is built.
     */
    private static FdnServiceState serviceState = new FdnServiceState();

    private static final String VERSION = "4.2.1.7.4";
    private static final String TAG = "FDN";

    /**
     * Posting to the main Looper makes onServiceStart run on the main thread whichever thread
     * start was called from.
     */
    private static void notifyServiceStart(final IFDNServiceCallback callback, final int responseCode) {
        // Deliver the callback on the main thread.
        if (PhoneUtils.isMainThread()) {
            callback.onServiceStart(responseCode);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onServiceStart(responseCode);
                }
            });
        }
    }

    /**
     * With no agent the socket is just closed; agent errors are logged and swallowed, so nothing is
     * thrown from here.
     */
    public static synchronized void close(Socket socket) throws IOException {
        if (null != agent) {
            try {
                agent.closeSocket(socket);
            } catch (Throwable e) {
                Logger.error(TAG, "Maa proxy socket close error", e);
            }
        } else if (null != socket) {
            // Reached only with no agent and a non-null socket; a null socket with no agent does
            // nothing.
            socket.close();
        }
    }

    /**
     * Returns null when no agent exists or the agent throws, so callers must check the result;
     * host, port and timeout are passed through unchanged.
     */
    public static synchronized Socket connect(String host, int port, int timeout) {
        Socket socket = null;
        if (null != agent) {
            try {
                socket = agent.openSocket(host, port, timeout);
            } catch (Throwable e) {
                Logger.error(TAG, "Maa proxy socket connect error", e);
            }
        }
        return socket;
    }

    /**
     * Returns null when there is no agent or the agent's lookup throws; unlike connect and close,
     * this method is not synchronized.
     */
    public static Address getAddress() {
        Address address = null;
        if (null == agent) {
            Logger.info(TAG, "get address,singleton is null");
        } else {
            try {
                address = agent.getProxyAddress();
            } catch (Throwable e) {
                Logger.error(TAG, "FDN proxy get address error", e);
            }
        }
        return address;
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Fixed to false, so start and supportWebview always take their non-simplified branches.
     */
    public static boolean isSimplify() {
        return false;
    }

    /**
     * Returns true only after both values pass the empty checks and the FdnValidator checks and
     * are written; for example, a non-empty token that fails isValidHash returns false and stores
     * nothing.
     */
    public static boolean saveFDNInfo(Context context, final String phoneNumber, final String token) {
        boolean ret = false;
        if (null == context) {
            Log.e(TAG, "context is null");
        }else if(TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(token)){
            Log.e(TAG, "phoneNumber or token is null");
        }else{
            if (!FdnValidator.isPhoneNumber(phoneNumber)) {
                Log.e(TAG, "phoneNumber is not legal");
            }else if (!FdnValidator.isValidHash(token)) {
                Log.e(TAG, "token is not legal");
            }else {
                Log.i(TAG, "saveFDNInfo called");
                Logger.info(TAG, "saveFDNInfo phoneNumber: "+phoneNumber);
                FdnPreferences preferences = FdnPreferences.getInstance(context);
                preferences.setMobileNum(phoneNumber);
                preferences.setToken(token);
                ret = true;
            }
        }
        
        return ret;
        
    }

    /**
     * A null context or callback, or an agent that is already running, makes this a no-op that
     * never calls the callback; only a throw from FDNAgent.create reports INTERNAL_ERROR, on the
     * main thread.
     */
    public static synchronized void start(Context context,final IFDNServiceCallback callback) {
        Log.i(TAG, "FDN start called");
        if (null == context || null== callback){
            Log.e(TAG, "Parameter is not legitimate");
        }else {
            if (null != agent) {
                Log.i(TAG, "FDN proxy is already running.");
            }else {
                if (isSimplify()) {
                    Log.i(TAG, "Proxy isSimplify: true");
                }else{
                    Log.i(TAG, "Proxy isSimplify: false");
                }
                
                try {
                    Logger.init(TAG);
                    // Success is reported later through CallbackForwarder.onServiceStart, not
                    // here; if create throws, agent keeps its null value.
                    agent = FDNAgent.create(context, serviceState, new CallbackForwarder(callback));
                } catch (Throwable e) {
                    Log.e(TAG, "Error occurred while starting the FDN proxy:" + e.getMessage());
                    notifyServiceStart(callback,FDNServiceStartState.INTERNAL_ERROR);
                }
            }
        }
    }

    /**
     * Stops the agent and clears the field, so a later start can create a fresh agent.
     */
    public static synchronized void stop() {
        if (null != agent) {
            agent.stop(true);
            agent = null;
        }
    }

    /**
     * The webviewSupported flag is set even before start; with a running agent, a proxy start is also
     * requested.
     */
    public static void supportWebview(Context context){
        if (!isSimplify()) {
            serviceState.setWebviewSupported(true);
            if (null == agent) {
                Log.i(TAG, "supportWebview call without started");
            }else {
                Log.i(TAG, "supportWebview call with started");
                try {
                    // Errors are only logged here; the flag set above stays true either way.
                    agent.requestProxyStart();
                } catch (Throwable e) {
                    Logger.error(TAG, "Proxy supportWebview error", e);
                }
            }
        }
    }

    /**
     * Relays agent events to the caller's callback; stop and error events are not passed on.
     */
    static final class CallbackForwarder implements FdnServiceListener {

        private final IFDNServiceCallback callback;

        public CallbackForwarder(IFDNServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onServiceNotifyTrafficWithQuotas(long flowLimit, long flowCurrent) {
            callback.onServiceNotifyTrafficWithQuotas(flowLimit,flowCurrent);
        }

        @Override
        public final void onServicePause(int reason) {
            callback.onServicePause(reason);
        }

        @Override
        public final void onServiceResume(int reason) {
            callback.onServiceResume(reason);
        }

        @Override
        public final void onServiceStart(int responseCode) {
            // Any non-zero code counts as failure: the agent is stopped and cleared before the
            // caller receives the code, so a later start can build a new agent.
            if (responseCode != 0) {
                Logger.info(TAG, "FDN Proxy start failed");
                if (null != agent) {
                    Logger.info(TAG, "fdnproxy onServiceStart singleton isn't null");
                    agent.stop(true);
                    agent = null;
                }
            }else {
                Log.i(TAG, "FDN Proxy start succeed");
            }
            callback.onServiceStart(responseCode);
        }

        @Override
        public final void onServiceReset() {
            // The reset event is passed on only when the caller's callback also implements
            // FdnServiceListener; otherwise it is dropped.
            if (callback instanceof FdnServiceListener) {
                Logger.info(TAG, "fdnproxy onResetWebview");
                ((FdnServiceListener)callback).onServiceReset();
            }
        }

        @Override
        public final void onServiceStop() {
            // ignore
        }

        @Override
        public final void onServiceError() {
            // ignore
        }
        
    }
}
