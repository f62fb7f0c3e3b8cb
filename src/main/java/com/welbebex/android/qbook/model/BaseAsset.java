/*
 * Serializable base for book model objects: an integer id plus a scale that stays 1 unless a
 * subclass changes it.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;

public abstract class BaseAsset implements Serializable {
    protected int id;
    protected double scale = 1;

    BaseAsset(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public double getScale() {
        return scale;
    }
}
