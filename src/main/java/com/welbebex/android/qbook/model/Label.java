package com.welbebex.android.qbook.model;

public class Label extends BaseAsset {

    String text;

    double originX;
    double originY;
    int width;
    int height;
    String caption;
	public Label(int id, PageElement element, String text, double x, double y, int width, int height, int size, String caption) {
		super(id);
		this.text = text;
        this.originX = x;
        this.originY = y;
        this.width = width;
        this.height = height;
        this.caption = caption;
	}

    public String getCaption() {
        if (caption == null) caption = "";
        return caption;
    }

    public double getOriginY() {
        return originY;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

	public String getText() {
		return text;
	}

    public double getOriginX() {
        return originX;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
