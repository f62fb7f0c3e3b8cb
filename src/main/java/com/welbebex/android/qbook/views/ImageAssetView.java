/*
 * Image view that shows an asset's bitmap as its background and can swap to an optional alternate
 * bitmap. setAssets loads the bitmaps and displays the first one. toggleBitmap flips between the
 * two only when both exist. Detaching recycles both bitmaps and drops the references.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.welbebex.android.qbook.model.DatabaseAsset;

public class ImageAssetView extends androidx.appcompat.widget.AppCompatImageView {

	protected DatabaseAsset asset = null;
	protected Bitmap backgroundBitmap = null;
	protected Bitmap alternateBitmap = null;
	/**
	 * Starts false because setAssets always displays the main bitmap.
	 */
	public boolean showingAlternate = false;

	public ImageAssetView(Context context, DatabaseAsset asset) {
		super(context);
		this.setAssets(asset, null);
	}

	public ImageAssetView(Context context, DatabaseAsset asset,
			DatabaseAsset alt_asset) {
		super(context);
		this.setAssets(asset, alt_asset);
	}

	/**
	 * Leaves the asset and bitmaps null until setAssets is called.
	 */
	public ImageAssetView(Context context) {
		super(context);
	}

	protected void clearBitmaps() {
		Log.d("ImageAssetView", "Clear background");
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
			// The background drawable is cleared only when a main bitmap existed.
			setBackgroundDrawable(null);
		}
		if (alternateBitmap != null) {
			alternateBitmap.recycle();
			alternateBitmap = null;
		}
	}

	/**
	 * With bg true the bitmap is stored and shown at once; otherwise it is only kept for toggling.
	 */
	protected void assignBitmap(DatabaseAsset a, boolean bg) {
		Bitmap b = a.getBitmap();
		if (bg) {
			backgroundBitmap = b;
			setBackgroundBitmap(backgroundBitmap);
		} else {
			alternateBitmap = b;
		}
	}

	public void setAssets(DatabaseAsset a1, DatabaseAsset a2) {
		this.asset = a1;
		// a1 must be non-null, since its bitmap is read immediately.
		assignBitmap(this.asset, true);
		if (a2 != null) {
			assignBitmap(a2, false);
		}
		setWillNotDraw(true);	// Disable ondraw
	}

	public void toggleBitmap() {
		// Without both bitmaps, toggling does nothing and showingAlternate stays unchanged.
		if (backgroundBitmap == null || alternateBitmap == null) {
			return;
		}
		Log.d("Happy", "Both are not null: ");
		if (showingAlternate) {
			showingAlternate = false;
			setBackground(null);
			setBackground(new BitmapDrawable(getResources(), backgroundBitmap));
		} else {
			showingAlternate = true;
			setBackground(null);
			setBackground(new BitmapDrawable(getResources(), alternateBitmap));
		}
	}

	public DatabaseAsset getAsset() {
		return asset;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		this.clearBitmaps();
	}
	
	protected void setBackgroundBitmap(Bitmap bitmap) {
		setBackground(new BitmapDrawable(getResources(), bitmap));
	}

	/**
	 * Only the asset reference changes; the displayed bitmaps are left as they were.
	 */
	public void setAsset(DatabaseAsset a1) {
		this.asset = a1;
	}

}
