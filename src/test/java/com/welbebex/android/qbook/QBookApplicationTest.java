/*
 * Robolectric tests of the application's start-up and the reader: the opened book and its first
 * page, recopying a book whose copy was cut short, word audio served through the content provider,
 * a posted marker finishing only the resumed recording, the language preference, and an unknown
 * asset id. Most tests get a MainActivity from Reader.start and check its book, fragments and
 * players, with the PAGES_LOADED rule applied to each test.
 */
package com.welbebex.android.qbook;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.welbebex.android.qbook.TAN0006a.MainActivity;
import com.welbebex.android.qbook.TAN0006a.QBookAppApplication;
import com.welbebex.android.qbook.TAN0006a.SplashActivity;
import com.welbebex.android.qbook.activities.RecordActivity;
import com.welbebex.android.qbook.model.DatabaseAsset;
import com.welbebex.android.qbook.views.AudioTextView;
import com.welbebex.android.qbook.views.ClickableWordsSpan;
import com.welbebex.android.qbook.views.SharedMediaPlayers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QBookApplicationTest {

	@Rule
	public final TestRule pagesLoaded = Reader.PAGES_LOADED;

	// The reader starts a RecordActivity the way its record button does; its countdown ends with the recorder set up
	private static ActivityController<RecordActivity> startRecording(MainActivity reader) {
		// RECORD_AUDIO must be granted beforehand; otherwise requestRecordAudio only asks for it
		// and no RecordActivity intent is started.
		reader.requestRecordAudio();
		// The intent the reader started is built into a controller and set up to the resumed
		// state.
		ActivityController<RecordActivity> recording = Robolectric.buildActivity(RecordActivity.class, shadowOf(reader).getNextStartedActivity()).setup();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3500));
		return recording;
	}

	@Test
	public void theAppStartsWithTheOpenedBookOnPage1() {
		MainActivity reader = Reader.start();
		QBookApplication app = QBookApplication.getInstance();
		assertTrue(app instanceof QBookAppApplication);
		assertSame(app, reader.getApplication());
		// The book is opened from the content file in the app's external files folder.
		assertEquals(new File(reader.getExternalFilesDir(null), QBookApplication.ContentFiles.getContentFileName()).getPath(), app.book.getPath());
		assertSame(app.book, reader.book);
		assertEquals(1, reader.getCurrentPageNumber());
		// Identity check: the first text block of the current fragment holds the very Page object
		// that is the book's first page.
		assertSame(app.book.getPages().get(0), reader.getCurrentFragment().getTextBlocks().get(0).pageData.getPage());
	}

	@Test
	public void aBookCopyCutShortByAFullDiskIsCopiedAgainAtTheNextStart() throws Exception {
		QBookApplication app = QBookApplication.getInstance();
		File book = new File(app.getExternalFilesDir(null), QBookApplication.ContentFiles.getContentFileName());
		// an update (this build's version code is 0) copies the book onto a full disk: Linux's /dev/full takes no byte
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("LastestInstalledVersion", -1).commit();
		Files.createSymbolicLink(book.toPath(), Paths.get("/dev/full"));
		// The splash screen runs the copy again; Reader.start must then get the full four-page
		// book.
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(4, Reader.start().book.getPages().size());
	}

	@Test
	public void aWordsAudioOpensThroughTheProviderAsTheAssetsBytes() throws Exception {
		MainActivity reader = Reader.start();
		AudioTextView text = reader.getCurrentFragment().getTextBlocks().get(0);
		// The second word span is clicked, and 400 ms of looper time lets its audio be set up on
		// the shared effect player.
		ClickableWordsSpan cat = text.wordSpans.get(1);
		cat.onClick(text);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));

		Uri uri = Uri.parse("content://" + reader.getPackageName() + reader.book.getPath() + "?id=" + cat.wordStart.getAssetId());
		assertEquals(DataSource.toDataSource(reader, uri), shadowOf(SharedMediaPlayers.getEffectPlayer()).getDataSource());
		DatabaseAsset audio = text.pageData.getAssets().stream().filter(a -> a.getId() == cat.wordStart.getAssetId()).findFirst().get();
		try (InputStream in = reader.getContentResolver().openInputStream(uri)) {
			assertArrayEquals(audio.getContent(), in.readAllBytes());
		}
	}

	@Test
	public void aPostedMarkerFinishesTheResumedRecordActivityOnly() throws Exception {
		MainActivity reader = Reader.start();
		shadowOf(reader.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Two recordings are started: the first is paused and only the second is resumed, so the
		// marker must finish only that one.
		startRecording(reader).pause();
		RecordActivity resumed = startRecording(reader).get();

		QBookApplication.getEventBus().post(new AppMarker());
		// The loop waits up to 500 rounds, each idling the main looper 10 ms and sleeping 10 ms.
		for (int i = 0; i < 500 && !resumed.isFinishing(); i++) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(resumed.isFinishing());
		// the paused one would have shown its own "Processing audio files" dialog too
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void theCurrentLanguageIsThePreferenceElseTheDefault() {
		QBookApplication app = QBookApplication.getInstance();
		// With no preference stored, the language is "en".
		assertEquals("en", app.getCurrentLanguage());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Main.CurrentLanguage", "de").commit();
		assertEquals("de", app.getCurrentLanguage());
	}

	@Test(expected = FileNotFoundException.class)
	public void theProviderHasNoUnknownAsset() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		QBookApplication app = QBookApplication.getInstance();
		// No asset has id 999, so opening the URI must throw FileNotFoundException.
		app.getContentResolver().openInputStream(Uri.parse("content://" + app.getPackageName() + app.book.getPath() + "?id=999"));
	}
}
