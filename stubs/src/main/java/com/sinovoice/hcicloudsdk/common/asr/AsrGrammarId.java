// Stand-in for the Sinovoice hcicloud SDK's AsrGrammarId: filled by ASRRecorder.loadGrammar.
package com.sinovoice.hcicloudsdk.common.asr;

public class AsrGrammarId {
	private int grammarId;

	public int getGrammarId() {
		return grammarId;
	}

	public void setGrammarId(int grammarId) {
		this.grammarId = grammarId;
	}
}
