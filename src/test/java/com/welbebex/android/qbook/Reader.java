package com.welbebex.android.qbook;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.TAN0006a.MainActivity;
import com.welbebex.android.qbook.TAN0006a.SplashActivity;
import com.welbebex.android.qbook.activities.BookPagerActivity;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;

/** Starts the app the way Android does for a user: the manifest's launcher activity, the splash delay, the reader. */
public final class Reader {

	/** The started reader's lifecycle, for tests that leave it for another activity and come back. */
	public static ActivityController<MainActivity> controller;

	/**
	 * Each test's rule: the pages its reader is loading, each on a thread of its own, finish before the test ends, so
	 * that nothing they post reaches the next test, whose looper, windows and graphics are new.
	 */
	public static final TestRule PAGES_LOADED = (test, description) -> new Statement() {
		@Override
		public void evaluate() throws Throwable {
			try {
				test.evaluate();
			} finally {
				if (controller != null) {
					waitForLoads(controller.get());
					// Gives real threads another 100 ms after the loads report done, before the
					// next test's looper and windows are created.
					LockSupport.parkNanos(100000000);
					// Cleared so that a later test which never calls start() is not made to wait
					// on this reader.
					controller = null;
				}
			}
		}
	};

	private Reader() {
	}

	public static MainActivity start() {
		// LocalBroadcastManager is a static singleton: without this, the readers of earlier tests hear this one's broadcasts
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// The host's part: Robolectric's MediaPlayer plays any source as one second of sound.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The splash activity posts the start of the reader on a delay. Idling 4 s of looper time
		// runs that post, so the splash delay must stay under 4 s.
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
		// The intent the splash started, with its extras. It is null if the splash has not started
		// the reader within the idled time.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Kept so that PAGES_LOADED waits on this reader's loads when the test ends.
		controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		MainActivity reader = controller.get();
		// a user's next step comes after the neighbouring page has loaded too, not while it is loading
		waitForLoads(reader);
		waitForPage(reader);
		return reader;
	}

	public static void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public static void touch(View view, int action, float x, float y) {
		// Down time and event time are the same, so each event is taken as the start of a gesture.
		// Meta state is 0.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		// Runs what the touch posted, such as click handlers and broadcasts.
		shadowOf(getMainLooper()).idle();
	}

	/** Waits until the pages the pager holds have loaded: each loads on a thread of its own, in real time. */
	public static void waitForLoads(BookPagerActivity reader) {
		// At most 500 tries of 10 ms, about 5 s of real time. After that it returns without
		// failing, leaving the failure to the caller's assertions.
		for (int i = 0; i < 500 && reader.getSupportFragmentManager().getFragments().stream()
				.anyMatch(page -> page instanceof PageFragment && !((PageFragment) page).isLoaded()); i++) {
			LockSupport.parkNanos(10000000);
		}
	}

	/** Runs the app for ms milliseconds as a device does, where a page loads in far less time than it is shown. */
	public static void play(BookPagerActivity reader, int ms) {
		// Steps of 50 ms, and a rest rounds up: 1500 gives 30 steps, and 120 gives 3 steps, 150
		// ms.
		for (int t = 0; t < ms; t += 50) {
			waitForLoads(reader);
			idle(50);
		}
	}

	/** Runs the main looper until the page on screen has loaded its elements (they load on a thread of their own). */
	public static PageFragment waitForPage(BookPagerActivity reader) {
		// The looper is idled first on each try so the page's posted load result runs. 500 tries
		// of at least 10 ms give about 5 s before the AssertionError.
		for (int i = 0; i < 500; i++) {
			shadowOf(getMainLooper()).idle();
			PageFragment page = reader.getCurrentFragment();
			if (page != null && page.isLoaded()) {
				return page;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new AssertionError("page " + reader.getCurrentPageNumber() + " did not load");
	}
}
