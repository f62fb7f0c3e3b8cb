/*
 * Second step of the recording countdown: once the middle image has faded, it hides that image,
 * reveals the final one and fades it over one second, then hands off to RecorderLayoutListener.
 */
package com.welbebex.android.qbook.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class CountdownFadeListener extends AnimatorListenerAdapter {
    final CountdownListener listener;

    CountdownFadeListener(CountdownListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        listener.countdown2.setVisibility(View.INVISIBLE);
        listener.countdown3.setVisibility(View.VISIBLE);

        listener.countdown3.animate()
                .setDuration(1000)
                .alpha(0f)
                .setListener(new RecorderLayoutListener(this));
    }
}
