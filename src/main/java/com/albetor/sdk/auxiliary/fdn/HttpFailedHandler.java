/*
 * Reacts to proxy HTTP failures reported per node. applyNode stores the NodeInfo, maps its server
 * code to an internal negative code, and sends it to one recovery path: re-fetching the node
 * config, probing the node socket, running a network check, or requesting an enlarge. Most paths
 * check and set a shared busy flag before acting, so new failures are dropped while a recovery is
 * running. They call scheduleBusyReset when they finish or give up, and that call clears the flag
 * ten seconds later on the main looper. A recovery is skipped when the failed node's IP is no
 * longer the configured IP, or equals previousIp, the IP replaced by the last update. The helper
 * callbacks and threads share manager, node and previousIp.
 */
package com.albetor.sdk.auxiliary.fdn;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.albetor.sdk.config.FdnConfig;
import com.albetor.sdk.jobs.AuthJob;
import com.albetor.sdk.proxy.agent.FDNAgent;
import com.albetor.sdk.util.Logger;

public final class HttpFailedHandler {

    /**
     * mapErrorCode returns this for any server code it does not list, and applyNode then sends it
     * to reportNodeMismatch through its default branch.
     */
    private static final int unknownError = -1000;

    /**
     * Internal codes that mapErrorCode derives from NodeInfo.code and that applyNode switches on.
     * errorGeneric is also the code that failed config requests pass to reportErrorEvent.
     */
    private static final int errorTokenMissing = -1;
    private static final int errorTokenInvalid = -2;
    private static final int errorQuotaExceeded = -3;
    private static final int errorTokenExpired = -4;
    private static final int errorSignature = -6;
    private static final int errorNodeRejected = -7;
    private static final int errorNodeBlocked = -8;
    private static final int errorNodeMissing = -9;
    private static final int errorGeneric = -10;
    private static final int errorRequestTimeout = -11;
    private static final int errorNetwork = -12;
    private static final int errorSocketClosed = -13;
    private static final int errorHost = -14;
    private static final int errorProxy = -15;
    private static final int errorNotFound = -16;
    private static final int statusNone = 0;
    private static final int statusActive = 1;


    /**
     * Internal code from the most recent applyNode call. checkEnlarge reads it so that the node IP
     * checks apply only to a rejected node.
     */
    private int currentError = unknownError;

    /**
     * Set by markBusy while a recovery is in flight. The isBusy checks drop new failures until
     * scheduleBusyReset clears it.
     */
    private Boolean busy = false;
    /**
     * Time in milliseconds of the last reportErrorEvent call that acted. Zero means none has acted
     * yet, so the first call always goes through.
     */
    private long lastTriggerTime = 0;

    final FDNAgent manager;
    /**
     * IP that the last config update replaced, set by the auth callbacks. Failures still reported
     * for that IP are skipped by the node checks.
     */
    String previousIp = "";
    /**
     * The latest failure passed to applyNode. Most methods here read node.code or node.ip, so
     * applyNode must have run before them.
     */
    NodeInfo node;

    /**
     * Main-looper handler that NodeMessenger posts network-check results to, so onNetworkNormal
     * and onNetworkError run on the main thread.
     */
    final Handler handler = new MessageHandler(this, Looper.getMainLooper());

    static final String logTag = Logger.makeTag("FDNHttpFailedHandler");


    public HttpFailedHandler(FDNAgent fdnAgent) {
        manager = fdnAgent;
    }

    /**
     * Maps the server error code of a failed enlarge request to a pause state, with SERVER_ERROR
     * for any code not listed. In every branch it also reports the current node's code and the
     * error through onEnlargeFailed.
     */
    void reportHttpError(int errorCode) {
        FDNAgent fdn = manager;
        switch (errorCode) {
            case 50002:
                fdn.notifyServicePause(FDNServicePauseState.CHARGE_OVERDUE);
                fdn.onEnlargeFailed(node.code, errorCode);
                break;
            case 50003:
                fdn.notifyServicePause(FDNServicePauseState.NUMBER_FREEZE);
                fdn.onEnlargeFailed(node.code, errorCode);
                break;
            case 50004:
                fdn.notifyServicePause(FDNServicePauseState.BLACK_LIST_CUSTOMER);
                fdn.onEnlargeFailed(node.code, errorCode);
                break;
            case 50006:
                fdn.notifyServicePause(FDNServicePauseState.PACKAGE_EXCLUSION);
                fdn.onEnlargeFailed(node.code, errorCode);
                break;
            case 50013:
                fdn.notifyServicePause(FDNServicePauseState.USER_STATE_ERROR);
                fdn.onEnlargeFailed(node.code, errorCode);
                break;
            default:
                fdn.notifyServicePause(FDNServicePauseState.SERVER_ERROR);
                fdn.onEnlargeFailed(node.code, errorCode);
                break;
        }
    }

