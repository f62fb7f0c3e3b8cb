package com.welbebex.android.qbook.views;

import android.graphics.drawable.GradientDrawable;

public class RingGradientDrawable extends GradientDrawable {

    public RingGradientDrawable(int innerRadius, int thickness, int innerRadiusRatio, int thicknessRatio) {
        setShape(RING);
        setInnerRadius(innerRadius);
        setThickness(thickness);
        // a ratio only counts when its size is -1; 0 means not given
        if (innerRadiusRatio > 0) {
            setInnerRadiusRatio(innerRadiusRatio);
        }
        if (thicknessRatio > 0) {
            setThicknessRatio(thicknessRatio);
        }
        // a ring made in code sweeps by its level: draw the whole ring
        setLevel(10000);
    }
}
