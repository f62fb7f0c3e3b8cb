/*
 * attach stores the view and splits the options on semicolons and must run before minimise;
 * minimise pivots on the named corner and scales to 0.3 over 500 ms, so "top;right" keeps the
 * top-right corner fixed.
 */
package com.welbebex.android.qbook.views;

import android.widget.VideoView;

//
// Minimises a (sign language) video into the corner its options name, e.g. "min_button;top;right".
//
public class VideoCornerAnimator {

	private static final float MINIMISED_SCALE = 0.3f;

	private VideoView videoView;
	private String[] corner;

	public void attach(VideoView videoView, String options) {
		this.videoView = videoView;
		this.corner = options.split(";");
	}

	public void minimise() {
		videoView.setPivotX(corner[2].equals("right") ? videoView.getWidth() : 0);
		videoView.setPivotY(corner[1].equals("bottom") ? videoView.getHeight() : 0);
		videoView.animate().scaleX(MINIMISED_SCALE).scaleY(MINIMISED_SCALE).setDuration(500);
	}
}
