/*
 * Reads and writes SDK settings (mobile number, report URL, token, domain and a debug-reported
 * flag) in one named preference store through the inherited put and get helpers. Each getter
 * supplies a default, so an absent value reads as an empty string or false.
 */
package com.albetor.sdk.proxy.agent;

import android.content.Context;

import com.albetor.sdk.proxy.PreferenceStore;

public final class FdnPreferences extends PreferenceStore
{
	private static final String PREFERENCE_NAME = "fdnsdk_preference";

	private FdnPreferences(Context context)
	{
		super(context, PREFERENCE_NAME);
	}

	/**
	 * Builds a new wrapper on every call; nothing is cached, so two callers get distinct objects
	 * over the same store.
	 */
	public static FdnPreferences getInstance(Context context)
	{
		return new FdnPreferences(context);
	}
    public void setDebugReported(boolean reported)
	{
        putBoolean("fdn_debug_reported", reported);
	}

    /*
     * Mobile 相关的东西
     */

	public String getMobileNum()
	{
        return getString("event_mobileNum", "");
	}

	public void setMobileNum(String mobileNum)
	{
		putString("event_mobileNum", mobileNum);
	}

	public String getReportUrl()
	{
		return getString("reportUrl", "");
	}

	public void setReportUrl(String reportUrl)
	{
		putString("reportUrl", reportUrl);
	}

	public String getToken()
	{
		return getString("event_token", "");
	}

	public void setToken(String token)
	{
		putString("event_token", token);
	}

	public String getDomain()
	{
        return getString("event_domain", "");
	}

	public boolean setDomain(String domain)
	{
		return putString("event_domain", domain);
	}

	public boolean isDebugReported()
    {
        return getBoolean("fdn_debug_reported", false);

    }


}
