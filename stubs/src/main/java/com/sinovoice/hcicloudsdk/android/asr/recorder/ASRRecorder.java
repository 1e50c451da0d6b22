/*
 * Stand-in for the Sinovoice hcicloud SDK's ASRRecorder. Its microphone is say(text): what the
 * user says, as text, heard by the recorder that is recording. The recorder recognises only the
 * words of its word-list grammar (loaded by loadGrammar, or passed to start) and reports on the
 * main looper in the SDK's order: state events, then the result (an empty list when nothing
 * matched). States: 0 not initialised, 1 idle, 2 recording, 3 recognising.
 */
package com.sinovoice.hcicloudsdk.android.asr.recorder;

import android.os.Handler;
import android.os.Looper;

import com.sinovoice.hcicloudsdk.common.HciParam;
import com.sinovoice.hcicloudsdk.common.asr.AsrGrammarId;
import com.sinovoice.hcicloudsdk.common.asr.AsrRecogItem;
import com.sinovoice.hcicloudsdk.common.asr.AsrRecogResult;
import com.sinovoice.hcicloudsdk.recorder.ASRCommonRecorder;
import com.sinovoice.hcicloudsdk.recorder.ASRRecorderListener;

import java.util.ArrayList;
import java.util.List;

public class ASRRecorder extends ASRCommonRecorder {
	private static final List<List<String>> grammars = new ArrayList<List<String>>();
	/** The recorder that holds the microphone: the last one started. */
	private static ASRRecorder current;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ASRRecorderListener listener;
	private int state = 0;
	private List<String> words;

	/** The microphone: returns whether a recording recorder heard the words. */
	public static boolean say(String speech) {
		ASRRecorder r = current;
		if (r == null || r.state != 2) {
			return false;
		}
		r.recognise(speech);
		return true;
	}

	public static int loadGrammar(String config, String grammar, AsrGrammarId id) {
		synchronized (grammars) {
			grammars.add(wordList(grammar));
			id.setGrammarId(grammars.size());
		}
		return 0;
	}

	private static List<String> wordList(String grammar) {
		List<String> list = new ArrayList<String>();
		for (String w : (grammar == null ? "" : grammar).split("\n")) {
			if (w.trim().length() > 0) {
				list.add(w.trim());
			}
		}
		return list;
	}

	public void init(String config, ASRRecorderListener listener) {
		this.listener = listener;
		state = 1;
	}

	public int getRecorderState() {
		return state;
	}

	public void start(String config, String grammar) {
		if (state != 1) {
			post(RecorderEvent.RECORDER_EVENT_ENGINE_ERROR, null);
			return;
		}
		if ("id".equals(HciParam.valueOf(config, "grammarType"))) {
			int id = Integer.parseInt(HciParam.valueOf(config, "grammarId"));
			synchronized (grammars) {
				words = id > 0 && id <= grammars.size() ? grammars.get(id - 1) : new ArrayList<String>();
			}
		} else {
			words = wordList(grammar);
		}
		state = 2;
		current = this;
		post(RecorderEvent.RECORDER_EVENT_BEGIN_RECORD, null);
	}

	/** Ends the recording; with nothing said there is no voice input. */
	public void stopAndRecog() {
		if (state == 2) {
			state = 1;
			post(RecorderEvent.RECORDER_EVENT_NO_VOICE_INPUT, null);
		}
	}

	private void recognise(String speech) {
		state = 3;
		AsrRecogResult result = new AsrRecogResult();
		// Recognition is an exact text match against the word list after trimming, e.g. " yes "
		// matches the word "yes"; the SDK recognises recorded audio instead.
		if (speech != null && words.contains(speech.trim())) {
			result.getRecogItemList().add(new AsrRecogItem(speech.trim()));
		}
		post(RecorderEvent.RECORDER_EVENT_BEGIN_RECOGNIZE, null);
		post(RecorderEvent.RECORDER_EVENT_RECOGNIZE_COMPLETE, result);
	}

	private void post(final RecorderEvent event, final AsrRecogResult result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (state == 0) {
					return;
				}
				if (event == RecorderEvent.RECORDER_EVENT_ENGINE_ERROR) {
					listener.onRecorderEventError(event, 1);
				} else if (result == null) {
					listener.onRecorderEventStateChange(event);
				} else {
					state = 1;
					listener.onRecorderEventRecogFinsh(event, result);
				}
			}
		});
	}

	public void release() {
		state = 0;
		if (current == this) {
			current = null;
		}
	}
}