    /**
     * Path for the token and quota errors. It checks busy but never sets it, and reports only when
     * the failing IP is still the configured one and is not the one just replaced. Example: nodeIp
     * equals the config IP and previousIp is empty, so the same internal code reaches
     * reportErrorEvent.
     */
    private void retryNode(int errCode, String nodeIp) {
        if (!isBusy()) {
            FdnConfig config = manager.getConfig();
            if (!TextUtils.isEmpty(nodeIp) && nodeIp.equals(config.getIp()) && !nodeIp.equals(previousIp)) {
                reportErrorEvent(errCode);
            }
        }
    }

    void onNetworkNormal() {
        Logger.debug(logTag, "network normal,update node");
        fetchNodeConfig(node.ip);
    }

    /**
     * Re-authenticates the current node and installs the reply. It is reached from
     * onNetworkNormal, updateFailedNode and SocketCheckThread after a failed connect. It releases
     * busy and gives up if the node is no longer current, was just replaced, or there is no
     * network.
     */
    void fetchNodeConfig(String nodeIp) {
        FdnConfig config = manager.getConfig();
        String curIp = config.getIp();
        if (!nodeIp.equals(curIp) || nodeIp.equals(previousIp)) {
            scheduleBusyReset();
            return;
        }
        if (!manager.isNetworkConnected()) {
            scheduleBusyReset();
            return;
        }
        // The node code is reduced by toBaseCode before it is sent, so 40301 goes out as 301.
        manager.requestAuth(curIp, toBaseCode(node.code), new AuthJob.Callback() {
            @Override
            public final void onSuccess(String data) {
                try {
                    FdnConfig updated = FdnConfig.parse(data);
                    if (updated == null) {
                        Logger.info(logTag, "response data parse error");
                        return;
                    }
                    // Fields not overwritten below keep the cached config's values. Unlike
                    // EnlargeCallback, the log policy is taken from the reply and the flow limit
                    // is left alone.
                    FdnConfig cached = manager.getConfig().copy();
                    // previousIp changes only when the node really moved, so a reply carrying the
                    // same IP keeps the earlier guard value.
                    if (!cached.getIp().equals(updated.getIp())) {
                        previousIp = cached.getIp();
                    }
                    cached.setIp(updated.getIp());
                    cached.setPort(updated.getPort());
                    cached.setAuthKey(updated.getAuthKey());
                    cached.setAppTag(updated.getAppTag());
                    cached.setFreeFlowFlag(updated.getFreeFlowFlag());
                    cached.setBaseTimeStamp(updated.getBaseTimeStamp());
                    cached.setLogPolicy(updated.getLogPolicy());
                    Logger.info(logTag, "will update node to: " + cached.getIp());
                    manager.updateConfig(cached);
                    manager.refreshProxyRoute();
                    FDNAgent.sendEvent(FdnEventLog.LogEntry.create(manager.getContext(), 1, node.code, "", updated.getIp(),
                            String.valueOf(10000)));
                } finally {
                    scheduleBusyReset();
                }
            }

            @Override
            public final void onError(int errorCode) {
                FDNAgent.sendEvent(FdnEventLog.LogEntry.create(manager.getContext(), 1, node.code, "", "",
                        String.valueOf(errorCode)));
                // A failed re-auth is escalated as errorGeneric. It may stop the proxy and pause
                // the service, subject to the three-second throttle in reportErrorEvent.
                reportErrorEvent(errorGeneric);
                scheduleBusyReset();
            }
        });
    }

    /**
     * Default path for codes that mapErrorCode does not know. If the node is still current, it
     * only logs an event carrying the node's original code. In either case it releases busy after
     * the usual delay.
     */
    private void reportNodeMismatch() {
        if (isBusy() || TextUtils.isEmpty(node.ip)) {
            return;
        }
        markBusy();
        FdnConfig config = manager.getConfig();
        String currentIp = config.getIp();
        if (!node.ip.equals(currentIp) || node.ip.equals(previousIp)) {
            scheduleBusyReset();
            return;
        }
        FDNAgent.sendEvent(FdnEventLog.LogEntry.create(manager.getContext(), 1, 100012, "",
                "", String.valueOf(node.code)));
        scheduleBusyReset();
    }

    /**
     * Runs the probe off the calling thread. The thread then either releases busy or falls through
     * to fetchNodeConfig.
     */
    private void checkNodeSocket(String nodeIp) {
        new SocketCheckThread(this, nodeIp).start();
    }

