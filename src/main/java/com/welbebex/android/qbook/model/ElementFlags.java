package com.welbebex.android.qbook.model;

public class ElementFlags extends BaseAsset {
    int level;
    int sortOrder;

    boolean visible;
    boolean shadowed;
    boolean locked;

    public ElementFlags(int id, PageElement owner, int sortOrder, boolean visible, int level, boolean shadowed, boolean locked) {
        super(id);
        this.sortOrder = sortOrder;
        this.shadowed = shadowed;
        this.level = level;
        this.visible = visible;
        this.locked = locked;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getLevel() {
        return level;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isShadowed() {
        return shadowed;
    }
}
