// Stand-in for the Sinovoice hcicloud SDK's recorder listener.
package com.sinovoice.hcicloudsdk.recorder;

import com.sinovoice.hcicloudsdk.common.asr.AsrRecogResult;
import com.sinovoice.hcicloudsdk.recorder.ASRCommonRecorder.RecorderEvent;

public interface ASRRecorderListener {
	void onRecorderEventStateChange(RecorderEvent event);

	void onRecorderEventRecogFinsh(RecorderEvent event, AsrRecogResult result);

	void onRecorderEventRecogProcess(RecorderEvent event, AsrRecogResult result);

	void onRecorderEventError(RecorderEvent event, int errorCode);

	void onRecorderRecording(byte[] volumedata, int volume);
}
