/*
 * The constructor picks the audio asset of a page element. play turns it into a BookAudioProvider
 * URI, announces the start with a local broadcast, then plays it with a new MediaPlayer, which
 * stop releases. Because play first calls stop, one view holds at most one player.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.BookAudioProvider;
import com.welbebex.android.qbook.model.DatabaseAsset;
import com.welbebex.android.qbook.model.PageElement;

//
// Plays the audio asset of a sound element (page sound or audio button); a tap plays it or stops it.
//
@SuppressLint("ViewConstructor")
public class AudioView extends View implements View.OnClickListener {

	private final PageElement element;
	private DatabaseAsset audioAsset = null;
	private MediaPlayer player = null;

	public AudioView(Context context, PageElement element) {
		super(context);
		this.element = element;
		for (DatabaseAsset asset : element.getAssets()) {
			// A type such as "audio/mpeg" qualifies and a null type is skipped; the loop does not
			// break, so the last audio asset wins.
			if (asset.getType() != null && asset.getType().startsWith("audio")) {
				audioAsset = asset;
			}
		}
	}

	public void play() {
		stop();
		try {
			Uri aFile = BookAudioProvider.uriOf(getContext(), element.getPage().getBook().getPath(), audioAsset.getId());

			Intent aIntent = new Intent("QBookNotification.action.AudioViewWillStartPlayinf");
			// Sent before this player starts, so local receivers can react before playback begins.
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(aIntent);

			player = new MediaPlayer();
			player.setDataSource(getContext(), aFile);
			player.setLooping(element.isLoop());
			// prepare blocks until the source is ready. If it fails, the error is only logged and
			// the player stays set but not playing, so the next tap calls play again.
			player.prepare();
			player.start();
		} catch (Exception e) {
			Log.e("AudioView", "Cannot play audio of element " + element.getIdentifier(), e);
		}
	}

	public void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onClick(View view) {
		// A non-looping player that has finished is no longer playing, so a tap replays it from
		// the start.
		if (player != null && player.isPlaying()) {
			stop();
		} else {
			play();
		}
	}
}
