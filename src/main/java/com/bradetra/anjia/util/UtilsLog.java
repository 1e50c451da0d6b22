/*
 * Debug-only wrappers around Log.d and Log.i; release builds skip the call entirely. A null
 * message is logged as the text "null" through String.valueOf.
 */
package com.bradetra.anjia.util;

import android.util.Log;

import com.bradetra.anjia.BuildConfig;

/**
 * Log lines that show only in debug builds.
 */
public class UtilsLog {
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}
}
