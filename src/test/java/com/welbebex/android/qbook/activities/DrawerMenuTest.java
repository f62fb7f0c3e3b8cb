/*
 * Opens the reader's drawer menu the way a user does before each test, then checks its buttons,
 * side panels, dialogs and the settings and files they change. The @Before step pauses the
 * Choreographer and makes the window visible, so run(), which moves the clock 16 ms at a time,
 * drives drawing, the drawer slide and layout animations. tap() clicks and then runs 600 ms.
 * panel() reads what the second drawer shows, button() finds menu buttons by their tag, and
 * dialog() and answer() act on the latest dialog.
 */
package com.welbebex.android.qbook.activities;

import static com.welbebex.android.qbook.Reader.touch;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.welbebex.android.qbook.Reader;
import com.welbebex.android.qbook.TAN0006a.MainActivity;
import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.views.ConfirmResetDialog;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

/** The reader's drawer menu, driven as a user: the hamburger, the menu buttons, the panels, the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuTest {

	@Rule
	public final TestRule pagesLoaded = Reader.PAGES_LOADED;

	/**
	 * A new reader for each test, started and with its menu opened in openMenu.
	 */
	private MainActivity reader;

	@Before
	public void openMenu() {
		reader = Reader.start();
		// Robolectric adds windows hidden (getWindowVisibility() == GONE) unless graphics are native: nothing is drawn,
		// so the drawer never slides in, and LayoutTransition skips its animations and their end callbacks, which
		// DrawerMenu waits for to open the next panel. Show the window as the window manager does, with frames that
		// follow the clock (ParallaxLayout asks for a new layout in every draw, which spins an unpaused Choreographer).
		ShadowChoreographer.setPaused(true);
		// dispatchAppVisibility is not public API, so it is reached by reflection, with true as
		// its boolean argument.
		ReflectionHelpers.callInstanceMethod(reader.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
				ClassParameter.from(boolean.class, true));
		// The hamburger tap plus 600 ms leaves the drawer open, as menuOpensWithItsButtons checks.
		tap(reader.findViewById(R.id.ImageView_Hamburger));
	}

	/** Runs the app for ms milliseconds, frame by frame. */
	private static void run(int ms) {
		// One 16 ms frame per step; ms is rounded up to whole frames, so run(600) takes 38 steps,
		// 608 ms.
		for (int t = 0; t < ms; t += 16) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	private static void tap(View view) {
		// performClick returns false when the view has no click listener, so a tap on a dead view
		// fails here.
		assertTrue(view.performClick());
		run(600);
	}

	private static boolean onScreen(View view) {
		// isShown requires the view and all its ancestors to be visible; getGlobalVisibleRect is
		// false when the view is clipped away entirely.
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	private View button(String tag) {
		View view = reader.getWindow().getDecorView().findViewWithTag(tag);
		assertNotNull(tag, view);
		return view;
	}

	/** The open panel's view, null when the panel is closed. */
	private View panel() {
		LinearLayout panel = reader.findViewById(R.id.left_drawer_2);
		// A panel counts as open only while the container is on screen and holds exactly one
		// child, which is then returned.
		return onScreen(panel) && panel.getChildCount() == 1 ? panel.getChildAt(0) : null;
	}

	private static Dialog dialog() {
		// A dialog that has been dismissed fails this check; with no dialog at all, the call
		// throws a NullPointerException.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void answer(int which) {
		// which is an AlertDialog button constant such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
		tap(((AlertDialog) dialog()).getButton(which));
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(reader);
	}

	@Test
	public void menuOpensWithItsButtons() {
		View drawer = reader.findViewById(R.id.left_drawer);
		assertTrue(((DrawerLayout) reader.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer));
		// On opening, each button carries OFF except BG, which shows ON.
		for (String tag : new String[] {"LANGUAGE:OFF", "RECORDING:OFF", "GAME:OFF", "INFO:OFF", "PAINT:OFF", "PLAY:OFF", "BG:ON"}) {
			assertTrue(tag, onScreen(button(tag)));
		}
	}

	@Test
	public void eachButtonOpensItsPanel() {
		tap(button("LANGUAGE:OFF"));
		RadioGroup languages = panel().findViewById(R.id.languageGroup);
		// The labels start with a space.
		assertEquals(" English", ((RadioButton) languages.getChildAt(0)).getText().toString());
		assertEquals(" Deutsch", ((RadioButton) languages.getChildAt(1)).getText().toString());
		assertFalse(panel().findViewById(R.id.languageButton).isShown());
		// with a panel open, DrawerMenu closes it and opens the next one when the layout animation has ended
		tap(button("RECORDING:OFF"));
		assertTrue(onScreen(panel().findViewById(R.id.btnRecord)));
		tap(button("GAME:OFF"));
		assertEquals("GAME VIEW", ((TextView) panel()).getText().toString());
		tap(button("INFO:OFF"));
		assertTrue(onScreen(panel().findViewById(R.id.imageTutorial)));
		// Tapping the open INFO button again closes its panel.
		tap(button("INFO:ON"));
		assertNull(panel());
	}

	@Test
	public void infoShowsTutorialCreditsAndResetConfirmation() throws Exception {
		tap(button("INFO:OFF"));
		tap(panel().findViewById(R.id.imageTutorial));
		Dialog tutorial = dialog();
		ViewPager slides = tutorial.findViewById(R.id.tutorialPager);
		// The tutorial has three slides, and the first one shows an image.
		assertEquals(3, slides.getAdapter().getCount());
		assertNotNull(((ImageView) slides.getChildAt(0)).getDrawable());
		tap(tutorial.findViewById(R.id.btnClose));
		assertFalse(tutorial.isShowing());

		tap(panel().findViewById(R.id.info_legals));
		try (InputStream credits = reader.getAssets().open("credit.txt")) {
			TextView text = dialog().findViewById(R.id.creditText);
			// The credits dialog shows the credit.txt asset exactly as written, read as UTF-8.
			assertEquals(new String(credits.readAllBytes(), "UTF-8"), text.getText().toString());
		}
		tap(dialog().findViewById(R.id.btnClose));

		tap(panel().findViewById(R.id.info_reset));
		assertTrue(dialog() instanceof ConfirmResetDialog);
	}

	@Test
	public void playStartsAutoPlayOnTheShownPageAndStopsIt() {
		tap(button("PLAY:OFF"));
		// PLAY starts auto-play, then closes both the panel and the drawer.
		assertTrue(reader.isAutoPlaying());
		assertNull(panel());
		assertFalse(((DrawerLayout) reader.findViewById(R.id.drawer_layout)).isDrawerOpen(reader.findViewById(R.id.left_drawer)));
		Reader.play(reader, 2000);
		// Two seconds of auto-play turn page 1 to page 2.
		assertEquals(2, reader.getCurrentPageNumber());
		tap(reader.findViewById(R.id.ImageView_Hamburger));
		tap(button("PLAY:ON"));
		assertFalse(reader.isAutoPlaying());
	}

	@Test
	public void bgButtonStoresItsSetting() {
		tap(button("BG:ON"));
		// The defaults are the opposite of the values expected, so a missing key fails.
		assertFalse(prefs().getBoolean("Sound.BackgroundMusic", true));
		tap(button("BG:OFF"));
		assertTrue(prefs().getBoolean("Sound.BackgroundMusic", false));
	}

	@Test
	public void thumbnailsShowThePages() {
		ListView thumbs = (ListView) ((ViewGroup) reader.findViewById(R.id.Drawer_FrameLayout_Thumbnails)).getChildAt(0);
		// One child for each page: every thumbnail is laid out at once.
		assertEquals(reader.getPageCount(), thumbs.getChildCount());
		for (int i = 0; i < thumbs.getChildCount(); i++) {
			View thumb = thumbs.getChildAt(i);
			assertTrue(onScreen(thumb));
			assertNotNull(((ImageView) ((ViewGroup) thumb).getChildAt(0)).getDrawable());
			// Only page 1's thumbnail shows the selection mark at first; after the click it moves
			// to page 3's.
			assertEquals(i == 0, thumb.findViewById(R.id.SelectedImage).isShown());
		}
		thumbs.performItemClick(thumbs.getChildAt(2), 2, thumbs.getItemIdAtPosition(2));
		run(600);
		assertEquals(3, reader.getCurrentPageNumber());
		assertTrue(thumbs.getChildAt(2).findViewById(R.id.SelectedImage).isShown());
	}

	@Test
	public void languagePanelSwitchesTheBook() throws Exception {
		tap(button("LANGUAGE:OFF"));
		tap(((RadioGroup) panel().findViewById(R.id.languageGroup)).getChildAt(1));
		assertEquals("de", prefs().getString("Main.CurrentLanguage", null));
		PageFragment page = reader.getCurrentFragment();
		// Up to 300 rounds, each running one frame and sleeping 10 ms of real time while the page
		// loads on its own thread.
		for (int i = 0; i < 300 && !page.isLoaded(); i++) {
			run(16);
			Thread.sleep(10);
		}
		assertEquals("Die Katze saß.", page.getTextBlocks().get(0).getText().toString());
	}

	@Test
	public void resetConfirmationRemovesNamesAndPhotosCancelKeepsThem() throws Exception {
		// Textbox-207 holds a name for the reset to remove; the narration setting must survive it.
		prefs().edit().putString("Textbox-207", "Anna").putBoolean("Narration.UseMyNarration", true).commit();
		File photo = new File(reader.getExternalFilesDir("photos"), "photo");
		assertTrue(photo.createNewFile());
		tap(button("INFO:OFF"));
		View reset = panel().findViewById(R.id.info_reset);
		tap(reset);
		// Cancel keeps both the name and the photo.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Anna", prefs().getString("Textbox-207", null));
		assertTrue(photo.exists());
		tap(reset);
		// Confirm removes the name and the photo but not Narration.UseMyNarration.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(prefs().contains("Textbox-207"));
		assertFalse(photo.exists());
		assertTrue(prefs().getBoolean("Narration.UseMyNarration", false));
	}

	@Test
	public void recordingResetDeletesOnlyTheCurrentLanguagesRecordings() throws Exception {
		File folder = new File(reader.getExternalFilesDir(null), "recording");
		assertTrue(folder.mkdirs());
		File english = new File(folder, "recording_en_1.mp4");
		File german = new File(folder, "recording_de_1.mp4");
		assertTrue(english.createNewFile() && german.createNewFile());
		tap(button("RECORDING:OFF"));
		View reset = panel().findViewById(R.id.btnReset);
		tap(reset);
		// Cancel keeps the recordings; confirm deletes only the English one, the language in use.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(english.exists());
		tap(reset);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(english.exists());
		assertTrue(german.exists());
	}

	@Test
	public void touchesBesideTheOpenDrawerReachThePage() {
		int[] taps = new int[1];
		LocalBroadcastManager.getInstance(reader).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				taps[0]++;
			}
		}, new IntentFilter("QBookNotification.action.UserTappedOnScreen"));
		View drawerLayout = reader.findViewById(R.id.drawer_layout);
		// 100 px right of the open drawer's edge, on the page beside it.
		float x = reader.findViewById(R.id.left_drawer).getRight() + 100;
		touch(drawerLayout, MotionEvent.ACTION_DOWN, x, 100);
		touch(drawerLayout, MotionEvent.ACTION_UP, x, 100);
		run(100);
		// The down and up count as exactly one tap broadcast.
		assertEquals(1, taps[0]);
	}

	@Test
	public void logoOpensThePublisherWebsite() {
		tap(reader.findViewById(R.id.Drawer_Logo));
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The logo starts a VIEW intent for the publisher's site.
		assertEquals(Uri.parse("http://www.publisher.example"), intent.getData());
	}
}
