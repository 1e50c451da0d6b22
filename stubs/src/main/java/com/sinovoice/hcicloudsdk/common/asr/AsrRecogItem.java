// Stand-in for the Sinovoice hcicloud SDK's AsrRecogItem: one recognised text.
package com.sinovoice.hcicloudsdk.common.asr;

public class AsrRecogItem {
	private final String recogResult;

	public AsrRecogItem(String recogResult) {
		this.recogResult = recogResult;
	}

	public String getRecogResult() {
		return recogResult;
	}
}
