/*
 * The synthesis counterpart of ASRAccountInfo. It reads the same assets file but requires
 * ttsCapKey as its capability key, and it keeps its own map, which must be loaded separately.
 */
package com.bradetra.anjia.ttssys;

import com.bradetra.anjia.asrsys.ASRAccountInfo;

/**
 * 灵云 TTS 账号信息：与 ASR 同一文件 assets/AccountInfo.txt，能力 key 为 ttsCapKey
 */
public class TTSAccountInfo extends ASRAccountInfo {
	private static TTSAccountInfo mInstance;

	private TTSAccountInfo() {
		super("ttsCapKey");
	}

	public static synchronized TTSAccountInfo getInstance() {
		if (mInstance == null) {
			mInstance = new TTSAccountInfo();
		}
		return mInstance;
	}
}
