/*
 * A separate singleton that inherits init and release unchanged, so its init also reads the
 * ASRAccountInfo account.
 */
package com.bradetra.anjia.ttssys;

import com.bradetra.anjia.asrsys.HciCloudSysHelper;

/**
 * 灵云 SDK 初始化与释放（语音合成）
 */
public class TTSHciCloudSysHelper extends HciCloudSysHelper {
	private static TTSHciCloudSysHelper mInstance;

	public static synchronized TTSHciCloudSysHelper getInstance() {
		if (mInstance == null) {
			mInstance = new TTSHciCloudSysHelper();
		}
		return mInstance;
	}
}
