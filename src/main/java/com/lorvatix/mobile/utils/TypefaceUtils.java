package com.lorvatix.mobile.utils;

import android.graphics.Paint;
import android.graphics.Rect;

public final class TypefaceUtils {
    private static final String REFERENCE_CHAR = "M";

    private TypefaceUtils() {
    }

    /**
     * Height of a capital reference glyph with the paint's current typeface and size.
     */
    public static float getReferenceCharHeight(Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(REFERENCE_CHAR, 0, 1, bounds);
        return bounds.height();
    }

    public static float getStringWidth(String text, Paint paint) {
        return paint.measureText(text);
    }
}
