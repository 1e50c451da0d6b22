/*
 * Loads the speech account from assets/AccountInfo.txt into a key/value map and checks that the
 * keys the SDK needs are present. capKeyName decides which capability key is required and returned
 * by getCapKey, so a subclass can share the same file under another key. loadAccountInfo must run
 * before the getters, which give null for any key it did not find.
 */
package com.bradetra.anjia.asrsys;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * 灵云账号信息：从 assets/AccountInfo.txt 读取 key=value 行（# 开头为注释）
 */
public class ASRAccountInfo {
	private static final String TAG = "AccountInfo";
	private static ASRAccountInfo mInstance;

	private final String capKeyName;
	private final Map<String, String> values = new HashMap<String, String>();

	protected ASRAccountInfo(String capKeyName) {
		this.capKeyName = capKeyName;
	}

	public static synchronized ASRAccountInfo getInstance() {
		if (mInstance == null) {
			mInstance = new ASRAccountInfo("asrCapKey");
		}
		return mInstance;
	}

	/**
	 * @return false when the file is missing or appKey, developerKey, cloudUrl or the capKey is empty
	 */
	public boolean loadAccountInfo(Context context) {
		// Cleared so that a reload drops keys from the earlier load.
		values.clear();
		try {
			InputStream in = context.getAssets().open("AccountInfo.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				// Only the first '=' splits the line, so "a=b=c" stores a -> "b=c". A line whose
				// '=' is at position 0 has no key and is skipped, and a key that appears again
				// later overwrites the earlier value.
				if (!line.trim().startsWith("#") && eq > 0) {
					values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
			reader.close();
		} catch (IOException e) {
			Log.e(TAG, "AccountInfo.txt", e);
			return false;
		}
		for (String key : new String[] { "appKey", "developerKey", "cloudUrl", capKeyName }) {
			String value = values.get(key);
			if (value == null || value.length() == 0) {
				Log.e(TAG, key + " is empty");
				return false;
			}
		}
		return true;
	}

	public String getCapKey() {
		return values.get(capKeyName);
	}

	public String getAppKey() {
		return values.get("appKey");
	}

	public String getDeveloperKey() {
		return values.get("developerKey");
	}

	public String getCloudUrl() {
		return values.get("cloudUrl");
	}
}
