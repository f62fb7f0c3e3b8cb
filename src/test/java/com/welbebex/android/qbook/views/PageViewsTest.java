/*
 * Tests page elements of the sample book as a user meets them on pages 1 to 4. Before each test
 * the reader is started and a Robolectric create listener adds every MediaPlayer built to players.
 * Tests clear that list right before an action, so index 0 is the player the action created. show
 * turns the pager to a page after waiting for the pages beside it to load, and view finds an
 * element's view by its identifier. AudioTextViewTest reuses show.
 */
package com.welbebex.android.qbook.views;

import static com.welbebex.android.qbook.Reader.idle;
import static com.welbebex.android.qbook.Reader.touch;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;


import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.welbebex.android.qbook.Reader;
import com.welbebex.android.qbook.TAN0006a.MainActivity;
import com.welbebex.android.qbook.model.PageElement;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The page elements as a user meets them: page 2 (animation, sounds, audio button), page 3 (scrolls), page 4 (videos). */
@RunWith(RobolectricTestRunner.class)
public class PageViewsTest {

	@Rule
	public final TestRule pagesLoaded = Reader.PAGES_LOADED;

	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private MainActivity reader;

	@Before
	public void start() throws Exception {
		reader = Reader.start();
		// The listener also catches players built while pages load, which is why later tests clear
		// the list before the action they check.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void tappingTheAudioButtonPlaysItsSoundAndTappingAgainStopsIt() {
		View button = view(show(2), "audio_button");
		// Cleared after page 2 is shown, so the page's own sound is not counted.
		players.clear();
		button.performClick();
		ShadowMediaPlayer sound = shadowOf(players.get(0));
		Uri audio = Uri.parse("content://" + reader.getPackageName() + reader.book.getPath() + "?id=2");
		assertEquals(DataSource.toDataSource(reader, audio), sound.getDataSource());
		assertEquals(State.STARTED, sound.getState());
		button.performClick();
		// The second click takes the player to END, the state it has after release.
		assertEquals(State.END, sound.getState());
	}

	@Test
	public void theAnimationRunsItsFramesAndStopsWithItsPage() {
		View animation = view(show(2), "animation");
		Drawable first = animation.getBackground();
		// Frames change within 200 ms and the first frame is back at 400 ms.
		idle(200);
		assertNotSame(first, animation.getBackground());
		idle(200);
		assertSame(first, animation.getBackground());
		show(4);
		idle(200);
		// After leaving the page, the background is still the first frame 200 ms later, so the
		// frames have stopped.
		assertSame(first, animation.getBackground());
	}

	@Test
	public void anAutoPlayPageWithoutTextTurnsToTheNextPageAfterItsSecond() {
		view(show(3), "autoplay").performClick();
		idle(900);
		// Still page 3 at 900 ms and page 4 by 1100 ms, so the page turns after about a second.
		assertEquals(3, reader.getCurrentPageNumber());
		idle(200);
		assertEquals(4, reader.getCurrentPageNumber());
	}

	@Test
	public void thePageScrollsOnlyWhileScrollingIsEnabled() {
		PageFragment page = show(3);
		// Dragging the finger up 300 px scrolls the content down.
		drag(page.pageScrollView);
		assertTrue(page.pageScrollView.getScrollY() > 0);
		// auto-play shows the page from its top and turns scrolling off
		view(page, "autoplay").performClick();
		shadowOf(getMainLooper()).idle();
		// Auto-play has put the page back at its top.
		assertEquals(0, page.pageScrollView.getScrollY());
		drag(page.pageScrollView);
		// The same drag no longer scrolls.
		assertEquals(0, page.pageScrollView.getScrollY());
	}

	@Test
	public void thePageSoundPlaysWhileItsPageIsShown() {
		show(2);
		// The first player created in this test is page 2's sound, started as the page is shown.
		ShadowMediaPlayer sound = shadowOf(players.get(0));
		assertEquals(State.STARTED, sound.getState());
		show(3);
		// Turning to page 3 ends it.
		assertEquals(State.END, sound.getState());
	}

	@Test
	public void theAudioButtonShowsItsLinkedElementUntilItsSoundHasPlayed() {
		PageFragment page = show(2);
		View linked = view(page, "hide");
		// The linked element starts hidden and is visible only while the button's sound plays.
		assertEquals(View.INVISIBLE, linked.getVisibility());
		players.clear();
		view(page, "audio_button").performClick();
		assertEquals(View.VISIBLE, linked.getVisibility());
		idle(1000);
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		// By 1000 ms the sound has reached END and the element is hidden again.
		assertEquals(View.INVISIBLE, linked.getVisibility());
	}

	@Test
	public void hideEndsThePlayingAudioButtonAsItsSecondTapDoes() {
		PageFragment page = show(2);
		View hide = view(page, "hide");
		players.clear();
		view(page, "audio_button").performClick();
		idle(300);
		// Tapped 300 ms into the button's sound.
		hide.performClick();
		idle(1500);
		assertEquals(View.INVISIBLE, hide.getVisibility());
		// Only the button's player was created, and it has ended; no second sound was started.
		assertEquals(1, players.size());
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertFalse(AudioTextViewTest.find(page.getView(), ImageAssetView.class).showingAlternate);
	}

