package com.albetor.sdk.proxy.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.albetor.android.matoid.service.mtunnel.HttpHandler;
import com.albetor.android.matoid.service.mtunnel.TunnelCallback;
import com.albetor.sdk.auxiliary.CrashLogJob;
import com.albetor.sdk.auxiliary.CrashReporter;
import com.albetor.sdk.auxiliary.DeviceInfo;
import com.albetor.sdk.auxiliary.EngineException;
import com.albetor.sdk.auxiliary.NetworkType;
import com.albetor.sdk.auxiliary.ProxyInitException;
import com.albetor.sdk.auxiliary.ProxyRuntimeException;
import com.albetor.sdk.auxiliary.SocketCloser;
import com.albetor.sdk.auxiliary.StopReporter;
import com.albetor.sdk.auxiliary.app.AppContext;
import com.albetor.sdk.auxiliary.fdn.AccessLogReporter;
import com.albetor.sdk.auxiliary.fdn.SslTrustSocketFactory;
import com.albetor.sdk.auxiliary.fdn.DebugLogReporter;
import com.albetor.sdk.auxiliary.fdn.FDNServicePauseState;
import com.albetor.sdk.auxiliary.fdn.FDNServiceResumeState;
import com.albetor.sdk.auxiliary.fdn.FDNServiceStartState;
import com.albetor.sdk.auxiliary.fdn.FdnEventLog;
import com.albetor.sdk.auxiliary.fdn.FdnEventLog.LogEntry;
import com.albetor.sdk.auxiliary.fdn.FdnCrypto;
import com.albetor.sdk.auxiliary.fdn.FdnValidator;
import com.albetor.sdk.auxiliary.fdn.HttpFailedHandler;
import com.albetor.sdk.auxiliary.fdn.HttpFailedHandler.NodeInfo;
import com.albetor.sdk.auxiliary.fdn.ProvinceLocator;
import com.albetor.sdk.auxiliary.fdn.ProxyConfigProvider;
import com.albetor.sdk.auxiliary.fdn.AccessLogSender;
import com.albetor.sdk.auxiliary.fdn.FdnEventInfo;
import com.albetor.sdk.auxiliary.fdn.SessionInfo;
import com.albetor.sdk.job.Job;
import com.albetor.sdk.job.JobManager;
import com.albetor.sdk.jobs.AuthJob;
import com.albetor.sdk.jobs.CheckEnlargeJob;
import com.albetor.sdk.jobs.CrashLogReportJobFactory;
import com.albetor.sdk.config.FdnConfig;
import com.albetor.sdk.config.LogPolicy.AccessLogPolicy;
import com.albetor.sdk.config.LogPolicy.DebugLogPolicy;
import com.albetor.sdk.proxy.Address;
import com.albetor.sdk.proxy.FDNProxy;
import com.albetor.sdk.proxy.ProxyAgent;
import com.albetor.sdk.proxy.ProxyEngine;
import com.albetor.sdk.proxy.ProxyManager;
import com.albetor.sdk.proxy.ProxySettings;
import com.albetor.sdk.util.Encryptor;
import com.albetor.sdk.util.LogFileCleaner;
import com.albetor.sdk.util.Logger;
import com.albetor.sdk.util.NetUtils;
import com.albetor.sdk.util.PhoneUtils;
import com.albetor.sdk.d.schedule.TaskScheduler;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The constructor is private, so instances come only from the static create. ProxyManager is
 * pointed at the agent once it has started, and back at ProxyManager.DEFAULT_AGENT when stop runs.
 */
public final class FDNAgent extends ProxyAgent {

    private static final String TAG = Logger.makeTag("FDNAgent");
    /**
     * Codes for handleAgentMessage. The message obj is an Integer state for codes 0 to 2, a
     * FlowQuota for 3, a NodeInfo for 4, a byte-count String for 5, and null for 6 and 7. The
     * casts in the handler depend on these pairings.
     */
    private static final int MSG_SERVICE_START = 0;
    private static final int MSG_SERVICE_PAUSE = 1;
    private static final int MSG_SERVICE_RESUME = 2;
    private static final int MSG_NOTIFY_TRAFFIC = 3;
    private static final int MSG_HTTP_FAILED = 4;
    private static final int MSG_FLOW_CONSUMED = 5;
    private static final int MSG_SET_PROXY = 6;
    private static final int MSG_RESET_PROXY = 7;

    /**
     * Key handed to Encryptor.encrypt for every identifier written into event reports.
     * checkBaseInfoChange uses the same key to re-encrypt current values, so they can be compared
     * with the stored ones.
     */
    private static final String ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";

    protected final Context context;
    /**
     * Its answer decides whether MSG_SET_PROXY and enableProxy apply the system proxy: getRunning
     * when FDNProxy.isSimplify is true, getWebviewSupported otherwise.
     */
    private final FdnServiceState proxyPolicy;
    private final FdnServiceListener serviceListener;
    /**
     * Bound to the main looper. Every listener callback that goes through sendMessage therefore
     * runs on the main thread, whichever thread queued it.
     */
    private final Handler handler;

    private final HttpFailedHandler httpFailureHandler;
    private final FdnPreferences agentConfig;

    /**
     * Null until startService or startWithRegion assigns it, and null again after stop(true).
     * setProxyEnabled, refreshProxyRoute and NetworkStateMachine.onSetProxy all dereference it.
     */
    private ProxyEngine proxyEngine;
    /**
     * started is true only between a successful engine start and stop, and openSocket,
     * closeSocket, onNetworkChanged and onStartError check it. stopped makes stop run once and
     * makes late auth, location and retry answers return early.
     */
    private boolean started = false;
    private boolean stopped = false;

    /**
     * Written only by updateConfig and read by engine callbacks, reporters and handler code. Most
     * readers assume onConfigPulled has already stored a non-null config.
     */
    private final AtomicReference<FdnConfig> configRef = new AtomicReference<FdnConfig>();//配置信息
    private final AtomicReference<SessionInfo> sessionInfoRef = new AtomicReference<SessionInfo>();//鉴权会话信息

    /**
     * Seeded from the config in onConfigPulled and advanced by MSG_FLOW_CONSUMED. Its totals are
     * what the listener sees in onServiceNotifyTrafficWithQuotas.
     */
    private final FlowLimiter flowLimiter = new FlowLimiter();
    /**
     * One shared instance is posted each time, so handler.removeCallbacks in stop drops every
     * relocation still pending, however many were scheduled.
     */
    private final PositionRetryTask positionRetryTask = new PositionRetryTask();

    private SimStateReceiver simReceiver;
    private final NetworkStateMachine networkStateMachine = new NetworkStateMachine();

    private AccessLogReporter accessLogReporter;
    private DebugLogReporter     debugLogReporter;

    /**
     * Null until the engine starts, and cleared by onResetProxy and stop. getProxyAddress returns
     * it, so a null here means MSG_SET_PROXY has no address to apply.
     */
    private final AtomicReference<Address> localAddress = new AtomicReference<Address>(); //本地代理地址
    /**
     * Set when MSG_SET_PROXY passes the policy check, even if no address is applied. Only
     * MSG_RESET_PROXY and disableProxyIfActive clear it and reset the system proxy, so a reset
     * happens only after a set.
     */
    private boolean proxyActive = false;
    private final AtomicReference<String> configTime = new AtomicReference<String>();//配置信息的时间

    /**
     * Package-private and written from FDNLocationCallback, onConfigPulled and onLocatedRegion.
     * Event entries and location-failure reports log whatever value it holds at that moment.
     */
    String region = NATIONAL_REGION;

    private static final String NATIONAL_REGION = "全国";
    /**
     * Static, so all agents in the process share it. create seeds it with the IMSI read at
     * startup, so a later READY broadcast for that same SIM is ignored by handleImsiChange.
     */
    private static String lastImsi;//上次检查到的imsi
    /**
     * Counts recursive attempts in retryNetworkCheck and goes back to 0 whenever that method stops
     * retrying.
     */
    private int networkRetryCount = 0;

    /**
     * Tells the caller when to push a traffic update. With a 104857600-byte limit and nothing
     * used, at least 52428800 bytes remain, so only every tenth consume returns true. Once less
     * than 47185920 remains, every second call returns true. A negative limit skips the thresholds
     * and reports every tenth call.
     */
    private static class FlowLimiter {
        private static final int MIN_FLOW_THRESHOLD = 47185920; //45M
        private static final int MAX_FLOW_THRESHOLD = 52428800; //50M

        private long flowLimit;
        private long flowUsed;
        private int reportCounter = 0;

        public void setFlow(long flowUsed, long flowLimit) {
            this.flowUsed = flowUsed;
            this.flowLimit = flowLimit;
        }

        public long getFlowUsed() {
            return this.flowUsed;
        }

        public long getFlowLimit() {
            return this.flowLimit;
        }

