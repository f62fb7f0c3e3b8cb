/*
 * Pairs a page number, kept as the inherited id, with one element id for that page.
 */
package com.welbebex.android.qbook.model;

public class PageTiming extends BaseAsset {
    final int elementId;

    public PageTiming(int pageNumber, int elementId, double duration) {
        super(pageNumber);
        this.elementId = elementId;
    }

    public int getElementId() {
        return elementId;
    }
}
