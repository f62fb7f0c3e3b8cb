/*
 * Named rectangular region of a page, positioned and scaled like other positioned assets.
 */
package com.welbebex.android.qbook.model;

public class Viewport extends PositionedAsset {

    Viewport(int id,final String identifier, double scaleFactor, double x, double y, double width, double height) {
        super(id,identifier,scaleFactor,x , y , width,height);
    }

}
