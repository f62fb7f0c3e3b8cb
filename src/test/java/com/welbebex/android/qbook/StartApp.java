package com.welbebex.android.qbook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welbebex.android.qbook.TAN0006a.MainActivity;
import com.welbebex.android.qbook.views.AudioTextView;
import com.welbebex.android.qbook.views.PageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: `mvn -B -q test -Dtest=StartApp`. Runs the app as a user starts it, prints the page on screen and
 * writes target/start-screen.png. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity reader = Reader.start();
		// Not null and loaded, since Reader.start() returns only after waitForPage found the shown
		// page loaded.
		PageFragment page = reader.getCurrentFragment();
		System.out.println("QBook shows page " + reader.getCurrentPageNumber() + " of " + reader.getPageCount());
		for (AudioTextView text : page.getTextBlocks()) {
			System.out.println("Text: " + text.getText());
		}
		View screen = reader.getWindow().getDecorView();
		// Sized to the decor view as laid out by setup(). ARGB_8888 takes 4 bytes per pixel.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// A relative path, so target/ is the one under the directory Maven runs in.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			// PNG is lossless: the quality value 100 is ignored for it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/start-screen.png");
	}
}
