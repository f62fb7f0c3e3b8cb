/*
 * First step of the countdown chain started by RecordActivity: when the first image's fade ends it
 * hides that image, shows the second and fades it over one second, passing itself to
 * CountdownFadeListener so later steps can reach the activity, views and parent.
 */
package com.welbebex.android.qbook.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

class CountdownListener extends AnimatorListenerAdapter {
    final RecordActivity activity;
    /**
     * Fields are named by play order. RecordActivity passes its countdown3 view here, so the count
     * runs from that image down to its countdown1.
     */
    final ImageView countdown1;
    final ImageView countdown2;
    final ImageView countdown3;
    final FrameLayout parent;
    final Context context;

    CountdownListener(RecordActivity activity,
                      ImageView countdown1,
                      ImageView countdown2,
                      ImageView countdown3,
                      FrameLayout parent,
                      Context context) {
        this.activity = activity;
        this.countdown1 = countdown1;
        this.countdown2 = countdown2;
        this.countdown3 = countdown3;
        this.parent = parent;
        this.context = context;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        countdown1.setVisibility(View.INVISIBLE);
        countdown2.setVisibility(View.VISIBLE);

        countdown2.animate()
                .setDuration(1000)
                .alpha(0f)
                .setListener(new CountdownFadeListener(this));
    }
}
