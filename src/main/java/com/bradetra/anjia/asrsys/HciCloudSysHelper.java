/*
 * Starts and stops the HciCloudSys speech system using the account held by the ASRAccountInfo
 * singleton. init reads that account as it is, so ASRAccountInfo.loadAccountInfo must have
 * succeeded first; otherwise its getters give null. release undoes init.
 */
package com.bradetra.anjia.asrsys;

import android.content.Context;

import com.sinovoice.hcicloudsdk.api.HciCloudSys;
import com.sinovoice.hcicloudsdk.common.HciParam;

/**
 * 灵云 SDK 初始化与释放（语音识别）: hands the account loaded by ASRAccountInfo to the SDK's system init.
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
	 * @return the SDK's system init code, 0 on success
	 */
	public int init(Context context) {
		ASRAccountInfo account = ASRAccountInfo.getInstance();
		HciParam config = new HciParam();
		config.addParam("appKey", account.getAppKey());
		config.addParam("developerKey", account.getDeveloperKey());
		config.addParam("cloudUrl", account.getCloudUrl());
		// The SDK's auth path is set to the app's private files folder.
		config.addParam("authPath", context.getFilesDir().getAbsolutePath());
		return HciCloudSys.hciInit(config.getStringConfig(), context);
	}

	public void release() {
		HciCloudSys.hciRelease();
	}
}
