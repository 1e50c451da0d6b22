/*
 * Stand-in for the Sinovoice hcicloud SDK's TTSPlayer, with no speaker: each text goes
 * idle -> playing -> PLAYER_EVENT_END; the text "plays" for a short time on a worker thread and the
 * events reach the listener on the main looper. States: 0 not initialised, 1 idle, 2 playing.
 */
package com.sinovoice.hcicloudsdk.android.tts.player;

import android.os.Handler;
import android.os.Looper;

import com.sinovoice.hcicloudsdk.player.TTSCommonPlayer;
import com.sinovoice.hcicloudsdk.player.TTSPlayerListener;

public class TTSPlayer extends TTSCommonPlayer {
	/** Playing time of one character, in milliseconds. */
	private static final int MS_PER_CHAR = 10;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private TTSPlayerListener listener;
	private volatile int state = 0;
	/** Counts texts; a stopped text's pending end no longer matches it and is dropped. */
	private volatile int utterance = 0;

	public void init(String config, TTSPlayerListener listener) {
		this.listener = listener;
		state = 1;
	}

	public int getPlayerState() {
		return state;
	}

	public void play(final String text, String config) {
		if (state != 1) {
			return;
		}
		state = 2;
		final int id = ++utterance;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (id == utterance) {
					listener.onPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_BEGIN);
				}
			}
		});
		new Thread("tts-player") {
			@Override
			public void run() {
				try {
					// No audio is made: e.g. a 300-character text keeps the player in state 2 for
					// 3000 ms and then ends, where the SDK plays synthesised speech.
					Thread.sleep((long) MS_PER_CHAR * text.length());
				} catch (InterruptedException e) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (id == utterance) {
							state = 1;
							listener.onPlayerEventStateChange(PlayerEvent.PLAYER_EVENT_END);
						}
					}
				});
			}
		}.start();
	}

	public void stop() {
		if (state > 1) {
			state = 1;
			utterance++;
		}
	}

	public void release() {
		state = 0;
		utterance++;
	}
}
