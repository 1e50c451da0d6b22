/*
 * The app-side entry point: it starts and binds FDNService, listens for the service's broadcasts,
 * and passes each event to the app's IFDNServiceCallback on the main thread. start stores the
 * callback and the application context, registers the receiver, starts the service and binds it.
 * The connection keeps the bound interface in boundService and binds again after a disconnect. The
 * receiver turns each broadcast into a Message for a main-looper handler, which calls the matching
 * handler method or clears the webview proxy. All state is static and shared, so start has to run
 * before anything that uses appContext.
 */
package com.albetor.sdk.aidl;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.albetor.sdk.auxiliary.fdn.FDNServiceStartState;
import com.albetor.sdk.util.Logger;
import com.albetor.sdk.util.PhoneUtils;
import com.albetor.sdk.proxy.Address;
import com.albetor.sdk.proxy.FDNProxy;
import com.albetor.sdk.proxy.ProxySettings;
import com.albetor.sdk.proxy.agent.IFDNServiceCallback;

@SuppressWarnings("unused")
public class ProxyClient {

    private static final String TAG = Logger.makeTag("ProxyClient");

    /**
     * Set by start; binding, receiver registration and the webview proxy settings all go through
     * it.
     */
    static Context appContext;

    /**
     * When null, start, pause and resume events are only logged, and traffic events are dropped.
     */
    static IFDNServiceCallback fdnCallback;

    //webview proxy
    private static boolean webviewSupported = false;
    /**
     * Set by setWebviewProxy and cleared by the reset methods, so a reset calls
     * ProxySettings.resetProxy once per proxy that was set.
     */
    private static boolean webviewProxyActive = false;

    /**
     * Built once in start and reused for binding, rebinding after a disconnect, and stopping.
     */
    private static Intent serviceIntent;

    /**
     * Null while no receiver is registered; registerReceiver relies on this to avoid registering
     * twice.
     */
    private static FDNBroadcastReceiver receiver;

    /**
     * Used only between FDNBroadcastReceiver and handler, to tell the broadcast kinds apart.
     */
    private static final int MSG_START          = 1;
    private static final int MSG_PAUSE          = 2;
    private static final int MSG_RESUME         = 3;
    private static final int MSG_TRAFFIC        = 4;
    private static final int MSG_RESET_WEBVIEW  = 5;

