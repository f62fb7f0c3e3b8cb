/*
 * Supplies a fixed list of five icon buttons (back, paint, undo, share, delete) for the paint
 * screen's drawer and sends their clicks to the owning PaintActivity. Each button keeps its state
 * in its ImageView tag as "NAME:ON" or "NAME:OFF": createButton writes the tag, isOff reads it,
 * and setImageChecked rewrites it together with the background drawable. Only the PAINT button
 * toggles: a click flips its tag and icon and locks or unlocks the drawer, while each other button
 * starts one activity action. Every item reports itself disabled, so clicks arrive through the
 * ImageView listeners rather than through list selection.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.activities.PaintActivity;

import java.util.Hashtable;

public class DrawerMenuLandscapeAdapter extends DrawerAdapter implements OnClickListener, ImageCheckListener {
	PaintActivity activity;
	Hashtable<String, ImageView> buttons;
	
	private static class ButtonTag {
		
	}

	public DrawerMenuLandscapeAdapter(PaintActivity activity) {
		super(activity, R.layout.drawer_menu_landscape_layout);
		this.activity = activity; 
		this.buttons = new Hashtable<String, ImageView>();		
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		// Must match the five positions handled in createButton's switch, since any other position
		// leaves the image without a tag.
		return 5;
	}

	@Override
	public Hashtable<String, ImageView> getImageViews() {
		return buttons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is kept only when its id equals the requested position; otherwise a
		// fresh button is inflated.
		if( convertView == null || convertView.getId() != position ) {
			return createButton(position, parent);
		} else {
			return convertView;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	/**
	 * Expects a "NAME:STATE" tag, and a tag without a colon makes strings[1] throw
	 * ArrayIndexOutOfBoundsException. The comparison ignores case, so "PAINT:off" also counts as
	 * off.
	 */
	private boolean isOff( String tag ) {
		String strings[] = tag.split(":");
		if( strings[1].equalsIgnoreCase("OFF") ) {
			return true;
		} else {
			return false;
		}
	}
	
	@SuppressLint("NewApi")
	private View createButton( int position, ViewGroup parent ) {
		ButtonTag buttonTag = new ButtonTag();
		View v = activity.getLayoutInflater().inflate(R.layout.drawer_menu_paint, null);	
			
		ImageView img = (ImageView) v.findViewById(R.id.Drawer_Menu_Landscape_ImageView1);
		img.setOnClickListener(this);
		switch(position) {
			case 0: {
				RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams)img.getLayoutParams());
				// Only the first button is pushed down, by 100 dp converted at the device density;
				// at 320 dpi that is 200 px.
				params.topMargin = PageThumbAdapter.dpToPixels(100, activity);
				img.setBackgroundResource(R.drawable.hamburger);		
				String tag = "BACK" + ":" + "ON";
				img.setTag(tag);

				break;
			}
			case 1: {
				img.setBackgroundResource(R.drawable.paint);
				String tag = new String("PAINT" + ":" + "OFF");
				img.setTag(tag);				
				break;
			} 
			case 2: {
				img.setBackgroundResource(R.drawable.undo);
				String tag = new String("UNDO" + ":" + "OFF");
				img.setTag(tag);
				break;
			}
			case 3: {
				img.setBackgroundResource(R.drawable.share);
				String tag = new String("SHARE" + ":" + "OFF");
				img.setTag(tag);			
				break;
			}
			case 4: {
				img.setBackgroundResource(R.drawable.trash);
				String tag = new String("DELETE" + ":" + "OFF");
				img.setTag(tag);

				break;
			}
		}
		((TextView) v.findViewById(R.id.Drawer_Menu_Label)).setText(((String) img.getTag()).split(":")[0]);
		
		v.setTag(buttonTag);
		return v;
	}
	
	/**
	 * Sets tag and icon together so later isOff checks see the same state the icon shows.
	 */
	private void applyButton( ImageView imgView, String tag, int resId ) {
		imgView.setTag(tag);
		imgView.setBackgroundResource(resId);			
	}

	public void flipButton(ImageView imgView) {
		this.setImageChecked(imgView, null);
	}
	
	/**
	 * A state of true means ON, false means OFF. For example, tag "PAINT:OFF" with a null state
	 * gives true, so the tag becomes "PAINT:ON" and the paint_on icon is set. Tags of the other
	 * buttons are left unchanged.
	 */
	@Override
	public void setImageChecked(ImageView imgView, Boolean state) {
		String tag = (String)imgView.getTag();
		
		// without an explicit state, toggle the current one
		if( state == null ) {
			state = isOff(tag);
		}		
		
		if( tag.startsWith("PAINT") ) {
			int resId = 0;
			if( state ) {
				// String.replace changes every match; this works because the name PAINT contains
				// neither ON nor OFF.
				tag = tag.replace("OFF", "ON");
				resId = R.drawable.paint_on;
			} else {
				tag = tag.replace("ON", "OFF");
				resId = R.drawable.paint;
			}	
			applyButton( imgView, tag, resId);		
		}
	}
	
	@Override
	public void onClick(View v) { 
		ImageView imgView = (ImageView)v;
		String tag = (String)v.getTag();		
		// This is read before flipButton changes the tag, so it holds the pre-click value.
		// Clicking PAINT while it is OFF gives true, turns the button ON and calls
		// setDrawerLocked(true).
		boolean state = isOff(tag);

		if( tag.startsWith("PAINT") ) {		
			flipButton(imgView);
			activity.setDrawerLocked(state);			
		} 
		// Tags are matched by name prefix; the five tag names share no prefix, so each click runs
		// one branch.
		if( tag.startsWith("BACK") ) {
			activity.reloadThumbnails();
		}		
		if( tag.startsWith("DELETE") ) {
			activity.showRemovePaintingDialog();
		}
		if( tag.startsWith("SHARE") ) {
			activity.sharePainting();
		}
		if( tag.startsWith("UNDO") ) {
			activity.resetPaintView();
		}
	}
}
