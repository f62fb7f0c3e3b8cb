/*
 * Tests the story texts from the user's side. Each test starts the reader and takes page 1's first
 * text block as story. tap, x and y find a word's SubText by name and touch its page just inside
 * the word's corner. highlighted reads back the words carrying a ForegroundColorSpan of one
 * colour. The asserts use PRIMARY for words lit by a tap or a drag as a whole, and SECONDARY for
 * words lit one after another in their time by narration or after a drag. Pages other than 1 are
 * reached through PageViewsTest.show, and find is shared back with PageViewsTest.
 */
package com.welbebex.android.qbook.views;

import static android.os.Looper.getMainLooper;
import static com.welbebex.android.qbook.Reader.idle;
import static com.welbebex.android.qbook.Reader.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.suke.widget.SwitchButton;
import com.welbebex.android.qbook.Reader;
import com.welbebex.android.qbook.TAN0006a.MainActivity;
import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.activities.FullScreenVideoActivity;
import com.welbebex.android.qbook.model.SubText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.TreeMap;

/** The texts as a user meets them: page 1's story, page 2's greeting, text box and switch, page 4's video. */
@RunWith(RobolectricTestRunner.class)
public class AudioTextViewTest {

	@Rule
	public final TestRule pagesLoaded = Reader.PAGES_LOADED;

	/**
	 * Colour the asserts expect on words that a tap or drag plays as a whole.
	 */
	private static final int PRIMARY = 0xFFCC0000;
	/**
	 * Colour the asserts expect on the single word that timed playback has reached.
	 */
	private static final int SECONDARY = 0xFF0000CC;

	private MainActivity reader;
	private AudioTextView story;

	@Before
	public void start() throws Exception {
		reader = Reader.start();
		// The current fragment is page 1 right after start, and its first text block is the
		// three-word story.
		story = reader.getCurrentFragment().getTextBlocks().get(0);
	}

	@Test
	public void tappingAWordPlaysItsAudioAndHighlightsItUntilItEnds() throws Exception {
		tap("cat");
		idle(325);
		ShadowMediaPlayer player = shadowOf(SharedMediaPlayers.getEffectPlayer());
		// The word's audio is served by this app's content provider under the book's path, with
		// the id as a query parameter.
		Uri audio = Uri.parse("content://" + reader.getPackageName() + reader.book.getPath() + "?id=2");
		assertEquals(DataSource.toDataSource(reader, audio), player.getDataSource());
		assertEquals(State.STARTED, player.getState());
		try (InputStream in = reader.getContentResolver().openInputStream(audio)) {
			// The first four bytes spell RIFF, so the provider streams the WAV data itself.
			assertEquals("RIFF", new String(new byte[] { (byte) in.read(), (byte) in.read(), (byte) in.read(), (byte) in.read() }));
		}
		assertEquals("cat", highlighted(PRIMARY));
		// After another 1000 ms the word's sound is over and its highlight is gone.
		idle(1000);
		assertEquals("", highlighted(PRIMARY));
		// the next word can be tapped once the first has been said
		tap("sat.");
		idle(325);
		assertEquals("sat.", highlighted(PRIMARY));
	}

	@Test
	public void tappingAWordTwiceSpellsItLetterByLetter() {
		// Two taps in a row spell the word; the main looper is then idled without moving the
		// clock, which runs only the work already due.
		tap("cat");
		tap("cat");
		shadowOf(getMainLooper()).idle();
		assertEquals("cat", highlighted(PRIMARY));
		idle(1000);
		// Each letter lights 1000 ms after the one before it: c at 1 s, a at 2 s, t at 3 s,
		// nothing at 4 s.
		assertEquals("c", highlighted(PRIMARY));
		idle(1000);
		assertEquals("a", highlighted(PRIMARY));
		idle(1000);
		assertEquals("t", highlighted(PRIMARY));
		idle(1000);
		assertEquals("", highlighted(PRIMARY));
	}

	@Test
	public void tappingAWordWithoutLettersTwiceSaysItWhole() {
		// For this word a second tap gives one whole-word highlight that clears after 1000 ms,
		// with no letter steps.
		tap("sat.");
		tap("sat.");
		shadowOf(getMainLooper()).idle();
		assertEquals("sat.", highlighted(PRIMARY));
		idle(1000);
		assertEquals("", highlighted(PRIMARY));
	}

