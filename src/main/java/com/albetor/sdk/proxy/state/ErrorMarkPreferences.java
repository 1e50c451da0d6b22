/*
 * Stores two persistent boolean marks, a network error and a native crash, in one named preference
 * store shared through a single instance.
 */
package com.albetor.sdk.proxy.state;

import android.content.Context;

import com.albetor.sdk.proxy.PreferenceStore;

public final class ErrorMarkPreferences extends PreferenceStore
{

	private static final String PREFERENCE_NAME = "matosdk_preference";
	private static final String NETWORK_ERROR_MARK_KEY = "network_error_mark";
	private static final String NDK_CRASH_MARK_KEY = "ndk_crash_mark";

	private static ErrorMarkPreferences instance;

	private ErrorMarkPreferences(Context context)
	{
		super(context, PREFERENCE_NAME);
	}

	/**
	 * Created lazily on the first call; that call's context is kept and later callers' contexts
	 * are ignored.
	 */
	public static ErrorMarkPreferences getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ErrorMarkPreferences(context);
		}
		return instance;
	}

	public final void markNetworkError(boolean mark)
	{
		putBoolean(NETWORK_ERROR_MARK_KEY, mark);
	}

	public final void setNdkCrashMark(boolean mark)
	{
		putBoolean(NDK_CRASH_MARK_KEY, mark);
	}

	public final boolean isNetworkErrorMarked()
	{
		// Reads false for a mark that was never written.
		return getBoolean(NETWORK_ERROR_MARK_KEY, false);
	}

	public final boolean isNdkCrashMarked()
	{
		return getBoolean(NDK_CRASH_MARK_KEY, false);
	}

}
