/*
 * Static helpers shared by the screens: toasts, string checks, hiding the keyboard and reporting
 * the network type. The class implements AliTailorClientConstants so it can use NETWORK_NONE,
 * NETWORK_WIFI and NETWORK_MOBILE without qualifying them. deviceWidth and deviceHeight are plain
 * static fields that nothing here sets.
 */
package com.bradetra.anjia.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens: toasts, input checks, the keyboard and the network type.
 */
public class Utils implements AliTailorClientConstants {
	public static int deviceWidth;
	public static int deviceHeight;

	public static void toastShow(Context context, String msg) {
		// A null message is shown as an empty toast.
		Toast.makeText(context, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
	}

	public static boolean isNull(String s) {
		// The literal text "null", even with surrounding spaces, also counts as empty: " null "
		// gives true, while "0" gives false.
		return s == null || s.trim().length() == 0 || "null".equals(s.trim());
	}

	public static boolean checkIsCellphone(String s) {
		// Requires exactly eleven digits starting with 1: "13800138000" passes, while
		// "23800138000" and "+8613800138000" fail.
		return s != null && Pattern.matches("^1\\d{10}$", s);
	}

	public static boolean checkIsEmail(String s) {
		return s != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", s);
	}

	/** True when the text holds anything but letters and digits. */
	public static boolean checkSpecialCharacters(String s) {
		// An empty string matches the pattern and so gives false, while "ab_1" gives true because
		// of the underscore.
		return s != null && !Pattern.matches("^[A-Za-z0-9]*$", s);
	}

	public static void hideInputMethod(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static int checkNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
	}
}
