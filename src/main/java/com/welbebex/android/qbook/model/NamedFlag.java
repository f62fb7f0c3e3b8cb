package com.welbebex.android.qbook.model;

public class NamedFlag extends BaseAsset {
    private String label = null;
    private boolean enabled;

    public NamedFlag(int id, PageElement pageElement, boolean enabled, boolean multiselect, boolean hidden,
                     int option, String label) {
        super(id);
        this.enabled = enabled;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
