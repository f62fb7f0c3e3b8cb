/*
 * Holds a section's id, through the base asset, and its alignment, exposed read-only through a
 * getter.
 */
package com.welbebex.android.qbook.model;

public class PageSection extends BaseAsset {

    private int alignment;

    public PageSection(int id,int assetId, int leading, int firstIndent, int alignment, int rightIndent, int spaceBefore, int spaceAfter) {
        super(id);
        this.alignment = alignment;
    }

    public int getAlignment() {
        return alignment;
    }

}
