/*
 * Parses and holds a service configuration from a JSON string: flow counters, an endpoint IP and
 * port, order, key and tag strings, a semicolon-separated area list, a Base64 URL regex and a
 * nested LogPolicy. parse returns a filled instance or null, using optBase64String and
 * decodeBase64 for the Base64 field. copy and clone build a new instance with its own area list
 * and its own LogPolicy copy.
 */
package com.albetor.sdk.config;

import android.text.TextUtils;
import android.util.Base64;

import com.albetor.sdk.auxiliary.CrashReporter;
import com.albetor.sdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class FdnConfig {
	private static final String logTag = Logger.makeTag("FDNConfig");
	private long flowLimit = 0;
	private long flowCurrent = 0;

	private List<String> areas = new ArrayList<String>();
	private String ip = "";
	/**
	 * Default port, kept by parse when the JSON has no port or a port of 0.
	 */
	private int port = 8111;
	private String cpOrderNo = "";
	private String authKey = "";
	private String cryptAlgo = "";
	private String clientIp = "";
	private String currentLocation = "";
	private String appTag = "";
	private String freeFlowFlag = "";
	private String baseTimeStamp = "";
	private boolean launchWithoutHost;
	private String allowedUrlRegex = "";

	private LogPolicy logPolicy = new LogPolicy();

	public FdnConfig() {
	}

	/**
	 * Strings and numbers are assigned directly, while the area list and log policy get new
	 * containers, so later changes to either on the copy leave the source untouched.
	 */
	private FdnConfig(FdnConfig other) {
		this.flowLimit = other.flowLimit;
		this.flowCurrent = other.flowCurrent;

		areas.addAll(other.areas);

		this.ip = other.ip;
		this.port = other.port;
		this.cpOrderNo = other.cpOrderNo;
		this.authKey = other.authKey;
		this.cryptAlgo = other.cryptAlgo;
		this.clientIp = other.clientIp;
		this.currentLocation = other.currentLocation;
		this.appTag = other.appTag;
		this.freeFlowFlag = other.freeFlowFlag;
		this.baseTimeStamp = other.baseTimeStamp;
		this.launchWithoutHost = other.launchWithoutHost;
		this.allowedUrlRegex = other.allowedUrlRegex;

		logPolicy = new LogPolicy(other.logPolicy);
	}
	
	public final FdnConfig copy() {
		return new FdnConfig(this);
	}
	
	/**
	 * Delegates to copy without calling super.clone, so the declared exception is never thrown
	 * here.
	 */
	@Override
	public final Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * Returns null for null input, for text that is not a JSON object and for any error while
	 * filling, which is logged; a non-null result has been filled completely.
	 */
	public static FdnConfig parse(String jsonStr) {
		FdnConfig retInstance = null;
		if (jsonStr != null) {
			try {
				JSONObject jObject = new JSONObject(jsonStr);

				FdnConfig instance = new FdnConfig();
				// optLong gives 0 for a missing key, and the plain optString calls below give an
				// empty string.
				instance.setFlowLimit(jObject.optLong("flowLimit"));
				instance.setFlowCurrent(jObject.optLong("flowCurrent"));
				instance.setIp(jObject.optString("ip", ""));
				// Example: a missing port or "port": 0 keeps 8111, while "port": 9000 replaces it.
				int port = jObject.optInt("port", 0);
				if (port != 0) {
					instance.setPort(port);
				}
				instance.setCpOrderNo(jObject.optString("cp_order_no"));
				instance.setAuthKey(jObject.optString("authKey"));
				instance.setCryptAlgo(jObject.optString("cryptAlgo"));
				instance.setClientIp(jObject.optString("clientIP"));
				instance.setCurrentLocation(jObject.optString("currentLocation"));
				instance.setAppTag(jObject.optString("appTag"));
				instance.setFreeFlowFlag(jObject.optString("freeFlowFlag"));
				instance.setBaseTimeStamp(jObject.optString("baseTimeStamp"));
				instance.setLaunchWithoutHost(jObject.optBoolean("launchWithoutHost", false));
				// A missing logPolicy object still yields a default LogPolicy, since
				// LogPolicy.parse treats null as all defaults.
				instance.setLogPolicy(LogPolicy.parse(jObject
						.optJSONObject("logPolicy")));
				// A missing key or a failed decode gives null here, which keeps the empty default.
				String allowedUrlRegex = optBase64String(jObject, "allowedUrlRegex", false);
				if (allowedUrlRegex != null) {
					instance.setAllowedUrlRegex(allowedUrlRegex);
				}

				// Example: "a;b" adds a and b, and "a;b;" adds the same two because split drops
				// trailing empty strings; an empty or missing value adds nothing.
				String areas = jObject.optString("areas");
				if (!TextUtils.isEmpty(areas)) {
					for (String area : areas.split(";")) {
						instance.getAreas().add(area);
					}
				}
				retInstance = instance;
			} catch (Throwable e) {
				Logger.error(logTag, "parse error", e);
			}
		}
		return retInstance;
	}
	
	// Reads a Base64 field and decodes it; an empty value is returned undecoded, a missing or bad one as null.
	static String optBase64String(JSONObject json, String name, boolean optional) {
		// Passing null as the fallback lets a missing key be told apart from one that is present
		// but empty.
		String base64EncodedText = json.optString(name, null);
		if (base64EncodedText != null) {
			if (base64EncodedText.length() != 0) {
				base64EncodedText = decodeBase64(base64EncodedText);
				if (base64EncodedText == null) {
					Logger.warn("ConfigObject", name + " base64 parse failed");
				}
			}
		} else {
			Logger.warn("ConfigObject", name + " not found");
		}
		return base64EncodedText;
	}

	private static String decodeBase64(String base64Encoded) {
		String text = null;
		try {
			byte[] data = Base64.decode(base64Encoded, Base64.DEFAULT);
			// Bytes are turned into text with the platform default charset.
			text = new String(data);
		} catch (Throwable e) {
			Logger.error("ConfigObject", "decode from base64 error", e);
			// Decoding failures are also sent to the crash reporter, and the null result then
			// reaches the caller.
			CrashReporter.get().report(e);
		}
		return text;
	}
	
	public final void setPort(int port) {
		this.port = port;
	}

	public final void setFlowLimit(long flowLimit) {
		this.flowLimit = flowLimit;
	}

	public final void setLogPolicy(LogPolicy logPolicy) {
		this.logPolicy = logPolicy;
	}

	public final long getFlowLimit() {
		return this.flowLimit;
	}

	public final void setIp(String ip) {
		this.ip = ip;
	}

	public final long getFlowCurrent() {
		return this.flowCurrent;
	}

	public final void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	/**
	 * Returns the live list; parse fills it through this getter.
	 */
	public final List<String> getAreas() {
		return this.areas;
	}

	public final void setAppTag(String appTag) {
		this.appTag = appTag;
	}

	public final String getIp() {
		return this.ip;
	}

	public final void setFreeFlowFlag(String freeFlowFlag) {
		this.freeFlowFlag = freeFlowFlag;
	}

	public final String getCpOrderNo() {
		return this.cpOrderNo;
	}

	public final void setBaseTimeStamp(String baseTimeStamp) {
		this.baseTimeStamp = baseTimeStamp;
	}

	public final String getAuthKey() {
		return this.authKey;
	}

	public final String getClientIp() {
		return this.clientIp;
	}

	public final String getCurrentLocation() {
		return this.currentLocation;
	}

	public final LogPolicy getLogPolicy() {
		return this.logPolicy;
	}

	public final String getAppTag() {
		return this.appTag;
	}

	public final String getFreeFlowFlag() {
		return this.freeFlowFlag;
	}

	public final String getBaseTimeStamp() {
		return this.baseTimeStamp;
	}

	public final int getPort() {
		return this.port;
	}

	public final boolean isLaunchWithoutHost() {
		return this.launchWithoutHost;
	}

	public final String getAllowedUrlRegex() {
		return this.allowedUrlRegex;
	}

	private String getCryptAlgo() {
		return this.cryptAlgo;
	}

	private void setAreas(List<String> areas) {
		this.areas = areas;
	}

	private void setLaunchWithoutHost(boolean launchWithoutHost) {
		this.launchWithoutHost = launchWithoutHost;
	}

	private void setFlowCurrent(long flowCurrent) {
		this.flowCurrent = flowCurrent;
	}

	private void setCpOrderNo(String cpOrderNo) {
		this.cpOrderNo = cpOrderNo;
	}

	private void setCryptAlgo(String cryptAlgo) {
		this.cryptAlgo = cryptAlgo;
	}

	private void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	private void setCurrentLocation(String currentLocation) {
		this.currentLocation = currentLocation;
	}

	private void setAllowedUrlRegex(String allowedUrlRegex) {
		this.allowedUrlRegex = allowedUrlRegex;
	}

}
