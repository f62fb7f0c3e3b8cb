/*
 * A LandscapeMenuAdapter built with 100 as its second argument.
 */
package com.welbebex.android.qbook.views;

import android.app.Activity;

public class PortraitMenuAdapter extends LandscapeMenuAdapter {

	public PortraitMenuAdapter(Activity activity) {
		super(activity, 100);
	}
}
