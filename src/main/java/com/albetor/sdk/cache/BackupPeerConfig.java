/*
 * Reads peer settings from JSON by running the inherited parse first, then letting the
 * cachePeerHost and backupIP keys override the two inherited fields of the same meaning.
 */
package com.albetor.sdk.cache;

import com.albetor.sdk.config.PeerConfig;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackupPeerConfig extends PeerConfig {

	public BackupPeerConfig(int defaultPort) {
		super(defaultPort);
	}

	@Override
	public final boolean fromJson(JSONObject json) {
		super.fromJson(json);
		cachePeerHost = json.optString("cachePeerHost", cachePeerHost);
		backupIp = json.optString("backupIP", backupIp);
		return true;
	}

	@Override
	public final JSONObject toJson() throws JSONException {
		return null;
	}
}