	@Test
	public void narrationHighlightsEachWordInItsTime() {
		reader.startAutoPlay();
		// With these waits, The is lit at 1150 ms, cat at 1450 ms and sat. at 1750 ms.
		idle(1150);
		assertEquals(State.STARTED, shadowOf(SharedMediaPlayers.getEffectPlayer()).getState());
		assertEquals("The", highlighted(SECONDARY));
		idle(300);
		assertEquals("cat", highlighted(SECONDARY));
		idle(300);
		assertEquals("sat.", highlighted(SECONDARY));
		// The page stays at 1 while the last word is lit and turns to 2 only once narration has
		// ended, by 2050 ms.
		assertEquals(1, reader.getCurrentPageNumber());
		idle(300);
		assertEquals("", highlighted(SECONDARY) + highlighted(PRIMARY));
		assertEquals(2, reader.getCurrentPageNumber());
	}

	// German page 2 shows its greeting twice: read with word timings, and in a box of its own without them
	@Test
	public void autoPlayReadsAPageWithATemplatedTextWithoutTimings() {
		reader.changeLanguage("de");
		show(2);
		reader.startAutoPlay();
		// Ending on page 3 shows that auto-play moved past page 2 although one of its texts has no
		// word timings.
		Reader.play(reader, 2100);
		assertEquals(3, reader.getCurrentPageNumber());
	}

	@Test
	public void leavingThePageDuringNarrationEndsItsHighlighting() {
		reader.startAutoPlay();
		idle(1150);
		assertEquals("The", highlighted(SECONDARY));
		show(2);
		idle(300);
		// Leaving the page clears the narration highlight within 300 ms.
		assertEquals("", highlighted(SECONDARY));
	}

	@Test
	public void draggingAcrossWordsPlaysThemHighlighted() {
		// Touches go to the story's parent, the page, which decides which words a drag crosses.
		View page = (View) story.getParent();
		touch(page, MotionEvent.ACTION_DOWN, x("The"), y("The"));
		touch(page, MotionEvent.ACTION_MOVE, x("sat."), y("sat."));
		touch(page, MotionEvent.ACTION_UP, x("sat."), y("sat."));
		shadowOf(getMainLooper()).idle();
		// A drag from The to sat. lights all three words together and starts their sound.
		assertEquals("The cat sat.", highlighted(PRIMARY));
		assertEquals(State.STARTED, shadowOf(SharedMediaPlayers.getEffectPlayer()).getState());
		idle(1100);
		assertEquals("", highlighted(PRIMARY) + highlighted(SECONDARY));
		// About 1100 ms later the highlights are cleared and the effect player has stopped.
		assertFalse(SharedMediaPlayers.getEffectPlayer().isPlaying());
	}

	@Test
	public void draggingAcrossWordsLightsEachUpInItsTime() {
		View page = (View) story.getParent();
		touch(page, MotionEvent.ACTION_DOWN, x("The"), y("The"));
		touch(page, MotionEvent.ACTION_MOVE, x("sat."), y("sat."));
		touch(page, MotionEvent.ACTION_UP, x("sat."), y("sat."));
		// After a drag the words light in turn from 150 ms, 300 ms apart.
		idle(150);
		assertEquals("The", highlighted(SECONDARY));
		idle(300);
		assertEquals("cat", highlighted(SECONDARY));
		idle(300);
		assertEquals("sat.", highlighted(SECONDARY));
	}

	@Test
	public void theGreetingShowsTheNameTypedIntoTheTextBox() {
		PageFragment page = show(2);
		// Before a name is typed, the greeting is shown without its Hello.
		assertFalse(page.getTextBlocks().get(0).getText().toString().contains("Hello"));
		EditText box = page.getTextBoxes().get(0);
		box.setText("Anna");
		// IME_ACTION_DONE is what hands the typed name on; only setting the text would not be
		// enough for this test.
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Turning to page 4 and back shows page 2 again, and the greeting now holds the typed
		// name.
		show(4);
		assertTrue(show(2).getTextBlocks().get(0).getText().toString().contains("Hello Anna!"));
	}

