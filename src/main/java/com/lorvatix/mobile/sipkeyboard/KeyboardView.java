/*
 * Custom View that paints a Keyboard's keys, their backgrounds, labels and icons, and an optional
 * top line. setKeyboard stores the keyboard and requests layout, after which onMeasure sizes the
 * view to the keyboard plus padding. Repaints are requested through invalidateAllKeys or
 * invalidateKey, which record what is stale in needInvalidateAllKeys and invalidatedKeys. onDraw
 * draws straight onto hardware-accelerated canvases and otherwise into a cached offscreen bitmap
 * that it then copies, and onDrawKeyboard resets both markers after each pass. The case and
 * key-animation flags are read at draw time to pick each key's label, icon, background and color.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.lorvatix.mobile.utils.DisplayUtils;
import com.lorvatix.mobile.utils.DrawableUtils;
import com.lorvatix.mobile.utils.SipUtils;
import com.lorvatix.mobile.utils.TypefaceUtils;

import java.util.HashSet;
import java.util.Set;

class KeyboardView extends View {

    protected Keyboard keyboard;

    /**
     * This paint is shared by every key label. Typeface, color and alignment are set again for
     * each label, but the text size left by the last label carries over into the icon measurement
     * below.
     */
    private final Paint paint = new Paint();

    private final Paint paintTopLine = new Paint();

    /**
     * Fraction of the key height used for icons other than space, delete and caps lock.
     */
    private static final float HEIGHT_SCALE = 0.5f;

    /**
     * Fraction of the key height used for the space icon, whose width is six times that height.
     */
    private static final float SPACE_HEIGHT_SCALE = 0.6f;

    private static final float MAX_LABEL_RATIO = 0.9f;

    private Bitmap offScreenBuffer;

    private Canvas offScreenCanvas = new Canvas();

    private boolean needInvalidateAllKeys = false;

    /**
     * Keys waiting for a partial repaint; they are ignored while a full repaint is pending and
     * emptied after every draw pass.
     */
    private Set<Key> invalidatedKeys = new HashSet<Key>();

    private Rect clipRect = new Rect();

    private boolean upperCase = false;

    private boolean keyAnimation = false;

    public KeyboardView(Context context) {
        this(context, null);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paintTopLine.setFlags(Paint.ANTI_ALIAS_FLAG);
        paintTopLine.setStrokeWidth(DisplayUtils.dpToPx(context, 0.5f));
        paintTopLine.setStyle(Paint.Style.FILL);
        paintTopLine.setColor(0xFFD7D9E3);
    }

    public void setKeyboard(Keyboard keyboard) {
        this.keyboard = keyboard;
        invalidateAllKeys();
        requestLayout();
    }


    /**
     * Emptying the per-key set first makes the next pass repaint everything. invalidate is called
     * directly only on the UI thread; other threads go through postInvalidate.
     */
    public void invalidateAllKeys() {
        invalidatedKeys.clear();
        needInvalidateAllKeys = true;
        if (SipUtils.onUiThread()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * Nothing is recorded while a full repaint is pending, since that pass covers this key anyway.
     * The dirty rectangle is the key's bounds shifted by the padding and truncated to ints: for
     * example, x 10.7 with left padding 4 gives a left edge of 14.
     */
    public void invalidateKey(Key key) {
        if (needInvalidateAllKeys || key == null) return;
        invalidatedKeys.add(key);
        int x = (int) (key.getX() + getPaddingLeft());
        int y = (int) (key.getY() + getPaddingTop());
        if (SipUtils.onUiThread()) {
            invalidate(x, y, (int) (x + key.getWidth()), (int) (y + key.getHeight()));
        } else {
            postInvalidate(x, y, (int) (x + key.getWidth()), (int) (y + key.getHeight()));
        }
    }

    /**
     * Only a real change of case triggers a full repaint; repeated calls do nothing.
     */
    public void toUpperCase() {
        if (!upperCase) {
            upperCase = true;
            invalidateAllKeys();
        }
    }

    public void toLowerCase() {
        if (upperCase) {
            upperCase = false;
            invalidateAllKeys();
        }
    }


    public void toDefaultCase() {
        toLowerCase();
    }

    public boolean isUpperCase() {
        return upperCase;
    }

    /**
     * No repaint is requested here; the new flag takes effect on the next draw.
     */
    public void setKeyAnimation(boolean keyAnimation) {
        this.keyAnimation = keyAnimation;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a keyboard set, the measure specs are ignored and the view takes exactly the
        // keyboard's size plus its padding.
        if (keyboard == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int width = keyboard.getKeyboardWidth() + getPaddingLeft() + getPaddingRight();
            int height = keyboard.getKeyboardHeight() + getPaddingTop() + getPaddingBottom();
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        freeOffscreenBuffer();
    }

    /**
     * On the software path the bitmap is refreshed only when some key is stale or no buffer
     * exists. Any nonzero view size makes mayAllocateOffScreenBuffer return true, which forces a
     * full repaint and rebinds the buffer to the offscreen canvas before drawing. The cached
     * bitmap is then copied to the view at the origin.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (canvasIsHarewareAccelerated(canvas)) {
            onDrawKeyboard(canvas);
        } else {
            if (needInvalidateAllKeys || !invalidatedKeys.isEmpty()
                    || offScreenBuffer == null) {
                if (mayAllocateOffScreenBuffer()) {
                    needInvalidateAllKeys = true;
                    offScreenCanvas.setBitmap(offScreenBuffer);
                }
                onDrawKeyboard(offScreenCanvas);
            }
            canvas.drawBitmap(offScreenBuffer, 0, 0, null);
        }
    }

    private static boolean canvasIsHarewareAccelerated(Canvas canvas) {
        return canvas.isHardwareAccelerated();
    }


    /**
     * Scales the paint's alpha by the key alpha out of 255 and keeps the RGB. For example, paint
     * alpha 255 and key alpha 128 give 255*128/255 = 128.
     */
    private static void blendAlpha(Paint paint, int alpha) {
        int color = paint.getColor();
        paint.setARGB(paint.getAlpha() * alpha / 255,
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Returns false for a zero-sized view without touching the buffer. Otherwise it keeps the
     * bitmap if its size matches, or replaces it with a new ARGB_8888 bitmap of the view's size.
     */
    private boolean mayAllocateOffScreenBuffer() {
        int height = getHeight();
        int width = getWidth();
        if (height == 0 || width == 0) {
            return false;
        }
        if (offScreenBuffer == null || offScreenBuffer.getWidth() != width
                || offScreenBuffer.getHeight() != height) {
            freeOffscreenBuffer();
            offScreenBuffer = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
        }
        return true;
    }

    /**
     * Detaches the bitmap from the canvas (on API 14 and later) and resets the matrix before
     * recycling, so the canvas is left holding no recycled bitmap. With no buffer, only the canvas
     * is reset.
     */
    private void freeOffscreenBuffer() {
        if (Build.VERSION.SDK_INT >= 14) {
            offScreenCanvas.setBitmap(null);
        }
        offScreenCanvas.setMatrix(null);
        if (offScreenBuffer != null) {
            offScreenBuffer.recycle();
            offScreenBuffer = null;
        }
    }

    /**
     * A full pass runs when everything is stale or no single key is listed, and always on a
     * hardware canvas. Only on the software canvas is the area cleared and the view background
     * redrawn, because the bitmap would otherwise keep the old pixels.
     */
    private void onDrawKeyboard(Canvas canvas) {
        if (keyboard == null) return;
        boolean hardwareAccerated = canvasIsHarewareAccelerated(canvas);
        boolean drawAllKeys = needInvalidateAllKeys || invalidatedKeys.isEmpty();
        Drawable background = getBackground();
        if (drawAllKeys || hardwareAccerated) {
            if (!hardwareAccerated && background != null) {
                canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                background.draw(canvas);
            }
            for (Key key : keyboard.getSortedKeys()) {
                onDrawKey(canvas, key, paint);
            }
        } else {
            // Redraw only the invalidated keys, restoring the background under each one
            for (Key invalidKey : invalidatedKeys) {
                if (keyboard.hasKey(invalidKey)) {
                    if (background != null) {
                        int x = (int) (invalidKey.getX() + getPaddingLeft());
                        int y = (int) (invalidKey.getY() + getPaddingTop());
                        clipRect.set(x, y, (int) (x + invalidKey.getWidth()), (int) (y
                                + invalidKey.getHeight()));
                        canvas.save();
                        canvas.clipRect(clipRect);
                        canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
                        background.draw(canvas);
                        canvas.restore();
                    }
                    onDrawKey(canvas, invalidKey, paint);
                }
            }
        }
        // Clearing the markers last means the next software onDraw only copies the cached bitmap
        // unless something is invalidated again.
        onDrawTopLine(canvas);
        invalidatedKeys.clear();
        needInvalidateAllKeys = false;
    }

    /**
     * The line sits half a stroke below the top so the whole stroke stays inside the view.
     */
    private void onDrawTopLine(Canvas canvas) {
        if (keyboard.needTopLine()) {
            canvas.drawLine(0, paintTopLine.getStrokeWidth() / 2f, keyboard.getKeyboardWidth(),
                    paintTopLine.getStrokeWidth() / 2f, paintTopLine);
        }
    }

    /**
     * Translating to the key's padded origin lets the background and top-visual code work in
     * key-local coordinates. The translation is undone afterwards so the next key starts from the
     * view origin.
     */
    private void onDrawKey(Canvas canvas, Key key, Paint paint) {
        float x = key.getX() + getPaddingLeft();
        float y = key.getY() + getPaddingTop();
        canvas.translate(x, y);
        Drawable keyBackground = key.selectBackgroundDrawable(keyAnimation);
        if (keyBackground != null) {
            onDrawKeyBackground(canvas, key, keyBackground);
        }
        onDrawKeyTopVisual(canvas, key, paint);
        canvas.translate(-x, -y);
    }

    /**
     * A drawable with no intrinsic size fills the key. Otherwise it is scaled uniformly to fit and
     * then centred: for example, a 100x50 key with a 40x40 drawable gives scale 1.25, a 50x50
     * image, and offsets 25 and 0.
     */
    private void onDrawKeyBackground(Canvas canvas, Key key, Drawable keyBackground) {
        int width = (int) key.getWidth();
        int height = (int) key.getHeight();
        int bgWidth = keyBackground.getIntrinsicWidth();
        int bgHeight = keyBackground.getIntrinsicHeight();
        int dx;
        int dy;
        if (bgWidth == -1 && bgHeight == -1) {
            bgWidth = width;
            bgHeight = height;
            dx = (width - bgWidth) / 2;
            dy = (height - bgHeight) / 2;
        } else {
            // Scale the background to fit the key while keeping its aspect ratio
            float scale = Math.min((float) width / bgWidth, (float) height / bgHeight);
            bgWidth = (int) (bgWidth * scale);
            bgHeight = (int) (bgHeight * scale);
            dx = (width - bgWidth) / 2;
            dy = (height - bgHeight) / 2;
        }
        Rect bgBounds = keyBackground.getBounds();
        if (bgBounds.right != bgWidth || bgBounds.bottom != bgHeight) {
            keyBackground.setBounds(0, 0, bgWidth + 1, bgHeight + 1);
        }
        canvas.translate(dx, dy);
        keyBackground.draw(canvas);
        canvas.translate(-dx, -dy);
    }

    /**
     * A key can have both a label and an icon; the label is drawn first.
     */
    private void onDrawKeyTopVisual(Canvas canvas, Key key, Paint paint) {
        float keyWidth = key.getWidth();
        float keyHeight = key.getHeight();
        float centerX = keyWidth * 0.5f;
        float centerY = keyHeight * 0.5f;
        String icon = key.selectIcon(keyAnimation, upperCase);
        String label = key.selectLabel(upperCase);

        if (label != null) {
            paint.setTypeface(key.selectTypeface());
            paint.setTextSize(key.selectTextSize(getContext()));
            // The baseline sits half a reference character height below the key centre, so the
            // text appears vertically centred.
            float baseLine = centerY + TypefaceUtils.getReferenceCharHeight(paint) / 2f;
            paint.setTextAlign(Paint.Align.CENTER);
            // Labels wider than 90% of the key are shrunk. For example, key width 100 and label
            // width 120 give scale 90/120 = 0.75; narrower labels keep their size.
            float textScale = Math.min(1.0f,
                    keyWidth * MAX_LABEL_RATIO / TypefaceUtils.getStringWidth(label, paint));
            paint.setTextSize(paint.getTextSize() * textScale);
            paint.setColor(key.selectTextColor(keyAnimation));
            paint.clearShadowLayer();
            blendAlpha(paint, key.getAlpha());
            canvas.drawText(label, 0, label.length(), centerX, baseLine, paint);
            paint.clearShadowLayer();
            paint.setTextScaleX(1.0f);
        }

        if (icon != null) {
            int width;
            int height;
            // This factor measures "8" at the paint's current text size, which is whatever the
            // last label left, and it is applied only to the dp-sized delete and caps lock icons.
            float iconScale = Math.min(1.0f,
                    keyWidth * MAX_LABEL_RATIO / TypefaceUtils.getStringWidth("8", paint));
            // For example, a key 50 high gives a space icon 30 high and 180 wide. Keys that match
            // no dp case get a square half the key height.
            if (key.getCode() == Constants.CODE_SPACE) {
                height = (int) (keyHeight * SPACE_HEIGHT_SCALE);
                width = height * 6;
            } else if (key.getCode() == Constants.CODE_DELETE && keyboard.getKeyboardType() != SIPKeyboardType.NUMBER_KEYBOARD) {
                height = (int)(DisplayUtils.dpToPx(getContext(), 26) * iconScale);
                width = (int)(DisplayUtils.dpToPx(getContext(), 26) * iconScale);
            } else if (key.getCode() == Constants.CODE_CAPSLOCK) {
                height = (int)(DisplayUtils.dpToPx(getContext(), 26) * iconScale);
                width = (int)(DisplayUtils.dpToPx(getContext(), 26) * iconScale);
            } else if (key.getCode() == Constants.CODE_DELETE && keyboard.getKeyboardType() == SIPKeyboardType.NUMBER_KEYBOARD) {
                height = (int)(DisplayUtils.dpToPx(getContext(), 22) * iconScale);
                width = (int)(DisplayUtils.dpToPx(getContext(), 32) * iconScale);
            } else {
                height = (int) (keyHeight * HEIGHT_SCALE);
                width = height;
            }
            Drawable iconDrawable = DrawableUtils.getDrawablefromBase64Data(icon, width, height);
            int dx = (int) (centerX - width / 2);
            int dy = (int) (centerY - height / 2);
            drawIcon(canvas, iconDrawable, dx, dy, width, height);
        }
    }

    private void drawIcon(Canvas canvas, Drawable icon, int x, int y, int width, int height) {
        canvas.translate(x, y);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        canvas.translate(-x, -y);
    }
}
