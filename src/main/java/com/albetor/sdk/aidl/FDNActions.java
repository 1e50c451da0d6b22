/*
 * Holds the intent action strings for proxy service events; they are the same strings that
 * FDNService broadcasts and ProxyClient's receiver filters on as literals.
 */
package com.albetor.sdk.aidl;

public final class FDNActions {

	// Intent actions broadcast about the state of the proxy service.
	private static String ACTION_SERVICE_START = "com.fdn.sdk.action.ACTION_SERVICE_START";
	private static String ACTION_SERVICE_RESUME = "com.fdn.sdk.action.ACTION_SERVICE_RESUME";
	private static String ACTION_SERVICE_PAUSE = "com.fdn.sdk.action.ACTION_SERVICE_PAUSE";
	private static String ACTION_NOTIFY_TRAFFIC = "com.fdn.sdk.action.ACTION_NOTIFY_TRAFFIC";
	private static String ACTION_RESET_WEBVIEW = "com.fdn.sdk.action.ACTION_RESET_WEBVIEW";

}
