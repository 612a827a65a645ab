/*
 * Draws the 27 entries of LETTERS in equal rows down the view and turns the finger's height into a
 * row index. choose holds the touched row. The listener hears a letter only when that row changes,
 * and lifting or cancelling the touch clears the highlight. Colours and size come from the string
 * styleMap, with defaults where a key is absent.
 */
package com.valbetor.tedatalistwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

/**
 * Letter column A-Z and # on the right of the DatalistWidget. Touching or dragging over it reports
 * the letter under the finger. Style keys: sideBarFontColor, sideBarFontSize (sp),
 * sideBarSelectedColor.
 */
public class SideBar extends View {
    /**
     * The array order is the row order from top to bottom, used both for drawing and for touch
     * lookup.
     */
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener listener;
    private HashMap<String, String> styleMap = new HashMap<String, String>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The highlighted row, or -1 when no finger is down.
     */
    private int choose = -1;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyleMap(HashMap<String, String> styleMap) {
        this.styleMap = styleMap;
        invalidate();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a value it cannot parse.
     */
    private int color(String key, int def) {
        return styleMap.containsKey(key) ? Color.parseColor(styleMap.get(key)) : def;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a view 540 px high gives rows of 20 px each.
        float rowHeight = getHeight() / (float) LETTERS.length;
        float size = styleMap.containsKey("sideBarFontSize") ? Float.parseFloat(styleMap.get("sideBarFontSize")) : 12f;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? color("sideBarSelectedColor", Color.parseColor("#007aff"))
                    : color("sideBarFontColor", Color.DKGRAY));
            // Subtracting half of ascent plus descent (ascent is negative) puts the text's middle
            // on the row's middle.
            canvas.drawText(LETTERS[i], getWidth() / 2f, rowHeight * i + rowHeight / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Example: y = 250 in a 540 px view gives 250 / 540 × 27 = 12.5, which truncates to 12,
        // "M". A y less than one row above the top also truncates to 0.
        int c = (int) (event.getY() / getHeight() * LETTERS.length);
        // Lifting or cancelling only clears the highlight; the listener is not told.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            choose = -1;
        } else if (c != choose && c >= 0 && c < LETTERS.length) {
            choose = c;
            if (listener != null) listener.onTouchingLetterChanged(LETTERS[c]);
        }
        invalidate();
        // Claims every event, so the move events of a drag keep arriving here.
        return true;
    }
}
