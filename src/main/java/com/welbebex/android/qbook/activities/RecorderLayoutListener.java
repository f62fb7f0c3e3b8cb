/*
 * Final countdown step: hides the last image, then sizes and places a new AudioRecorderView and
 * the stop button inside the activity's FrameLayout from the parent's measured width. It stores
 * the recorder on the activity and starts recording.
 */
package com.welbebex.android.qbook.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.welbebex.android.qbook.TAN0006a.R;
import com.welbebex.android.qbook.views.AudioRecorderView;

class RecorderLayoutListener extends AnimatorListenerAdapter {
    final CountdownFadeListener fadeListener;

    RecorderLayoutListener(CountdownFadeListener fadeListener) {
        this.fadeListener = fadeListener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fadeListener.listener.countdown3.setVisibility(View.INVISIBLE);

        fadeListener.listener.activity.stopButton.setVisibility(View.VISIBLE);

        Resources resources = fadeListener.listener.activity.getResources();
        DisplayMetrics metrics = fadeListener.listener.activity.getResources().getDisplayMetrics();

        // The reference size is 1024x768, swapped to 768x1024 when the screen is not wider than it
        // is tall.
        double rw = 1024, rh = 768;
        if (metrics.widthPixels <= metrics.heightPixels) {
            rw = 768;
            rh = 1024;
        }
        double scale = Math.min(metrics.widthPixels / rw, metrics.widthPixels / rh);

        // Integer math multiplies before dividing to keep precision. For a 1000 px parent: width
        // 700, height 700*185/950 = 136, left 150, top 136*30/180 = 22.
        int protectionWidth = (int)(fadeListener.listener.parent.getMeasuredWidth() * 0.7);
        int protectionHeight = protectionWidth * 185/950;
        int protectionLeft = (int)(fadeListener.listener.parent.getMeasuredWidth() * 0.15);
        int protectionTop = protectionHeight * 30 / 180;

        double lw = metrics.widthPixels;
        double lh = metrics.heightPixels;

        FrameLayout.LayoutParams recorderLayout = new FrameLayout.LayoutParams(protectionWidth, protectionHeight);
        recorderLayout.topMargin = protectionTop;
        recorderLayout.leftMargin = protectionLeft;

        FrameLayout.LayoutParams stopButtonLayout1 = (FrameLayout.LayoutParams)fadeListener.listener.activity.stopButton.getLayoutParams();
        stopButtonLayout1.leftMargin = protectionLeft;

        // This is where RecordActivity.recorder becomes non-null.
        fadeListener.listener.activity.recorder = new AudioRecorderView(fadeListener.listener.context, fadeListener.listener.activity.pageNumber);
        fadeListener.listener.parent.addView(fadeListener.listener.activity.recorder, recorderLayout);

        fadeListener.listener.activity.recorder.setBackgroundResource(R.drawable.menu_bar);

        // Continuing the 1000 px example: the stop button is 75 x 83, offset 73 and 27 inside the
        // bar, so its margins become left 223 and top 49.
        int stopButtonWidth = protectionWidth * 86/800;
        int stopButtonHeight = protectionHeight * 110/180;
        int stopButtonLeft = protectionWidth * 63 / 600;
        int stopButtonTop = (protectionHeight * 36/180);

        FrameLayout.LayoutParams stopButtonLayout = (FrameLayout.LayoutParams)fadeListener.listener.activity.stopButton.getLayoutParams();
        stopButtonLayout.width = stopButtonWidth;
        stopButtonLayout.height = stopButtonHeight;
        stopButtonLayout.topMargin = protectionTop + stopButtonTop;
        stopButtonLayout.leftMargin = protectionLeft + stopButtonLeft;

        // The recorder view was added after the button, so without this the FrameLayout would draw
        // the recorder over it.
        fadeListener.listener.activity.stopButton.bringToFront();

        // Recording begins as soon as the countdown ends, with no user action.
        fadeListener.listener.activity.recorder.startNewRecording();
    }
}
