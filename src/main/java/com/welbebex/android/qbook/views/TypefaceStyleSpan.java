/*
 * Span that forces a fixed typeface and text size on the paint for both measuring and drawing.
 * Bold or italic is faked when the paint's earlier style had it but the new typeface lacks it.
 */
package com.welbebex.android.qbook.views;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class TypefaceStyleSpan extends TypefaceSpan { 

	private final Typeface typeface;
	private final int textSize;
	
	public TypefaceStyleSpan(String family, final Typeface type, final int size) {
		super(family);
		this.typeface = type;
		this.textSize = size;
	}

	private static void applyTypeface(Paint ds, Typeface newType, int size) {
		int oldStyle;
		Typeface old = ds.getTypeface();
		if (old == null) {
			oldStyle = 0;
		}
		else {
			oldStyle = old.getStyle();
		}

		// Styles set on the old paint but missing from the new typeface. For example, old
		// BOLD_ITALIC (3) and new ITALIC (2) give 3 & ~2 = 1, so only bold is faked.
		int fake = oldStyle & ~newType.getStyle();
		if ((fake & Typeface.BOLD) != 0) {
			ds.setFakeBoldText(true);
		}
		if ((fake & Typeface.ITALIC) != 0) {
			// A negative skew slants the glyphs to imitate italic.
			ds.setTextSkewX(-0.25f);
		}
		ds.setTypeface(newType);
		ds.setTextSize(size);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyTypeface(ds, this.typeface, this.textSize);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyTypeface(paint, this.typeface, this.textSize);
	}
}