	@Test
	public void aSoundTappedAfterTheReaderComesBackPlaysOnce() {
		show(2);
		// The reader goes through pause, stop, restart and resume, and the page fragment is
		// fetched anew.
		Reader.controller.pause().stop().restart().resume();
		View sound = view(Reader.waitForPage(reader), "tap_sound");
		players.clear();
		// The touch lands 10 px inside the sound's view and is dispatched to its parent.
		touch((View) sound.getParent(), MotionEvent.ACTION_DOWN, sound.getX() + 10, sound.getY() + 10);
		touch((View) sound.getParent(), MotionEvent.ACTION_UP, sound.getX() + 10, sound.getY() + 10);
		// Exactly one new player shows that the sound is not started twice after the round trip.
		assertEquals(1, players.size());
		assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
	}

	@Test
	public void theGermanSignLanguageVideoPlaysWhileItsPageIsShownAndItsButtonMinimisesIt() throws Exception {
		// In English page 4 has no VideoView at all.
		assertNull(AudioTextViewTest.find(show(4).getView(), VideoView.class));
		reader.changeLanguage("de");
		// turned to from the page before, which loads it beside itself
		show(3);
		PageFragment page = show(4);
		VideoView video = AudioTextViewTest.find(page.getView(), VideoView.class);
		assertSame(view(page, "sign_video"), video);
		try (InputStream in = reader.getContentResolver().openInputStream(Uri.parse(shadowOf(video).getVideoURIString()))) {
			// The video's URI serves the asset's bytes unchanged.
			assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/video.mp4")), in.readAllBytes());
		}
		assertTrue(video.isPlaying());
		// The video starts at full size.
		assertEquals(1f, video.getScaleX(), 0.01f);
		show(3);
		assertFalse(video.isPlaying());
		show(4);
		assertTrue(video.isPlaying());
		// as a narrated text in auto-play does
		reader.pauseSignLanguage();
		assertFalse(video.isPlaying());
		ViewGroup layout = (ViewGroup) video.getParent();
		// The minimise button is the sibling right after the video in its layout.
		View minimise = layout.getChildAt(layout.indexOfChild(video) + 1);
		minimise.performClick();
		// 600 ms lets the minimise animation finish.
		idle(600);
		// into the top right corner that its options name
		assertEquals(0.3f, video.getScaleX(), 0.01f);
		// The pivot at the full width puts the scaling at the video's right edge.
		assertEquals(video.getWidth(), video.getPivotX(), 0.5f);
		// A positive width keeps the pivot assert from passing on a view of zero size.
		assertTrue(video.getWidth() > 0);
	}

	@Test
	public void theVideoPageReleasesItsPlayerWhenItLoadsAgainAndWhenItGoes() throws Exception {
		SimpleExoPlayer first = (SimpleExoPlayer) AudioTextViewTest.find(show(4).getView(), PlayerView.class).getPlayer();
		Reader.controller.pause().stop().restart().resume();
		SimpleExoPlayer second = (SimpleExoPlayer) AudioTextViewTest.find(Reader.waitForPage(reader).getView(), PlayerView.class).getPlayer();
		// Reloading the page after the round trip builds a second player and releases the first.
		assertReleased(first);
		show(1);
		// Leaving for page 1 releases the second player.
		assertReleased(second);
	}

	private static void assertReleased(SimpleExoPlayer player) throws InterruptedException {
		// Waits up to 5 s for the player's playback thread; a released ExoPlayer quits that
		// thread, so it must no longer be alive.
		player.getPlaybackLooper().getThread().join(5000);
		assertFalse(player.getPlaybackLooper().getThread().isAlive());
	}

	private PageFragment show(int number) {
		return show(reader, number);
	}

	// a reader turns to a page once the pages beside the one shown have loaded
	static PageFragment show(MainActivity reader, int number) {
		Reader.waitForLoads(reader);
		shadowOf(getMainLooper()).idle();
		// The pager index is zero-based, hence number - 1; false turns without smooth scrolling,
		// so there is no animation to wait for.
		reader.pager.setCurrentItem(number - 1, false);
		// The page fragment is fetched only after the turn, so the fragment returned is the one
		// now shown.
		PageFragment page = Reader.waitForPage(reader);
		shadowOf(getMainLooper()).idle();
		return page;
	}

	static View view(PageFragment page, String identifier) {
		for (PageElement element : page.getPage().getElements()) {
			// The first element with the identifier wins; a missing identifier fails with an
			// AssertionError naming it.
			if (element.getIdentifier().equals(identifier)) {
				return element.getView();
			}
		}
		throw new AssertionError(identifier);
	}

	private static void drag(View view) {
		// Finger down at y = 600, then moved up through 500 to 300 before lifting, a 300 px upward
		// drag.
		touch(view, MotionEvent.ACTION_DOWN, 500, 600);
		touch(view, MotionEvent.ACTION_MOVE, 500, 500);
		touch(view, MotionEvent.ACTION_MOVE, 500, 300);
		touch(view, MotionEvent.ACTION_UP, 500, 300);
	}
}
