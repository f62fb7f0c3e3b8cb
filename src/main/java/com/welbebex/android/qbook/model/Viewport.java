package com.welbebex.android.qbook.model;

public class Viewport extends PositionedAsset {

    Viewport(int bookId,final String identifier, double scaleFactor, double x, double y, double width, double height) {
        super(bookId,identifier,scaleFactor,x , y , width,height);
    }

}
