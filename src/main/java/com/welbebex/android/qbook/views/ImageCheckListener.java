package com.welbebex.android.qbook.views;

import android.view.View;
import android.widget.ImageView;

import java.util.Hashtable;

/**
 * Interface for callback to handle toggled checked ImageView events.
 */
public interface ImageCheckListener {

    /**
     * Gets the image view elements.
     *
     * @return The image view elements.
     */
    Hashtable<String, ImageView> getImageViews();

    /**
     * Sets the checkbox state.
     *
     * @param imgSelector The ImageView to be affected.
     * @param isChecked The state used to set the item.
     */
    void setImageChecked(final ImageView imgSelector, Boolean isChecked);

    /**
     * Callback method to be invoked when a View is clicked.
     *
     * @param v The view that was clicked.
     */
    void onClick(View v);
}
