// Stand-in for the Sinovoice hcicloud SDK's player base: the player events.
package com.sinovoice.hcicloudsdk.player;

public abstract class TTSCommonPlayer {
	public enum PlayerEvent {
		PLAYER_EVENT_BEGIN,
		PLAYER_EVENT_END,
		PLAYER_EVENT_PAUSE,
		PLAYER_EVENT_RESUME
	}
}
