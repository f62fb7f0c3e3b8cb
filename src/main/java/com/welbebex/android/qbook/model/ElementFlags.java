/*
 * Holds playback settings for a page element: a frame interval, whether it loops and its loop
 * interval, whether it freezes when done and whether it starts automatically. All are set once in
 * the constructor and exposed through getters.
 */
package com.welbebex.android.qbook.model;

public class ElementFlags extends BaseAsset {
    int loopInterval;
    int frameInterval;

    boolean loop;
    boolean freezeWhenDone;
    boolean autoStart;

    public ElementFlags(int id, PageElement owner, int frameInterval, boolean loop, int loopInterval, boolean freezeWhenDone, boolean autoStart) {
        super(id);
        this.frameInterval = frameInterval;
        this.freezeWhenDone = freezeWhenDone;
        this.loopInterval = loopInterval;
        this.loop = loop;
        this.autoStart = autoStart;
    }

    public int getFrameInterval() {
        return frameInterval;
    }

    public int getLoopInterval() {
        return loopInterval;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isFreezeWhenDone() {
        return freezeWhenDone;
    }
}
