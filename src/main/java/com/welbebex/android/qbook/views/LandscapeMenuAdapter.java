/*
 * Builds the landscape drawer's button column: one toggle image for each menu name the book
 * options allow. Each click flips a button between its ON and OFF drawable and broadcasts
 * MenuButtonClicked with the name and the new state. The state lives in the ImageView tag as
 * "NAME:ON" or "NAME:OFF". The image and label arrays are indexed by a name's position in NAMES
 * rather than by list position, so removed names leave the others matched.
 */
package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.activities.BookPagerActivity;
import com.welbebex.android.qbook.model.BookOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class LandscapeMenuAdapter extends DrawerAdapter implements OnClickListener, ImageCheckListener {
	/**
	 * NAMES, OFF_IMAGES, ON_IMAGES and LABELS must keep the same length and order; BG is labelled
	 * "MUSIC".
	 */
	private static final List<String> NAMES = Arrays.asList("LANGUAGE", "RECORDING", "GAME", "INFO", "PAINT", "PLAY", "BG");
	private static final int[] OFF_IMAGES = { R.drawable.menu_language, R.drawable.menu_recording, R.drawable.menu_game,
			R.drawable.menu_info, R.drawable.paint, R.drawable.menu_play, R.drawable.menu_bg };
	private static final int[] ON_IMAGES = { R.drawable.menu_language_on, R.drawable.menu_recording_on, R.drawable.menu_game_on,
			R.drawable.menu_info_on, R.drawable.paint_on, R.drawable.menu_play_on, R.drawable.menu_bg_on };
	private static final String[] LABELS = { "LANGUAGE", "RECORDING", "GAME", "INFO", "PAINT", "PLAY", "MUSIC" };

	BookPagerActivity activity;
	Hashtable<String, ImageView> buttons;
	ArrayList<String> names;
	int buttonSize;

	public LandscapeMenuAdapter(Activity activity) {
		this(activity, 150);
	}

	// scale: button size per 1428 px of screen height, as the hamburger button
	protected LandscapeMenuAdapter(Activity activity, int scale) {
		super(activity, R.layout.drawer_menu_landscape_layout);
		this.activity = (BookPagerActivity) activity;
		this.buttons = new Hashtable<String, ImageView>();
		// Multiplication comes before the integer division: with scale 150 and a height of 1080
		// px, 162000 / 1428 gives 113 px, and a height of 1428 px gives exactly 150.
		this.buttonSize = scale * activity.getResources().getDisplayMetrics().heightPixels / 1428;

		BookOptions options = this.activity.bookOptions;
		// The list is copied because Arrays.asList is fixed-size, and removing from it would
		// throw.
		names = new ArrayList<String>(NAMES);
		if (!options.getRecording()) {
			names.remove("RECORDING");
		}
		if (!options.getPainting()) {
			names.remove("PAINT");
		}
		if (!options.getHasAutoplay()) {
			names.remove("PLAY");
		}
		if (options.getBackgroundMusicDisabled()) {
			names.remove("BG");
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Rows are never selectable themselves; input comes only through each image's click
		// listener.
		return false;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Hashtable<String, ImageView> getImageViews() {
		return buttons;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String name = names.get(position);
		// A new row is inflated on every call, and buttons keeps only the latest ImageView for
		// each name.
		View v = activity.getLayoutInflater().inflate(R.layout.drawer_menu_paint, null);
		ImageView img = (ImageView) v.findViewById(R.id.Drawer_Menu_Landscape_ImageView1);
		img.getLayoutParams().width = buttonSize;
		img.getLayoutParams().height = buttonSize;
		img.setOnClickListener(this);
		((TextView) v.findViewById(R.id.Drawer_Menu_Label)).setText(LABELS[NAMES.indexOf(name)]);

		// panel buttons start OFF; PLAY and BG show the current setting
		boolean on = false;
		if (name.equals("PLAY")) {
			on = activity.isAutoPlaying();
		} else if (name.equals("BG")) {
			on = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("Sound.BackgroundMusic", true);
		}
		// The tag starts as OFF so that setImageChecked can read the name from it; the explicit
		// state then decides ON or OFF.
		img.setTag(name + ":" + "OFF");
		setImageChecked(img, on);
		buttons.put(name, img);
		return v;
	}

	@Override
	public void setImageChecked(ImageView imgView, Boolean state) {
		String tag = (String) imgView.getTag();
		String name = tag.split(":")[0];

		// without an explicit state, toggle the current one
		if (state == null) {
			// Example: tag "PLAY:OFF" with a null state gives true, so the tag becomes "PLAY:ON"
			// and the ON drawable is shown.
			state = tag.endsWith("OFF");
		}
		imgView.setTag(name + ":" + (state ? "ON" : "OFF"));
		imgView.setBackgroundResource(state ? ON_IMAGES[NAMES.indexOf(name)] : OFF_IMAGES[NAMES.indexOf(name)]);
	}

	@Override
	public void onClick(View v) {
		// The button is toggled before the tag is read, so STATUS carries the new state.
		setImageChecked((ImageView) v, null);
		String[] tag = ((String) v.getTag()).split(":");

		Intent intent = new Intent("QBookNotification.action.MenuButtonClicked");
		intent.putExtra("NAME", tag[0]);
		intent.putExtra("STATUS", tag[1]);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}
}