        // 返回是否需要向上层通知流量消耗
        public boolean consume(int flowIncremental) {
            // flowUsed grows on every call, whether or not a report is due. The totals passed on
            // when a report fires therefore include all consumed bytes.
            flowUsed += flowIncremental;
            reportCounter++;

            if (flowLimit < 0) {
                if (reportCounter >= 10) {
                    reportCounter = 0;
                    return true;
                }
            } else {
                // remainedFlow can go negative once usage passes the limit. That still falls under
                // MIN_FLOW_THRESHOLD, so reports keep coming every second call.
                long remainedFlow = flowLimit - flowUsed;
                if (remainedFlow >= MAX_FLOW_THRESHOLD) {
                    if (reportCounter >= 10) {
                        reportCounter = 0;
                        return true;
                    }

                } else if (remainedFlow < MIN_FLOW_THRESHOLD) {
                    if (reportCounter >= 2) {
                        reportCounter = 0;
                        return true;
                    }

                } else {
                    // In the middle band the counter is pinned to 1 and nothing is reported. The
                    // first call after remaining drops below 47185920 therefore reaches 2 and
                    // reports at once.
                    reportCounter = 1;
                }
            }

            return false;
        }
    }

    /**
     * Holds the last connection type and three pending flags. The flags stop automatic re-enabling
     * of the engine: each pause cause blocks the other causes' recovery paths. No method takes a
     * lock, though onNetworkChanged also calls in from a worker thread.
     */
    private static class NetworkStateMachine {

        enum ConnectionType {Mobile, Wifi, Wap3g};

        /**
         * Set by requestProxyStop and never cleared in this class. After it is set, onMobile from
         * Wi-Fi, onSimRestored and onRegionLicensed no longer re-enable the engine.
         */
        private boolean proxyStopPending = false;
        /**
         * simChangePending is set on a SIM change and cleared when onSimRestored resumes.
         * simResumePending is set when the region is not licensed and cleared when
         * onRegionLicensed resumes.
         */
        private boolean simChangePending = false;
        private boolean simResumePending = false;

        private ConnectionType currentNetwork = null;

        public void onProxyStopRequested(final FDNAgent agent) {
            proxyStopPending = true;
            agent.setProxyEnabled(false);
        }

        public void onSimChanged(final FDNAgent agent) {
            simChangePending = true;
            agent.onSimChanged();
        }

        public void onSimRestored(final FDNAgent agent) {
            // Resume needs a pending SIM change with no region pause or stop request pending, on a
            // network other than Wi-Fi or WAP (null counts as allowed). Otherwise the flag stays
            // set, so a later restore can still resume.
            if (simChangePending && !simResumePending && !proxyStopPending
                    && currentNetwork != ConnectionType.Wifi && currentNetwork != ConnectionType.Wap3g) {
                agent.onSimRecovered();
                simChangePending = false;
            }
        }

        public void onRegionNotLicensed(final FDNAgent agent) {
            simResumePending = true;
            agent.onOutOfRange();
        }

        public void onRegionLicensed(final FDNAgent agent) {
            // Same gate as onSimRestored with the roles swapped. A pending SIM change blocks
            // resuming from an out-of-range pause, and on Wi-Fi or WAP the flag stays set for a
            // later call.
            if (simResumePending && !proxyStopPending && !simChangePending
                    && currentNetwork != ConnectionType.Wifi && currentNetwork != ConnectionType.Wap3g) {
                agent.onBackInRange();
                simResumePending = false;
            }
        }

        public void onWifi(final FDNAgent agent) {
            if (currentNetwork == ConnectionType.Wap3g) {
                onSetProxy(agent);
                agent.setProxyEnabled(false);
                sendEvent(LogEntry.create(agent.getContext(),
                        1, 100011, "", "", "wifi"));
            }
            if (currentNetwork == ConnectionType.Mobile) {
                agent.setProxyEnabled(false);
                sendEvent(LogEntry.create(agent.getContext(),
                        1, 100011, "", "", "wifi"));
            }
            if (currentNetwork == null) {
                agent.setProxyEnabled(false);
            }
            currentNetwork = ConnectionType.Wifi;
        }

        /**
         * From WAP, the proxy address is restored and a NETWORK_SUPPORT resume is sent without
         * touching the engine's enabled state. From Wi-Fi, the engine is enabled only when no
         * stop, SIM or region pause is pending. The first classification enables it outright, and
         * repeated Mobile calls do nothing.
         */
        public void onMobile(final FDNAgent agent) {
            /*
             * 切换到移动网络：wap--->3g、wifi--->3g、首次进入3g
             */
            if (currentNetwork == ConnectionType.Wap3g) {
                onSetProxy(agent);
                agent.sendMessage(agent.obtainMessage(MSG_SERVICE_RESUME, FDNServiceResumeState.NETWORK_SUPPORT));
                sendEvent(LogEntry.create(agent.getContext(),
                        1, 100011, "", "", "mobile"));
            } if (currentNetwork == ConnectionType.Wifi) {
                if (!proxyStopPending && !simChangePending && !simResumePending) {
                    agent.setProxyEnabled(true);
                }
                sendEvent(LogEntry.create(agent.getContext(),
                        1, 100011, "", "", "mobile"));
            }
            if (currentNetwork == null) {
                agent.setProxyEnabled(true);
            }
            currentNetwork = ConnectionType.Mobile;
        }

        /**
         * Moving to WAP from Mobile or Wi-Fi clears the local address, queues MSG_RESET_PROXY,
         * logs 100011 with "3gWap" and sends a NETWORK_IS_3G_WAP pause. The first classification
         * only clears the proxy, without a pause. The engine's enabled state is left as it is in
         * both cases.
         */
        public void onWap(final FDNAgent agent) {
            if (currentNetwork != null && currentNetwork != ConnectionType.Wap3g) {
                onResetProxy(agent);

                sendEvent(LogEntry.create(agent.getContext(),
                        1, 100011, "", "", "3gWap"));
                agent.sendMessage(agent.obtainMessage(MSG_SERVICE_PAUSE, FDNServicePauseState.NETWORK_IS_3G_WAP));
            }
            if (currentNetwork == null) {
                onResetProxy(agent);
            }
            currentNetwork = ConnectionType.Wap3g;
        }

        /**
         * Reads the port from the running engine, so this is reached only after startWithRegion
         * has assigned proxyEngine.
         */
        private static void onSetProxy(final FDNAgent agent) {
            Logger.debug(TAG, "onSetProxy");
            final int port = agent.proxyEngine.getPort();
            agent.localAddress.set(new Address("127.0.0.1", port));
            agent.requestProxyStart();
        }

        /**
         * sendResetProxy also calls the listener's onServiceReset straight away on the calling
         * thread, before the queued reset is handled.
         */
        private static void onResetProxy(final FDNAgent agent) {
            Logger.debug(TAG, "onResetProxy");
            agent.localAddress.set(null);
            agent.sendResetProxy();
        }
    }

    /**
     * Snapshot carried by MSG_NOTIFY_TRAFFIC, so the handler reports the values as they were when
     * the message was queued.
     */
    private static final class FlowQuota {
        public long limit = 0;
        public long current = 0;

        public FlowQuota(long limit, long current) {
            this.limit = limit;
            this.current = current;
        }
    }

    /**
     * Routes the auth job's outcome: a server error code goes to onStartError, and the returned
     * init data goes to onConfigPulled.
     */
    private static final class FDNAgentCallback implements AuthJob.Callback {

        private FDNAgent agent;

        FDNAgentCallback(FDNAgent agent) {
            this.agent = agent;
        }

        @Override
        public void onError(int errorCode) {
            agent.onStartError(errorCode);
        }

        @Override
        public void onSuccess(String initData) {
            agent.onConfigPulled(initData);
        }
    }

    /**
     * Engine hooks handed to ProxyEngine.start. With the only construction shown, new
     * AgentProxyCallback(this), both agent and owner refer to the enclosing agent.
     */
    private final class AgentProxyCallback extends TunnelCallback {

        private FDNAgent agent;
        private final FDNAgent owner;
        private long sessionId;
        private long elapsedBase;
        private long elapsedStart;
        private long timeOffset;

        public AgentProxyCallback(FDNAgent owner) {
            this.agent = FDNAgent.this;
            this.owner = owner;
        }

        /**
         * The key is the timestamp text followed by the session key, so each timestamp yields a
         * different key. If FdnCrypto throws, the result is the empty string, and buildAuthHeaders
         * still returns it as the third header.
         */
        private String encrypt(String timestamp, String sessionKey, String userId, String url) {

            final String key = new StringBuffer().append(timestamp).append(sessionKey).toString();
            // The plaintext is phone number, user id, token and the digest of url, joined with
            // "_".
            StringBuffer buffer = new StringBuffer();
            buffer.append(FdnValidator.getPhoneNumber());
            buffer.append("_").append(userId);
            buffer.append("_").append(FdnValidator.getToken());
            buffer.append("_").append(FdnValidator.crc32Hex(url));

            final String plainText = buffer.toString();
            String encrypted = "";
            try {
                encrypted = FdnCrypto.encrypt(key, plainText);
            } catch (GeneralSecurityException ex) {
                //ignore it
            }
            Logger.debug(TAG, "the encrypted data is: " + encrypted);

            return encrypted;
        }

