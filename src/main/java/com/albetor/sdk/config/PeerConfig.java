/*
 * Cache peer settings whose port falls back to the constructor's default.
 */
package com.albetor.sdk.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cache peer: its port and hosts.
 */
public class PeerConfig extends CacheConfig {

    protected int port;
    protected String cachePeerHost = "";
    protected String backupIp = "";

    public PeerConfig(int defaultPort) {
        this.port = defaultPort;
    }

    /** A missing port keeps the current one. */
    @Override
    public boolean fromJson(JSONObject json) {
        // optInt also accepts a numeric string. A missing or non-numeric port keeps the current
        // value, and the method always returns true.
        port = json.optInt("port", port);
        return true;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("port", port);
        // Writes port and cachePeerHost, while fromJson reads back the port alone.
        json.put("cachePeerHost", cachePeerHost);
        return json;
    }
}
