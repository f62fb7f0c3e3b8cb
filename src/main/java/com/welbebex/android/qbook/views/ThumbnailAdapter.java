package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import com.welbebex.android.qbook.activities.DrawerMenu;

public class ThumbnailAdapter extends PageThumbAdapter {

	// width of the thumbnail column in dp: the thumbnail and its margins
	public static final int SIZE = 120;

	/**
	 * Width in pixels of a column that is size dp wide.
	 */
	public static int measureWidth(int size, Activity activity) {
		return dpToPixels(size, activity);
	}

	public ThumbnailAdapter(Activity activity, Cursor cursor, DrawerMenu drawer) {
		super(activity);
		this.context = activity;
		// the adapters share one cursor: the one it replaces is closed with its database
		if (PageThumbAdapter.cursor != null && PageThumbAdapter.cursor != cursor) {
			// Only a different cursor is closed. Passing the shared cursor again keeps it open.
			PageThumbAdapter.cursor.close();
			((SQLiteCursor) PageThumbAdapter.cursor).getDatabase().close();
		}
		PageThumbAdapter.cursor = cursor;
	}
}
