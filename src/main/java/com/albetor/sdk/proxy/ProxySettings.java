/*
 * Overwrites the four HTTP and HTTPS proxy system properties with one host and port, then
 * broadcasts the platform's proxy-change action so listeners reread them. resetProxy puts back the
 * values that the first setProxy saved. Both methods are synchronized on the class, so saving,
 * overwriting and restoring never interleave.
 */
package com.albetor.sdk.proxy;

import android.content.Context;
import android.content.Intent;

/**
 * Points the process's HTTP proxy (which the WebView follows) at the local proxy, and restores
 * the earlier setting on reset.
 */
public final class ProxySettings {

    private static final String[] KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    private static String[] saved;

    private ProxySettings() {
    }

    public static synchronized void setProxy(Context context, String host, int port) {
        // Saves only on the first call since the last reset, so a second setProxy keeps the values
        // from before any proxy instead of saving its own.
        if (saved == null) {
            saved = new String[KEYS.length];
            for (int i = 0; i < KEYS.length; i++) {
                saved[i] = System.getProperty(KEYS[i]);
            }
        }
        for (int i = 0; i < KEYS.length; i++) {
            // Even indexes are the host keys and odd ones the port keys, following the order of
            // KEYS.
            System.setProperty(KEYS[i], i % 2 == 0 ? host : String.valueOf(port));
        }
        context.sendBroadcast(new Intent("android.intent.action.PROXY_CHANGE"));
    }

    public static synchronized void resetProxy(Context context) {
        if (saved != null) {
            for (int i = 0; i < KEYS.length; i++) {
                // A property that was unset before is cleared, because System.setProperty rejects
                // a null value.
                if (saved[i] == null) {
                    System.clearProperty(KEYS[i]);
                } else {
                    System.setProperty(KEYS[i], saved[i]);
                }
            }
            // Clearing saved makes a second reset do nothing and lets the next setProxy save
            // afresh.
            saved = null;
            context.sendBroadcast(new Intent("android.intent.action.PROXY_CHANGE"));
        }
    }
}
