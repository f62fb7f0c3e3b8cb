package com.welbebex.android.qbook.model;

public class PageTiming extends BaseAsset {
    final int elementId;

    public PageTiming(int pageId, int elementId, double duration) {
        super(pageId);
        this.elementId = elementId;
    }

    public int getElementId() {
        return elementId;
    }
}