    // Ignores repeated errors that arrive within three seconds of the last handled one.
    void reportErrorEvent(int errCode) {
        long now;
        // The first call only records the time and then proceeds.
        if (lastTriggerTime == 0) {
            lastTriggerTime = System.currentTimeMillis();
        } else {
            now = System.currentTimeMillis();
            // Example: if the last handled call was at 10000 ms, a call at 12500 ms is dropped,
            // and a call at 13000 ms proceeds and becomes the new reference.
            if (now < lastTriggerTime + 3000) {
                return;
            }
            lastTriggerTime = now;
        }
        FDNAgent fdn = manager;
        // The proxy is stopped on every accepted call, before the code is examined.
        fdn.requestProxyStop();
        Context ctx = fdn.getContext();
        // Codes -1 to -4 log an event and pause with 2002, 2003, 2005 and 2004 respectively.
        // errorGeneric pauses with 2006 without logging. Any other code only triggers requestProxyStop.
        if (errCode == errorGeneric) {
            fdn.notifyServicePause(FDNServicePauseState.SERVER_ERROR);
        } else if (errCode == errorTokenExpired) {
            FDNAgent.sendEvent(FdnEventLog.LogEntry.create(ctx, 1, FDNServicePauseState.TOKEN_EXPIRED));
            fdn.notifyServicePause(FDNServicePauseState.TOKEN_EXPIRED);
        } else if (errCode == errorQuotaExceeded) {
            FDNAgent.sendEvent(FdnEventLog.LogEntry.create(ctx, 1, FDNServicePauseState.TRAFFIC_QUOTAS_EXCEEDED));
            fdn.notifyServicePause(FDNServicePauseState.TRAFFIC_QUOTAS_EXCEEDED);
        } else if (errCode == errorTokenInvalid) {
            FDNAgent.sendEvent(FdnEventLog.LogEntry.create(ctx, 1, FDNServicePauseState.TOKEN_INVALIDATE));
            fdn.notifyServicePause(FDNServicePauseState.TOKEN_INVALIDATE);
        } else if (errCode == errorTokenMissing) {
            FDNAgent.sendEvent(FdnEventLog.LogEntry.create(ctx, 1, FDNServicePauseState.TOKEN_NOT_EXISTS));
            fdn.notifyServicePause(FDNServicePauseState.TOKEN_NOT_EXISTS);
        }
    }

    /**
     * Reached through MessageHandler when the background network check fails. It logs the node
     * code with empty details and releases busy without trying another node.
     */
    void onNetworkError() {
        Logger.debug(logTag, "network erorr");
        FDNAgent.sendEvent(FdnEventLog.LogEntry.create(manager.getContext(), 1, node.code, "", "", ""));
        scheduleBusyReset();
    }

    /**
     * Translates the server code carried in NodeInfo into an internal code. Any code not listed,
     * for example 0 or 500, yields unknownError and so leads to the mismatch path.
     */
    private static int mapErrorCode(int errCode) {
        switch (errCode) {
            case 2:
                return errorSocketClosed;
            case 3:
                return errorHost;
            case 4:
                return errorProxy;
            case 11:
                return errorNetwork;
            case 40101:
                return errorTokenMissing;
            case 40102:
                return errorTokenInvalid;
            case 40103:
                return errorQuotaExceeded;
            case 40104:
                return errorTokenExpired;
            case 40106:
                return errorSignature;
            case 40107:
                return errorNodeRejected;
            case 40109:
                return errorRequestTimeout;
            case 40201:
                return errorNodeBlocked;
            case 40301:
                return errorNodeMissing;
            case 40401:
                return errorNotFound;
        }
        return unknownError;
    }

    /**
     * Path for socket, host and proxy failures. busy is marked before the node checks, which is
     * why the early return releases it again. A node that passes the checks is probed on a new
     * thread.
     */
    private void checkNodeConnectivity() {
        if (isBusy() || TextUtils.isEmpty(node.ip)) {
            return;
        }
        markBusy();
        FdnConfig config = manager.getConfig();
        String currentIp = config.getIp();
        if (!node.ip.equals(currentIp) || node.ip.equals(previousIp)) {
            scheduleBusyReset();
            return;
        }
        checkNodeSocket(node.ip);
    }

    /**
     * Path for not-found, missing and blocked nodes. fetchNodeConfig repeats the node checks
     * itself and releases busy on every exit it controls.
     */
    private void updateFailedNode() {
        if (isBusy() || TextUtils.isEmpty(node.ip)) {
            return;
        }
        markBusy();
        fetchNodeConfig(node.ip);
    }

    /**
     * The IP checks apply only to a rejected node. A signature error asks for an enlarge whenever
     * nothing is busy and the network is up. This method does not mark busy; requestEnlarge does.
     */
    private void checkEnlarge(int errCode) {
        if (isBusy()) {
            return;
        }
        if (currentError == errorNodeRejected) {
            String nodeIp = node.ip;
            if (TextUtils.isEmpty(nodeIp)) {
                Logger.error(logTag, "errNodeIp is empty");
                return;
            }
            if (!nodeIp.equals(manager.getConfig().getIp()) || nodeIp.equals(previousIp)) {
                return;
            }
        }
        // Without a network nothing is requested, and busy stays as it was.
        if (manager.isNetworkConnected()) {
            requestEnlarge(errCode);
        }
    }

