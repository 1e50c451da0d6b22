/*
 * Holds a domain list and a check interval parsed from JSON; the interval falls back to 30 and the
 * list comes from the domains array through a shared string-list helper.
 */
package com.albetor.sdk.cache;

import com.albetor.sdk.config.CacheConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DomainConfig {

	private int checkInterval = 30;

	private List<String> domains;

	/**
	 * json must be non-null. A missing checkInterval keeps 30, and a missing domains array leaves
	 * domains null.
	 */
	public static DomainConfig parse(JSONObject json) {
		DomainConfig instance = new DomainConfig();
		instance.checkInterval = json.optInt("checkInterval", instance.checkInterval);
		JSONArray jsonArray = json.optJSONArray("domains");
		if (jsonArray != null) {
			instance.domains = CacheConfig.toStringList(jsonArray);
		}
		return instance;
	}

	public final int getCheckInterval() {
		return checkInterval;
	}

	/**
	 * Returns null, not an empty array, both when no list was parsed and when the array was empty,
	 * so callers must check for null.
	 */
	public final String[] getDomains() {
		String[] result = null;
		if (domains != null && !domains.isEmpty()) {
			result = domains.toArray(new String[domains.size()]);
		}
		return result;
	}

	private void addDomain(String domain) {
		if (this.domains == null) {
			this.domains = new ArrayList<String>();
		}
		this.domains.add(domain);
	}
}
