/*
 * Holds two negative error codes for user and SIM information, and an SDK package name.
 */
package com.albetor.sdk.proxy.agent;

import com.albetor.sdk.common.SdkBase;

public final class FdnConstants extends SdkBase
{
	/**
	 * SDK的包名字
	 */
	private static String SDK_PACKAGE_NAME = "com.fdn.sdk";

	private static int ERROR_CODE_USER_INFO = -101;

	private static int ERROR_CODE_SIM_INFO = -102;
	
}
