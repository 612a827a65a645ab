/*
 * Draws a row of boxes over a SipEditText and shows one entered character, or a mask character,
 * centred in each box. Style setters store a value and invalidate; setGridNumber also reruns init,
 * which sizes the per-box rect array and limits input to the box count. onDraw takes the measured
 * size and computes the box width while the text is empty. It then draws the outer border and the
 * dividers, a pass that also fills textRectFs, before drawing characters into those rects.
 * Overridden input hooks append or remove one character and forward events to the optional
 * delegator.
 */
package com.lorvatix.mobile.sipedit.grid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcelable;
import android.text.Editable;
import android.util.AttributeSet;

import com.lorvatix.mobile.sipedit.SipEditText;
import com.lorvatix.mobile.utils.DisplayUtils;

public class GridSipEditText extends SipEditText {

    private static final String TAG = GridSipEditText.class.getSimpleName();
    /**
     * Box counts outside MIN_GRID_NUMBER..MAX_GRID_NUMBER are replaced with DEFAULT_NUMBER in both
     * setGridNumber and initNodeSize.
     */
    private static final int MIN_GRID_NUMBER = 5;
    private static final int MAX_GRID_NUMBER = 10;
    /**
     * 格子数量
     */
    private int girdNumber = DEFAULT_NUMBER;

    private static final int DEFAULT_NUMBER = 6;
    /**
     * 字体大小
     */
    private int textSize = 30;
    /**
     * 格子颜色
     */
    private int gridColor = Color.BLACK;

    /**
     * 字体颜色
     */
    private int nodeColor = Color.BLACK;

    /**
     * 边框大小
     */
    private int gridRimWidth = 3;

    /**
     * 矩形边框圆角半径X，Y
     */
    private int radiusX = 0;
    private int radiusY = 0;

    /**
     * View宽
     */
    private int viewWidth;

    /**
     * View高
     */
    private int viewHeight;
    /**
     * 外层边框矩形
     */
    private RectF circleRectF;
    /**
     * 格子宽度
     */
    private int gridWidth;
    /**
     * 格子高度
     */
    private int gridHeight;
    /**
     * 画笔
     */
    private Paint paint;
    /**
     * 键盘及输入事件回调
     */
    private GridSipEditTextDelegator gridSipEditTextDelegator;

    private static final String ENCRYPT_SHOWED_CHARACTER = "•";

    private String encryptShowedCharacter = ENCRYPT_SHOWED_CHARACTER;

    /**
     * One rect per box, rebuilt by onDrawGridColumn on each draw and read by onDrawCurrentText, so
     * columns must be drawn before text.
     */
    private Rect[] textRectFs;

    public GridSipEditText(Context context) {
        super(context);
        init();
    }

    public GridSipEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setGridSipEditTextDelegator(
            GridSipEditTextDelegator gridSipEditTextDelegator) {
        this.gridSipEditTextDelegator = gridSipEditTextDelegator;
    }

    /**
     * 设置加密显示字符
     *
     * @param encryptShowedCharacter
     */
    public void setEncryptShowedCharacter(String encryptShowedCharacter) {
        this.encryptShowedCharacter = encryptShowedCharacter;
        invalidate();
    }

