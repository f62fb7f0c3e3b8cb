package com.welbebex.android.qbook;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.welbebex.android.qbook.TAN0006a.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookTest {

	@Test
	public void everyPageOfBothLanguagesLoadsWithoutAnError() {
		MainActivity reader = Reader.start();
		for (String language : new String[] {"en", "de"}) {
			reader.changeLanguage(language);
			assertEquals(4, reader.getPageCount());
			for (int item = 0; item < reader.getPageCount(); item++) {
				reader.pager.setCurrentItem(item);
				Reader.waitForPage(reader);
			}
		}

		List<String> errors = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// the splash copies Robolectric's own framework asset folders too, which fails for their files
			boolean frameworkAsset = item.msg.startsWith("Failed to copy asset file: ") && item.msg.contains("/");
			if ((item.type >= Log.ERROR && !frameworkAsset) || item.msg.contains("crashed") || item.msg.contains("failed")
					|| item.msg.startsWith("Error")) {
				errors.add(item.tag + ": " + item.msg);
			}
		}
		assertEquals(new ArrayList<String>(), errors);
	}
}
