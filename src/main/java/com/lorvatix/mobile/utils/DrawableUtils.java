/*
 * Builds drawables for keys: gradient rounded rectangles, a number pad background from
 * NumberBackgroundDrawable, and bitmaps decoded from Base64 text. Both Base64 paths share decode
 * and fall back to a transparent ColorDrawable, so callers always get a drawable.
 */
package com.lorvatix.mobile.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;

public final class DrawableUtils {
    private DrawableUtils() {
    }

    /**
     * Rounded rectangle with a top-to-bottom gradient and a border.
     */
    public static Drawable makeShapeDrawable(int topColor, int bottomColor, int cornerRadius, int strokeWidth, int strokeColor) {
        // The cast holds because the three-argument overload always returns a GradientDrawable.
        GradientDrawable drawable = (GradientDrawable) makeShapeDrawable(topColor, bottomColor, cornerRadius);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }

    public static Drawable makeShapeDrawable(int topColor, int bottomColor, int cornerRadius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{topColor, bottomColor});
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    public static Drawable makeNumberBackgroundDrawable(int borderColor, int borderSize, int bgColor) {
        return new NumberBackgroundDrawable(borderColor, borderSize, bgColor);
    }

    /**
     * Decodes Base64 image data. Data that does not decode gives a transparent drawable, never null.
     */
    public static Drawable getDrawablefromBase64Data(String data) {
        Bitmap bitmap = decode(data);
        if (bitmap == null) return new ColorDrawable(Color.TRANSPARENT);
        // Uses system resources for the drawable's density, since no Context is passed in.
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    public static Drawable getDrawablefromBase64Data(String data, int width, int height) {
        Bitmap bitmap = decode(data);
        if (bitmap == null) return new ColorDrawable(Color.TRANSPARENT);
        // Scales only when both sizes are positive; otherwise the decoded size is kept.
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    private static Bitmap decode(String data) {
        // Null or empty data is handled like undecodable data.
        if (data == null || data.isEmpty()) return null;
        try {
            // Base64 throws IllegalArgumentException on bad input, which is caught below. Bytes
            // that are not an image make decodeByteArray return null. Either way the callers fall
            // back to transparent.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