	@Test
	public void theSwitchKeepsItsState() {
		SwitchButton agree = find(show(2).getView(), SwitchButton.class);
		touch(agree, MotionEvent.ACTION_DOWN, 10, 10);
		touch(agree, MotionEvent.ACTION_UP, 10, 10);
		idle(500);
		// The switch state is kept in default preferences under the key Textbox-switch_agree as
		// the string checked.
		assertEquals("checked", PreferenceManager.getDefaultSharedPreferences(reader).getString("Textbox-switch_agree", ""));
		show(4);
		// The switch found after returning to page 2 is checked again, read from that stored
		// value.
		assertTrue(find(show(2).getView(), SwitchButton.class).isChecked());
	}

	@Test
	public void theVideoPageBuildsAPlayerForItsVideo() {
		PlayerView video = find(show(4).getView(), PlayerView.class);
		assertTrue(video.getPlayer() instanceof SimpleExoPlayer);
		assertEquals(Uri.parse("asset:///video.mp4"), video.getPlayer().getCurrentMediaItem().playbackProperties.uri);
	}

	@Test
	public void backFromFullScreenTheVideoGoesOnFromTheFullScreenPosition() {
		PlayerView video = find(show(4).getView(), PlayerView.class);
		Player inline = video.getPlayer();
		// The calls below follow Android's order for a round trip to another activity: the reader
		// pauses, the full-screen activity is set up, the reader stops; on the way back the
		// full-screen activity pauses, the reader restarts and resumes, and only then is the
		// full-screen one stopped and destroyed.
		video.findViewById(R.id.exo_fullscreen_button).performClick();
		Reader.controller.pause();
		ActivityController<FullScreenVideoActivity> fullScreen =
				Robolectric.buildActivity(FullScreenVideoActivity.class, shadowOf(reader).getNextStartedActivity()).setup();
		Reader.controller.stop();
		PlayerView big = fullScreen.get().findViewById(R.id.exoplayer);
		// The position is moved to 700 ms in the full-screen player, so the inline one can only
		// report 700 if it was handed over.
		big.getPlayer().seekTo(700);
		big.findViewById(R.id.exo_fullscreen_button).performClick();
		fullScreen.pause();
		Reader.controller.restart().resume();
		fullScreen.stop().destroy();
		// The page's player after the return is the same instance as before, now at the
		// full-screen position.
		assertSame(inline, find(Reader.waitForPage(reader).getView(), PlayerView.class).getPlayer());
		assertEquals(700, inline.getCurrentPosition());
	}

	private PageFragment show(int number) {
		return PageViewsTest.show(reader, number);
	}

	private SubText word(String name) {
		// Linear search by name; an unknown name fails with an AssertionError carrying that name.
		for (SubText word : story.pageData.getSubTexts()) {
			if (word.getName().equals(name)) {
				return word;
			}
		}
		throw new AssertionError(name);
	}

	private float x(String name) {
		// The 5 px offset lands the touch inside the word instead of on its corner.
		return (float) word(name).getX() + 5;
	}

	private float y(String name) {
		return (float) word(name).getY() + 5;
	}

	private void tap(String name) {
		View page = (View) story.getParent();
		touch(page, MotionEvent.ACTION_DOWN, x(name), y(name));
		touch(page, MotionEvent.ACTION_UP, x(name), y(name));
	}

	/** The words of the story shown in the given colour, in their order. */
	private String highlighted(int color) {
		Spanned text = (Spanned) story.getText();
		// Keyed by span start, so words come out in text order whatever order getSpans returns
		// them in; spans at 4 (cat) and 0 (The) give The cat.
		TreeMap<Integer, CharSequence> words = new TreeMap<Integer, CharSequence>();
		for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
			if (span.getForegroundColor() == color) {
				words.put(text.getSpanStart(span), text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
			}
		}
		// Returns an empty string when no span has the colour.
		return String.join(" ", words.values());
	}

	/**
	 * Depth-first search that returns the view itself if it matches, else the first match among
	 * its children in child order, else null.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// The instanceof check sits in the loop condition, so a plain View ends the loop at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
