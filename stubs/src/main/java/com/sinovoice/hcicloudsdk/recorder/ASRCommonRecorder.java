// Stand-in for the Sinovoice hcicloud SDK's recorder base: the recorder events.
package com.sinovoice.hcicloudsdk.recorder;

public abstract class ASRCommonRecorder {
	public enum RecorderEvent {
		RECORDER_EVENT_BEGIN_RECORD,
		RECORDER_EVENT_END_RECORD,
		RECORDER_EVENT_NO_VOICE_INPUT,
		RECORDER_EVENT_BEGIN_RECOGNIZE,
		RECORDER_EVENT_RECOGNIZE_PROCESS,
		RECORDER_EVENT_RECOGNIZE_COMPLETE,
		RECORDER_EVENT_ENGINE_ERROR
	}
}
