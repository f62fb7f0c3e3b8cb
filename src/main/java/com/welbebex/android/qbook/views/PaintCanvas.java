/*
 * Describes a drawing surface: a sketch image under an optional overlay and user paint strokes,
 * with brush width and color, undo, clearing and bitmap release.
 */
package com.welbebex.android.qbook.views;

import android.graphics.Bitmap;

import com.welbebex.android.qbook.model.SketchImage;

public interface PaintCanvas {
	public Bitmap getPaintBitmap();
	public void setOverlayBitmap(Bitmap overlayBitmap);
	public void undo();
	public void clear();
	public void release();
	public void setBrushWidth(int value);
	
	public Bitmap getSketchBitmap();
	public void setSketchImage(SketchImage sketch);
	public void setBrushColor(int value);
}
