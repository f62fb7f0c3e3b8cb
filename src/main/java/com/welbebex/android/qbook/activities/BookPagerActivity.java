/*
 * Drives the book reader: a ViewPager shows one PageFragment per page of the application's current
 * Book, and page changes, auto-play state and parallax tilt go out as local broadcasts for the
 * page views. Auto-play moves on when a TextBlockFinishedPlaying broadcast names the shown page,
 * and stops after the last page. The drawer's thumbnail list moves the pager. A language change
 * reopens the book and rebuilds both the pager and the thumbnails. The activity also starts
 * recording, painting and photo picking, and plays book audio assets through one MediaPlayer that
 * is released before each new clip.
 */
package com.welbebex.android.qbook.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.welbebex.android.qbook.BookAudioProvider;
import com.welbebex.android.qbook.QBookApplication;
import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.model.Book;
import com.welbebex.android.qbook.model.BookOptions;
import com.welbebex.android.qbook.model.DatabaseAsset;
import com.welbebex.android.qbook.model.FilterSettings;
import com.welbebex.android.qbook.model.Label;
import com.welbebex.android.qbook.model.Page;
import com.welbebex.android.qbook.model.PageElement;
import com.welbebex.android.qbook.views.PageFragment;
import com.welbebex.android.qbook.views.QBookViewPager;
import com.welbebex.android.qbook.views.ThumbnailAdapter;
import com.welbebex.android.qbook.views.VideoCornerAnimator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookPagerActivity extends SlidePanelFragment {

	/**
	 * Request codes that onActivityResult and onRequestPermissionsResult match their callbacks
	 * against.
	 */
	private static final int PICK_PHOTO = 1;
	private static final int REQUEST_RECORD_AUDIO = 2;

	public static int selectedElementId;
	/**
	 * Key of the photo slot a picked picture is saved under; onActivityResult reads it only after
	 * the picker returns, so it must be set before pickPhoto is called.
	 */
	public static String selectedPhotoKey;

	public ViewPager pager;
	public Book book;
	public BookOptions bookOptions;
	public MediaController mediaController;
	public View menuButton;

	private DrawerMenu drawerMenu;
	private PageFragment currentFragment;
	/**
	 * Sent with every page notification as IsAutoPlayOn, and checked by textFinishedReceiver
	 * before it turns a page.
	 */
	private boolean autoPlaying = false;
	private boolean canStop = true;
	private MediaPlayer player;
	private VideoView videoView;
	private PageElement videoElement;
	private VideoCornerAnimator videoAnimator;
	/**
	 * Orientation of the first sensor reading after onResume; tilt is broadcast relative to it, so
	 * the first broadcast after a resume carries 0 and 0.
	 */
	private float[] restOrientation;
	/**
	 * getCustomSpacing returns this map object itself, so entries put by callers are seen by every
	 * other caller.
	 */
	private final Map<Integer, Float> customSpacing = new HashMap<Integer, Float>();
	/**
	 * One ImageView per photo key, looked up by loadPhoto; a later registration under the same key
	 * replaces the earlier view.
	 */
	private final Map<String, ImageView> photoViews = new HashMap<String, ImageView>();

	// Auto-play turns to the next page when the shown page's text block has finished
	private final BroadcastReceiver textFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Page numbers are 1-based, so a broadcast without the extra (default 0) never
			// matches; on page 4 of 4 the check page < getPageCount fails and auto-play stops
			// instead of turning.
			int page = getCurrentPageNumber();
			if (autoPlaying && intent.getIntExtra("QBookNotification.param.PageNumber", 0) == page) {
				if (page < getPageCount()) {
					goToPage(page + 1);
				} else {
					stopAutoPlay();
				}
			}
		}
	};

	private final SensorEventListener rotationListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// getOrientation fills azimuth, pitch and roll in radians, and indices 1 and 2 are
			// pitch and roll; a pitch change of 0.1 rad from rest is sent as about 5.73 degrees.
			float[] rotation = new float[9];
			float[] orientation = new float[3];
			SensorManager.getRotationMatrixFromVector(rotation, event.values);
			SensorManager.getOrientation(rotation, orientation);
			if (restOrientation == null) {
				restOrientation = orientation;
			}
			Intent intent = new Intent("QBookNotification.action.ParallaxMoving");
			intent.putExtra("rotationPitch", (float) Math.toDegrees(orientation[1] - restOrientation[1]));
			intent.putExtra("rotationRoll", (float) Math.toDegrees(orientation[2] - restOrientation[2]));
			LocalBroadcastManager.getInstance(BookPagerActivity.this).sendBroadcast(intent);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		slidingView = findViewById(R.id.mainRoot);
		menuButton = findViewById(R.id.ImageView_Hamburger);
		pager = (ViewPager) findViewById(R.id.pager);
		// Every page selection, by swipe, thumbnail or goToPage, broadcasts PageChanged with the
		// number from getCurrentPageNumber.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				notifyPage("QBookNotification.action.PageChanged");
			}
		});

		// The application's book must already be open, since its path is read at once for the
		// options, the pages and the drawer.
		book = ((QBookApplication) getApplication()).book;
		bookOptions = BookOptions.readOptions(book.getPath());
		showPages();

		drawerMenu = new DrawerMenu(this, book.getPath());
		drawerMenu.getThumbnailList().setOnItemClickListener((parent, view, position, id) -> {
			// Thumbnail positions are 0-based: tapping position 2 calls goToPage(3), which selects
			// pager item 2, and the tapped thumbnail is marked as selected.
			goToPage(position + 1);
			((ThumbnailAdapter) parent.getAdapter()).setSelectedPage(position);
			((ThumbnailAdapter) parent.getAdapter()).notifyDataSetChanged();
		});

		// Registered here and removed only in onDestroy, so finish broadcasts are received while
		// the activity is paused too.
		LocalBroadcastManager.getInstance(this).registerReceiver(textFinishedReceiver,
				new IntentFilter("QBookNotification.action.TextBlockFinishedPlaying"));
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (QBookApplication.getInstance().isParallaxEnabled()) {
			// Clearing the rest orientation makes the way the device is held at each resume the
			// new zero tilt.
			restOrientation = null;
			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			sensorManager.registerListener(rotationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onPause() {
		((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(rotationListener);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(textFinishedReceiver);
		if (player != null) {
			player.release();
		}
	}

	@Override
	public void onBackPressed() {
		// The drawer handles Back first, and only when it does not consume it does the activity
		// close.
		if (!drawerMenu.handleBackPressed()) {
			super.onBackPressed();
		}
	}

	// Every activity opened from the reader is announced first
	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("QBookNotification.action.ActivityWindowWillOpen"));
		super.startActivityForResult(intent, requestCode, options);
	}

	// One page fragment per page of the book in the current language
	private void showPages() {
		final List<Page> pages = book.getPages();
		// The current index is read before the new adapter is set and put back afterwards without
		// animation, so a language change keeps the reader at the same position.
		int item = pager.getCurrentItem();

		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return PageFragment.newInstance(pages.get(position), BookPagerActivity.this);
			}

			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {
				super.setPrimaryItem(container, position, object);
				// The pager's primary fragment is tracked here; it is null until the pager first
				// sets it, and stopNarration, getHighlightTimeMs and getAudioElement depend on it.
				currentFragment = (PageFragment) object;
			}
		});
		pager.setCurrentItem(item, false);
	}

	private void notifyPage(String action) {
		Intent intent = new Intent(action);
		intent.putExtra("QBookNotification.param.PageNumber", getCurrentPageNumber());
		intent.putExtra("QBookNotification.param.IsAutoPlayOn", autoPlaying);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public PageFragment getCurrentFragment() {
		return currentFragment;
	}

	public int getCurrentPageNumber() {
		// Pager items are 0-based and page numbers 1-based: item 0 is page 1.
		return pager.getCurrentItem() + 1;
	}

	public int getPageCount() {
		return book.getPages().size();
	}

	public void goToPage(int pageNumber) {
		// ViewPager clamps an out-of-range item, so goToPage(0) stays on page 1.
		pager.setCurrentItem(pageNumber - 1);
	}

	public boolean isAutoPlaying() {
		return autoPlaying;
	}

	// During auto-play it is called when the reader's own recording of the shown page has ended: the page is read
	public void startAutoPlay() {
		// A second call while auto-play is on broadcasts the finish for the shown page, which
		// textFinishedReceiver turns into a page turn, or into a stop on the last page.
		if (autoPlaying) {
			notifyPage("QBookNotification.action.TextBlockFinishedPlaying");
			return;
		}
		autoPlaying = true;
		notifyPage("QBookNotification.action.AutoPlayTurnedOn");
	}

	public void stopAutoPlay() {
		autoPlaying = false;
		notifyPage("QBookNotification.action.AutoPlayTurnedOff");
	}

	public void stopNarration() {
		stopAutoPlay();
		// The flag is cleared before playback stops, so a finish broadcast that arrives afterwards
		// no longer turns the page.
		currentFragment.getStopPlaybackRunnable().run();
	}

	// Auto-play stops a text block after the narration of the shown page: the end of its last word
	public int getHighlightTimeMs() {
		// Example: labels starting at 0.0 s for 0.4 s and at 1.2 s for 0.5 s give end 1.7,
		// returned as 1700 ms; elements without timings are skipped, and a page with no timings
		// returns 0.
		double end = 0;
		for (PageElement element : currentFragment.getPage().getElements()) {
			if (element.getTextTimings() != null) {
				for (Label timing : element.getTextTimings()) {
					end = Math.max(end, timing.getStartTime() + timing.getDuration());
				}
			}
		}
		return (int) Math.round(end * 1000);
	}

	public void setCanStop(boolean canStop) {
		// While it is false, isTouchLocked reports true.
		this.canStop = canStop;
	}

	public boolean isTouchLocked() {
		return !canStop;
	}

	// Hook: the user touched a page
	public void onUserTouch() {
	}

	// Hook: the first or the last page has been loaded
	public void onEdgePageLoaded() {
	}

	public void changeLanguage(String language) {
		// The language is written synchronously with commit before the book is reopened.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("Main.CurrentLanguage", language).commit();

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The book is reopened at the screen's pixel size, and the application's reference is
		// replaced so that code reading it gets the new book.
		book = Book.open(book.getPath(), metrics.widthPixels, metrics.heightPixels, this);
		((QBookApplication) getApplication()).book = book;
		showPages();

		// A new read-only database backs the new thumbnail cursor; ThumbnailAdapter closes the
		// cursor it replaces together with that cursor's database.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(book.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		drawerMenu.getThumbnailList().setAdapter(new ThumbnailAdapter(this, loadCursor(database), drawerMenu));
	}

	public ArrayList<DrawerMenu.FilterItem> getFilterItems() {
		return drawerMenu.loadFilters();
	}

	public FilterSettings getFilterSettings() {
		return FilterSettings.loadFilters(QBookApplication.getInstance().getCurrentLanguage(), book.getPath());
	}

	public Map<Integer, Float> getCustomSpacing() {
		return customSpacing;
	}

	public void showMenu() {
		// It only opens the drawer, since toggling an open drawer would close it.
		if (!drawerMenu.isMenuOpen()) {
			drawerMenu.toggleMenu();
		}
	}

	public void showLibrary() {
		finish();
	}

	// DrawerMenu calls this each time the drawer has closed: the pages swipe again
	@Override
	public void onQueryChanged(String query) {
		((QBookViewPager) pager).setIsScrollEnabled(true);
		// After pages are re-enabled for swiping, only the LAUNCH_PAINT_MODE query opens
		// PaintActivity, passing the book path, the book's scale and loadFromAssets false.
		if ("LAUNCH_PAINT_MODE".equals(query)) {
			Intent intent = new Intent(this, PaintActivity.class);
			intent.putExtra("bookPath", book.getPath());
			intent.putExtra("scaleFactor", book.getScale());
			intent.putExtra("loadFromAssets", false);
			startActivity(intent);
		}
	}

	// Page thumbnails of the current language: PaintActivity's query
	@Override
	public Cursor loadCursor(SQLiteDatabase db) {
		return PaintActivity.loadCursor(db, this);
	}

	public void requestRecordAudio() {
		// With the permission already granted, recording starts at once; otherwise
		// onRequestPermissionsResult starts it on a grant, and a denial does nothing.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			startRecording();
		} else {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array, as on a cancelled request, starts nothing.
		if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startRecording();
		}
	}

	private void startRecording() {
		Intent intent = new Intent(this, RecordActivity.class);
		// RecordActivity is told which 1-based page to record.
		intent.putExtra("QBookNotification.param.PageNumber", getCurrentPageNumber());
		startActivity(intent);
	}

	public void registerPhotoView(String key, ImageView view) {
		photoViews.put(key, view);
	}

	private File getPhotoFile(String key) {
		// Photos live under the app's own external "photos" folder, with the key as the file name.
		return new File(getExternalFilesDir("photos"), key);
	}

	public void loadPhoto(String key) {
		// Nothing is shown if the file does not decode (decodeFile gives null) or if no view is
		// registered under the key.
		Bitmap photo = BitmapFactory.decodeFile(getPhotoFile(key).getPath());
		ImageView view = photoViews.get(key);
		if (photo != null && view != null) {
			view.setImageBitmap(photo);
		}
	}

	public void pickPhoto() {
		startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_PHOTO && resultCode == RESULT_OK) {
			// The picked picture is re-encoded as JPEG at quality 90 into the key's file,
			// replacing any earlier photo, and then shown; on any failure the error is logged, an
			// empty file is removed and a toast is shown.
			try (InputStream in = getContentResolver().openInputStream(data.getData())) {
				Bitmap photo = BitmapFactory.decodeStream(in);
				try (FileOutputStream out = new FileOutputStream(getPhotoFile(selectedPhotoKey))) {
					photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
				}
				loadPhoto(selectedPhotoKey);
			} catch (Exception e) {
				Log.e("BookPagerActivity", "Error: " + e.getMessage());
				// a picture that does not decode leaves an empty file
				if (getPhotoFile(selectedPhotoKey).length() == 0) {
					getPhotoFile(selectedPhotoKey).delete();
				}
				Toast.makeText(this, "Can't use this picture", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// The shown page's audio element: its assets are the clips that "play" commands name
	public PageElement getAudioElement() {
		// The first element of type 100 is returned, and null when the shown page has none.
		for (PageElement element : currentFragment.getPage().getElements()) {
			if (element.getElementType() == 100) {
				return element;
			}
		}
		return null;
	}

	// Plays the book's asset with that file name, served from the book database by BookAudioProvider
	public void playAssetFile(String fileName) {
		// The database is opened read-only for each call and closed afterwards; if no asset
		// matches the file name exactly, the current player is left as it is.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(book.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		Cursor cursor = database.rawQuery("SELECT id FROM assets WHERE filename = ?", new String[] {fileName});
		if (cursor.moveToNext()) {
			if (player != null) {
				player.release();
			}
			// The earlier player is released before the new clip is created; MediaPlayer.create
			// returns null when the clip cannot be prepared, and then nothing plays.
			player = MediaPlayer.create(this, BookAudioProvider.uriOf(this, book.getPath(), cursor.getInt(0)));
			if (player != null) {
				player.start();
			}
		}
		cursor.close();
		database.close();
	}

	public void showImage(DatabaseAsset image, DatabaseAsset audio) {
		// Tapping the full-screen image dismisses it, and dismissal stops whatever clip the shared
		// player holds; the audio, when given, starts after the dialog is shown.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ImageView view = new ImageView(this);
		view.setImageBitmap(image.getBitmap());
		view.setOnClickListener(v -> dialog.dismiss());
		dialog.setContentView(view);
		dialog.setOnDismissListener(d -> {
			if (player != null) {
				player.stop();
			}
		});
		dialog.show();

		if (audio != null) {
			playAssetFile(audio.getFilename());
		}
	}

	public void setVideoView(VideoView videoView) {
		this.videoView = videoView;
	}

	public void setVideoElement(PageElement element) {
		this.videoElement = element;
	}

	public void setVideoAnimator(VideoCornerAnimator animator) {
		this.videoAnimator = animator;
	}

	public void pauseSignLanguage() {
		// Only a video element of type 201 is paused; other videos keep playing.
		if (videoView != null && videoElement != null && videoElement.getElementType() == 201) {
			videoView.pause();
		}
	}

	// Minimises the sign-language video into the corner its options name
	public void minimiseVideo(Button button) {
		// setVideoAnimator must have been called with an attached animator first.
		videoAnimator.minimise();
	}
}
