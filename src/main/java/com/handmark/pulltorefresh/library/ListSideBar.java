/*
 * Draws a vertical strip of index letters and reports which letter the finger is over. The letters
 * are laid out as a column of square cells, each as tall as the view is wide, centred vertically.
 * onDraw computes the column's top and bottom and stores them in fields, and dispatchTouchEvent
 * reads those fields to map a touch to a cell, so a touch only resolves after at least one draw.
 * Colours, font size and width come from an optional style map, falling back to built-in defaults.
 * The chosen index is shared by drawing and touch handling: the chosen cell is drawn inverted, and
 * lifting the finger clears it.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.valbetor.tiny.css.render.CssLength;

import java.util.HashMap;

public class ListSideBar extends View {
    private OnLetterChangedListener listener;
    /**
     * Sizes captured from the first measure pass only; the width is the base for percentage widths
     * in onDraw.
     */
    private int measuredWidth = -1;
    private int measuredHeight = -1;
    private String[] barChars = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
        "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
    /**
     * Index of the highlighted letter, or -1 when none is highlighted.
     */
    private int choose = -1;
    private Rect bounds = new Rect();
    private final Paint paint = new Paint();
    private TextView mTextDialog;
    private HashMap<String, Object> styleMap;
    /**
     * Vertical extent of the letter column, set in onDraw and read by dispatchTouchEvent.
     */
    private float top;
    private float bottom;

    
    /**
     * 设置SideBar显示的字母
     * 
     * @param barChar
     */
    public void setBarChars(String[] barChar) {
        // postInvalidate lets this be called from a non-UI thread; the next draw recentres the
        // column for the new letter count.
        this.barChars = barChar;
        postInvalidate();
    }
    
    /**
     * Highlights the letter at this index; any index outside the array just leaves every cell
     * unhighlighted.
     */
    public void setChoose(int str) {
    	choose = str;
    	invalidate();
    }
    
    public void setTextView(TextView mTextDialog) {
        this.mTextDialog = mTextDialog;
    }
    
    public ListSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ListSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListSideBar(Context context) {
        super(context);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the first pass is kept, so later layout changes, including the width onDraw sets,
        // do not alter the percentage base.
        if (measuredWidth == -1 && measuredHeight == -1) {
            measuredWidth = getMeasuredWidth();
            measuredHeight = getMeasuredHeight();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CssLength width = (CssLength)getStyle("width", null);
        int textColor = (Integer)getStyle("color", Color.parseColor("#007aff"));
        int background = (Integer)getStyle("background-color", Color.parseColor("#FFFFFF"));
        Float textSize = (Float)getStyle("font-size", 20f);
        // unit 1: absolute width, unit 2: percentage of the measured width
        if(width != null && width.unit == 1) {
            // The width is written into the layout params on every draw, so it takes effect on the
            // next layout pass rather than the current one.
            this.getLayoutParams().width = (int)width.value;
        } else if(width != null && width.unit == 2) {
            if(width.value == 100){
                this.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // For example, 50% with a first measured width of 400 gives 200.
                this.getLayoutParams().width = (int)(width.value * measuredWidth / 100.0);
            }
        } else {
            this.getLayoutParams().width = 60;
        }
        this.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        // Each cell is square: its height equals the current view width.
        int h = getWidth(); // 获取对应高度
        int paddingHeight = h * barChars.length;
        // Centres the column: with width 60, 27 letters (1620 px) and height 1800, top is 90 and
        // bottom is 1710.
        top = (getHeight() - paddingHeight)/2f;
        bottom = (getHeight() + paddingHeight)/2f;
        this.setBackgroundColor(background);
        for (int i = 0; i < barChars.length; i++) {
            // The paint is reset at the end of each iteration, so typeface, anti-aliasing and size
            // must be set again every time.
            paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置字体
            paint.setAntiAlias(true);
            paint.setTextSize(textSize); // 设置字体大小
            paint.getTextBounds(barChars[i], 0, barChars[i].length(), bounds);
            float x = getWidth()/2f - bounds.width()/2f;  // 计算初始点x的值
            float oy = top + (i * h) + h/2f;              // 初始点y的坐标
            // Moving the baseline down by half the text height places the glyph roughly at the
            // cell's vertical centre.
            float y = oy + bounds.height()/2f;
            // The chosen cell gets a filled circle in the text colour with its letter in the
            // background colour; other cells draw the circle in the background colour, so only the
            // letter shows.
            paint.setColor(i == choose ? textColor : background); // 设置中心颜色
            canvas.drawCircle(getWidth()/2f, top + (i * h) + h/2f, getWidth()/2f, paint);
            paint.setColor(i == choose ? background : textColor);
            canvas.drawText(barChars[i], x, y, paint);
            paint.reset(); // 重置画笔
        }

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();// 点击y坐标
        final int oldChoose = choose;
        final OnLetterChangedListener listener = this.listener;// 监听者
        // Maps y to a cell index; with top 90 and width 60, y = 200 gives (200 - 90) / 60 = 1, the
        // second letter. Touches outside the column give -1.
        final int c = (y > top && y < bottom) ? (int)((y - top) / getWidth()) : -1;
        switch (action) {
        case MotionEvent.ACTION_UP:
            // Lifting the finger clears the highlight and hides the popup letter, but the listener
            // is not told.
            choose = -1;
            invalidate();
            if (mTextDialog != null) {
                mTextDialog.setVisibility(View.INVISIBLE);
            }
            break;
            
        default:
            // Down, move and every other action notify only when the cell changes and lies within
            // the array; a touch outside the column keeps the previous highlight.
            if (oldChoose != c) {
                if (c >= 0 && c < barChars.length) {
                    if (listener != null) {
                        listener.onTouchingLetterChanged(barChars[c]);
                    }
                    if (mTextDialog != null) {
                        mTextDialog.setText(barChars[c]);
                        mTextDialog.setVisibility(View.VISIBLE);
                    }

                    choose = c;
                    invalidate();
                }
            }

            break;
        }
        return true;
    }

    /**
     * 向外公开的方法
     * 
     * @param onTouchingLetterChangedListener
     */
    public void setOnTouchingLetterChangedListener(
            OnLetterChangedListener onTouchingLetterChangedListener) {
        this.listener = onTouchingLetterChangedListener;
    }
    
    public void setStyleMap(HashMap<String, Object> mapCSS) {
        this.styleMap = mapCSS;
    }

    /**
     * Returns the mapped value whenever the key is present, even a null one; the default applies
     * only when there is no map or no such key.
     */
    private Object getStyle(String attr, Object def) {
        if (styleMap != null && styleMap.containsKey(attr)) {
            return styleMap.get(attr);
        }
        return def;
    }

    public interface OnLetterChangedListener {
        public void onTouchingLetterChanged(String s);
    }

}