    /**
     * 设置矩形边框的圆角半径X，Y
     */
    public void setRoundCornerXY(int radiusX, int radiusY) {
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        invalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public void setGridColor(int gridColor) {
        this.gridColor = gridColor;
        invalidate();
    }

    public void setNodeColor(int nodeColor) {
        this.nodeColor = nodeColor;
        invalidate();
    }

    /**
     * @param storkeWidth
     * @deprecated Use {@link #setGridRimWidth}
     */
    @Deprecated
    public void setStorkeWidth(int storkeWidth) {
        setGridRimWidth(storkeWidth);
    }

    public void setGridRimWidth(int gridRimWidth) {
        this.gridRimWidth = gridRimWidth;
        invalidate();
    }

    /**
     * @param cirdNumber
     * @deprecated Use {@link #setGridNumber}
     */
    @Deprecated
    public void setCirdNumber(int cirdNumber) {
        setGridNumber(cirdNumber);
    }

    public void setGridNumber(int girdNumber) {

        if (girdNumber < MIN_GRID_NUMBER || girdNumber > MAX_GRID_NUMBER)
            girdNumber = DEFAULT_NUMBER;
        this.girdNumber = girdNumber;
        // A count outside MIN_GRID_NUMBER..MAX_GRID_NUMBER is replaced by DEFAULT_NUMBER here,
        // before init sizes the boxes and the maximum length.
        init();
    }

    public boolean isShow() {
        return isKeyBoardShowing();
    }

    public static int getMinGridNumber() {
        return MIN_GRID_NUMBER;
    }

    public static int getMaxGridNumber() {
        return MAX_GRID_NUMBER;
    }

    /**
     * 初始化画笔和RectF,设置格子个数
     */
    private void init() {
        setBackgroundDrawable(null);
        paint = new Paint();
        circleRectF = new RectF();
        // The new array holds no rects until the next onDrawGridColumn pass fills it.
        textRectFs = new Rect[girdNumber];
        // Limits the parent's password length to the box count and hides the last typed character.
        super.setPasswordMaxLength(girdNumber);
        super.setLastCharacterShown(false);
    }

    private void initNodeSize() {
        if (girdNumber < MIN_GRID_NUMBER || girdNumber > MAX_GRID_NUMBER)
            girdNumber = DEFAULT_NUMBER;
        // Example: width 603, rim 3 and 6 boxes give (603-3)/6 = 100 pixels per box; integer
        // division drops any remainder.
        gridWidth = (viewWidth - gridRimWidth) / girdNumber;
        gridHeight = viewHeight;
    }

    @Override
    public void clear() {

        // Skips the parent reset and the redraw when nothing has been entered.
        if (getInputLength() != 0) {
            super.clear();
            invalidate();
        }
    }


    private boolean mayAllocateOffScreenBuffer() {
        // Nothing is drawn until the view has a nonzero measured width and height.
        if (viewWidth != 0 && viewHeight != 0) {
            // Box size is recomputed only while the text is empty, so a resize during input keeps
            // the old width.
            if (getText().length() <= 0) {
                initNodeSize();
                clear();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //获得控件宽度或者高度
        viewWidth = getMeasuredWidth();
        //计算视图的高度尺寸
        viewHeight = getMeasuredHeight();
        if (mayAllocateOffScreenBuffer()) {
            // Order matters: the column pass builds the rects that the text pass reads.
            onDrawGridSip(canvas);
            onDrawText(canvas);
        }
    }


    /**
     * 绘制方框加竖线
     *
     * @param canvas
     */
    private void onDrawGridSip(Canvas canvas) {
        // Until initNodeSize has run, the box dimensions are zero and nothing is drawn.
        if (gridWidth == 0 || gridHeight == 0) {
            return;
        }
        //设置画笔的颜色
        paint.setColor(gridColor);
        //接合处为圆弧
        paint.setStrokeJoin(Paint.Join.ROUND);
        //一个半圆的帽
        paint.setStrokeCap(Paint.Cap.ROUND);
        //设置粗细
        paint.setStrokeWidth(gridRimWidth);
        //抗锯齿和渲染
        paint.setAntiAlias(true);
        //再次设置颜色
        paint.setColor(gridColor);

        onDrawOutsideBorder(canvas);
        onDrawGridColumn(canvas);
    }

    /**
     * 绘制内容文字
     *
     * @param canvas
     */
    private void onDrawText(Canvas canvas) {
        //设置文字大小
        paint.setTextSize(DisplayUtils.dpToPx(getContext(), textSize));
        //设置对齐方式为居中对齐
        paint.setTextAlign(Paint.Align.CENTER);
        //设置颜色
        paint.setColor(nodeColor);
        //设置为填充
        paint.setStyle(Paint.Style.FILL);
        // Text is drawn only when something has been entered and the input length does not exceed
        // the box count.
        if (getInputLength() <= girdNumber && getText().length() > 0) {
            onDrawCurrentText(canvas);
        }
    }

    /**
     * 绘制圆角方框
     *
     * @param canvas
     */
    private void onDrawOutsideBorder(Canvas canvas) {
        //设置paint样式为空心
        paint.setStyle(Paint.Style.STROKE);
        //外层边框向右移动
        circleRectF.left = gridRimWidth;
        //外层边框向下移动
        circleRectF.top = gridRimWidth;
        //设置右边框宽度
        circleRectF.right = viewWidth - gridRimWidth;
        //设置下边框高度
        circleRectF.bottom = viewHeight - gridRimWidth;

        //矩形四个圆角半径X，Y
        canvas.drawRoundRect(circleRectF, radiusX, radiusY, paint);

    }

    private void onDrawCurrentText(Canvas canvas) {
        String value = getText().toString();
        for (int i = 0; i < value.length(); i++) {
            Rect rect = textRectFs[i];
            String currentText = String.valueOf(value.charAt(i));
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Moving from the rect's centre by half of top plus bottom centres the glyph
            // vertically; with top -30 and bottom 8 the baseline is centerY+11.
            int baseLineY = (int) (rect.centerY() - fontMetrics.top / 2 - fontMetrics.bottom / 2);
            canvas.drawText(currentText, rect.centerX(), baseLineY, paint);
        }
    }

    private void onDrawGridColumn(Canvas canvas) {
        for (int i = 0; i < girdNumber; i++) {
            // Left edge of box i: with rim 3 and width 100, box 2 starts at 203.
            int currentOffset = gridRimWidth + gridWidth * i;
            //如果是第一条不用绘制
            if (i != 0) {
                // The first box's left edge is the outer border, so only later boxes need a
                // divider.
                canvas.drawLine(currentOffset, gridRimWidth, currentOffset, viewHeight - gridRimWidth, paint);
            }
            // The text rect is inset by half the rim width on each side so that characters stay
            // clear of the dividers.
            textRectFs[i] = new Rect((int) (currentOffset + 0.5f * gridRimWidth), gridRimWidth, (int) (currentOffset + gridWidth - 0.5f * gridRimWidth), viewHeight - gridRimWidth);
        }
    }

    @Override
    public void onInsertCharacters(String character) {
        Editable editable = getText();
        int currentLength = editable.length();
        // Input is ignored once every box is filled.
        if (currentLength < girdNumber) {
            if (isEncryptState()) {
                // In the encrypted state the text stores the mask character, not the typed one.
                setText(String.format("%s%s", editable.toString(), encryptShowedCharacter));
            } else {
                setText(String.format("%s%s", editable.toString(), character));
            }
            // Completion fires when this insertion fills the last box, and before the INPUT
            // size-change event.
            if (currentLength + 1 == girdNumber && gridSipEditTextDelegator != null) {
                gridSipEditTextDelegator.onInputComplete(this);
            }
            if (gridSipEditTextDelegator != null) {
                gridSipEditTextDelegator.onTextSizeChange(GridSipEditStateType.INPUT);
            }
        }
    }

    @Override
    public void onLastCharacterDeleted() {
        Editable editable = getText();
        int currentLength = editable.length();
        // Deleting from empty text does nothing and sends no event.
        if (currentLength > 0) {
            setText(editable.toString().substring(0, editable.length() - 1));
            if (gridSipEditTextDelegator != null) {
                gridSipEditTextDelegator.onTextSizeChange(GridSipEditStateType.DELETE);
            }
        }
    }

    @Override
    public void afterClickDown() {
        if (gridSipEditTextDelegator != null) {
            gridSipEditTextDelegator.afterClickDown(this);
        }
    }

    @Override
    public void onKeyboardShown() {
        if (gridSipEditTextDelegator != null) {
            // keyboardHeight is an inherited field, passed through unchanged.
            gridSipEditTextDelegator.beforeKeyboardShow(this, keyboardHeight);
        }
    }

    @Override
    public void onKeyboardDismiss() {
        if (gridSipEditTextDelegator != null) {
            gridSipEditTextDelegator.afterKeyboardHidden(this, keyboardHeight);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // Recomputes the box size from the last drawn dimensions, then clears any restored input.
        initNodeSize();
        clear();
    }
}
