/*
 * ArrayAdapter of strings that shows each item with the given layout resource.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.widget.ArrayAdapter;

public class DrawerAdapter extends ArrayAdapter<String> {

	public DrawerAdapter(Context context, int resource) {
		super(context, resource);
	}
}
