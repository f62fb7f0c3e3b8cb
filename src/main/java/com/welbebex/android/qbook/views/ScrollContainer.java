package com.welbebex.android.qbook.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical scroll view of a page; touches scroll it only while scrolling is enabled.
 */
public class ScrollContainer extends ScrollView {
	private boolean scrollingEnabled = true;

	public ScrollContainer(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return scrollingEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scrollingEnabled && super.onTouchEvent(event);
	}

	public void setScrollingEnabled(boolean enabled) {
		scrollingEnabled = enabled;
	}
}
