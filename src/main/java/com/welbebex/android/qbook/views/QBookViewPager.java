package com.welbebex.android.qbook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Class for viewing pages of the book.
 */
public class QBookViewPager extends ViewPager {
    /**
     * Paging by touch is on until setIsScrollEnabled(false).
     */
    private boolean scrollEnabled = true;

    /**
     * Base constructor for the view pager.
     *
     * @param context Context of the activity where the <code>QBookViewPager</code> will be used.
     * @param attributes Attributes set.
     */
    public QBookViewPager(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    /**
     * Inspects the motion events and, if scrolling is enabled, intercepts the event stream.
     *
     * @param event The motion event being inspected.
     * @return The result of the base class if scrolling is enabled, otherwise <code>false</code>.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false means the pager never claims a gesture, so child views keep receiving
        // it.
        if (this.scrollEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    /**
     * Inspects the events and, if scrolling is enabled, processes the event.
     *
     * @param e The motion event being inspected.
     * @return The result of the base class if scrolling is enabled, otherwise <code>false</code>.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (this.scrollEnabled) {
            return super.onTouchEvent(e);
        }

        // Not consuming the event means the pager neither drags nor changes pages.
        return false;
    }

    /**
     * Allows enabling or disabling scrolling.
     *
     * @param enabled If <code>true</code>, the view pager reacts to touch events. Otherwise, touch events are ignored.
     */
    public void setIsScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }
}
