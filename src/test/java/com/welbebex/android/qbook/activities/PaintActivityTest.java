/*
 * Drives the painting screen the way a user reaches it, under Robolectric with native graphics so
 * that drawing yields real pixels. openPaint clicks through the reader's menu and builds
 * PaintActivity from the intent the reader started. stroke, shown and tap then touch the painting,
 * sample one pixel of it and press drawer buttons. The tests cover saving to painting_0.png beside
 * the book, undo and delete, sharing through a content URI, and a stored sketch position that is
 * past this book's sketches.
 */
package com.welbebex.android.qbook.activities;

import static com.welbebex.android.qbook.Reader.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.welbebex.android.qbook.Reader;
import com.welbebex.android.qbook.TAN0006a.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;

/**
 * Native graphics mode is what makes view.draw rasterise, so getPixel in shown sees the strokes
 * instead of an empty bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintActivityTest {

	@Rule
	public final TestRule pagesLoaded = Reader.PAGES_LOADED;

	// The reader's menu button, then its PAINT button: the reader starts PaintActivity, which lays out the sketch
	private static PaintActivity openPaint(MainActivity reader) {
		reader.menuButton.performClick();
		idle(500);
		reader.getWindow().getDecorView().findViewWithTag("PAINT:OFF").performClick();
		idle(500);
		// Robolectric only records the intent the reader started, so the test builds the activity
		// itself from that intent.
		Intent intent = shadowOf(reader).getNextStartedActivity();
		// setup() takes the activity through create, start and resume, so paintView has been laid
		// out before it is touched.
		PaintActivity paint = Robolectric.buildActivity(PaintActivity.class, intent).setup().get();
		idle(500);
		return paint;
	}

	// A horizontal stroke of the finger across the painting
	private static void stroke(PaintActivity paint, int y) {
		View view = (View) paint.paintView;
		// Twenty moves from x = 110 to 300 in steps of 10 follow the down at x = 100, so the line
		// passes x = 200, the column that shown samples.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y, 0));
		for (int x = 110; x <= 300; x += 10) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, y, 0));
	}

	// What the painting view shows at (200, y)
	private static int shown(PaintActivity paint, int y) {
		View view = (View) paint.paintView;
		// Draws the view's current state into a fresh bitmap of the view's own size; what is on
		// disk plays no part here.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		return screen.getPixel(200, y);
	}

	// A button of the paint drawer menu (DrawerMenuLandscapeAdapter)
	private static void tap(PaintActivity paint, String tag) {
		// The button is looked up by tag from the decor view, so this throws a
		// NullPointerException if no view carries the tag.
		paint.getWindow().getDecorView().findViewWithTag(tag).performClick();
		idle(500);
	}

	@Test
	public void strokesAreSavedComeBackUndoRemovesTheLastAndRemoveClearsThem() {
		MainActivity reader = Reader.start();
		PaintActivity paint = openPaint(reader);
		stroke(paint, 100);
		stroke(paint, 200);
		assertNotEquals(Color.WHITE, shown(paint, 200));
		// Undo removes only the stroke at y = 200, the last one drawn; the stroke at y = 100 must
		// stay.
		tap(paint, "UNDO:OFF");
		assertEquals(Color.WHITE, shown(paint, 200));
		assertNotEquals(Color.WHITE, shown(paint, 100));
		tap(paint, "BACK:ON");
		assertTrue(paint.isFinishing());
		// The painting is written beside the book file as painting_0.png.
		File saved = new File(new File(reader.book.getPath()).getParentFile(), "painting_0.png");
		assertTrue(saved.exists());

		// shown again, left without a change, and shown once more: the stroke is still there
		tap(openPaint(reader), "BACK:ON");
		paint = openPaint(reader);
		assertNotEquals(Color.WHITE, shown(paint, 100));

		// Delete asks first; its positive button confirms the clearing.
		tap(paint, "DELETE:OFF");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(Color.WHITE, shown(paint, 100));
		tap(paint, "BACK:ON");
		// The view shows white at the cleared stroke while the saved file holds a transparent
		// pixel there.
		assertEquals(Color.TRANSPARENT, BitmapFactory.decodeFile(saved.getPath()).getPixel(200, 100));
	}

	@Test
	public void sharingSendsThePaintingAsAContentUriTheOtherAppCanRead() throws Exception {
		PaintActivity paint = openPaint(Reader.start());
		tap(paint, "SHARE:OFF");
		Intent send = shadowOf(paint).getNextStartedActivity();
		Uri painting = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", painting.getScheme());
		// Without the read grant, the receiving app could not open the URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Opening the URI through a content resolver and decoding it shows that the shared data is
		// a readable image, not just a well-formed URI.
		try (InputStream in = paint.getContentResolver().openInputStream(painting)) {
			assertNotNull(BitmapFactory.decodeStream(in));
		}
	}

	@Test
	public void aSketchPositionLeftByABookWithMoreSketchesStillOpensThePainting() {
		MainActivity reader = Reader.start();
		// this book has 4 sketches; the last one painted was the 5th of another book
		PreferenceManager.getDefaultSharedPreferences(reader).edit().putInt("PaintActivity.SKETCH_POS", 4).commit();
		PaintActivity paint = openPaint(reader);
		// A non-null paintView shows that the activity was set up without failing on the
		// out-of-range position.
		assertNotNull(paint.paintView);
	}
}
