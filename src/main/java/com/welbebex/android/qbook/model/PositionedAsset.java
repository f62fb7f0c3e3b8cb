/*
 * Places an asset by position and size, stored already multiplied by its scale and rounded to
 * whole numbers.
 */
package com.welbebex.android.qbook.model;

public class PositionedAsset extends BaseAsset {
    protected String identifier = null;
    protected double x = 0;
    protected double y = 0;
    protected double width = 0;
    protected double height = 0;

    PositionedAsset(int id, String identifier, double scale, double x, double y, double width, double height) {
        super(id);
        this.identifier = identifier;
        this.scale = scale;
        // Math.round rounds half up, e.g. x 10.4 at scale 1.5 is 15.6 and becomes 16; getters
        // therefore return scaled values, and scale itself is kept too.
        this.x = Math.round(x * scale);
        this.y = Math.round(y * scale);
        this.width = Math.round(width * scale);
        this.height = Math.round(height * scale);
    }

    public double getHeight() {
        return height;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getWidth() {
        return width;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
