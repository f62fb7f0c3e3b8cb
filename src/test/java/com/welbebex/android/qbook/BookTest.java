package com.welbebex.android.qbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.util.Log;

import com.welbebex.android.qbook.TAN0006a.MainActivity;
import com.welbebex.android.qbook.model.Book;
import com.welbebex.android.qbook.model.PageElement;
import com.welbebex.android.qbook.model.PageTiming;
import com.welbebex.android.qbook.model.SubText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class BookTest {

	@Rule
	public final TestRule pagesLoaded = Reader.PAGES_LOADED;

	@Test
	public void everyPageOfBothLanguagesLoadsWithoutAnError() {
		MainActivity reader = Reader.start();
		for (String language : new String[] {"en", "de"}) {
			reader.changeLanguage(language);
			// The test book has 4 pages in both languages.
			assertEquals(4, reader.getPageCount());
			for (int item = 0; item < reader.getPageCount(); item++) {
				reader.pager.setCurrentItem(item);
				// Each page finishes loading before the next one, so every page's log entries are
				// in place for the scan below.
				Reader.waitForPage(reader);
			}
		}

		List<String> errors = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// the splash copies Robolectric's own framework asset folders too, which fails for their files
			boolean frameworkAsset = item.msg.startsWith("Failed to copy asset file: ") && item.msg.contains("/");
			// An error-level entry, or any message mentioning a crash or failure, fails the test.
			if ((item.type >= Log.ERROR && !frameworkAsset) || item.msg.contains("crashed") || item.msg.contains("failed")
					|| item.msg.startsWith("Error")) {
				errors.add(item.tag + ": " + item.msg);
			}
		}
		// Comparing with an empty list makes a failure print the offending messages.
		assertEquals(new ArrayList<String>(), errors);
	}

	// Neighbouring pages load on threads of their own and ask their book for its auto-play blocks at the same time
	@Test
	public void pagesLoadingTogetherEachGetTheirAutoPlayBlock() throws Exception {
		MainActivity reader = Reader.start();
		ExecutorService threads = Executors.newFixedThreadPool(2);
		for (int run = 0; run < 20; run++) {
			// A newly opened Book each run, so in all 20 runs both threads make the book's first
			// getElementTimings call.
			Book book = Book.open(reader.book.getPath(), 1024, 768, reader);
			// The barrier releases both threads together, so the two calls overlap.
			CyclicBarrier together = new CyclicBarrier(2);
			List<Callable<PageTiming>> pages = new ArrayList<Callable<PageTiming>>();
			for (int number : new int[] {1, 2}) {
				pages.add(() -> {
					together.await();
					return book.getElementTimings().get(number);
				});
			}
			List<Future<PageTiming>> blocks = threads.invokeAll(pages);
			// These are the element ids of the auto-play blocks of pages 1 and 2 in the test book.
			assertEquals(103, blocks.get(0).get().getElementId());
			assertEquals(205, blocks.get(1).get().getElementId());
		}
		threads.shutdown();
	}

	// German page 1 loads its first word after that word's letters
	@Test
	public void theLastLoadedWordGetsItsLettersToo() {
		MainActivity reader = Reader.start();
		reader.changeLanguage("de");
		List<SubText> words = Reader.waitForPage(reader).getTextBlocks().get(0).pageData.getSubTexts();
		SubText last = words.get(words.size() - 1);
		assertEquals("Die", last.getName());
		assertEquals(4, last.getChildren().size());
	}

	// Coming back to the reader reloads its pages: page 2 binds its text boxes after a language change has removed it
	@Test
	public void aPageRemovedByALanguageChangeStillBindsItsTextBoxes() {
		MainActivity reader = Reader.start();
		Reader.controller.pause().resume();
		Reader.waitForLoads(reader);
		reader.changeLanguage("de");
		List<SubText> words = Reader.waitForPage(reader).getTextBlocks().get(0).pageData.getSubTexts();
		assertEquals("Die", words.get(words.size() - 1).getName());
	}

	// Page 3's triggers: the one whose options hold a delay is no scroll link
	@Test
	public void onlyATriggerWithoutDelayIsAScrollLink() {
		MainActivity reader = Reader.start();
		// Item 2 is page 3.
		reader.pager.setCurrentItem(2);
		for (PageElement element : Reader.waitForPage(reader).getPage().getElements()) {
			if (element.getIdentifier().equals("scroll")) {
				assertNotNull(element.getView());
			} else if (element.getIdentifier().equals("scroll_later")) {
				assertNull(element.getView());
			}
		}
	}
}
