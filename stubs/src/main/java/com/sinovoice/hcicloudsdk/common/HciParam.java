// Stand-in for the Sinovoice hcicloud SDK's parameter strings: "key=value,key=value".
package com.sinovoice.hcicloudsdk.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class HciParam {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public void addParam(String key, String value) {
		params.put(key, value);
	}

	public String getStringConfig() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/** Reads one key back from a config string made by getStringConfig. */
	public static String valueOf(String config, String key) {
		if (config != null) {
			for (String pair : config.split(",")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && pair.substring(0, eq).trim().equals(key)) {
					return pair.substring(eq + 1).trim();
				}
			}
		}
		return null;
	}
}
