/*
 * Turns an FdnConfig and the running FDNAgent into serialized tunnel settings for a local proxy.
 * getConfigBytes fills a TunnelConfigBuilder with fixed endpoint values, SDK-wide settings from
 * SdkSettings and the headers from getHeaders. It then adds the one regex rule built from the
 * config's allowed URL pattern, IP and port, and returns the built bytes.
 */
package com.albetor.sdk.auxiliary.fdn;

import android.text.TextUtils;

import com.albetor.android.matoid.service.mtunnel.TunnelConfigBuilder;
import com.albetor.android.matoid.service.mtunnel.TunnelFlag;
import com.albetor.android.matoid.service.mtunnel.TunnelOption;
import com.albetor.android.matoid.service.mtunnel.TunnelPolicy;
import com.albetor.android.matoid.service.mtunnel.TunnelRuleType;
import com.albetor.android.matoid.service.mtunnel.TunnelType;
import com.albetor.sdk.auxiliary.ProxyConfigSource;
import com.albetor.sdk.auxiliary.SdkSettings;
import com.albetor.sdk.config.FdnConfig;
import com.albetor.sdk.config.LogPolicy;
import com.albetor.sdk.proxy.ProxyUtils;
import com.albetor.sdk.proxy.agent.FDNAgent;
import com.albetor.sdk.util.Logger;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A proxy config source of FDN.
 */
public final class ProxyConfigProvider extends ProxyConfigSource {

    private static final String logTag = Logger.makeTag("FDNServiceSetting");
	private final FdnConfig requestInfo;
	private final FDNAgent proxyContext;
	
	public ProxyConfigProvider(FDNAgent context, FdnConfig request){
		this.proxyContext = context;
		this.requestInfo=request;
	}

	/**
	 * An empty or null regex becomes ".*", so every URL is routed to the configured IP and port.
	 */
	private List<ProxyRule> buildRuleList() {
        List<ProxyRule> ruleList = new ArrayList<ProxyRule>();

        String allowedUrlRegex = requestInfo.getAllowedUrlRegex();
        if (TextUtils.isEmpty(allowedUrlRegex)) {
            allowedUrlRegex = ".*";
        }
        ProxyRule mapping = new ProxyRule();
        mapping.name = "";
        mapping.urlPattern = allowedUrlRegex;
        mapping.ip = requestInfo.getIp();
        mapping.port = requestInfo.getPort();
        mapping.ruleType = TunnelRuleType.REGEX;
        mapping.policy = TunnelPolicy.PROXY;
        mapping.extra = "";
        ruleList.add(mapping);

        return ruleList;
    }

    private void applyTunnelSettings(TunnelConfigBuilder builder) {
        SdkSettings appSettings = SdkSettings.getInstance();

        String capUrl = appSettings.getCapUrl();

        builder.setType(TunnelType.HTTP);
        builder.setHost("127.0.0.1");
        builder.setPort(8123);
        builder.setCapUrl(capUrl);
        builder.setAppKey(appSettings.getAppKey());
        builder.setDeviceId(appSettings.getDeviceId());
        builder.setEncrypted(false);

        // Debug logging and its log path are set only when a debug policy exists and is enabled.
        final LogPolicy.DebugLogPolicy debugLogPolicy = proxyContext.getConfig().getLogPolicy().getDebugLogPolicy();
        if (debugLogPolicy != null && !debugLogPolicy.isDisabled()) {
            builder.setLogPath(appSettings.getLogPath());
            builder.setOption(TunnelOption.DEBUG_LOG);
        }

        // Headers go into the tunnel config in the order getHeaders returns them: content ID
        // first, then network.
        final String[] httpHeaders = getHeaders();
        for (final String header : httpHeaders) {
            builder.addHeader(header);
        }

        builder.setKeepAlive(false);
        builder.setCompressed(false);
        builder.setFlag(TunnelFlag.DEFAULT);
        // 5 MiB, since 1024 * 1024 * 5 = 5,242,880 bytes.
        builder.setMaxBufferSize(1024 * 1024 * 5);
	}
	
	@Override
	public byte[] getConfigBytes(int level) {
	    // Any Throwable raised while building, whether from settings, headers or rules, is logged
	    // and yields null rather than a partial config, so callers must handle null.
	    try {
	        TunnelConfigBuilder builder = new TunnelConfigBuilder();
	        applyTunnelSettings(builder);
            for (final ProxyRule rule : buildRuleList()) {
                addRule(builder, rule);
            }
	        return builder.build().toByteArray();
	    }   catch (final Throwable e) {
            Logger.debug(logTag, "getConfigString error", e);
	    }
		return null;
	}
	
	@Override
	public String[] getHeaders() {
		List<String> headers = new ArrayList<String>();
		headers.add("X-CONTENT-ID: " + requestInfo.getAppTag());
		// {0} takes the operator name and {1} the current network's name, for example "MATO-NET:
		// opname,WIFI".
		headers.add(MessageFormat.format("MATO-NET: {0},{1}", ProxyUtils.getOperatorName(), proxyContext.getNetworkInfo().getName()));
		return headers.toArray(new String[headers.size()]);
	}
}
