/*
 * Opens page 4's video in FullScreenVideoActivity through the page's fullscreen button, then
 * checks the video's ExoPlayer across a trip to the background, a recreation and leaving.
 * openFullScreen builds the activity from the intent the button started, and player() reads the
 * player from its PlayerView.
 */
package com.welbebex.android.qbook.activities;

import static com.welbebex.android.qbook.Reader.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welbebex.android.qbook.Reader;
import com.welbebex.android.qbook.TAN0006a.MainActivity;
import com.welbebex.android.qbook.TAN0006a.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FullScreenVideoActivityTest {

	@Rule
	public final TestRule pagesLoaded = Reader.PAGES_LOADED;

	// Page 4's video shown full screen with its fullscreen button
	private static ActivityController<FullScreenVideoActivity> openFullScreen() {
		MainActivity reader = Reader.start();
		Reader.play(reader, 100);
		// Item 3 is page 4; false jumps there without a smooth scroll.
		reader.pager.setCurrentItem(3, false);
		Reader.waitForPage(reader).getView().findViewById(R.id.exo_fullscreen_button).performClick();
		return Robolectric.buildActivity(FullScreenVideoActivity.class, shadowOf(reader).getNextStartedActivity()).setup();
	}

	private static Player player(ActivityController<FullScreenVideoActivity> fullScreen) {
		return ((PlayerView) fullScreen.get().findViewById(R.id.exoplayer)).getPlayer();
	}

	@Test
	public void backFromTheHomeScreenTheVideoPlaysOn() throws Exception {
		ActivityController<FullScreenVideoActivity> fullScreen = openFullScreen();
		// pause and stop act as going to the home screen; restart and resume act as coming back.
		fullScreen.pause().stop();
		fullScreen.restart().resume();
		// the player gets ready on a thread of its own, in real time
		for (int i = 0; i < 200 && !player(fullScreen).isPlaying(); i++) {
			idle(10);
			Thread.sleep(10);
		}
		assertTrue(player(fullScreen).isPlaying());
	}

	@Test
	public void afterRotationTheVideoGoesOnFromWhereItWas() {
		ActivityController<FullScreenVideoActivity> fullScreen = openFullScreen();
		// Seeks to 700 ms; after recreation the position must be within 100 ms of it.
		player(fullScreen).seekTo(700);
		fullScreen.recreate();
		// it went on playing for a moment while the activity was recreated
		assertEquals(700, player(fullScreen).getCurrentPosition(), 100);
	}

	@Test
	public void leavingTheFullScreenEndsItsPlayer() throws Exception {
		ActivityController<FullScreenVideoActivity> fullScreen = openFullScreen();
		// The playback thread is taken before the activity ends, so it can still be checked
		// afterwards.
		Thread playback = ((ExoPlayer) player(fullScreen)).getPlaybackLooper().getThread();
		fullScreen.get().findViewById(R.id.exo_fullscreen_button).performClick();
		fullScreen.pause().stop().destroy();
		// Waits up to one second for the player's thread to end.
		playback.join(1000);
		assertFalse(playback.isAlive());
	}
}
