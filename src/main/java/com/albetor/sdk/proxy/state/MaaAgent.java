/*
 * Runs the fallback proxy flow. create checks connectivity, starts the network monitor and pulls
 * the config on a background Job. onConfigPulled stores the config and key and starts a
 * SpeedTester over its server list, and onSpeedTestFinished then starts the ProxyEngine with one
 * catch-all rule through the chosen node. Once the engine runs, the agent publishes the loopback
 * address to NetUtils and ProxyManager and may point the system proxy at it. Network changes reset
 * the engine and rerun the test, and stop undoes the published state. The stopped flag is checked
 * at each asynchronous step, so callbacks that arrive after stop do nothing.
 */
package com.albetor.sdk.proxy.state;

import android.content.Context;

import com.albetor.android.matoid.service.mtunnel.TunnelCallback;
import com.albetor.android.matoid.service.mtunnel.TunnelConfigBuilder;
import com.albetor.android.matoid.service.mtunnel.TunnelFlag;
import com.albetor.android.matoid.service.mtunnel.TunnelPolicy;
import com.albetor.android.matoid.service.mtunnel.TunnelRuleType;
import com.albetor.android.matoid.service.mtunnel.TunnelType;
import com.albetor.sdk.auxiliary.EngineException;
import com.albetor.sdk.auxiliary.NetworkType;
import com.albetor.sdk.auxiliary.ProxyConfigSource;
import com.albetor.sdk.auxiliary.ProxyInitException;
import com.albetor.sdk.auxiliary.SocketCloser;
import com.albetor.sdk.d.network.NetworkStatusMonitor;
import com.albetor.sdk.job.Job;
import com.albetor.sdk.proxy.Address;
import com.albetor.sdk.proxy.ProxyAgent;
import com.albetor.sdk.proxy.ProxyEngine;
import com.albetor.sdk.proxy.ProxyManager;
import com.albetor.sdk.proxy.ProxySettings;
import com.albetor.sdk.proxy.ProxyUtils;
import com.albetor.sdk.proxy.WSProxy;
import com.albetor.sdk.report.speed.SpeedTestReport;
import com.albetor.sdk.speedtest.NioSpeedTester;
import com.albetor.sdk.speedtest.SpeedTester;
import com.albetor.sdk.util.Logger;
import com.albetor.sdk.util.NetUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The MAA agent, WSProxy's fallback: pulls its config from the MAA server, runs the speed test on
 * the config's server list and starts the local proxy through the node that the speed report
 * names best. ProxyCallbackState's "webviewSupported" flag allows the system/WebView proxy.
 */
public final class MaaAgent extends ProxyAgent {

    /** The MAA config server; the JVM's HTTP proxy setting applies. */
    static final String CONFIG_URL = "http://maa.config.server/maa/config";
    private static final String TAG = Logger.makeTag("MaaAgent");
    /** The key of the last config, which createAuth signs with. */
    private static volatile String authKey;

    private final ProxyCallbackState state;
    /**
     * Null until a valid config is pulled; onNetworkChanged relies on that to skip retesting.
     */
    private final AtomicReference<MaaConfig> config = new AtomicReference<MaaConfig>();
    /**
     * Non-null only while this agent's local proxy runs; stop uses getAndSet on it to decide
     * whether any proxy state needs undoing.
     */
    private final AtomicReference<Address> localAddress = new AtomicReference<Address>();
    /**
     * Written under the instance lock in onSpeedTestFinished and stop.
     */
    private ProxyEngine proxyEngine;
    private volatile boolean stopped;

    private MaaAgent(Context context, ProxyCallbackState state) {
        super(context);
        this.state = state;
    }

    /** Starts the agent; the proxy runs once the config is pulled and the speed test is done. */
    public static MaaAgent create(Context context, ProxyCallbackState state) throws ProxyInitException {
        initEnvironment(context);
        // Fails with code -1 before the agent, its monitor or any thread is created.
        if (!NetworkType.create(context, null).isConnected()) {
            throw new ProxyInitException("network is not connected", -1);
        }
        MaaAgent agent = new MaaAgent(context, state);
        // The monitor starts before the pull because onConfigPulled reads its network id.
        agent.startNetworkMonitor();
        agent.pullConfig();
        return agent;
    }

