/*
 * Parses the "data" object of the config answer. It keeps the auth key that createAuth signs with
 * and fills a ServerList that the speed test measures.
 */
package com.albetor.sdk.proxy.state;

import com.albetor.sdk.cache.ServerList;
import com.albetor.sdk.config.CacheConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MAA server's config: the destination host, the key that signs requests and the server list
 * that the speed test measures (primaryHosts are the nodes, backupHosts the probe URLs).
 */
public final class MaaConfig {

    private String destHost;
    private String authKey;
    private final ServerList serverList = new ServerList();

    /** Throws when a field is missing. */
    public static MaaConfig parse(JSONObject json) throws JSONException {
        MaaConfig config = new MaaConfig();
        // Only destHost is optional and is null when absent; the other fields use get and throw
        // JSONException when missing.
        config.destHost = json.optString("destHost", null);
        config.authKey = json.getString("authKey");
        JSONObject servers = json.getJSONObject("servers");
        // A missing "mode" keeps the ServerList's default value.
        config.serverList.mode = servers.optInt("mode", config.serverList.mode);
        // Both host arrays are turned into string lists through CacheConfig.toStringList; either
        // array missing throws.
        config.serverList.primaryHosts = CacheConfig.toStringList(servers.getJSONArray("primaryHosts"));
        config.serverList.backupHosts = CacheConfig.toStringList(servers.getJSONArray("backupHosts"));
        return config;
    }

    public String getDestHost() {
        return destHost;
    }

    public String getAuthKey() {
        return authKey;
    }

    public ServerList getServerList() {
        return serverList;
    }
}
