/*
 * Static helpers over platform APIs: a main-thread check, the current local time as text, the
 * active network, a WAP APN test, a DNS lookup and the telephony service.
 */
package com.albetor.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Thread, time, network and telephony helpers.
 */
public final class PhoneUtils {

    private PhoneUtils() {
    }

    public static boolean isMainThread() {
        // A thread without a Looper gets null here and so counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static String currentTime() {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe; the time uses
        // a 24-hour clock in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no ConnectivityManager or no active network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * A mobile connection whose APN name ends in "wap" (cmwap, uniwap, 3gwap, ctwap).
     */
    public static boolean isWapNetwork(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Wi-Fi and other non-mobile types return false without reading the APN.
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        String apn = info.getExtraInfo();
        // The APN is lowercased with Locale.US first, so upper-case APN names match too.
        return apn != null && apn.toLowerCase(Locale.US).endsWith("wap");
    }

    /** The host's address as text, or null when it does not resolve. */
    public static String resolveIp(String host) {
        try {
            // This can block on DNS. An unresolvable host throws UnknownHostException, an
            // IOException, and gives null; a numeric address returns as it is.
            return InetAddress.getByName(host).getHostAddress();
        } catch (IOException e) {
            return null;
        }
    }

    public static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
