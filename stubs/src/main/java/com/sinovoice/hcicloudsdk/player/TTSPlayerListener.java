// Stand-in for the Sinovoice hcicloud SDK's player listener.
package com.sinovoice.hcicloudsdk.player;

import com.sinovoice.hcicloudsdk.player.TTSCommonPlayer.PlayerEvent;

public interface TTSPlayerListener {
	void onPlayerEventStateChange(PlayerEvent playerEvent);

	void onPlayerEventProgressChange(PlayerEvent playerEvent, int start, int end);

	void onPlayerEventPlayerError(PlayerEvent playerEvent, int errorCode);
}
