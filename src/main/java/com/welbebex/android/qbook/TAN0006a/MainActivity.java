/*
 * Adds background-music control to the book pager screen, driven by local broadcasts. onCreate
 * reads the "Sound.BackgroundMusic" preference into backgroundMusicAllowed, then registers one
 * receiver for four action strings through LocalBroadcastManager. The tap, window-open and
 * page-change actions stop any music. The allow-changed action updates the flag and stops playback
 * when music is turned off. The receiver is unregistered in onDestroy, and music is also stopped
 * on pause and on destroy.
 */
package com.welbebex.android.qbook.TAN0006a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.ActivityHost;
import com.welbebex.android.qbook.activities.BookPagerActivity;

public class  MainActivity extends BookPagerActivity implements ActivityHost {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// When the key has never been written, music counts as allowed.
		backgroundMusicAllowed = pref.getBoolean("Sound.BackgroundMusic", true) ;
		Log.i("MainActivity", "Allow background music: " + backgroundMusicAllowed);

		// Start listening to notifications
		notificationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				final String action = intent.getAction();

				if (
						("QBookNotification.action.UserTappedOnScreen" == action) ||
						("QBookNotification.action.ActivityWindowWillOpen" == action)
				){
					 stopBackgroundMusic();

				} else if ( "QBookNotification.action.AllowBackgroundMusicChanged" == action){
					// A broadcast without this extra is treated as allowing music.
					backgroundMusicAllowed = intent.getBooleanExtra( "QBookNotification.param.IsAllowBackgroundMusicOn", true);
					Log.i("MainActivity", "Allow background music: " + backgroundMusicAllowed);

					// Music was disabled, stop what is playing
					if (!backgroundMusicAllowed){
						stopBackgroundMusic();
					}


				} else if ("QBookNotification.action.PageChanged" == action){
					int page = intent.getIntExtra( "QBookNotification.param.PageNumber", 0);

					// Let's clean named media players here...
					stopBackgroundMusic();

				}
			}

		};

		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);

		// The same receiver object is registered under four separate filters, and the single
		// unregisterReceiver call in onDestroy removes every one of these registrations.
		bm.registerReceiver(notificationReceiver, new IntentFilter("QBookNotification.action.UserTappedOnScreen"));
		bm.registerReceiver(notificationReceiver, new IntentFilter("QBookNotification.action.PageChanged"));
		bm.registerReceiver(notificationReceiver, new IntentFilter("QBookNotification.action.ActivityWindowWillOpen"));
		bm.registerReceiver(notificationReceiver, new IntentFilter("QBookNotification.action.AllowBackgroundMusicChanged"));

	}

	private BroadcastReceiver notificationReceiver;

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Stop getting notifications
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
		// Needs the receiver created in onCreate, because unregistering uses the same instance
		// that was registered.
		bm.unregisterReceiver(notificationReceiver);

		stopBackgroundMusic();
	}

	/**
	 * Stops the player only if it is playing, then always releases it and clears the field. A
	 * second call therefore finds null and does nothing, which lets the receiver, onPause and
	 * onDestroy all call it freely.
	 */
	public void stopBackgroundMusic(){
		if (mediaPlayer != null){
			if ( mediaPlayer.isPlaying() ){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}


	private MediaPlayer mediaPlayer = null ;
	private boolean backgroundMusicAllowed = true;

	@Override
	protected void onPause() {
		// Playback is stopped before the superclass pause runs.
		stopBackgroundMusic();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

}