        @Override
        public int getNetworkTypeCode() {
            // A type code of -1 reaches the engine as 3. Every other code passes through
            // unchanged.
            int type = owner.getNetworkInfo().getTypeCode();
            return type == -1 ? 3 : type;
        }

        @Override
        public void onHttpFailed(int errCode, String badAddress, String url) {
            // Only queues a NodeInfo. HttpFailedHandler.applyNode runs later on the main thread
            // through MSG_HTTP_FAILED.
            owner.onHttpFailedWithIp(errCode, badAddress, url);
        }

        @Override
        public void onFlowConsumed(String bytes) {
            // The byte count stays a string here. It is parsed with Integer.valueOf only when
            // MSG_FLOW_CONSUMED is handled.
            owner.postFlowConsumed(bytes);
        }

        @Override
        public String[] buildAuthHeaders(String url) {

            final SessionInfo info = agent.getSessionInfo();
            info.lastElapsed = SystemClock.elapsedRealtime();
            // The timestamp is the server time from the last config, plus the validator's time
            // offset, plus the milliseconds elapsed since that config was applied. For example,
            // 2500 ms after updateConfig this adds 2500 to serverTime plus the offset. This needs
            // updateConfig to have run with a non-null config, because getSessionInfo returns null
            // before that.
            final String timestamp = String.valueOf(
                    (info.lastElapsed - info.startElapsed) + FdnValidator.randomNumber() + info.serverTime);

            return new String[] {
                    info.serverTimeText, timestamp, encrypt(timestamp, info.key, info.userId, url)
            };
        }

    }

    /**
     * Static, so it holds the agent only through fdnAgent, and every message is handed back to
     * handleAgentMessage on the main looper.
     */
    static final class AgentMessageHandler extends Handler {

        private final FDNAgent fdnAgent;

        public AgentMessageHandler(FDNAgent fdnAgent) {
            super(Looper.getMainLooper());
            this.fdnAgent = fdnAgent;
        }

        @Override
        public void handleMessage(Message msg) {
            fdnAgent.handleAgentMessage(msg);
        }
    }


    /**
     * Used for the first location after the config arrives. onNotFound falls through to onError,
     * so both log 1005 and call startWithRegion(null), which ends with POSITION_GET_ERROR.
     * onLibraryMissing logs 1012 and reports a start state without starting the engine.
     */
    private static final class FDNLocationCallback implements ProvinceLocator.LocationCallback {

        private FDNAgent agent;

        FDNLocationCallback(FDNAgent agent) {
            this.agent = agent;
        }

        @Override
        public void onNotFound() {
            onError();
        }

        @Override
        public void onProvince(final String region) {
            // region is stored before startWithRegion so that events logged during startup name
            // the located province.
            agent.region = region;
            agent.startWithRegion(region);
        }

        @Override
        public void onError() {
            agent.sendEvent(LogEntry.create(
                    agent.getContext(), 0, 1005, agent.region));
            agent.startWithRegion(null);
        }

        @Override
        public void onLibraryMissing() {
            agent.sendEvent(LogEntry.create(
                    agent.getContext(), 0, 1012));
            agent.sendMessage(agent.obtainMessage(MSG_SERVICE_START, FDNServiceStartState.AMAP_NOT_FOUND));
        }
    }


    /**
     * 定时重新定位
     */
    private final class PositionRetryTask implements Runnable {

        /**
         * The task captures the enclosing agent. run executes on the main looper because
         * scheduleLocationRetry posts it through handler.
         */
        private FDNAgent owner = FDNAgent.this;

        @Override
        public void run() {
            owner.locate();
        }
    }

    /*
     * 监听SIM卡状态变化
     */
    private static final class SimStateReceiver extends BroadcastReceiver {

        private static final String SIM_STATE_ACTION = "android.intent.action.SIM_STATE_CHANGED";

        private final FDNAgent agent;

        public SimStateReceiver(FDNAgent agent) {
            this.agent = agent;
        }

        /**
         * Registered with SYSTEM_HIGH_PRIORITY on the agent's context. Only the startWithRegion
         * success path registers it, and stop unregisters it.
         */
        public void register() {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(SIM_STATE_ACTION);
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            agent.getContext().registerReceiver(this, filter);
        }

        public void unregister() {
            agent.getContext().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions delivered to this receiver are dropped; only SIM state changes reach
            // handleSimStateChange.
            if (intent != null && SIM_STATE_ACTION.equals(intent.getAction())) {
                agent.handleSimStateChange(context);
            }
        }
    }

    /**
     * Context is narrowed through ProxyAgent.getAppContext before it is kept. The 40000 timeout is
     * set on the shared background JobManager, so it applies to every background job, not just
     * this agent's.
     */
    private FDNAgent(final Context context,
                     final FdnPreferences preferences,
                     final FdnServiceState policy,
                     final FdnServiceListener listener) {
        super(context);

        this.context = ProxyAgent.getAppContext(context);
        this.proxyPolicy = policy;
        this.serviceListener = listener;
        this.handler = new AgentMessageHandler(this);
        this.httpFailureHandler = new HttpFailedHandler(this);
        this.agentConfig = preferences;

        JobManager.getBackground().setTimeout(40000);
    }

    /**
     * Same effect as handling MSG_RESET_PROXY, but runs synchronously on the calling thread
     * instead of going through handler.
     */
    private void disableProxyIfActive() {
        if (proxyActive) {
            proxyActive = false;
            ProxySettings.resetProxy(getContext());
        }
    }

    /**
     * Nothing is reported when the stored domain string is empty. Otherwise it is parsed into an
     * FdnEventInfo and sent as the base record.
     */
    private void reportBaseInfo() {
        String baseInfo = agentConfig.getDomain();
        if (!TextUtils.isEmpty(baseInfo)) {
            FdnEventLog.reportFromFile(FdnEventInfo.parse(baseInfo));
        }
    }

    /**
     * Installs a CrashLogJob reporter built with the stored report URL and flushes any crash
     * reports waiting from earlier runs. stop later swaps in StopReporter.
     */
    private void reportCrashLogUrl() {
        final String url = agentConfig.getReportUrl();
        Logger.debug(TAG, "report crash log url: " + url);
        final CrashLogReportJobFactory factory = new CrashLogReportJobFactory(url);
        CrashReporter.setReporter(new CrashLogJob(new AppContext(this.context), factory));
        CrashReporter.get().reportPending();
    }

    /**
     * Runs the same engine start as startWithRegion, without the region check, network
     * classification or follow-up messages. A nonzero return from ProxyEngine.start becomes the
     * exception from createStartException.
     */
    private void startService() throws ProxyInitException {
        this.serviceListener.onServiceStop();

        this.proxyEngine = ProxyEngine.getInstance();

        final int ret = this.proxyEngine.start(new ProxyConfigProvider(this, getConfig()),
                new AgentProxyCallback(this));

        if (ret != 0) {
            throw createStartException(ret);
        }

        final int port = this.proxyEngine.getPort();
        this.localAddress.set(new Address("127.0.0.1", port));

        this.started = true;
        NetUtils.setLocalProxy(getProxyAddress());

        if (!FDNProxy.isSimplify()) {
            requestProxyStart();
        }

        this.serviceListener.onServiceError();

        Logger.info(TAG, "service start succeed with port " + port);
    }

    private String getRegion() {
        return region;
    }

    private void startAuth() {
        requestAuth(new FDNAgentCallback(this));
    }

    /**
     * Re-encrypts the current token, IMSI, order number and phone number with ENCRYPT_KEY and
     * compares them with the stored report. Any mismatch deletes the access-log directory, so logs
     * recorded under old identities are not sent. Needs a config already stored.
     */
    private void checkBaseInfoChange() {
        final String userInfo = agentConfig.getDomain();
        if (!TextUtils.isEmpty(userInfo)) {
            final FdnConfig fdnConfig = getConfig();

            String token       = Encryptor.encrypt(agentConfig.getToken(), ENCRYPT_KEY);
            String imsi        = Encryptor.encrypt(DeviceInfo.getInstance().getImsi(), ENCRYPT_KEY);
            String userId      = Encryptor.encrypt(fdnConfig.getCpOrderNo(), ENCRYPT_KEY);
            String phoneNumber = Encryptor.encrypt(agentConfig.getMobileNum(), ENCRYPT_KEY);

            final FdnEventInfo report = FdnEventInfo.parse(userInfo);

            // If any value could not be encrypted, the comparison is skipped and no logs are
            // removed.
            if (token == null || imsi == null || userId == null || phoneNumber == null) {
                return;

            } else if (!token.equals(report.getToken())
                    || !imsi.equals(report.getImsi())
                    || !userId.equals(report.getOrderingCode())
                    || !phoneNumber.equals(report.getMobileNum())) {

                Logger.debug(TAG, "base info change, clear history accesslog");
                LogFileCleaner.clean(DeviceInfo.getInstance().getAccessLogDir());
            }
        }
    }

