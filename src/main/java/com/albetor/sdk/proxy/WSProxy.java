/*
 * Static front end that tries an FDNAgent first and falls back to a MaaAgent. start keeps the app
 * context and wraps the caller's callback in ProxyCallbackForwarder. If the FDN agent reports a
 * non-zero start code, the forwarder drops it and creates a MaaAgent from the stored context. An
 * FDN stop event makes the forwarder stop and clear any MaaAgent. getAddress prefers the MaaAgent.
 * supportWebview marks both state objects and asks each live agent to start its proxy.
 */
package com.albetor.sdk.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.albetor.sdk.auxiliary.ProxyInitException;
import com.albetor.sdk.auxiliary.fdn.FDNServiceStartState;
import com.albetor.sdk.util.Logger;
import com.albetor.sdk.proxy.agent.FDNAgent;
import com.albetor.sdk.proxy.agent.FdnPreferences;
import com.albetor.sdk.proxy.agent.FdnServiceListener;
import com.albetor.sdk.proxy.agent.FdnServiceState;
import com.albetor.sdk.proxy.agent.IFDNServiceCallback;
import com.albetor.sdk.proxy.state.MaaAgent;
import com.albetor.sdk.proxy.state.ProxyCallbackState;

public class WSProxy {
    private static final String TAG="WSProxy";
    private static final String VERSION="4.2.0.301.1";
    /**
     * Kept from start so the forwarder can create a MaaAgent later, from a callback that gets no
     * Context of its own.
     */
    static Context appContext;

    private static FDNAgent fdnAgent = null;
    private static MaaAgent maaAgent = null;
    private static ProxyCallbackForwarder forwarder = null;

    /**
     * These state objects outlive the agents and are passed to each create call, so webview flags
     * set earlier are already in place for agents created later.
     */
    private static FdnServiceState fdnState = new FdnServiceState();
    private static ProxyCallbackState maaState = new ProxyCallbackState();

    static final class ProxyCallbackForwarder implements FdnServiceListener{

        private final IFDNServiceCallback callback;

        public ProxyCallbackForwarder(IFDNServiceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onServiceStop(){
            Logger.info(TAG,"prepare start fdn");
            // On an FDN stop event any MaaAgent is stopped and cleared, so getAddress then uses
            // the FDN agent if one is set.
            if (null != maaAgent) {
                Logger.info(TAG,"prepare start fdn,stop maa");
                maaAgent.stop(false);
                maaAgent = null;
            }
        }

        @Override
        public void onServiceNotifyTrafficWithQuotas(long flowLimit, long flowCurrent) {

            callback.onServiceNotifyTrafficWithQuotas(flowLimit,flowCurrent);
        }

        @Override
        public void onServicePause(int reason) {
            callback.onServicePause(reason);
        }

        @Override
        public void onServiceResume(int reason) {
            callback.onServiceResume(reason);
        }

        @Override
        public void onServiceStart(int responseCode) {
            // A non-zero code means failure: the FDN agent is stopped and cleared, then a MaaAgent
            // is started unless one exists; the caller still receives the original code, not the
            // Maa result.
            if (responseCode!=0) {
                if (null != fdnAgent) {
                    Logger.info(TAG,"onServiceStart fdnAgent stop call,responseCode:"+responseCode);
                    fdnAgent.stop(false);
                    fdnAgent = null;
                }
                if(null == maaAgent){
                    startMaaAgent(appContext);
                } else {
                    Log.i(TAG, "maa agent isn't null");
                }
            }
            callback.onServiceStart(responseCode);
        }

        @Override
        public void onServiceError(){
        }

        @Override
        public final void onServiceReset() {
        }
    }


    /**
     * Returns 0 on success, the exception's own code for ProxyInitException, or -6 for any other
     * throw; on failure maaAgent keeps its previous value.
     */
    private static int startMaaAgent(Context appContext){
        int result = 0;
        try{
            maaAgent = MaaAgent.create(appContext, maaState);
            Log.i(TAG, "MAA Proxy start succeed");
        } catch (ProxyInitException pie) {
            Log.e(TAG, "Failed to initialize the proxy: "+pie.getMessage());
            result = pie.getCode();
        } catch (Throwable t) {
            Log.e(TAG, "Error occurred while starting the proxy:"+t.getMessage());
            result = -6;
        }
        return result;
    }

