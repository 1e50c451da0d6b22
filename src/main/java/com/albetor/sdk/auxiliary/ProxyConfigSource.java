/*
 * Abstract source of what ProxyEngine hands to the tunnel engine. Subclasses build the config
 * bytes for a level and the headers to add, and use addRule to copy a ProxyRule's fields into a
 * TunnelConfigBuilder.
 */
package com.albetor.sdk.auxiliary;

import com.albetor.android.matoid.service.mtunnel.TunnelConfigBuilder;
import com.albetor.android.matoid.service.mtunnel.TunnelPolicy;
import com.albetor.android.matoid.service.mtunnel.TunnelRuleType;

/**
 * What the proxy engine is started with: the tunnel config bytes and the headers it adds.
 */
public abstract class ProxyConfigSource {

    /**
     * ProxyEngine asks for level 0 and treats a null result as a failed start.
     */
    public abstract byte[] getConfigBytes(int level);

    public abstract String[] getHeaders();

    protected final void addRule(TunnelConfigBuilder builder, ProxyRule rule) {
        // Fields are passed in the builder's argument order as they stand, so unset ones reach the
        // builder as null or 0.
        builder.addRule(rule.name, rule.ruleType, rule.urlPattern, rule.policy, rule.ip, rule.port, rule.extra);
    }

    /** Requests whose URL matches urlPattern take the policy (through ip:port for PROXY). */
    public static class ProxyRule {
        public String name;
        public String urlPattern;
        public String ip;
        public int port;
        public TunnelRuleType ruleType;
        public TunnelPolicy policy;
        public String extra;
    }
}