    /**
     * Builds a fresh snapshot of addresses, location, encrypted identifiers, flow limit, network
     * name, host and report URL from the current config, and saves it as JSON under
     * "event_domain". onConfigPulled runs this after checkBaseInfoChange.
     */
    private void reportEventDomain() {
        final FdnConfig fdnConfig = getConfig();
        final FdnEventInfo reportInfo = new FdnEventInfo();
        reportInfo.setClientIp(fdnConfig.getClientIp());
        reportInfo.setClientIpArea(fdnConfig.getCurrentLocation());
        reportInfo.setImsi(Encryptor.encrypt(DeviceInfo.getInstance().getImsi(), ENCRYPT_KEY));
        reportInfo.setStartTime(PhoneUtils.currentTime());
        reportInfo.setMobileNum(Encryptor.encrypt(agentConfig.getMobileNum(), ENCRYPT_KEY));
        reportInfo.setOrderingCode(Encryptor.encrypt(fdnConfig.getCpOrderNo(), ENCRYPT_KEY));
        reportInfo.setDataLimit(String.valueOf(fdnConfig.getFlowLimit()));
        reportInfo.setToken(Encryptor.encrypt(agentConfig.getToken(), ENCRYPT_KEY));
        reportInfo.setNetworkType(getNetworkInfo().getName());
        reportInfo.setFdnHost(fdnConfig.getIp());
        reportInfo.setReportUrl(fdnConfig.getLogPolicy().getReportUrl());
        agentConfig.putString("event_domain", reportInfo.toJson());
    }

    /**
     * Single-shot lookup used at startup. locate instead uses startWithAttempts with 3 attempts
     * and a different callback.
     */
    private void requestLocation() {
        ProvinceLocator.getInstance().start(getContext(), new FDNLocationCallback(this));
    }

    private void startSimReceiver() {
        this.simReceiver = new SimStateReceiver(this);
        this.simReceiver.register();
    }

    private void stopSimReceiver() {
        if (simReceiver != null) {
            simReceiver.unregister();
            simReceiver = null;
        }
    }

    private void notifyFlowToCp() {
        long flowLimit = flowLimiter.getFlowLimit();
        long flowCurrent = flowLimiter.getFlowUsed();
        Logger.debug(TAG, "notifyFlowToCp call--flowLimit: " + flowLimit + "-flowCurrent:" + flowCurrent);
        serviceListener.onServiceNotifyTrafficWithQuotas(flowLimit, flowCurrent);
    }

    /**
     * isRegionAllowed matches by substring, so this skips location whenever any configured area
     * contains NATIONAL_REGION.
     */
    private void locateIfNotNational() {
        if (!isRegionAllowed(NATIONAL_REGION)) {
            locate();
        } else {
            Logger.debug(TAG, "current package is national, no need locate");
        }
    }

    /**
     * Relocation during a session. A found province goes to onLocatedRegion; not found and errors
     * go to reportLocationFailure, which schedules another try. A missing library is ignored here.
     */
    private void locate() {
        ProvinceLocator.getInstance().startWithAttempts(getContext(), new ProvinceLocator.LocationCallback() {
            @Override
            public void onNotFound() {
                reportLocationFailure();
            }

            @Override
            public void onProvince(final String region) {
                onLocatedRegion(region);
            }

            @Override
            public void onError() {
                reportLocationFailure();
            }

            @Override
            public void onLibraryMissing() {
                // do nothing
            }
        }, 3);
    }

    /**
     * 定位失败的事件上报操作
     */
    private synchronized void reportLocationFailure() {
        // A failed relocation is reported with the last known region and retried after 30 minutes.
        // The retries go on for as long as failures continue, until the agent is stopped.
        if (stopped) {
            return;
        }
        FdnEventLog.writeEntry(LogEntry.create(
                getContext(), 0, 1005, region));
        scheduleLocationRetry();
    }

    /**
     * 30分钟后重新定位
     */
    private void scheduleLocationRetry() {
        // 30 * 60 * 1000 is 1,800,000 ms. The same Runnable may be queued more than once, and stop
        // removes every copy.
        handler.postDelayed(positionRetryTask, 30 * 60 * 1000L);
    }

    /**
     * 等待当前可用网络就绪（最多重试10次），若为wap网络则切换状态机
     */
    private void retryNetworkCheck() {
        // Blocks the calling thread for 300 ms per attempt. onNetworkChanged calls this from its
        // worker thread, not the main thread.
        try {
            Thread.sleep(300);
        } catch (InterruptedException ex) {
            // ignore
        }

        // Stops once a network is active or after the count exceeds 10. Starting from 0, that
        // gives at most 12 calls and 3600 ms of sleeping. Only a WAP result is acted on; otherwise
        // the onMobile already done stands.
        if (networkRetryCount > 10 || PhoneUtils.getActiveNetworkInfo(context) != null) {
            networkRetryCount = 0;
            if (PhoneUtils.isWapNetwork(context)) {
                networkStateMachine.onWap(this);
            }

        } else {
            Logger.debug(TAG, "current active networkinfo is null");
            networkRetryCount++;
            retryNetworkCheck();
        }
    }

