/*
 * Parses per-domain rules from JSON: each DomainRule holds a domain, prefix, billing type and
 * backup IP plus a list of RegexRule entries, and each RegexRule holds a port, a protocol checked
 * to lie in 1 to 8 and a regex read from a Base64 field. Both parse methods build a fresh object
 * and fill it from the JSON, and the toJson methods write the same keys back, re-encoding each
 * regex to Base64.
 */
package com.albetor.sdk.cache;

import android.util.Base64;

import com.albetor.sdk.config.CacheConfig;
import com.albetor.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DomainRule extends CacheConfig {
	private static final String KEY_DOMAIN = "domain";
	private static final String KEY_PREFIX = "prefix";
	private static final String KEY_BILLING_TYPE = "billingType";
	private static final String KEY_REGEX_LIST = "regexList";
	private static final String KEY_BACKUP_IP = "backupIp";

	private static int NONE = 0;
	private static int ONE = 1;
	private static int TWO = 2;
	private static int THREE = 3;

	/**
	 * Missing keys keep these empty-string and zero defaults, and toJson writes them back
	 * unchanged.
	 */
	private String domain = "";
	private String prefix = "";
	private int billingType = 0;
	private String backupIp = "";
	
	/**
	 * fromJson appends to this list instead of replacing it, so calling it twice on one instance
	 * keeps the rules from the first call.
	 */
	private List<RegexRule> regexList = new ArrayList<RegexRule>();

	/**
	 * json must be non-null, since fromJson reads from it without a check.
	 */
	public static DomainRule parse(JSONObject json) {
		DomainRule rule = new DomainRule();
		rule.fromJson(json);
		return rule;
	}

	@Override
	public final boolean fromJson(JSONObject json) {
		this.domain = json.optString(KEY_DOMAIN, this.domain);
		this.prefix = json.optString(KEY_PREFIX, this.prefix);
		this.billingType = json.optInt(KEY_BILLING_TYPE, this.billingType);
		this.backupIp = json.optString(KEY_BACKUP_IP, this.backupIp);

		JSONArray array = json.optJSONArray(KEY_REGEX_LIST);
		if (array != null) {
			addRegexRules(array);
		}
		return true;
	}

	@Override
	public final JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(KEY_DOMAIN, this.domain);
		json.put(KEY_PREFIX, this.prefix);
		json.put(KEY_BILLING_TYPE, this.billingType);
		json.put(KEY_BACKUP_IP, this.backupIp);

		JSONArray regexListJson = new JSONArray();
		final int sz = regexList.size();
		for (int i = 0; i < sz; i++) {
			JSONObject regexRuleJson = regexList.get(i).toJson();
			regexListJson.put(regexRuleJson);
		}
		json.put(KEY_REGEX_LIST, regexListJson);
		return json;
	}

	public final String getDomain() {
		return domain;
	}

	public final String getPrefix() {
		return prefix;
	}

	public final int getBillingType() {
		return billingType;
	}

	public final String getBackupIp() {
		return backupIp;
	}
	
	/**
	 * The live list is returned, so a caller that changes it also changes what toJson writes.
	 */
	public final List<RegexRule> getRegexList() {
		return regexList;
	}

	private void setRegexList(List<RegexRule> regexList) {
		this.regexList = regexList;
	}

	private void addRegexRules(JSONArray array) {
		int len = array.length();
		for (int i = 0; i < len; i++) {
			// Each element must be a JSON object, because RegexRule.parse reads from whatever
			// optJSONObject returns.
			JSONObject ruleJson = array.optJSONObject(i);
			RegexRule rule = RegexRule.parse(ruleJson);
			this.regexList.add(rule);
		}
	}

	public static final class RegexRule {

		private static final String KEY_REGULAR = "regular";
		private static final String KEY_PORT = "port";
		private static final String KEY_PROTOCOL = "protocol";

		private static int PROTOCOL_ZERO = 0;
		private static int PROTOCOL_ONE = 1;
		private static int PROTOCOL_TWO = 2;
		private static int PROTOCOL_THREE = 3;
		private static int PROTOCOL_FOUR = 4;
		private static int PROTOCOL_FIVE = 5;
		private static int PROTOCOL_SIX = 6;
		private static int PROTOCOL_SEVEN = 7;
		private static int PROTOCOL_EIGHT = 8;

		private static final String logTag = Logger.makeTag("Regexp");

		private String regular;
		private int port;
		/**
		 * 0 marks an unset protocol; parse and setProtocol only store values from 1 to 8.
		 */
		private int protocol = 0;

		public static RegexRule parse(JSONObject json) {
			RegexRule rule = new RegexRule();
			rule.port = json.optInt(KEY_PORT, rule.port);
			// Example: a missing key gives 0 and a value of 9 is out of range, so both are logged
			// and protocol stays 0, while a value of 3 is stored.
			final int protocol = json.optInt(KEY_PROTOCOL, rule.protocol);
			if (protocol > 0 && protocol <= 8) {
				rule.protocol = protocol;
			} else {
				Logger.warn(logTag, "Invalid protocol: " + protocol);
			}
			// regular is only replaced when the decoded text is non-null, so otherwise it stays
			// null.
			String base64EncodedText = DomainRule.optBase64String(json, KEY_REGULAR, true);
			if (base64EncodedText != null) {
				rule.regular = base64EncodedText;
			}
			return rule;
		}

		public final String getRegular() {
			return regular;
		}

		private void setRegular(String regular) {
			this.regular = regular;
		}

		public final int getPort() {
			return port;
		}

		private void setPort(int port) {
			this.port = port;
		}

		public final int getProtocol() {
			return protocol;
		}

		/**
		 * An out-of-range value is logged and the previous protocol is kept.
		 */
		private void setProtocol(int protocol) {
			if (protocol > 0 && protocol <= 8) {
				this.protocol = protocol;
			} else {
				Logger.warn(logTag, "Invalid protocol: " + protocol);
			}
		}

		/**
		 * A null regular is left out, as parse found it. A protocol that was never set is written
		 * as 0.
		 */
		public final JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put(KEY_PORT, this.port);
			json.put(KEY_PROTOCOL, this.protocol);
			if (this.regular != null) {
				// The regex goes back out in Base64, the same form parse reads, using the platform
				// default charset for its bytes.
				json.put(KEY_REGULAR, Base64.encodeToString(this.regular.getBytes(), Base64.DEFAULT));
			}
			return json;
		}
	}
}
