/*
 * Plays the frames on a main-thread handler: nextFrame moves to the next frame, shows it and
 * reposts itself after the frame interval. After the last frame it rewinds to -1 and waits the
 * loop interval, or, when not looping, goes back to the first frame unless freeze-when-done keeps
 * the last one. start and stop both cancel any pending post first, so only one chain runs, and a
 * click restarts from the first frame.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.welbebex.android.qbook.model.DatabaseAsset;
import com.welbebex.android.qbook.model.ElementFlags;
import com.welbebex.android.qbook.model.PageElement;

import java.util.ArrayList;
import java.util.List;

//
// Frame animation of an animation element: its image assets are the frames, and its animation options
// (ElementFlags) the frame and loop intervals in ms.
//
@SuppressLint("ViewConstructor")
public class AnimatedAssetView extends View implements View.OnClickListener {

	private final PageElement element;
	private final ElementFlags options;
	private final List<BitmapDrawable> frames = new ArrayList<BitmapDrawable>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int frame = 0;

	private final Runnable nextFrame = new Runnable() {
		@Override
		public void run() {
			// Example with 3 frames: start sets -1, and the runs then show frames 0, 1 and 2; at 3
			// a looping view resets to -1, so after the loop interval frame 0 shows again.
			frame++;
			if (frame < frames.size()) {
				setBackground(frames.get(frame));
				handler.postDelayed(this, options.getFrameInterval());
			} else if (isLooping()) {
				frame = -1;
				handler.postDelayed(this, options.getLoopInterval());
			} else if (!options.isFreezeWhenDone()) {
				setBackground(frames.get(0));
			}
		}
	};

	public AnimatedAssetView(Context context, PageElement element, double extraScale) {
		super(context);
		this.element = element;
		// Only the first animation options are used, and the element must have at least one.
		this.options = element.getAnimations().get(0);
		for (DatabaseAsset asset : element.getAssets()) {
			asset.setExtraScale(extraScale);
			Bitmap bitmap = asset.getBitmap();
			// Assets whose bitmap is null are skipped, so there can be fewer frames than assets.
			if (bitmap != null) {
				frames.add(new BitmapDrawable(getResources(), bitmap));
			}
		}
		setBackground(frames.isEmpty() ? null : frames.get(0));
	}

	public String getIdentifier() {
		return element.getIdentifier();
	}

	public boolean isLooping() {
		return options.isLoop();
	}

	public boolean isAutoStart() {
		return options.isAutoStart();
	}

	public void start() {
		handler.removeCallbacks(nextFrame);
		if (frames.isEmpty()) {
			return;
		}
		frame = -1;
		nextFrame.run();
	}

	public void stop() {
		handler.removeCallbacks(nextFrame);
		frame = 0;
		setBackground(frames.isEmpty() ? null : frames.get(0));
	}

	@Override
	public void onClick(View view) {
		start();
	}
}
