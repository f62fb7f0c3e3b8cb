/*
 * Drives the reader from Reader.start() and checks what a user would see: the page shown, the
 * broadcasts the reader sends, the activities it starts and auto-play. Tests reach the pager, the
 * menu button and the drawer directly. They run posted work on the fake clock with Reader's idle
 * and play, and use waitForPage to wait for pages that load on their own threads. Receivers are
 * registered on the LocalBroadcastManager that Reader.start() has just made new, and they collect
 * into a list that belongs to the test instance.
 */
package com.welbebex.android.qbook.activities;

import static com.welbebex.android.qbook.Reader.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.Reader;
import com.welbebex.android.qbook.TAN0006a.MainActivity;
import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.model.PageElement;
import com.welbebex.android.qbook.views.SharedMediaPlayers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookPagerActivityTest {

	@Rule
	public final TestRule pagesLoaded = Reader.PAGES_LOADED;

	/**
	 * Intents caught by listen's receivers, in the order they arrive; JUnit makes a new instance
	 * for each test, so every test starts with an empty list.
	 */
	private final List<Intent> heard = new ArrayList<Intent>();

	/**
	 * Must run after Reader.start(), which drops the shared manager instance, or the receiver
	 * would sit on an instance the reader no longer sends through.
	 */
	private void listen(MainActivity reader, String action) {
		LocalBroadcastManager.getInstance(reader).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter(action));
	}

	private static String firstText(MainActivity reader) {
		// Waits until the shown page has loaded, then gives the text of its first text block; a
		// page without text blocks fails here with an index error.
		return Reader.waitForPage(reader).getTextBlocks().get(0).getText().toString();
	}

	// Runs the drawer's slide: posted work, then a frame drawn (the drawer settles while it is drawn)
	private static void slide(MainActivity reader) {
		// 600 ms of fake time runs the drawer's posted work, the 1x1 draw makes the views run
		// their draw pass, and the last 100 ms runs what that pass posted.
		idle(600);
		reader.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		idle(100);
	}

	// Opens the drawer with the hamburger and taps the menu button of that name
	private static void tapMenu(MainActivity reader, String name) {
		reader.menuButton.performClick();
		slide(reader);
		// Finds the button by its closed-state tag, name plus ":OFF"; if the button is in another
		// state, nothing is found and the click fails with a NullPointerException.
		reader.getWindow().getDecorView().findViewWithTag(name + ":OFF").performClick();
		idle(300);
	}

	// A finger moving from right to left across the screen
	private static void swipe(View screen) {
		long start = SystemClock.uptimeMillis();
		// x positions in pixels at y 300: down at 800, moves through 780, 740, 600, 400 and 200,
		// and up at 200, 20 ms apart, so 600 px in 120 ms.
		float[] xs = {800, 780, 740, 600, 400, 200, 200};
		for (int i = 0; i < xs.length; i++) {
			// Index 0 is DOWN, the last index (6) is UP, and indexes 1 to 5 are MOVE.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i < xs.length - 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			// Every event keeps the same down time, start, so the view takes them as one gesture.
			MotionEvent event = MotionEvent.obtain(start, start + i * 20, action, xs[i], 300, 0);
			screen.dispatchTouchEvent(event);
			event.recycle();
		}
		// One second of fake time lets the page change started by the swipe finish.
		idle(1000);
	}

	private static ListView thumbnails(MainActivity reader) {
		// The list is taken to be the first child of the thumbnails frame; the casts fail if
		// anything else is there.
		return (ListView) ((ViewGroup) reader.findViewById(R.id.Drawer_FrameLayout_Thumbnails)).getChildAt(0);
	}

	private static Intent started(MainActivity reader, Class<?> activity) {
		// getNextStartedActivity also takes the intent off the shadow's queue, so a later call
		// sees only activities started after this one.
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void startShowsPageOne() {
		MainActivity reader = Reader.start();
		assertEquals(1, reader.getCurrentFragment().getPage().getPageNumber());
		assertEquals("The cat sat.", firstText(reader));
	}

	@Test
	public void swipeShowsPageTwoAndAnnouncesIt() {
		MainActivity reader = Reader.start();
		listen(reader, "QBookNotification.action.PageChanged");
		// Pager items count from 0 and page numbers from 1, so item 1 is page 2.
		reader.pager.setCurrentItem(1);
		assertEquals(2, Reader.waitForPage(reader).getPage().getPageNumber());
		// The defaults in these reads are the opposite of the values expected, so a missing extra
		// fails the test.
		assertEquals(2, heard.get(0).getIntExtra("QBookNotification.param.PageNumber", 0));
		assertFalse(heard.get(0).getBooleanExtra("QBookNotification.param.IsAutoPlayOn", true));
	}

	@Test
	public void thumbnailGoesToItsPage() {
		MainActivity reader = Reader.start();
		reader.menuButton.performClick();
		slide(reader);
		ListView thumbnails = thumbnails(reader);
		// One thumbnail for each of the book's four pages; position 2 below is page 3.
		assertEquals(4, thumbnails.getCount());
		thumbnails.performItemClick(thumbnails.getChildAt(2), 2, thumbnails.getItemIdAtPosition(2));
		assertEquals(3, Reader.waitForPage(reader).getPage().getPageNumber());
	}

	@Test
	public void languagePanelShowsTheBookInGerman() {
		MainActivity reader = Reader.start();
		tapMenu(reader, "LANGUAGE");
		((ViewGroup) reader.findViewById(R.id.languageGroup)).getChildAt(1).performClick();
		assertEquals("de", PreferenceManager.getDefaultSharedPreferences(reader).getString("Main.CurrentLanguage", null));
		assertEquals("Die Katze saß.", firstText(reader));
		// Switching the language keeps all four thumbnails.
		assertEquals(4, thumbnails(reader).getCount());
	}

	@Test
	public void paintButtonStartsPaintActivityOnTheBook() {
		MainActivity reader = Reader.start();
		listen(reader, "QBookNotification.action.ActivityWindowWillOpen");
		tapMenu(reader, "PAINT");
		Intent intent = started(reader, PaintActivity.class);
		// Exactly one window-will-open broadcast is sent before the paint activity starts.
		assertEquals(1, heard.size());
		assertEquals(reader.book.getPath(), intent.getStringExtra("bookPath"));
		// A delta of 0 means the scale must come through exactly.
		assertEquals(reader.book.getScale(), intent.getDoubleExtra("scaleFactor", 0), 0);
		// Builds PaintActivity from the captured intent; its static thumbnailDrawer is read after
		// 300 ms of idling.
		Robolectric.buildActivity(PaintActivity.class, intent).setup();
		idle(300);
		assertEquals(4, PaintActivity.thumbnailDrawer.getThumbnailList().getCount());
	}

	@Test
	public void recordButtonStartsRecordActivityForTheShownPage() {
		MainActivity reader = Reader.start();
		// Granting the microphone first makes the record button start RecordActivity at once;
		// recordingAsksForTheMicrophoneFirst covers the ungranted path.
		shadowOf(reader.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		reader.pager.setCurrentItem(1);
		Reader.waitForPage(reader);
		tapMenu(reader, "RECORDING");
		reader.findViewById(R.id.btnRecord).performClick();
		assertEquals(2, started(reader, RecordActivity.class).getIntExtra("QBookNotification.param.PageNumber", 0));
	}

	@Test
	public void autoplayLinkReadsThePageAndTurnsToTheNext() {
		MainActivity reader = Reader.start();
		reader.pager.setCurrentItem(2);
		// Page 3 (item 2); every element whose options are "autoplay" is clicked.
		for (PageElement element : Reader.waitForPage(reader).getPage().getElements()) {
			if ("autoplay".equals(element.getOptions())) {
				element.getView().performClick();
			}
		}
		assertTrue(reader.isAutoPlaying());
		// Reader makes every sound last 1000 ms, so after 500 ms page 3 is still being read, and
		// by 1200 ms the reader has turned to page 4.
		idle(500);
		assertEquals(3, reader.getCurrentPageNumber());
		idle(700);
		assertEquals(4, reader.getCurrentPageNumber());
	}

	// The last page is loaded while the main thread is busy; auto-play starts on it before its timer runs
	@Test
	public void autoPlayStopsAfterTheLastPage() throws InterruptedException {
		MainActivity reader = Reader.start();
		reader.goToPage(4);
		// Polls in real time without running the main looper, so only the loader thread makes
		// progress; it gives up after 500 tries of 10 ms.
		for (int i = 0; i < 500 && !reader.getCurrentFragment().isLoaded(); i++) {
			Thread.sleep(10);
		}
		reader.startAutoPlay();
		// Three seconds is enough for the last page to play out; the reader must stop on page 4
		// and not go past it.
		idle(3000);
		assertFalse(reader.isAutoPlaying());
		assertEquals(4, reader.getCurrentPageNumber());
	}

	@Test
	public void backClosesTheMenuBeforeLeaving() {
		MainActivity reader = Reader.start();
		DrawerLayout drawer = (DrawerLayout) reader.findViewById(R.id.drawer_layout);
		reader.menuButton.performClick();
		slide(reader);
		assertTrue(drawer.isDrawerOpen(drawer.getChildAt(1)));
		// The first back press only closes the drawer; the second one finishes the activity.
		reader.onBackPressed();
		slide(reader);
		assertFalse(drawer.isDrawerOpen(drawer.getChildAt(1)));
		assertFalse(reader.isFinishing());
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void recordingAsksForTheMicrophoneFirst() {
		MainActivity reader = Reader.start();
		tapMenu(reader, "RECORDING");
		reader.findViewById(R.id.btnRecord).performClick();
		// Without the permission, record makes a RECORD_AUDIO request, which Robolectric records
		// as a started permission-request activity; this consumes it from the queue.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(reader).getNextStartedActivity().getAction());
		ShadowActivity.PermissionsRequest request = shadowOf(reader).getLastRequestedPermission();
		assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
		reader.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		// Denied: nothing else was started.
		assertNull(shadowOf(reader).getNextStartedActivity());
		// Granted: RecordActivity starts for page 1, the page on screen.
		reader.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(1, started(reader, RecordActivity.class).getIntExtra("QBookNotification.param.PageNumber", 0));
	}

	@Test
	public void theFirstSwipeAfterTheMenuClosesTurnsThePage() {
		MainActivity reader = Reader.start();
		reader.menuButton.performClick();
		slide(reader);
		reader.onBackPressed();
		slide(reader);
		// The swipe goes to the drawer layout, the first touch after the drawer closed.
		swipe(reader.findViewById(R.id.drawer_layout));
		assertEquals(2, reader.getCurrentPageNumber());
	}

	@Test
	public void autoPlayReadsTheGermanTextBeforeTurningThePage() {
		MainActivity reader = Reader.start();
		reader.changeLanguage("de");
		Reader.waitForPage(reader);
		reader.startAutoPlay();
		// After 1.5 s the German text's sound is still playing on page 1; after one more second
		// the page has turned to 2.
		Reader.play(reader, 1500);
		assertEquals(1, reader.getCurrentPageNumber());
		assertEquals(State.STARTED, shadowOf(SharedMediaPlayers.getEffectPlayer()).getState());
		Reader.play(reader, 1000);
		assertEquals(2, reader.getCurrentPageNumber());
	}

	@Test
	public void withMyNarrationAutoPlayPlaysEachPagesRecordingThenTurns() throws Exception {
		MainActivity reader = Reader.start();
		// Recordings are files named recording_<language>_<page>.mp4; empty files are enough
		// because every source plays as one second of sound.
		File folder = new File(reader.getExternalFilesDir(null), "recording");
		File page1 = new File(folder, "recording_en_1.mp4");
		File page2 = new File(folder, "recording_en_2.mp4");
		// && stops early, so a failed mkdirs leaves the files uncreated and the assert fails.
		assertTrue(folder.mkdirs() && page1.createNewFile() && page2.createNewFile());
		// commit writes synchronously, so auto-play reads the setting.
		PreferenceManager.getDefaultSharedPreferences(reader).edit().putBoolean("Narration.UseMyNarration", true).commit();
		reader.startAutoPlay();
		Reader.play(reader, 1500);
		assertEquals(DataSource.toDataSource(reader, Uri.fromFile(page1)), shadowOf(SharedMediaPlayers.getEffectPlayer()).getDataSource());
		// At 3.25 s the reader has turned to page 2 and plays its recording; at 4 s it is on page
		// 3.
		Reader.play(reader, 1750);
		assertEquals(2, reader.getCurrentPageNumber());
		assertEquals(DataSource.toDataSource(reader, Uri.fromFile(page2)), shadowOf(SharedMediaPlayers.getEffectPlayer()).getDataSource());
		Reader.play(reader, 750);
		assertEquals(3, reader.getCurrentPageNumber());
	}
}
