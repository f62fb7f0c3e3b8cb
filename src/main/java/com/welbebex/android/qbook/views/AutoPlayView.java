/*
 * View that sends a TextBlockFinishedPlaying local broadcast for its own page one second after
 * auto-play is reported on for that page, or one second after construction when startTimer is set.
 * A receiver registered with LocalBroadcastManager watches the page and auto-play notifications.
 * The handler holding pending sends and the receiver are both released when the view is detached.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

@SuppressLint("ViewConstructor")
public class AutoPlayView extends View {

	private final int pageNumber;
	private final BroadcastReceiver receiver;
	/**
	 * Bound to the main looper, so delayed sends run on the UI thread whichever thread receives
	 * the broadcast.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	public AutoPlayView(Context context, int pageNumber, boolean startTimer) {
		super(context);
		this.pageNumber = pageNumber;
		
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				String action = intent.getAction();
				// AutoPlayTurnedOff is registered but matches neither action here, so it is
				// ignored.
				if ("QBookNotification.action.PageChanged".equals(action)
						|| "QBookNotification.action.AutoPlayTurnedOn".equals(action)) {
					int pageIndex = intent.getIntExtra("QBookNotification.param.PageNumber", 0);
					boolean isOn = intent.getBooleanExtra("QBookNotification.param.IsAutoPlayOn", false);
					// Missing extras default to page 0 and auto-play off, so an intent without
					// IsAutoPlayOn never schedules a send.
					if (isOn && pageNumber == pageIndex) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("QBookNotification.action.TextBlockFinishedPlaying")
									.putExtra("QBookNotification.param.PageNumber", pageNumber));
							}
						}, 1000);
					}
				}
			}
		};

		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		// The same receiver is registered once per action; unregisterReceiver removes all three
		// registrations together.
		manager.registerReceiver(receiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOff"));
		manager.registerReceiver(receiver, new IntentFilter("QBookNotification.action.AutoPlayTurnedOn"));
		manager.registerReceiver(receiver, new IntentFilter("QBookNotification.action.PageChanged"));
		
		if (startTimer) {
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("QBookNotification.action.TextBlockFinishedPlaying")
								.putExtra("QBookNotification.param.PageNumber", pageNumber));
						}
					}, 1000);
				}
			});
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A null token removes every pending post, so no broadcast fires after detach.
		handler.removeCallbacksAndMessages(null);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
	}
}
