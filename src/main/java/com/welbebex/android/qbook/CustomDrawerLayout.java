/*
 * A DrawerLayout that does not intercept touches landing on a chosen view to the right of the
 * drawer panel, so that view handles them itself. The logo's tap calls the DrawerMenu's
 * openWebsite. The drawer field is read when the logo is tapped, so setDrawer has to be called
 * before then.
 */
package com.welbebex.android.qbook;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.welbebex.android.qbook.activities.DrawerMenu;

public class CustomDrawerLayout extends DrawerLayout {
	private View contentView;
	private DrawerMenu drawer;

	public CustomDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawerViewWithoutIntercepting(View view) {
		this.contentView = view;
	}

	public void setDrawer(DrawerMenu drawer) {
		this.drawer = drawer;
	}

	public void setLogoImageView(ImageView logo) {
		logo.setOnClickListener(v -> drawer.openWebsite());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Touches on the content beside the drawer go to the content (hamburger, page) instead of closing the drawer
		if (contentView != null && ev.getX() >= getChildAt(1).getRight()) {
			Rect rect = new Rect();
			contentView.getHitRect(rect);
			if (rect.contains((int) ev.getX(), (int) ev.getY())) {
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
