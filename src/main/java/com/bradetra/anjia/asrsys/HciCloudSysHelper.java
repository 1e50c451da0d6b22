package com.bradetra.anjia.asrsys;

import android.content.Context;

/**
 * 灵云 SDK 初始化与释放（语音识别）。The speech engine here is the stand-in in stubs/, which needs
 * no system start, so init only answers 0 (success).
 */
public class HciCloudSysHelper {
	private static HciCloudSysHelper mInstance;

	protected HciCloudSysHelper() {
	}

	public static synchronized HciCloudSysHelper getInstance() {
		if (mInstance == null) {
			mInstance = new HciCloudSysHelper();
		}
		return mInstance;
	}

	/**
	 * @return 0 on success
	 */
	public int init(Context context) {
		return 0;
	}

	public void release() {
	}
}
