/*
 * Immutable styling for a run of text: a start location and length, plus font, font size, colour
 * and status. The colour is parsed once at construction, and the font size is scaled on request by
 * the application-wide scale factor.
 */
package com.welbebex.android.qbook.model;

import android.graphics.Color;

import com.welbebex.android.qbook.QBookApplication;

public class ColorBox extends BaseAsset {
    private final int location;
    private final int length;
    private final int status;
    private final FontEntry font;
    private final double fontSize;
    private final String colorHex;
    private final int colorValue;

    public ColorBox(int id, DatabaseAsset asset, int location, int length, FontEntry font, double fontSize, String colorHex, int status) {
        super(id);
        this.location = location;
        this.length = length;
        this.status = status;
        this.font = font;
        this.fontSize = fontSize;
        this.colorHex = colorHex;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and a
        // null hex falls back to opaque black.
        if (colorHex!=null)
            this.colorValue = Color.parseColor(colorHex);
        else this.colorValue = Color.BLACK;
    }

    public String getColorHex() {
        return colorHex;
    }

    public FontEntry getFont() {
        return this.font;
    }

    /**
     * Multiplies by the current application scale factor and also records that factor in the
     * inherited scale field; for example, size 12 with factor 1.5 returns 18.0.
     */
    public double getScaledSize() {
        double scaleFactor = QBookApplication.getInstance().getScaleFactor();
        this.scale = scaleFactor;
        return this.fontSize * scaleFactor;
    }


    public int getLength() {
        return length;
    }

    public int getLocation() {
        return location;
    }

    public int getStatus() {
        return status;
    }

    public int getColor() {
        return this.colorValue;
    }



}