    /**
     * Picks the tag string sent with the enlarge request. Every code other than errorNodeRejected
     * gets the second tag.
     */
    private static String enlargeTag(int errCode) {
        return errCode == errorNodeRejected ? "107" : "106";
    }

    /**
     * Path for the network error. After the node checks it starts a background check, which
     * reports back through NodeMessenger and the handler to onNetworkNormal or onNetworkError.
     */
    private void startNetworkDetection() {
        if (isBusy() || TextUtils.isEmpty(node.ip)) {
            return;
        }
        markBusy();
        FdnConfig config = manager.getConfig();
        String currentIp = config.getIp();
        if (!node.ip.equals(currentIp) || node.ip.equals(previousIp)) {
            scheduleBusyReset();
            return;
        }
        Logger.debug(logTag, "start network detection");
        NodeMessenger messenger = new NodeMessenger(this);
        NetworkPinger.checkNetworkInBackground(messenger);
    }

    /**
     * Subtracts 40000 from codes at or above it, so 40404 becomes 404, while smaller codes such as
     * 2 pass unchanged.
     */
    private static int toBaseCode(int code) {
        if (code >= 40000) {
            return code - 40000;
        }
        return code;
    }

    /**
     * Marks busy before the request. EnlargeCallback releases it on both success and error.
     */
    private void requestEnlarge(int errCode) {
        Logger.debug(logTag, "check enlarge");
        markBusy();
        EnlargeCallback cb = new EnlargeCallback(this);
        manager.checkEnlarge(enlargeTag(errCode), cb);
    }

    /**
     * Path for the request-timeout error. Unlike the other node paths, it runs every check before
     * marking busy, so a skipped check leaves busy unset. The reply is handled by UpdateCallback.
     */
    private void verifyNodeEnlarge() {
        if (isBusy() || TextUtils.isEmpty(node.ip)) {
            return;
        }
        FdnConfig config = manager.getConfig();
        String currentIp = config.getIp();
        if (!node.ip.equals(currentIp) || node.ip.equals(previousIp)) {
            return;
        }
        if (!manager.isNetworkConnected()) {
            return;
        }
        markBusy();
        UpdateCallback cb = new UpdateCallback(this);
        manager.requestAuth(cb);
    }

    private void requestConfigUpdate() {
        markBusy();
        UpdateCallback cb = new UpdateCallback(this);
        manager.requestAuth(cb);
    }


    // Releases the busy flag after ten seconds so that a later failure can be handled again.
    final void scheduleBusyReset() {
        // The reset is posted to the main looper whatever thread calls this, which is what lets
        // SocketCheckThread call it directly.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                synchronized (busy) {
                    busy = false;
                }
            }
        }, 10000);
    }

    private void markBusy() {
        synchronized (busy) {
            busy = true;
        }
    }

    private boolean isBusy() {
        boolean busyNow;
        synchronized (busy) {
            busyNow = busy;
        }
        return busyNow;
    }

    /**
     * Entry point for each failure report. It stores the node and its mapped code before
     * dispatching, because the paths read node and currentError. Example: code 40201 maps to
     * errorNodeBlocked and goes to updateFailedNode, while 40109 maps to errorRequestTimeout and
     * goes to verifyNodeEnlarge.
     */
    public final void applyNode(NodeInfo info) {
        this.node = info;
        this.currentError = mapErrorCode(info.code);
        switch (this.currentError) {
            case errorNotFound:
            case errorNodeMissing:
            case errorNodeBlocked:
                updateFailedNode();
                break;
            case errorProxy:
            case errorHost:
            case errorSocketClosed:
                checkNodeConnectivity();
                break;
            case errorNetwork:
                startNetworkDetection();
                break;
            case errorRequestTimeout:
                verifyNodeEnlarge();
                break;
            case errorNodeRejected:
                checkEnlarge(errorNodeRejected);
                break;
            case errorSignature:
                checkEnlarge(errorSignature);
                break;
            case errorTokenExpired:
            case errorQuotaExceeded:
            case errorTokenInvalid:
            case errorTokenMissing:
                retryNode(this.currentError, info.ip);
                break;
            default:
                reportNodeMismatch();
                break;
        }
    }

    /**
     * Failure report passed to applyNode: the server code and the IP of the node it concerns.
     */
    public static final class NodeInfo {

        public int code;
        public String ip;
        private String remark;

        public NodeInfo(int code, String ip, String remark) {
            this.code = code;
            this.ip = ip;
        }
    }
}
