/*
 * Holds a text label with timing (start time and duration), a location and length span that can be
 * moved later, and an optional command string.
 */
package com.welbebex.android.qbook.model;

public class Label extends BaseAsset {

    String text;

    double startTime;
    double duration;
    int location;
    int length;
    String command;
	public Label(int id, PageElement element, String text, double startTime, double duration, int location, int length, int size, String command) {
		super(id);
		this.text = text;
        this.startTime = startTime;
        this.duration = duration;
        this.location = location;
        this.length = length;
        this.command = command;
	}

    /**
     * A null command is replaced with an empty string and kept, so callers never receive null.
     */
    public String getCommand() {
        if (command == null) command = "";
        return command;
    }

    public double getDuration() {
        return duration;
    }

    public int getLength() {
        return length;
    }

    public int getLocation() {
        return location;
    }

	public String getText() {
		return text;
	}

    public double getStartTime() {
        return startTime;
    }

    /**
     * Location and length are the only fields that change after construction.
     */
    public void setLength(int length) {
        this.length = length;
    }

    public void setLocation(int location) {
        this.location = location;
    }

}
