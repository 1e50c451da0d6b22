/* Stand-in for the tunnel engine's Java binding: builds the config the engine starts with. */
package com.albetor.android.matoid.service.mtunnel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TunnelConfigBuilder {

    private final JSONObject json = new JSONObject();
    private final JSONArray headers = new JSONArray();
    private final JSONArray rules = new JSONArray();

    private TunnelConfigBuilder set(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public void setType(TunnelType type) {
        set("type", type.name());
    }

    public void setHost(String host) {
        set("host", host);
    }

    public void setPort(int port) {
        set("port", port);
    }

    public void setCapUrl(String capUrl) {
        set("capUrl", capUrl);
    }

    public void setAppKey(String appKey) {
        set("appKey", appKey);
    }

    public void setDeviceId(String deviceId) {
        set("deviceId", deviceId);
    }

    public void setEncrypted(boolean encrypted) {
        set("encrypted", encrypted);
    }

    public void setLogPath(String logPath) {
        set("logPath", logPath);
    }

    public void setOption(TunnelOption option) {
        set("option", option.name());
    }

    public void addHeader(String header) {
        headers.put(header);
    }

    public void setKeepAlive(boolean keepAlive) {
        set("keepAlive", keepAlive);
    }

    public void setCompressed(boolean compressed) {
        set("compressed", compressed);
    }

    public void setFlag(TunnelFlag flag) {
        set("flag", flag.name());
    }

    public void setMaxBufferSize(int size) {
        set("maxBufferSize", size);
    }

    public void addRule(String name, TunnelRuleType type, String pattern, TunnelPolicy policy, String ip, int port,
                        String extra) {
        try {
            rules.put(new JSONObject().put("name", name).put("type", type.name()).put("pattern", pattern)
                    .put("policy", policy.name()).put("ip", ip).put("port", port).put("extra", extra));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public TunnelConfig build() {
        set("headers", headers);
        set("rules", rules);
        return new TunnelConfig(json);
    }
}
