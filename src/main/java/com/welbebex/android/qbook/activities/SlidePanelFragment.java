/*
 * Base activity for screens with a panel that slides horizontally by 95 dp. Subclasses must set
 * slidingView before calling showPanel or hidePanel, and may override the query and cursor hooks.
 */
package com.welbebex.android.qbook.activities;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SlidePanelFragment extends androidx.fragment.app.FragmentActivity {
    protected View slidingView;
    protected boolean panelOpen = false;

	public void onQueryChanged (String query) {
		
	}
	
    public Cursor loadCursor (SQLiteDatabase db) {
    	return null;
    }

    public void hidePanel() {
        float dps = 95;  //dps you want

        Resources r = getResources();
        // Converted with the screen density, so 95 dp is 190 px at density 2.0.
        float px =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());

        // Only hiding checks the flag; showPanel animates even when the panel is already open.
        if (panelOpen) {
            panelOpen = false;
            Animation slide = new TranslateAnimation(px, 0, 0, 0);

            slide.setDuration(150);
            // fillAfter keeps the view drawn at its end offset, because the animation alone does
            // not move the view's layout position.
            slide.setFillAfter(true);

            slidingView.startAnimation(slide);
        }
    }

    public void showPanel() {
        panelOpen = true;

        float dps = 95;  //dps you want

        Resources r = getResources();
        float px =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());

        Animation slide = new TranslateAnimation(0, px, 0, 0);

        slide.setDuration(200);
        slide.setFillAfter(true);

        slidingView.startAnimation(slide);
    }
}
