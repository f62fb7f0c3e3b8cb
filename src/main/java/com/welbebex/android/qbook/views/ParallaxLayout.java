package com.welbebex.android.qbook.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welbebex.android.qbook.model.DatabaseAsset;

/**
 * Class responsible for moving and rotating an image accordingly to the device movement, giving a parallax effect.
 */
public class ParallaxLayout extends ImageAssetView {
    private int maxPitch = 10;

    private int maxRoll = 6;

    private int parallaxIntensity = 0;

    private float pitchValue = 0;

    private float rollValue = 0;

    private int rotationXOffset = 0;

    private int rotationYOffset = 0;

    private int baseLeftMargin = 0;

    private int baseTopMargin = 0;

    private int currentLeftOffset = 0;

    private int currentTopOffset = 0;

    private int leftMarginAdjust = 0;

    private int topMarginAdjust = 0;

    private Boolean marginsCaptured = false;

    private BroadcastReceiver parallaxReceiver = null;

    /**
     * Creates the layout and registers for parallax movement notifications.
     *
     * @param context Context of the activity associated with this class.
     * @param assetListItem The image element for this class.
     */
    public ParallaxLayout(final Context context, DatabaseAsset assetListItem) {
        super(context, assetListItem);

        final ParallaxLayout layout = this;

        // The receiver only sets targets and invalidates; onDraw moves the view towards them.
        this.parallaxReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                float rotPitch = i.getFloatExtra("rotationPitch", 0);
                float rotRoll = i.getFloatExtra("rotationRoll", 0);

                layout.setRotationPitch(rotPitch);
                layout.setRotationRoll(rotRoll);

                layout.invalidate();
            }
        };

        // Only local broadcasts with this action update the tilt.
        LocalBroadcastManager.getInstance(context).registerReceiver(this.parallaxReceiver, new IntentFilter("QBookNotification.action.ParallaxMoving"));

    }

    /**
     * Returns the parallax intensity value.
     *
     * @return The parallax intensity value.
     */
    public int getParallaxIntensity() {
        return parallaxIntensity;
    }

    /**
     * Moves the margins and rotation one step towards their target values.
     *
     * @param canvas The area where the image is drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

        // The layout margins are captured once, at the first draw; after that only offsets are
        // added to them.
        if (!marginsCaptured) {
            // Save the initial values for margins
            baseLeftMargin = params.leftMargin;
            baseTopMargin = params.topMargin;

            marginsCaptured = true;
        }

        // Each draw moves rotation and margins at most one degree or pixel towards the target, so
        // large changes spread over several frames. The int cast truncates towards zero: 2.7
        // becomes 2 and -2.7 becomes -2.
        if ((int) pitchValue > this.rotationXOffset) {
            this.rotationXOffset++;
        }

        if ((int) rollValue > this.rotationYOffset) {
            this.rotationYOffset++;
        }

        if ((int) pitchValue < this.rotationXOffset) {
            this.rotationXOffset--;
        }

        if ((int) rollValue < this.rotationYOffset) {
            this.rotationYOffset--;
        }

        if (this.leftMarginAdjust > this.currentLeftOffset) {
            this.currentLeftOffset++;
        }

        if (this.leftMarginAdjust < this.currentLeftOffset) {
            this.currentLeftOffset--;
        }

        if (this.topMarginAdjust > this.currentTopOffset) {
            this.currentTopOffset++;
        }

        if (this.topMarginAdjust < this.currentTopOffset) {
            this.currentTopOffset--;
        }

        params.leftMargin = baseLeftMargin + this.currentLeftOffset;
        params.topMargin = baseTopMargin + this.currentTopOffset;

        this.setLayoutParams(params);
        // Pivot at the centre so the tilt turns about the middle of the image.
        this.setPivotX(getWidth() / 2);
        this.setPivotY(getHeight() / 2);
        this.setRotationX(rotationXOffset);
        this.setRotationY(rotationYOffset);
    }

    /**
     * Sets the left margin adjustment.
     *
     * @param adjustValue The new left margin value.
     */
    public void setLeftMarginAdjust(int adjustValue) {
        // Overwritten by the next setRotationPitch.
        this.leftMarginAdjust = adjustValue;
    }

    /**
     * Sets the parallax intensity.
     *
     * @param intensity The new intensity value.
     */
    public void setParallaxIntensity(int intensity) {
        this.parallaxIntensity = intensity;
    }

    /**
     * Sets the pitch rotation value and modifies the relative left margin.
     *
     * @param value The new value for the pitch.
     */
    public void setRotationPitch(float value) {
        if (value > this.maxPitch) {
            value = this.maxPitch;
        }

        if (value < -this.maxPitch) {
            value = -this.maxPitch;
        }

        this.pitchValue = value;

        // Moves the margin opposite to the pitch. Example: pitch 6 and intensity 9 give -18 px.
        // With the default intensity of 0 the margin never changes.
        int maxAdjustment = (int) (value / 3.0f * this.parallaxIntensity * -1.0f);

        this.leftMarginAdjust = maxAdjustment;
    }

    /**
     * Sets the roll rotation value and modifies the relative top margin.
     *
     * @param value The new value for the roll.
     */
    public void setRotationRoll(float value) {
        if (value > this.maxRoll) {
            value = this.maxRoll;
        }

        if (value < -this.maxRoll) {
            value = -this.maxRoll;
        }

        this.rollValue = value;

        // Same sign as the roll. Example: roll 4 and intensity 9 give 18 px.
        int maxAdjustment = (int) (value / 2.0f * this.parallaxIntensity);

        this.topMarginAdjust = maxAdjustment;
    }

    /**
     * Sets the top margin adjust value.
     *
     * @param adjustValue The new value for the top margin.
     */
    public void setTopMarginAdjust(int adjustValue) {
        // Overwritten by the next setRotationRoll.
        this.topMarginAdjust = adjustValue;
    }
}