    /**
     * An absent SIM is checked only while a network is connected; a ready SIM is always checked.
     * Every other SIM state is ignored.
     */
    private void handleSimStateChange(Context context) {
        final int simState = PhoneUtils.getTelephonyManager(context).getSimState();
        Logger.debug(TAG, "sim state: " + simState);
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                if (getNetworkInfo().isConnected()) {
                    handleImsiChange();
                }
                break;
            case TelephonyManager.SIM_STATE_READY:
                handleImsiChange();
                break;
            default:
                break;
        }
    }

    /**
     * Empty IMSIs are ignored, and a value equal to lastImsi is ignored as a repeat. For example,
     * startup IMSI A, then B: onSimChanged pauses. Then A again: onSimRestored may resume. Another
     * A broadcast does nothing.
     */
    private void handleImsiChange() {
        final String currentImsi = FdnValidator.getSimInfo(context);
        String firstImsi = DeviceInfo.getInstance().getImsi();

        Logger.debug(TAG, "current imsi: " + currentImsi);
        Logger.debug(TAG, "first imsi: " + firstImsi);
        if (!TextUtils.isEmpty(currentImsi) && !TextUtils.isEmpty(firstImsi)) {
            if (!currentImsi.equals(lastImsi)) {
                lastImsi = currentImsi;
                Logger.debug(TAG, "deal imsi change event");
                if (!firstImsi.equals(currentImsi)) {
                    networkStateMachine.onSimChanged(this);

                } else {
                    networkStateMachine.onSimRestored(this);

                }
            }
        }
    }

    /**
     * Same policy test as MSG_SET_PROXY and enableProxy: getRunning in simplify mode,
     * getWebviewSupported otherwise.
     */
    private boolean isProxyAllowed() {
        return FDNProxy.isSimplify() ? proxyPolicy.getRunning() : proxyPolicy.getWebviewSupported();
    }

    /**
     * Runs the access-log and debug-log setup in separate try blocks, so a failure in one does not
     * stop the other. Any Throwable is logged and passed to CrashReporter instead of propagating.
     */
    private void startReporters() {
        // access log reporter action
        try {
            final AccessLogPolicy accessLogPolicy = configRef.get().getLogPolicy().getAccessLogPolicy();
            if (accessLogPolicy.isDisabled()) {
                if (accessLogReporter != null) {
                    accessLogReporter.stopReadTimer();
                    Logger.debug("accesslog reportor disabled");
                }

            } else {
                Logger.debug("accesslog reportor enabled");
                final String accessLogPath = DeviceInfo.getInstance().getAccessLogPath();
                final AccessLogSender accessLogReportCallback = new AccessLogSender(this);
                // History is sent only under the default condition or on Wi-Fi. It uses its own
                // AccessLogSender, separate from the one given to the new reporter.
                if (accessLogPolicy.isConditionDefault() || getNetworkInfo().isWifi()) {
                    accessLogReportCallback.sendHistory();
                }

                // The old reporter's timer is stopped before the field is replaced, since the old
                // instance could no longer be reached to stop it afterwards.
                if (accessLogReporter != null) {
                    accessLogReporter.stopReadTimer();
                }

                accessLogReporter = new AccessLogReporter(
                        accessLogPolicy, accessLogPath, new AccessLogSender(this));
                accessLogReporter.startReadTimer();
            }

        } catch (Throwable ex) {
            Logger.error(TAG, "start access log report error", ex);
            CrashReporter.get().report(ex);
        }

        // debug log reporter action
        try {
            final DebugLogPolicy debugLogPolicy = configRef.get().getLogPolicy().getDebugLogPolicy();
            if (debugLogPolicy.isDisabled()) {
                if (debugLogReporter != null) {
                    debugLogReporter.stopReadTimer();
                    Logger.debug("debuglog reportor disabled");
                }

            } else {
                Logger.debug("debuglog reportor enabled");
                final String debugLogPath = DeviceInfo.getInstance().getDebugLogPath();

                if (debugLogReporter != null) {
                    debugLogReporter.stopReadTimer();
                }

                debugLogReporter = new DebugLogReporter(this, debugLogPolicy, debugLogPath, false);
                debugLogReporter.startReadTimer();
            }

        } catch (Throwable ex) {
            Logger.error(TAG, "start debug log report error", ex);
            CrashReporter.get().report(ex);
        }
    }

    /**
     * Called from startWithRegion once the engine is up. A disabled policy only stops an existing
     * timer; an enabled one may send history first and then starts a fresh reporter.
     */
    private void startAccessLogReporter() {
        try {
            final AccessLogPolicy accessLogPolicy = configRef.get().getLogPolicy().getAccessLogPolicy();
            if (accessLogPolicy.isDisabled()) {
                if (accessLogReporter != null) {
                    accessLogReporter.stopReadTimer();
                    Logger.debug("accesslog reportor disabled");
                }

            } else {
                Logger.debug("accesslog reportor enabled");
                final String accessLogPath = DeviceInfo.getInstance().getAccessLogPath();
                final AccessLogSender accessLogReportCallback = new AccessLogSender(this);
                if (accessLogPolicy.isConditionDefault() || getNetworkInfo().isWifi()) {
                    accessLogReportCallback.sendHistory();
                }
                if (accessLogReporter != null) {
                    accessLogReporter.stopReadTimer();
                }

                accessLogReporter = new AccessLogReporter(
                        accessLogPolicy, accessLogPath,new AccessLogSender(this));
                accessLogReporter.startReadTimer();
            }

        } catch (Throwable ex) {
            Logger.error(TAG, "start access log report error", ex);
            CrashReporter.get().report(ex);
        }
    }

    /**
     * Same pattern for debug logs: a disabled policy stops any running timer, and an enabled one
     * replaces the reporter and starts its read timer.
     */
    private void startDebugLogReporter() {
        try {
            final DebugLogPolicy debugLogPolicy = configRef.get().getLogPolicy().getDebugLogPolicy();
            if (debugLogPolicy.isDisabled()) {
                if (debugLogReporter != null) {
                    debugLogReporter.stopReadTimer();
                    Logger.debug("debuglog reportor disabled");
                }

            } else {
                Logger.debug("debuglog reportor enabled");
                final String debugLogPath = DeviceInfo.getInstance().getDebugLogPath();
                if (debugLogReporter != null) {
                    debugLogReporter.stopReadTimer();
                }
                debugLogReporter = new DebugLogReporter(this, debugLogPolicy, debugLogPath, false);
                debugLogReporter.startReadTimer();
            }

        } catch (Throwable ex) {
            Logger.error(TAG, "start debug log report error", ex);
            CrashReporter.get().report(ex);
        }
    }

    /**
     * One-off reporter built with the last argument true. It sends pending logs once and starts no
     * timer, and it is not stored in debugLogReporter. onConfigPulled calls it after each config.
     */
    private void sendLastDebugLog() {
        try {
            final DebugLogPolicy debugLogPolicy = configRef.get().getLogPolicy().getDebugLogPolicy();
            if (!debugLogPolicy.isDisabled()) {
                Logger.debug("debuglog reportor enabled,start report last debuglog");
                final String debugLogPath = DeviceInfo.getInstance().getDebugLogPath();
                final DebugLogReporter debugLogReporter = new DebugLogReporter(this, debugLogPolicy, debugLogPath, true);
                debugLogReporter.reportPendingLog();
            }

        } catch (Throwable ex) {
            Logger.error(TAG, "start last debug log report error", ex);
            CrashReporter.get().report(ex);
        }
    }

    /**
     * Used only on the create failure path, before any config exists. The IMSI is stored as read,
     * while the mobile number and token go through Encryptor.
     */
    private static FdnEventInfo buildReportInfo(final FdnPreferences preferences,
                                              final DeviceInfo deviceInfo,
                                              final String networkType) {
        final FdnEventInfo info = new FdnEventInfo();
        info.setImsi(deviceInfo.getImsi());
        info.setStartTime(PhoneUtils.currentTime());
        info.setMobileNum(Encryptor.encrypt(preferences.getMobileNum(), ENCRYPT_KEY));
        info.setToken(Encryptor.encrypt(preferences.getToken(), ENCRYPT_KEY));
        info.setNetworkType(networkType);
        info.setReportUrl(preferences.getReportUrl());
        return info;
    }

    /**
     * For example, a library load failure in create throws code -2, which has no case here and so
     * becomes INTERNAL_ERROR.
     */
    private static int mapResponseCode(int responseCode) {
        Log.e(TAG, "proxy start response code: " + responseCode);
        switch (responseCode) {
            // These are the codes from validateStartup, HttpHandler.loadLibrary and
            // initEnvironment; everything unmapped becomes 1000.
            case -102:
                return FDNServiceStartState.SIM_INFO_ERROR;
            case -101:
                return FDNServiceStartState.USER_INFO_INVALIDATE;
            case -5:
                return FDNServiceStartState.ANDROID_SDK_VERSION_TOO_LOW;
            case -4:
                return FDNServiceStartState.NETWORK_IS_3G_WAP;
            default:
                return FDNServiceStartState.INTERNAL_ERROR;
        }
    }

    /**
     * Phone number and token are checked first and then stored in FdnValidator, where auth
     * requests and header encryption read them. A missing token therefore gives -101 even when the
     * SIM is also missing.
     */
    private static void validateStartup(final FdnPreferences preferences, final Context context)
            throws ProxyInitException {
        final String phoneNumber = preferences.getMobileNum();
        final String token = preferences.getToken();
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(token)) {
            throw new ProxyInitException("phoneNumber or token is null", -101);
        }

        FdnValidator.setPhoneNumber(phoneNumber);
        FdnValidator.setToken(token);

        final int simState = PhoneUtils.getTelephonyManager(context).getSimState();
        Logger.debug(TAG, "sim state: " + simState);
        if (TextUtils.isEmpty(DeviceInfo.getInstance().getImsi()) || simState != TelephonyManager.SIM_STATE_READY) {
            throw new ProxyInitException("imsi is null", -102);
        }
    }

    /**
     * onServiceStart always runs on the main thread: directly if already there, otherwise posted
     * to a new main-looper Handler.
     */
    private static void notifyServiceStart(final FdnServiceListener serviceListener, final int code) {
        if (PhoneUtils.isMainThread()) {
            serviceListener.onServiceStart(code);

        } else {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    serviceListener.onServiceStart(code);
                }
            });
        }
    }

    /**
     * Returns null after telling the listener whenever a startup check fails. On success the agent
     * has already started auth, and only then is it registered with ProxyManager. The DeviceInfo
     * IMSI and lastImsi set here are what later SIM checks compare against.
     */
    public static FDNAgent create(final Context context,
                                 final FdnServiceState policy,
                                 final FdnServiceListener listener) {

        final DeviceInfo deviceInfo = DeviceInfo.init(context);
        FdnEventLog.setLogDir(deviceInfo.getLogDir());
        final String imsi = FdnValidator.getSimInfo(context);
        deviceInfo.setImsi(imsi);
        deviceInfo.setSimSerialNumber(FdnValidator.readSimSerialNumber(context));
        lastImsi = imsi;

        // 立即发送基础信息
        FdnEventLog.reportFromFile(deviceInfo.getBaseInfo());

        // Without a connection, event 1001 is logged and NETWORK_ERROR reported, and no
        // preferences are read.
        final NetworkType networkInfo = NetworkType.create(context, null);
        if (!networkInfo.isConnected()) {
            FdnEventLog.writeEntry(LogEntry.create(context, 0, 1001));
            notifyServiceStart(listener, FDNServiceStartState.NETWORK_ERROR);
            return null;

        } else {
            final FdnPreferences preferences = FdnPreferences.getInstance(context);
            try {
                validateStartup(preferences, context);
                initEnvironment(context);
                // A certificate load failure reports INTERNAL_ERROR directly, without the event
                // report used for ProxyInitException codes.
                if (!SslTrustSocketFactory.loadLocalCertificate()) {
                    Log.e(TAG, "init local certificat failed");
                    notifyServiceStart(listener, FDNServiceStartState.INTERNAL_ERROR);
                    return null;

                } else {
                    if (!HttpHandler.loadLibrary(context)) {
                        throw new ProxyInitException("load wsld failed", -2);
                    }
                    // The agent is built only after every check has passed, so start always runs
                    // with a valid phone number, token and SIM.
                    final FDNAgent agent = new FDNAgent(context, preferences, policy, listener);
                    agent.start();

                    ProxyManager.setAgent(agent);
                    return agent;
                }

            } catch (ProxyInitException ex) {
                // The thrown code is mapped to a start state, reported together with a base record
                // built from preferences and device info, and then sent to the listener.
                final int error = mapResponseCode(ex.getCode());

                FdnEventLog.reportEntry(LogEntry.create(context, 0, error)
                        , buildReportInfo(preferences, deviceInfo, networkInfo.getName()));

                notifyServiceStart(listener, error);
                return null;
            }
        }
    }

    public static DeviceInfo getDeviceInfo() {
        return DeviceInfo.getInstance();
    }

    /**
     * Clears both flags, begins network monitoring, reports base info and pending crash logs, and
     * then fires the auth request. Its answer continues the startup in onConfigPulled or
     * onStartError.
     */
    private void start() {
        Logger.debug(TAG, "proxy start");
        this.started = false;
        this.stopped = false;

        startNetworkMonitor();
        reportBaseInfo();
        reportCrashLogUrl();
        startAuth();
    }

    /**
     * Clears the flags and restarts network monitoring without requesting auth again.
     */
    private void resetState() {
        this.started = false;
        this.stopped = false;
        startNetworkMonitor();
    }

    /**
     * Called with the config's national region or a located one. On success, the steps run in this
     * order: engine start, network classification, start success, a flow snapshot, log reporters,
     * and then the SIM receiver.
     */
    private void startWithRegion(final String region) {
        // An empty region, such as after a location failure, ends with 1005 and the engine is not
        // started. Nor is it when the auth or location answer comes after stop.
        if (stopped) {
            return;
        }
        // The empty check must come before isRegionAllowed, because any area string contains the
        // empty string and would count as allowed.
        if (TextUtils.isEmpty(region)) {
            sendMessage(obtainMessage(MSG_SERVICE_START, FDNServiceStartState.POSITION_GET_ERROR));

        } else if (!isRegionAllowed(region)) {
            FdnEventLog.writeEntry(LogEntry.create(
                    getContext(), 0, 1004, region));
            sendMessage(obtainMessage(MSG_SERVICE_START, FDNServiceStartState.OUT_OF_RANGE));

        }  else {

            try {
                serviceListener.onServiceStop();
                proxyEngine = ProxyEngine.getInstance();
                int ret = proxyEngine.start(new ProxyConfigProvider(this, getConfig()),
                        new AgentProxyCallback(this));
                if (ret != 0) {
                    throw createStartException(ret);
                }
                int port = proxyEngine.getPort();
                localAddress.set(new Address("127.0.0.1", port));
                started = true;
                NetUtils.setLocalProxy(getProxyAddress());
                if (!FDNProxy.isSimplify()) {
                    requestProxyStart();
                }
                serviceListener.onServiceError();
                Logger.info(TAG, "service start succeed with port " + port);

                // currentNetwork is still null on the first start, so the state machine takes its
                // first-entry branches. Wi-Fi disables the engine, WAP clears the proxy, and
                // Mobile enables it. On WAP the reset is queued after the earlier set, so the
                // proxy ends up reset.
                NetworkType networkInfo = getNetworkInfo();
                Logger.debug(TAG, "prepareStartService networkType:" + networkInfo.getName());
                if (networkInfo.isWifi()) {
                    networkStateMachine.onWifi(this);

                } else if (PhoneUtils.isWapNetwork(getContext())) {
                    networkStateMachine.onWap(this);

                } else {
                    networkStateMachine.onMobile(this);
                }

                // Event code 0 is logged only on this success path, just before
                // SERVICE_START_SUCCESS is queued.
                sendEvent(LogEntry.create(getContext(), 0, 0));
                sendMessage(obtainMessage(MSG_SERVICE_START, FDNServiceStartState.SERVICE_START_SUCCESS));

                // trigger flow event immediately after local proxy service start successfully
                FdnConfig fdnConfig = getConfig();
                // The quota comes straight from the config, not from flowLimiter. It matches the
                // values onConfigPulled seeded, because no flow has been consumed yet.
                sendMessage(obtainMessage(MSG_NOTIFY_TRAFFIC,
                        new FlowQuota(fdnConfig.getFlowLimit(), fdnConfig.getFlowCurrent())));

                startAccessLogReporter();
                startDebugLogReporter();

                // Registered last, so SIM changes are handled only once the engine exists and
                // setProxyEnabled has something to act on.
                simReceiver = new SimStateReceiver(this);
                simReceiver.register();

            } catch (ProxyInitException ex) {
                // Only ProxyInitException is caught. It is logged as event 100004 and reported to
                // the listener as INTERNAL_ERROR.
                sendEvent(LogEntry.create(
                        getContext(), 0,
                            100004));

                // notify onServiceStart
                Log.e(TAG, "proxy start failed: " + ex.getMessage());
                sendMessage(obtainMessage(MSG_SERVICE_START, FDNServiceStartState.INTERNAL_ERROR));
            }
        }
    }

    /**
     * Messages target handler, so whatever thread queues them, they are handled on the main
     * looper.
     */
    protected final Message obtainMessage(int what, Object obj) {
        return Message.obtain(handler, what, obj);
    }

    private void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    /**
     * Writes the entry to the event log without attaching a report record.
     */
    public static void sendEvent(LogEntry event) {
        FdnEventLog.writeEntry(event);
    }

    /**
     * Attaches a report record to the entry through FdnEventLog.reportEntry.
     */
    private static void sendEvent(LogEntry event, FdnEventInfo report) {
        FdnEventLog.reportEntry(event, report);
    }

    /**
     * Runs on the main thread. Each case casts msg.obj to the type its sender attached, as listed
     * beside the MSG constants.
     */
    private void handleAgentMessage(Message msg) {
        switch (msg.what) {
            case MSG_SERVICE_START:
                serviceListener.onServiceStart((Integer) msg.obj);
                break;
            case MSG_SERVICE_PAUSE:
                serviceListener.onServicePause((Integer) msg.obj);
                break;
            case MSG_SERVICE_RESUME:
                serviceListener.onServiceResume((Integer) msg.obj);
                break;
            case MSG_NOTIFY_TRAFFIC:
                FlowQuota quota = (FlowQuota)msg.obj;
                serviceListener.onServiceNotifyTrafficWithQuotas(quota.limit, quota.current);
                break;
            case MSG_HTTP_FAILED:
                NodeInfo failure = (NodeInfo)msg.obj;
                Logger.warn(TAG, "onHttpFailed call:" + failure.code + "--ip:" + failure.ip);
                httpFailureHandler.applyNode(failure);
                break;
            case MSG_FLOW_CONSUMED:
                String flowStr = (String)msg.obj;
                if (!TextUtils.isEmpty(flowStr)) {
                    Logger.debug(TAG, "flow consumed: " + flowStr);
                    // The string is parsed with Integer.valueOf. When FlowLimiter says a report is
                    // due, the listener gets the limit and the running total.
                    if (flowLimiter.consume(Integer.valueOf(flowStr))) {
                        long flowLimit = flowLimiter.getFlowLimit();
                        long flowCurrent = flowLimiter.getFlowUsed();
                        Logger.debug(TAG, "notifyFlowToCp call--flowLimit: " + flowLimit
                                + "-flowCurrent:" + flowCurrent);
                        serviceListener.onServiceNotifyTrafficWithQuotas(flowLimit, flowCurrent);
                    }
                    // Each non-empty flow message starts a new location round when the package is
                    // not national, so relocation follows traffic.
                    if (!isRegionAllowed(NATIONAL_REGION)) {
                        locate();
                    } else {
                        Logger.debug(TAG, "current package is national, no need locate");
                    }
                }
                break;
            case MSG_SET_PROXY:
                // proxyActive is set whenever the policy allows, even if no address is set yet. A
                // later MSG_RESET_PROXY will then still reset the system proxy.
                if (FDNProxy.isSimplify() ? proxyPolicy.getRunning() : proxyPolicy.getWebviewSupported()) {
                    proxyActive = true;
                    Address proxyAddress = getProxyAddress();
                    if (proxyAddress != null) {
                        ProxySettings.setProxy(getContext(),
                                proxyAddress.getHost(), proxyAddress.getPort());
                    }
                }
                break;
            case MSG_RESET_PROXY:
                if (proxyActive) {
                    proxyActive = false;
                    ProxySettings.resetProxy(getContext());
                }
                break;
            default:
        }
    }

    private void setRegion(String region) {
        this.region = region;
    }

    /**
     * EngineException is swallowed, so callers cannot tell whether the engine's state changed.
     */
    private void setProxyEnabled(boolean enabled) {
        try {
            proxyEngine.setEnabled(enabled);
        } catch (EngineException ex) {
            // ignore
        }
    }

    /**
     * Same steps as the MSG_FLOW_CONSUMED case, but run directly on the calling thread.
     */
    private void onFlowConsumed(String bytesTransfered) {
        if (!TextUtils.isEmpty(bytesTransfered)) {
            Logger.debug(TAG, "flow consumed: " + bytesTransfered);

            if (flowLimiter.consume(Integer.valueOf(bytesTransfered))) {
                long flowLimit = flowLimiter.getFlowLimit();
                long flowCurrent = flowLimiter.getFlowUsed();
                Logger.debug(TAG, "notifyFlowToCp call--flowLimit: " + flowLimit
                        + "-flowCurrent:" + flowCurrent);
                serviceListener.onServiceNotifyTrafficWithQuotas(flowLimit, flowCurrent);
            }

            if (!isRegionAllowed(NATIONAL_REGION)) {
                locate();
            } else {
                Logger.debug(TAG, "current package is national, no need locate");
            }
        }
    }

    /**
     * Does nothing, and does not notify the listener, when the init data does not parse. Otherwise
     * it stores the config and then seeds flowLimiter, region, reportUrl and configTime. Startup
     * continues either with the national region or through a location request.
     */
    private synchronized void onConfigPulled(String initData) {
        Logger.debug(TAG, "Pull configuration successfully");
        final FdnConfig config = FdnConfig.parse(initData);
        if (config != null) {
            updateConfig(config);
            final FdnConfig current = getConfig();
            flowLimiter.setFlow(current.getFlowCurrent(), current.getFlowLimit());
            region = current.getCurrentLocation();
            agentConfig.putString("reportUrl", current.getLogPolicy().getReportUrl());
            configTime.set(PhoneUtils.currentTime());
            // checkBaseInfoChange runs before reportEventDomain saves the new snapshot.
            // sendLastDebugLog runs after reportUrl has been stored.
            checkBaseInfoChange();
            reportEventDomain();
            sendLastDebugLog();

            // When the config asks for a launch without a host, an invalid localhost stops startup
            // with INTERNAL_ERROR before any engine start.
            if (current.isLaunchWithoutHost()) {
                Logger.debug(TAG, "should check localhost");
                if (!isLocalhostValid()) {
                    Log.e(TAG, "invalid localhost");
                    sendMessage(obtainMessage(MSG_SERVICE_START, FDNServiceStartState.INTERNAL_ERROR));
                    return;
                }
            }

            // A national package skips location and starts at once with NATIONAL_REGION,
            // overwriting the region taken from the config.
            if (isRegionAllowed(NATIONAL_REGION)) {
                Logger.debug(TAG, "current package is national, no need position");
                region = NATIONAL_REGION;
                startWithRegion(NATIONAL_REGION);
            } else {
                requestLocation();
            }
        }
    }

    /**
     * Ignored after stop. If the engine is already running, it is disabled first, and the mapped
     * state is then queued for the listener.
     */
    private synchronized void onStartError(int errorCode) {
        if (!stopped) {
            if (started) {
                setProxyEnabled(false);
            }
            sendMessage(obtainMessage(MSG_SERVICE_START, reportStartError(errorCode)));
        }
    }

    // 上报启动失败事件，返回通知上层的错误码
    private int reportStartError(int errorCode) {
        // For example, 20302 keeps the default event 1006 and returns TOKEN_MISMATCH_ERROR. 20402
        // logs 1002 and keeps CONTENT_PROVIDER_NOT_ORDER. Any unlisted code logs 100008 and
        // returns INTERNAL_ERROR.
        int eventCode = 1006;
        int resultCode = FDNServiceStartState.CONTENT_PROVIDER_NOT_ORDER;
        switch (errorCode) {
            case -3:
                eventCode = 100010;
                resultCode = FDNServiceStartState.INTERNAL_ERROR;
                break;
            case -1:
                eventCode = 100008;
                resultCode = FDNServiceStartState.INTERNAL_ERROR;
                break;
            case 20001:
                eventCode = 100003;
                resultCode = FDNServiceStartState.INTERNAL_ERROR;
                break;
            case 20101:
                eventCode = 100000;
                resultCode = FDNServiceStartState.INTERNAL_ERROR;
                break;
            case 20301:
                eventCode = 1014;
                resultCode = FDNServiceStartState.FDN_SDK_VERSION_TOO_LOW;
                break;
            case 20302:
                resultCode = FDNServiceStartState.TOKEN_MISMATCH_ERROR;
                break;
            case 20305:
                eventCode = 1010;
                resultCode = FDNServiceStartState.SIM_INFO_ERROR;
                break;
            case 20401:
                eventCode = 1016;
                resultCode = FDNServiceStartState.APP_NOT_REGISTER;
                break;
            case 20402:
                eventCode = 1002;
                break;
            case 20405:
                eventCode = 1009;
                resultCode = FDNServiceStartState.PHONE_USER_NOT_ORDERL;
                break;
            case 20407:
                eventCode = 1007;
                resultCode = FDNServiceStartState.USER_ORDER_NOT_AFFECTED;
                break;
            case 20502:
                eventCode = 100002;
                resultCode = FDNServiceStartState.INTERNAL_ERROR;
                break;
            case 20601:
                eventCode = 1003;
                resultCode = FDNServiceStartState.TRAFFIC_QUOTAS_EXCEEDED;
                break;
            default:
                eventCode = 100008;
                resultCode = FDNServiceStartState.INTERNAL_ERROR;
                break;
        }
        Log.e(TAG, "proxy start response code: " + eventCode);
        FdnEventLog.writeEntry(LogEntry.create(getContext(), 0, eventCode));
        return resultCode;
    }

    /**
     * Matches by substring: the region is allowed if any configured area contains it. A null area
     * list allows nothing. Needs a stored config.
     */
    private boolean isRegionAllowed(String region) {
        final List<String> regions = getConfig().getAreas();
        if (regions != null) {
            for (String item : regions) {
                if (item.contains(region)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Same as the MSG_HTTP_FAILED case, run directly on the calling thread.
     */
    private void onHttpFailed(NodeInfo httpFailure) {
        Logger.warn(TAG, "onHttpFailed call:" + httpFailure.code + "--ip:" + httpFailure.ip);
        httpFailureHandler.applyNode(httpFailure);
    }

    /**
     * Synchronized on the agent along with onConfigPulled, onStartError and reportLocationFailure,
     * so a relocation cannot overlap those steps.
     */
    private synchronized void onLocatedRegion(String region) {
        // A relocation that ends after stop is dropped, as the engine may be released by then.
        if (stopped) {
            return;
        }
        this.region = region;

        // An unlicensed region pauses through onRegionNotLicensed, which also schedules the next
        // relocation. A licensed one resumes only if the state machine's flags allow it.
        if (!isRegionAllowed(region)) {
            networkStateMachine.onRegionNotLicensed(this);

        } else {
            networkStateMachine.onRegionLicensed(this);
        }
    }

    /**
     * The listener's onServiceReset runs at once on the calling thread, while the system proxy
     * reset waits in the handler queue.
     */
    private void sendResetProxy() {
        sendMessage(obtainMessage(MSG_RESET_PROXY, null));
        serviceListener.onServiceReset();
    }

    /**
     * Same as the MSG_SET_PROXY case, but applied directly on the calling thread instead of
     * through handler.
     */
    private void enableProxy() {
        if (FDNProxy.isSimplify() ? this.proxyPolicy.getRunning() : this.proxyPolicy.getWebviewSupported()) {
            proxyActive = true;
            Address proxyAddress = getProxyAddress();
            if (proxyAddress != null) {
                ProxySettings.setProxy(getContext(),
                        proxyAddress.getHost(), proxyAddress.getPort());
            }
        }
    }

    /**
     * Does nothing until the engine has started. The engine is told about every change, Wi-Fi goes
     * to the state machine at once, and a mobile change is checked on a worker thread. Other
     * network types only reach the engine.
     */
    @Override
    protected final void onNetworkChanged(final NetworkType networkType) {
        Logger.debug(TAG, "network state changed");
        if (started) {
            final ProxyEngine engine = ProxyEngine.getInstance();
            try {
                engine.onNetworkChanged();
            } catch (EngineException ex) {
                // ignore
            }

            if (networkType.isWifi()) {
                networkStateMachine.onWifi(this);

            } else if (networkType.isMobile()) {

                // The worker waits 100 ms so the active network info can settle before it tells
                // WAP from plain mobile.
                new Thread() {
                    @Override
                    public void run() {

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            // ignore
                        }

                        if (PhoneUtils.getActiveNetworkInfo(context) != null) {
                            if (PhoneUtils.isWapNetwork(context)) {
                                networkStateMachine.onWap(FDNAgent.this);

                            } else {
                                networkStateMachine.onMobile(FDNAgent.this);
                            }

                        } else {
                            Logger.debug(TAG, "current active networkinfo is null");
                            // With no active network info, mobile is assumed first.
                            // retryNetworkCheck then polls and switches to WAP if that turns out
                            // to be the network.
                            networkStateMachine.onMobile(FDNAgent.this);
                            retryNetworkCheck();
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    public final Address getProxyAddress() {
        return localAddress.get();
    }

    @Override
    public final void requestProxyStart() {
        sendMessage(obtainMessage(MSG_SET_PROXY, null));
    }

    @Override
    public final NetworkType getNetworkInfo() {
        // Uses the running network watcher when there is one; otherwise a fresh NetworkType is
        // built from the context.
        return networkWatcher != null && networkWatcher.isStarted()
                ? networkWatcher.getNetworkType() : NetworkType.create(context, null);
    }

    /**
     * Public, so callers other than onConfigPulled can swap the config. Each call also replaces
     * the SessionInfo that buildAuthHeaders reads.
     */
    public final void updateConfig(FdnConfig config) {
        this.configRef.getAndSet(config);
        // Clearing the config also clears the session, so buildAuthHeaders cannot run without a
        // config. The base timestamp must be a decimal number, or Long.valueOf throws and the
        // session is left as it was.
        final SessionInfo info = SessionInfo.fromRequest(getConfig());
        this.sessionInfoRef.getAndSet(info);
    }

    public final FdnConfig getConfig() {
        return configRef.get();
    }

    public final SessionInfo getSessionInfo() {
        return sessionInfoRef.get();
    }

    public final FdnPreferences getAgentConfig() {
        return agentConfig;
    }

    public final void notifyServicePause(int code) {
        // Queued like every other pause, so onServicePause reaches the listener on the main
        // thread.
        sendMessage(obtainMessage(MSG_SERVICE_PAUSE, code));
    }

    /**
     * Runs only once, guarded by stopped. The engine is released only when doGlobalStop is true;
     * otherwise the engine keeps running and proxyEngine still refers to it.
     */
    public final void stop(boolean doGlobalStop) {
        Logger.debug(TAG, "stop");
        if (!stopped) {
            stopped = true;

            if (simReceiver != null) {
                simReceiver.unregister();
                simReceiver = null;
            }

            stopNetworkMonitor();

            if (simReceiver != null) {
                simReceiver.unregister();
                simReceiver = null;
            }

            // Only positionRetryTask is later removed from handler, so this queued reset is still
            // handled after stop.
            sendResetProxy();

            if (doGlobalStop && proxyEngine != null) {
                proxyEngine.release();
                proxyEngine = null;
            }

            // Scheduled tasks, pending relocations and the background job manager are shut down.
            // Crash reports from then on go to StopReporter.
            TaskScheduler.getInstance().cancelAll();
            handler.removeCallbacks(positionRetryTask);
            // Shuts down the shared background JobManager, the same one whose timeout the
            // constructor set, not just this agent's jobs.
            JobManager.getBackground().shutdown();
            CrashReporter.setReporter(new StopReporter());

            // With the address and started both cleared, getProxyAddress returns null and
            // openSocket refuses new sockets from here on.
            localAddress.getAndSet(null);
            started = false;
            ProxyManager.setAgent(ProxyManager.DEFAULT_AGENT);
        }
    }

    /**
     * Wraps the failure in a NodeInfo and queues it, so HttpFailedHandler runs on the main thread.
     */
    public final void onHttpFailedWithIp(int errCode, String badIp, String url) {
        sendMessage(obtainMessage(MSG_HTTP_FAILED, new NodeInfo(errCode, badIp, url)));
    }

    public final void postFlowConsumed(String bytesTransfered) {
        sendMessage(obtainMessage(MSG_FLOW_CONSUMED, bytesTransfered));
    }

    /**
     * Logs the error code together with the response code as text, then stops with engine release.
     */
    public final void onEnlargeFailed(int errCode, int responseCode) {
        Logger.debug(TAG, "enlarge failed, will stop sdk");
        sendEvent(LogEntry.create(getContext(),
                1, errCode, "", "", String.valueOf(responseCode)));
        stop(true);
    }

    public final void requestAuth(AuthJob.Callback callback) {
        // The plain auth request sends an empty version and call id 0.
        requestAuth("", 0, callback);
    }

    /**
     * Fills the request from DeviceInfo, FdnValidator and the current network name. The phone
     * number and token come from the values validateStartup stored.
     */
    public final void requestAuth(String version, int callId, AuthJob.Callback callback) {
        final DeviceInfo info = DeviceInfo.getInstance();
        final AuthJob.Request request = new AuthJob.Request();
        request.appKey = info.getAppKey();
        request.imei = info.getImei();
        request.imsi = info.getImsi();
        request.osVersion = info.getOsVersion();
        request.sdkVersion = FDNProxy.getVersion();
        request.packageName = info.getPackageName();
        request.phoneNumber = FdnValidator.getPhoneNumber();
        request.token = FdnValidator.getToken();
        request.version = version;
        request.networkType = getNetworkInfo().getName();
        request.callId = callId;
        new AuthJob(request).setCallback(callback).execute();
    }

    /**
     * Builds the same identity fields as requestAuth but without sdkVersion or callId, and hands
     * the callback to CheckEnlargeJob.
     */
    public final void checkEnlarge(String version, AuthJob.Callback callback) {
        final DeviceInfo info = DeviceInfo.getInstance();
        final CheckEnlargeJob.Request request = new CheckEnlargeJob.Request();
        request.appKey = info.getAppKey();
        request.imei = info.getImei();
        request.imsi = info.getImsi();
        request.osVersion = info.getOsVersion();
        request.packageName = info.getPackageName();
        request.phoneNumber = FdnValidator.getPhoneNumber();
        request.token = FdnValidator.getToken();
        request.version = version;
        request.networkType = getNetworkInfo().getName();

        new CheckEnlargeJob(request).setCallback(callback).execute();
    }

    /**
     * The job is dropped and only logged when there is no connection; otherwise it goes to the
     * default JobManager.
     */
    public final void executeJob(Job job) {
        if (!getNetworkInfo().isConnected()) {
            Logger.error(TAG, "network disConnected,not execute job: " + job.getName());
            return;
        }

        JobManager.getDefault().execute(job);
    }

    public final boolean isNetworkConnected() {
        return getNetworkInfo().isConnected();
    }

    /**
     * Returns null when the agent has not started, the host is empty, or the socket cannot be
     * created.
     */
    @Override
    public final synchronized Socket openSocket(String host, int port, int timeout) {
        if (!this.started) {
            Logger.debug(TAG, "FDN Agent is not started");

        } else {
            if (TextUtils.isEmpty(host)) {
                Logger.debug(TAG, "host is empty");

            } else {
                try {
                    return NetUtils.createSocket(host, port, timeout);

                } catch (IOException ioex) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public final synchronized void closeSocket(Socket socket) throws IOException {
        // If the agent is not started, the socket is closed without telling the native side.
        if (!started) {
            Logger.debug(TAG, "FDN Agent is not started");

        } else {
            // While started, the native side is told about the socket by its local port before the
            // socket itself is closed.
            SocketCloser.close(socket.getLocalPort());
        }
        socket.close();
    }

    public final String getConfigTime() {
        return configTime.get();
    }

    /**
     * Disables the engine, logs 2001 with the current region, sends an OUT_OF_RANGE pause, and
     * schedules a relocation. The loop repeats every 30 minutes until a licensed region is found
     * or the agent stops.
     */
    public final void onOutOfRange() {
        this.setProxyEnabled(false);

        sendEvent(LogEntry.create(
                getContext(), 1, 2001, this.region));
        sendMessage(obtainMessage(MSG_SERVICE_PAUSE, FDNServicePauseState.OUT_OF_RANGE));
        scheduleLocationRetry();
    }

    /**
     * Re-enables the engine, logs 3001 with the region, and sends a POSITION_RETURN_RANGE resume.
     * Reached only through onRegionLicensed's checks.
     */
    public final void onBackInRange() {
        this.setProxyEnabled(true);

        sendEvent(LogEntry.create(
                getContext(), 1, 3001, this.region));
        sendMessage(obtainMessage(MSG_SERVICE_RESUME, FDNServiceResumeState.POSITION_RETURN_RANGE));
    }

    /**
     * Disables the engine, logs 2007 and sends a SIM_CHANGE pause. onSimRestored can resume it
     * once the original SIM is back.
     */
    public final void onSimChanged() {
        Logger.debug(TAG, "simChanged");
        this.setProxyEnabled(false);

        sendEvent(LogEntry.create(
                getContext(), 1, 2007));
        sendMessage(obtainMessage(MSG_SERVICE_PAUSE, FDNServicePauseState.SIM_CHANGE));
    }

    /**
     * Re-enables the engine, logs 3002 and sends a SIM_RETURN_ORIGINAL resume.
     */
    public final void onSimRecovered() {
        Logger.debug(TAG, "simResume");
        this.setProxyEnabled(true);

        sendEvent(LogEntry.create(
                getContext(), 1, 3002));
        sendMessage(obtainMessage(MSG_SERVICE_RESUME, FDNServiceResumeState.SIM_RETURN_ORIGINAL));
    }

    public final void requestProxyStop() {
        // Goes through the state machine, so besides disabling the engine it leaves
        // proxyStopPending set for good and blocks the automatic re-enable paths.
        networkStateMachine.onProxyStopRequested(this);
    }

    /**
     * Reloads the engine's request config from the current config and restarts the engine.
     * ProxyRuntimeException is swallowed.
     */
    public final void refreshProxyRoute() {
        try {
            proxyEngine.updateRequest(new ProxyConfigProvider(this, getConfig()));
            proxyEngine.restart();
        } catch (ProxyRuntimeException ex) {
            // ignore
        }
    }
}
