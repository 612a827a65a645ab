/*
 * A single-line TextView that, while showCircle is true, paints a filled circle in its colour near
 * its left edge after its content is drawn, sized from the view's measured height.
 */
package com.valbetor.tecalendarwidget.calendar.plus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.valbetor.tiny.TinyContext;

public class CirclePointLabel extends TextView {

    /**
     * Circle fill colour; the int default 0 is fully transparent.
     */
    private int color;

    private boolean showCircle = true;

    public CirclePointLabel(Context context) {
        super(context);
        this.setSingleLine();
    }

    public CirclePointLabel(Context context, int color) {
        super(context);
        this.setSingleLine();
        // Only this constructor sets end ellipsis and a colour; the attribute-set constructors
        // also skip single-line mode.
        this.setEllipsize(TextUtils.TruncateAt.valueOf("END"));

        this.color = color;
    }

    public CirclePointLabel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CirclePointLabel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setShowCircle(boolean showCircle) {
        this.showCircle = showCircle;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if(showCircle) {
            // A measured height of 42 at ratio 2 gives h 40, padding 2, centre (24, 20) and radius
            // 18, so the circle spans x 6 to 42 and y 2 to 38.
            int h = this.getMeasuredHeight() - 2;

            Paint paint = new Paint();
            paint.setColor(color);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);

            int cy = h / 2;
            int padding = (int) TinyContext.ratio;
            canvas.drawCircle(padding * 2 + cy, cy, cy - padding, paint);
        }
    }
}
