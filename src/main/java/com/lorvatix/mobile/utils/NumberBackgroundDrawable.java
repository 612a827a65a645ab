/*
 * Paints a key background: a filled rectangle plus border strokes along the top and right edges
 * only, leaving the left and bottom edges without a border.
 */
package com.lorvatix.mobile.utils;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class NumberBackgroundDrawable extends Drawable {

    private final Paint borderPaint ;
    private final Paint innerPaint ;
    private final RectF rectF;
    /**
     * Holds two line segments of four floats each (x0, y0, x1, y1); the constructor allocates it
     * once and each draw overwrites it.
     */
    private final float[] points ;

    public NumberBackgroundDrawable(int borderColor, int borderSize, int backgroundColor){
        points = new float[8];
        rectF = new RectF();
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderSize);

        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(backgroundColor);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        // Bounds with zero width or zero height draw nothing.
        if (bounds.width() == 0 || bounds.height() == 0){
            return;
        }

        // Example: bounds 0,0,100,50 with stroke 4 give a top line at y=2 from x=0 to 100 and a
        // right line at x=98 from y=4 to 50.
        points[0] = 0;
        points[1] = borderPaint.getStrokeWidth() / 2;
        points[2] = bounds.right;
        points[3] = borderPaint.getStrokeWidth() / 2;

        points[4] = bounds.right - borderPaint.getStrokeWidth() / 2;
        points[5] = borderPaint.getStrokeWidth();
        points[6] = bounds.right - borderPaint.getStrokeWidth() / 2;
        points[7] = bounds.bottom;

        // The fill is inset by the stroke width at the top and right so the border keeps its own
        // band; in the example it spans 0,4 to 96,50.
        rectF.set(bounds.left, bounds.top + borderPaint.getStrokeWidth(), bounds.right - borderPaint.getStrokeWidth(), bounds.bottom);

        canvas.drawRect(rectF, innerPaint);

        // Lines are drawn after the fill so they stay on top of it.
        canvas.drawLines(points, borderPaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

}