    /** The X-MAA-Auth value for a request to host: MD5 of the config's key and the host, or null. */
    public static String createAuth(String host) {
        // Read once into a local, so a key change between the null check and the digest cannot mix
        // two keys.
        String key = authKey;
        if (key == null || host == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            // The digest input is the key followed directly by the host, as UTF-8. Each of the 16
            // MD5 bytes becomes two lowercase hex digits, giving a 32-character value.
            for (byte b : MessageDigest.getInstance("MD5").digest((key + host).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private void pullConfig() {
        final String form = "packageName=" + getContext().getPackageName() + "&sdkVersion=" + WSProxy.getVersion()
                + "&operator=" + ProxyUtils.getOperatorName();
        new Job() {
            @Override
            public void run() {
                try {
                    // The answer's "data" object is parsed. A failed post or parse is only logged,
                    // so the agent keeps no config and no proxy starts from this pull.
                    JSONObject answer = new JSONObject(post(CONFIG_URL, form.getBytes(StandardCharsets.UTF_8),
                            "application/x-www-form-urlencoded"));
                    onConfigPulled(MaaConfig.parse(answer.getJSONObject("data")));
                } catch (IOException | JSONException e) {
                    Logger.error(TAG, "config pull failed", e);
                }
            }
        }.execute();
    }

    private void onConfigPulled(MaaConfig pulled) {
        // A config that arrives after stop, or whose server list fails isValid, is dropped and the
        // current config stays.
        if (stopped || !pulled.getServerList().isValid()) {
            return;
        }
        config.set(pulled);
        // The key is published before the test starts, so createAuth can sign from this point on.
        authKey = pulled.getAuthKey();
        // The test runs over the new server list and is tagged with the monitor's current network
        // id.
        new SpeedTester(this, pulled.getServerList(), getNetworkMonitor().getNetworkId()).start();
    }

    public MaaConfig getConfig() {
        return config.get();
    }

    public NetworkStatusMonitor getNetworkMonitor() {
        return networkWatcher;
    }

    public void submitReport(SpeedTestReport report) {
        // Runs the report as a Job; its result comes back through the report's own callback.
        report.execute();
    }

    /** Starts the local proxy through the best node; with none, no proxy runs. */
    public synchronized void onSpeedTestFinished(String bestIp) {
        Logger.info(TAG, "speed test finished, best ip: " + bestIp);
        // No best node, or a finish after stop, leaves no proxy running. Being synchronized with
        // stop, this cannot interleave with a teardown.
        if (stopped || bestIp == null) {
            return;
        }
        proxyEngine = ProxyEngine.getInstance();
        // Any nonzero return counts as a failure; it is only logged, and nothing is published.
        int ret = proxyEngine.start(new NodeRequest(bestIp), new NodeCallback());
        if (ret != 0) {
            Logger.error(TAG, "proxy start failed", createStartException(ret));
            return;
        }
        // The engine listens on loopback at the port it reports after starting.
        localAddress.set(new Address("127.0.0.1", proxyEngine.getPort()));
        // The address is set first because NetUtils, ProxyManager's callers and requestProxyStart
        // all read it through getProxyAddress.
        state.setStarted(true);
        NetUtils.setLocalProxy(getProxyAddress());
        ProxyManager.setAgent(this);
        requestProxyStart();
    }

    public synchronized void stop(boolean doGlobalStop) {
        // Stop runs once, and later calls return at once.
        if (stopped) {
            return;
        }
        stopped = true;
        stopNetworkMonitor();
        // getAndSet clears the address and also tells whether the proxy had started. The system
        // proxy and NetUtils are reset only when onSpeedTestFinished had set them, and only once.
        if (localAddress.getAndSet(null) != null) {
            ProxySettings.resetProxy(getContext());
            NetUtils.setLocalProxy(null);
        }
        // Without doGlobalStop the engine is not released; only the agent-level state above is
        // torn down.
        if (doGlobalStop && proxyEngine != null) {
            proxyEngine.release();
            proxyEngine = null;
        }
        // The default is restored only while this agent is still current, so a newer agent set in
        // the meantime is left in place.
        if (ProxyManager.getAgent() == this) {
            ProxyManager.setAgent(ProxyManager.DEFAULT_AGENT);
        }
    }

    /** The open connections and the last speed test belong to the old network: drop them, test anew. */
    @Override
    protected void onNetworkChanged(NetworkType networkType) {
        // An engine that is not running is only logged, and the retest below still happens.
        if (proxyEngine != null) {
            try {
                proxyEngine.onNetworkChanged();
            } catch (EngineException e) {
                Logger.warn(TAG, "engine not running");
            }
        }
        MaaConfig current = getConfig();
        // Retests only after a config exists, only on a connected network and never after stop.
        if (!stopped && current != null && networkType.isConnected()) {
            new SpeedTester(this, current.getServerList(), getNetworkMonitor().getNetworkId()).start();
        }
    }

    @Override
    public Address getProxyAddress() {
        return localAddress.get();
    }

    /** Points the system/WebView proxy at the local proxy once it runs and the caller allows it. */
    @Override
    public void requestProxyStart() {
        Address address = getProxyAddress();
        // Both a running local proxy and the caller's flag are needed; otherwise the system
        // properties are left untouched.
        if (address != null && state.getWebviewSupported()) {
            ProxySettings.setProxy(getContext(), address.getHost(), address.getPort());
        }
    }

    @Override
    public NetworkType getNetworkInfo() {
        // Uses the monitor's cached type while the monitor runs, and otherwise queries the
        // platform afresh.
        return networkWatcher != null && networkWatcher.isStarted()
                ? networkWatcher.getNetworkType() : NetworkType.create(getContext(), null);
    }

    @Override
    public Socket openSocket(String host, int port, int timeout) {
        // Returns null while no local proxy runs, as DEFAULT_AGENT does; a failed connect also
        // gives null.
        if (getProxyAddress() == null) {
            return null;
        }
        try {
            return NetUtils.createSocket(host, port, timeout);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void closeSocket(Socket socket) throws IOException {
        // The local port is read and passed to SocketCloser before the socket itself is closed.
        SocketCloser.close(socket.getLocalPort());
        socket.close();
    }

    /** Every URL goes through the node, with the MAA headers. */
    private final class NodeRequest extends ProxyConfigSource {
        private final String node;

        NodeRequest(String node) {
            this.node = node;
        }

        @Override
        public byte[] getConfigBytes(int level) {
            // The level argument is not used; every call builds the same HTTP tunnel config with
            // the headers and one rule.
            TunnelConfigBuilder builder = new TunnelConfigBuilder();
            builder.setType(TunnelType.HTTP);
            builder.setHost("127.0.0.1");
            builder.setPort(8123);
            builder.setFlag(TunnelFlag.DEFAULT);
            for (String header : getHeaders()) {
                builder.addHeader(header);
            }
            ProxyRule rule = new ProxyRule();
            rule.name = "maa";
            // As a REGEX rule, ".*" matches every URL, so all traffic follows the PROXY policy to
            // the node.
            rule.urlPattern = ".*";
            rule.ip = node;
            // The node's port comes from NioSpeedTester, not from the config.
            rule.port = NioSpeedTester.nodePort();
            rule.ruleType = TunnelRuleType.REGEX;
            rule.policy = TunnelPolicy.PROXY;
            rule.extra = "";
            addRule(builder, rule);
            return builder.build().toByteArray();
        }

        @Override
        public String[] getHeaders() {
            // One header joins the operator code and the network name with a comma; an IMSI
            // outside the lists on a network named Unknown gives "MATO-NET: unknown,Unknown".
            return new String[] {"MATO-NET: " + ProxyUtils.getOperatorName() + "," + getNetworkInfo().getName()};
        }
    }

    /** The engine's questions; a request's auth value goes in the engine's sign header. */
    private final class NodeCallback extends TunnelCallback {
        @Override
        public int getNetworkTypeCode() {
            int type = getNetworkInfo().getTypeCode();
            // An unknown network (-1) is reported to the engine as 3.
            return type == -1 ? 3 : type;
        }

        @Override
        public void onHttpFailed(int errCode, String badAddress, String url) {
            Logger.warn(TAG, "node " + badAddress + " failed " + errCode + ": " + url);
        }

        @Override
        public void onFlowConsumed(String bytes) {
        }

        @Override
        public String[] buildAuthHeaders(String url) {
            // Returns an empty first value, then the current time in milliseconds, then createAuth
            // of the full URL, which is null until a config has been pulled.
            return new String[] {"", String.valueOf(System.currentTimeMillis()), createAuth(url)};
        }
    }
}
