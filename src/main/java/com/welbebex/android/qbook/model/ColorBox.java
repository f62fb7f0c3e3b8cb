package com.welbebex.android.qbook.model;

import android.graphics.Color;

import com.welbebex.android.qbook.QBookApplication;

public class ColorBox extends BaseAsset {
    private final int width;
    private final int height;
    private final int zOrder;
    private final FontEntry style;
    private final double scale2;
    private final String colorHex;
    private final int colorValue;

    public ColorBox(int id, DatabaseAsset retriever, int width, int height, FontEntry style, double scale, String colorHex, int zOrder) {
        super(id);
        this.width = width;
        this.height = height;
        this.zOrder = zOrder;
        this.style = style;
        this.scale2 = scale;
        this.colorHex = colorHex;
        if (colorHex!=null)
            this.colorValue = Color.parseColor(colorHex);
        else this.colorValue = Color.BLACK;
    }

    public String getColorHex() {
        return colorHex;
    }

    public FontEntry getStyle() {
        return this.style;
    }

    public double getScaledSize() {
        double deviceType = QBookApplication.getInstance().getScaleFactor();
        this.scale = deviceType;
        return this.scale2 * deviceType;
    }


    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getZOrder() {
        return zOrder;
    }

    public int getColor() {
        return this.colorValue;
    }



}
