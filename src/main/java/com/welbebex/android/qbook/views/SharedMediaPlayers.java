package com.welbebex.android.qbook.views;

import android.media.MediaPlayer;

/** The media player that text narration and word audio share. */
public class SharedMediaPlayers {

	private static MediaPlayer effectPlayer = null;

	public static synchronized MediaPlayer getEffectPlayer() {
		if (effectPlayer == null) {
			effectPlayer = new MediaPlayer();
		}
		return effectPlayer;
	}
}