    /**
     * Returns false only when create throws, and that path first reports INTERNAL_ERROR through
     * the given callback.
     */
    private static boolean startFdnAgent(Context appContext,FdnServiceListener callback){
        boolean result = true;
        try {
            fdnAgent = FDNAgent.create(appContext, fdnState, callback);
        } catch (Throwable e) {
            Log.e(TAG, "Error occurred while starting the FDN proxy:"+e.getMessage());
            result = false;
            callback.onServiceStart(FDNServiceStartState.INTERNAL_ERROR);
        }
        return result;
    }

    /**
     * The MaaAgent is used when both agents exist; the result is null when neither is set.
     */
    public static Address getAddress(){
        Address address = null;
        if (null != maaAgent){
            Logger.info(TAG,"maaagent getAddress");
            address = maaAgent.getProxyAddress();
        }else if (null != fdnAgent) {
            Logger.info(TAG,"fdnagent getAddress");
            address = fdnAgent.getProxyAddress();
        }else {
            Logger.info(TAG, "address is null");
        }
        return address ;
    }

    public static String getVersion(){
        return VERSION;
    }

    public static boolean isSimplify() {
        return false;
    }

    /**
     * Only null and empty checks are done here, with no format validation of the phone number or
     * token.
     */
    public static boolean saveFDNInfo(Context context, final String phoneNumber, final String token){
        boolean ret = false;
        if (null!=context && !TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(token)) {

            Log.i(TAG,"saveFDNInfo called");
            FdnPreferences preferences = FdnPreferences.getInstance(context);
            preferences.setMobileNum(phoneNumber);
            preferences.setToken(token);
            ret = true;
        }else{
            Log.i(TAG, "saveFDNInfo called, phoneNumber or token is null");
        }
        return ret;
    }

    /**
     * A call while fdnAgent is set does nothing, but a call after an FDN failure, when only a
     * MaaAgent may exist, tries the FDN path again.
     */
    public static void start(Context baseContext,final IFDNServiceCallback callback){
        if (null == baseContext || null== callback){
            Log.e(TAG,"Parameter is not legitimate");
        }else{
            if (null != fdnAgent) {
                Log.i(TAG, "proxy is already running");
            } else {
                if (isSimplify()) {
                    Log.i(TAG, "Proxy isSimplify: true");
                } else {
                    Log.i(TAG, "Proxy isSimplify: false");
                }
                Logger.init(TAG);
                appContext = baseContext;
                forwarder = new ProxyCallbackForwarder(callback);
                // startFdnAgent has already passed INTERNAL_ERROR to forwarder.onServiceStart,
                // which may start a MaaAgent itself; the null check keeps a second one from being
                // created here.
                if(!startFdnAgent(appContext,forwarder) && null == maaAgent){
                    startMaaAgent(appContext);
                }
            }
        }
    }

    /**
     * Flags are set on both states whatever the agent state, and each running agent is asked to
     * start its proxy.
     */
    public static void supportWebview(Context context){
        if (!isSimplify()) {
            maaState.setWebviewSupported(true);
            fdnState.setWebviewSupported(true);
            if (null != maaAgent){
                try {
                    maaAgent.requestProxyStart();
                } catch(Throwable t){
                    Logger.error(TAG,"Proxy supportWebview error", t);
                }
            }

            Logger.info(TAG,"maaAgent is null, call fdn supportWebview");
            // Runs whether or not a MaaAgent exists, so when both are set each one receives
            // requestProxyStart.
            if (null != fdnAgent) {
                Logger.info(TAG,"fdnagent supportWebview");
                try {
                    fdnAgent.requestProxyStart();
                } catch (Throwable t) {
                    Logger.error(TAG, "Proxy supportWebview error", t);
                }
            }
        }
    }

}
