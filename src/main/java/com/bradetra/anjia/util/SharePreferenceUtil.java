/*
 * Wraps the private "anjia" preferences file. Booleans default to false and the four countdown
 * longs default to 0 when unset. Every write commits immediately and blocks until the value is
 * stored. The register screen and the forget-password screen each have their own pair of keys, so
 * the two countdowns never overwrite each other.
 */
package com.bradetra.anjia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: flags, strings, and the code countdowns of the register and
 * forget-password screens (seconds left and the time the screen closed).
 */
public class SharePreferenceUtil {
	private final SharedPreferences sp;

	public SharePreferenceUtil(Context context) {
		sp = context.getSharedPreferences("anjia", Context.MODE_PRIVATE);
	}

	public boolean getBooleanData(String key) {
		return sp.getBoolean(key, false);
	}

	public void setBooleanData(String key, boolean value) {
		// commit writes synchronously; the success flag it returns is not passed on to the caller.
		sp.edit().putBoolean(key, value).commit();
	}

	public void setString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	public long getRegisterLeftTiming() {
		return sp.getLong("register_left_timing", 0);
	}

	public void setRegisterLeftTiming(long value) {
		putLong("register_left_timing", value);
	}

	public long getRegisterTime() {
		return sp.getLong("register_time", 0);
	}

	public void setRegisterTime(long value) {
		putLong("register_time", value);
	}

	public long getForgetPswLeftTiming() {
		return sp.getLong("forget_psw_left_timing", 0);
	}

	public void setForgetPswLeftTiming(long value) {
		putLong("forget_psw_left_timing", value);
	}

	public long getForgetPswTime() {
		return sp.getLong("forget_psw_time", 0);
	}

	public void setForgetPswTime(long value) {
		putLong("forget_psw_time", value);
	}

	private void putLong(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}
}
