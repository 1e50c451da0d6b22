// Stand-in for the Sinovoice hcicloud SDK's AsrRecogResult: the recognised items, best first.
package com.sinovoice.hcicloudsdk.common.asr;

import java.util.ArrayList;

public class AsrRecogResult {
	private final ArrayList<AsrRecogItem> recogItemList = new ArrayList<AsrRecogItem>();

	public ArrayList<AsrRecogItem> getRecogItemList() {
		return recogItemList;
	}
}
