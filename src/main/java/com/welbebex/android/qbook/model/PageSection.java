package com.welbebex.android.qbook.model;

public class PageSection extends BaseAsset {

    private int sectionIndex;

    public PageSection(int id,int sectionStart, int sectionEnd, int sectionLength, int sectionIndex, int firstPage, int lastPage, int pageCount) {
        super(id);
        this.sectionIndex = sectionIndex;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

}
