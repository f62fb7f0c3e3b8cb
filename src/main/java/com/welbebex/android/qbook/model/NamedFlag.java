/*
 * Pairs an id with a command string and a highlightable switch; both are set in the constructor,
 * and command stays null when null is passed.
 */
package com.welbebex.android.qbook.model;

public class NamedFlag extends BaseAsset {
    private String command = null;
    private boolean highlightable;

    public NamedFlag(int id, PageElement pageElement, boolean highlightable, boolean deactivateOnExit, boolean trueOnExit,
                     int volume, String command) {
        super(id);
        this.highlightable = highlightable;
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public boolean isHighlightable() {
        return highlightable;
    }
}
