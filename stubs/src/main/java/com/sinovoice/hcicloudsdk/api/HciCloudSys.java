// Stand-in for the Sinovoice hcicloud SDK's system entry, a sign-in service: it signs no one in, it only checks
// that the init config names an account (appKey, developerKey, cloudUrl) and answers 0, or 1 when one is missing.
package com.sinovoice.hcicloudsdk.api;

import android.content.Context;

import com.sinovoice.hcicloudsdk.common.HciParam;

public class HciCloudSys {
	public static final int HCI_ERR_NONE = 0;
	public static final int HCI_ERR_PARAM_INVALID = 1;

	/** Answers 0 again on a later init, as both the ASR and the TTS helper init the system. */
	public static int hciInit(String config, Context context) {
		for (String key : new String[] { "appKey", "developerKey", "cloudUrl" }) {
			String value = HciParam.valueOf(config, key);
			if (value == null || value.isEmpty()) {
				return HCI_ERR_PARAM_INVALID;
			}
		}
		return HCI_ERR_NONE;
	}

	public static int hciRelease() {
		return HCI_ERR_NONE;
	}
}