    /**
     * Bound to the main looper, so every handler method runs on the main thread and its
     * runOnMainThread calls run inline.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()){
        public final void handleMessage(Message msg){
            switch (msg.what){
                case MSG_START:
                    handleServiceStart((Integer) msg.obj);
                    break;
                case MSG_PAUSE:
                    handleServicePause((Integer) msg.obj);
                    break;
                case MSG_RESUME:
                    handleServiceResume((Integer) msg.obj);
                    break;
                case MSG_TRAFFIC:
                    Bundle traffic = msg.getData();
                    // Either value falls back to 0 when the receiver's Bundle lacks it.
                    notifyTraffic(traffic.getLong("flowLimit",0),traffic.getLong("flowCurrent",0));
                    break;
                case MSG_RESET_WEBVIEW:
                    resetWebviewProxy();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Null until onServiceConnected runs, and cleared again on a disconnect and by stop.
     */
    private static IFdnService boundService;
    private static ServiceConnection connection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "boundService succeed");
            // asInterface gives the service's own stub if it runs in this process, and a Proxy
            // otherwise.
            boundService = IFdnService.Stub.asInterface(service);
        }

        public final void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "boundService disconnected");
            boundService = null;
            // Binds again at once with the same intent, and BIND_AUTO_CREATE brings the service
            // back up if it is gone.
            appContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        }
    };

    private static Context toAppContext(Context context) {
        // Keeps the static field on the application context rather than on a context such as an
        // Activity that can be destroyed while the statics remain.
        return context instanceof Application ? context : context.getApplicationContext();
    }

    /**
     * Reached from the handler on a reset broadcast; it does nothing unless setWebviewProxy has
     * set a proxy.
     */
    static void resetWebviewProxy() {
        if (webviewProxyActive) {
            Logger.debug(TAG, "reset webview proxy");
            webviewProxyActive = false;
            runOnMainThread(new Runnable() {
                public final void run() {
                    ProxySettings.resetProxy(appContext);
                }
            });
        }
    }

    static void notifyTraffic(final long flowLimit, final long flowCurrent) {
        if (fdnCallback != null) {
            runOnMainThread(new Runnable() {
                public final void run() {
                    fdnCallback.onServiceNotifyTrafficWithQuotas(flowLimit, flowCurrent);
                }
            });
        }
    }

    /**
     * Only acts after supportWebview has been called and the address is non-null; the active flag
     * is set before the runnable runs.
     */
    private static void setWebviewProxy(final Address localAddress) {
        if (webviewSupported && localAddress != null) {
            Logger.debug(TAG, "set webview proxy start");
            webviewProxyActive = true;
            runOnMainThread(new Runnable() {
                public final void run() {
                    ProxySettings.setProxy(appContext, localAddress.getHost(), localAddress.getPort());
                }
            });
        }
    }

    /**
     * Static synchronized, so it shares the class lock with start. It runs the task inline on the
     * main thread and posts it to the main handler from any other thread.
     */
    private synchronized static void runOnMainThread(Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("runnable can not be null");
        }
        if (PhoneUtils.isMainThread()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /**
     * Also called directly from start's catch block, which can run on any thread; runOnMainThread
     * still delivers the callback on the main thread.
     */
    private static void handleServiceStart(final int responseCode) {
        Logger.debug(TAG, "service start response:" + responseCode);
        if (fdnCallback == null) {
            Logger.debug(TAG, "handleServiceStart fdnCallback is null");
        } else {
            Logger.debug(TAG, "handleServiceStart fdnCallback isn't null");
            runOnMainThread(new Runnable() {
                public final void run() {
                    fdnCallback.onServiceStart(responseCode);
                }
            });
        }
    }

    private static void handleServicePause(final int responseCode) {
        Logger.debug(TAG, "service pause response:" + responseCode);
        if (fdnCallback == null) {
            Logger.debug(TAG, "handleServicePause fdnCallback is null");
        } else {
            Logger.debug(TAG, "handleServicePause fdnCallback isn't null");
            runOnMainThread(new Runnable() {
                public final void run() {
                    fdnCallback.onServicePause(responseCode);
                }
            });
        }
    }

    private static void handleServiceResume(final int responseCode) {
        Logger.debug(TAG, "service resume response:" + responseCode);
        if (fdnCallback == null) {
            Logger.debug(TAG, "handleServiceResume fdnCallback is null");
        } else {
            Logger.debug(TAG, "handleServiceResume fdnCallback isn't null");
            runOnMainThread(new Runnable() {
                public final void run() {
                    fdnCallback.onServiceResume(responseCode);
                }
            });
        }
    }

    /**
     * Returns null both when no service is bound and when the call throws RemoteException, and the
     * service itself can return a null Address too.
     */
    public static Address getAddress() {
        Logger.debug(TAG, "proxyclient get address called");
        if (boundService != null) {
            Logger.debug(TAG,"getAddress boundService isn't null");
            try {
                return boundService.getAddress();
            } catch (RemoteException e) {
            }
        }
        return null;
    }

    /**
     * Unregisters the receiver, then unbinds and stops the service. If an earlier step throws, the
     * later steps, including clearing boundService, are skipped and the Throwable is only logged.
     */
    private static void stop() {
        Log.i(TAG, "stop called");
        try {
            if (receiver != null) {
                receiver.unregister();
                receiver = null;
            }
            appContext.unbindService(connection);
            appContext.stopService(serviceIntent);
            boundService = null;
        } catch (Throwable e) {
            Log.e(TAG, "stop Throwable:" + e.getMessage());
        }
    }

    /**
     * Same steps as resetWebviewProxy: it only acts while a proxy is active.
     */
    private static void resetWebviewProxyState() {
        if (webviewProxyActive) {
            Logger.debug(TAG, "reset webview proxy");
            webviewProxyActive = false;
            runOnMainThread(new Runnable() {
                public final void run() {
                    ProxySettings.resetProxy(appContext);
                }
            });
        }
    }

    private static void registerReceiver() {
        if (receiver == null) {
            receiver = new FDNBroadcastReceiver();
            receiver.register();
        }
    }

    private static void unregisterReceiver() {
        if (receiver != null) {
            receiver.unregister();
            receiver = null;
        }
    }

    /**
     * The context is only used by the fallback, which calls FDNProxy in this process when there is
     * no binding or the remote call throws.
     */
    public static boolean saveFDNInfo(Context context, String tag, String content) {
        if (boundService != null) {
            Logger.debug(TAG,"saveFDNInfo boundService isn't null");
            try {
                return boundService.saveFDNInfo(tag,content);
            } catch (RemoteException e) {
            }
        }
        return FDNProxy.saveFDNInfo(context, tag, content);
    }

    /**
     * Each call replaces the stored callback and context. It also sends startService again, which
     * triggers another FDNProxy.start in the service, but it only binds when no service is
     * connected yet.
     */
    public synchronized static void start(Context context, IFDNServiceCallback callback) {
        Log.i(TAG, "start called");
        try {
            fdnCallback = callback;
            appContext = toAppContext(context);
            registerReceiver();

            serviceIntent = new Intent(context, FDNService.class);
            appContext.startService(serviceIntent);
            if(boundService == null){
                appContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Error occurred while starting the FDN proxy:" + e.getMessage());
            // A failure here skips the broadcast path and reports INTERNAL_ERROR to the callback
            // directly.
            handleServiceStart(FDNServiceStartState.INTERNAL_ERROR);
        }
    }

    /**
     * If the service is not bound yet, getAddress returns null and this call sets no proxy; it
     * still leaves webviewSupported true.
     */
    public static void supportWebview(Context context) {
        Log.i(TAG, "supportWebview called");
        webviewSupported = true;
        setWebviewProxy(getAddress());
    }

    /**
     * Turns service broadcasts into handler messages, so the work runs through the main-looper
     * handler.
     */
    static final class FDNBroadcastReceiver extends BroadcastReceiver {

        public final void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.fdn.sdk.action.ACTION_SERVICE_START");
            filter.addAction("com.fdn.sdk.action.ACTION_SERVICE_RESUME");
            filter.addAction("com.fdn.sdk.action.ACTION_SERVICE_PAUSE");
            filter.addAction("com.fdn.sdk.action.ACTION_NOTIFY_TRAFFIC");
            filter.addAction("com.fdn.sdk.action.ACTION_RESET_WEBVIEW");
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            // Context.RECEIVER_NOT_EXPORTED exists from API 33 on; it keeps out broadcasts from
            // other apps, which matches the service's setPackage.
            if (Build.VERSION.SDK_INT >= 33) {
                appContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(this, filter);
            }
        }

        public final void unregister() {
            appContext.unregisterReceiver(this);
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if ("com.fdn.sdk.action.ACTION_SERVICE_START".equals(action)) {
                    // responseCode defaults to 0 when absent; it is boxed into msg.obj and unboxed
                    // by the handler.
                    Message msg = handler.obtainMessage(MSG_START, intent.getIntExtra("responseCode", 0));
                    msg.sendToTarget();
                } else if ("com.fdn.sdk.action.ACTION_SERVICE_RESUME".equals(action)) {
                    Message msg = handler.obtainMessage(MSG_RESUME, intent.getIntExtra("responseCode", 0));
                    msg.sendToTarget();
                } else if ("com.fdn.sdk.action.ACTION_SERVICE_PAUSE".equals(action)) {
                    Message msg = handler.obtainMessage(MSG_PAUSE, intent.getIntExtra("responseCode", 0));
                    msg.sendToTarget();
                } else if ("com.fdn.sdk.action.ACTION_NOTIFY_TRAFFIC".equals(action)) {
                    // Two longs do not fit the int fields arg1 and arg2, so the traffic values
                    // travel in a Bundle.
                    Bundle traffic = new Bundle();
                    traffic.putLong("flowLimit",intent.getLongExtra("flowLimit",0));
                    traffic.putLong("flowCurrent",intent.getLongExtra("flowCurrent",0));

                    Message msg = handler.obtainMessage();
                    msg.what = MSG_TRAFFIC;
                    msg.setData(traffic);
                    handler.sendMessage(msg);
                } else if ("com.fdn.sdk.action.ACTION_RESET_WEBVIEW".equals(action)) {
                    Message msg = handler.obtainMessage(MSG_RESET_WEBVIEW);
                    msg.sendToTarget();
                }
            } catch (Exception e) {
                Log.e(TAG, "FDNBroadcastReceiver onReceive error:" + e.getMessage());
            }
        }
    }

}
