/*
 * Holds an event trigger's autostart flag, target identifiers and start delay parsed from a
 * semicolon-separated options string.
 */
package com.welbebex.android.qbook.model;

import java.io.Serializable;

public class TriggerOptions implements Serializable {

    boolean autoStart;
    int delayMs;

    String targetIds;
    public Boolean noDelay = false;


    /**
     * The third field of options is seconds: for example "a;b;1.25" gives delayMs 1250. With fewer
     * than three fields, delayMs stays 0 and noDelay is true. A non-numeric third field throws
     * NumberFormatException.
     */
    public TriggerOptions(boolean autoStart, boolean loop, String targetIdentifiers, String options) {
        this.autoStart = autoStart;
        this.targetIds = targetIdentifiers;
        this.delayMs = 0;
        if( options.split(";").length > 2){
            this.delayMs = Math.round(Float.parseFloat(options.split(";")[2]) * 1000);
            noDelay = false;
        }else {
            noDelay = true;
        }
    }

    public int getDelayMs() {
        return delayMs;
    }

    public String getTargetIds() {
        return targetIds;
    }

    public boolean isAutoStart() {
        return autoStart;
    }
}
