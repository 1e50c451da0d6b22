/*
 * An Android service that runs the FDN proxy inside the app and reports the proxy's events back as
 * broadcasts limited to this app's package. onStartCommand hands a listener to FDNProxy.start. The
 * listener turns start, pause, resume, traffic and reset events into intents that carry the
 * matching action and extras, and ProxyClient's receiver picks these up. Binding returns one stub
 * whose two calls pass straight through to FDNProxy, one for the proxy's address and one for
 * saving info.
 */
package com.albetor.sdk.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.albetor.sdk.auxiliary.fdn.FDNServiceStartState;
import com.albetor.sdk.util.Logger;
import com.albetor.sdk.proxy.Address;
import com.albetor.sdk.proxy.FDNProxy;
import com.albetor.sdk.proxy.agent.FdnServiceListener;

public class FDNService extends Service {

    private static final String TAG = Logger.makeTag("FDNService");

    /**
     * Listener handed to FDNProxy.start on every start command; only start, pause and resume carry
     * a responseCode extra.
     */
    private FdnServiceListener callback;

    /**
     * The single stub returned from every onBind, so all bound clients share one implementation.
     */
    private IFdnService.Stub binder;

    public FDNService() {
        super();

        // getApplicationContext is only reached when a transaction arrives, and by then the
        // service is attached to its context, so building the stub in the constructor is fine.
        binder = new IFdnService.Stub() {

            public final Address getAddress() throws RemoteException {
                return FDNProxy.getAddress();
            }

            public final boolean saveFDNInfo(String tag, String content) throws RemoteException {
                return FDNProxy.saveFDNInfo(getApplicationContext(), tag, content);
            }
        };

        callback = new FdnServiceListener() {
            @Override
            public final void onServiceStart(int responseCode) {
                Logger.debug(TAG, "service start response:" + responseCode);
                sendResponseBroadcast("com.fdn.sdk.action.ACTION_SERVICE_START", responseCode);
            }

            @Override
            public final void onServicePause(int responseCode) {
                Logger.debug(TAG, "service pause response:" + responseCode);
                sendResponseBroadcast("com.fdn.sdk.action.ACTION_SERVICE_PAUSE", responseCode);
            }

            @Override
            public final void onServiceResume(int responseCode) {
                Logger.debug(TAG, "service resume response:" + responseCode);
                sendResponseBroadcast("com.fdn.sdk.action.ACTION_SERVICE_RESUME", responseCode);
            }

            @Override
            public final void onServiceNotifyTrafficWithQuotas(long flowLimit, long flowCurrent) {
                Logger.debug(TAG, "service notify traffic flowLimit:" + flowLimit + ",flowCurrent:" + flowCurrent);
                // Traffic updates carry two long extras instead of a responseCode, so they do not
                // go through sendResponseBroadcast.
                Intent intent = new Intent("com.fdn.sdk.action.ACTION_NOTIFY_TRAFFIC");
                intent.setPackage(getPackageName());
                intent.putExtra("flowLimit", flowLimit);
                intent.putExtra("flowCurrent", flowCurrent);
                sendBroadcast(intent);
            }

            @Override
            public final void onServiceReset() {
                Logger.debug(TAG, "FNDService send onResetWebview action");
                Intent intent = new Intent("com.fdn.sdk.action.ACTION_RESET_WEBVIEW");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }

            // Stop and error events send no broadcast, so ProxyClient never hears of them.
            @Override
            public final void onServiceStop() {
            }

            @Override
            public final void onServiceError() {
            }
        };
    }

    /**
     * Shared by start, pause and resume; ProxyClient reads responseCode with a default of 0 when
     * the extra is missing.
     */
    private void sendResponseBroadcast(String action, int responseCode) {
        Intent intent = new Intent(action);
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra("responseCode", responseCode);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug(TAG, "FDNService onBind call");
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG, "FDNService onCreate call");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "FDNService onDestroy call");
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.debug(TAG, "FDNService onRebind call");
        super.onRebind(intent);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.debug(TAG, "FDNService onStart call");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "FDNService onStartCommand call");

        // A failure here is logged and sent as a start broadcast with code 1000, as a failed
        // start inside FDNProxy is.
        try {
            // Runs again on every startService call, and ProxyClient.start issues one each time it
            // is called.
            FDNProxy.start(getApplicationContext(), callback);
        } catch (Exception e) {
            Logger.error(TAG,"FDNService onStartCommand exception:"+e.getMessage());
            callback.onServiceStart(FDNServiceStartState.INTERNAL_ERROR);
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it; only a
        // new startService brings it back.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug(TAG, "FDNService onUnbind call");
        return super.onUnbind(intent);
    }
}
