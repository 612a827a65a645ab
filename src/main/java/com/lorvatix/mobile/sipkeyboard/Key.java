/*
 * Holds one key's geometry, label, icons, colors, code and pressed flag, and picks what to draw
 * for it. The background, icon and text color follow the pressed flag, which onPressed sets and
 * onReleased clears, and they mostly do so only when the caller asks for animation. The label and
 * the caps-lock icon also depend on the caller's upper-case state. swap lets two keys trade code
 * and label while each keeps its place.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.lorvatix.mobile.utils.DisplayUtils;
import com.lorvatix.mobile.utils.Swapable;

class Key implements Swapable<Key> {
    private final Rect rect;
    /**
     * These store the drawing position and size after each side is inset by half the gap, while
     * rect keeps the whole cell.
     */
    private final float x;
    private final float y;
    private final float width;
    private final float height;
    private final int horizontalGap;
    private final int verticalGap;
    private String label;

    private String normalIconData;
    private final String pressIconData;

    private final int keyTextSize;
    private final int keyTextColor;
    private final int keyTextColorPressed;

    private int code;
    private final Drawable[] backgrounds;

    private static final int STATE_IDLE = 0;
    private static final int STATE_PRESSED = 1;
    private boolean pressed = false;

    /**
     * The gap halves use integer division. With x 10, width 100 and gap 5, x becomes 12 and width
     * 95, so an odd gap leaves one more pixel on the right than on the left.
     */
    Key(float x, float y, float width, float height,
        int horizontalGap, int verticalGap, String label, String normalIcon, String pressIcon, int keyTextSize, int keyTextColor, int keyTextColorPressed, int code, Drawable[] backgrounds) {
        this.x = x + horizontalGap / 2;
        this.y = y + verticalGap / 2;
        this.width = width - horizontalGap;
        this.height = height - verticalGap;

        this.horizontalGap = horizontalGap;
        this.verticalGap = verticalGap;

        this.label = label;
        this.normalIconData = normalIcon;
        this.pressIconData = pressIcon;

        this.keyTextSize = keyTextSize;
        this.keyTextColor = keyTextColor;
        this.keyTextColorPressed = keyTextColorPressed;

        this.code = code;
        this.backgrounds = backgrounds;

        // The rect is built from the arguments before the inset and is one pixel wider. With x 10
        // and width 100 it gives left 10 and right 111.
        rect = new Rect((int) x, (int) y, (int) (x + width + 1), (int) (y + height));
    }

    float getX() {
        return x;
    }

    float getY() {
        return y;
    }

    /**
     * Index 1 is read only when animation is on and the key is pressed, so backgrounds needs two
     * entries in that case; every other case uses index 0.
     */
    Drawable selectBackgroundDrawable(boolean keyWithAnimation) {
        return backgrounds[keyWithAnimation ? pressed ? STATE_PRESSED : STATE_IDLE : STATE_IDLE];
    }

    String selectIcon(boolean keyWithAnimation, boolean upCase) {
        // For caps lock the icon shows the upper-case state even without animation. In upper case
        // it is the press icon unless the key is held, and pressing the key flips the choice.
        if (getCode() == Constants.CODE_CAPSLOCK) {
            if (upCase) {
                return isPressed() ? getNormalIcon() : getPressIcon();
            } else {
                return isPressed() ? getPressIcon() : getNormalIcon();
            }

        } else {
            return (isPressed() && keyWithAnimation) ? getPressIcon() : getNormalIcon();
        }
    }

    String selectLabel(boolean upCase) {
        if (getLabel() == null) {
            return null;
        }

        // The enter label is returned as written. Other labels follow upCase, using the default
        // locale's case rules.
        if (getCode() == Constants.CODE_ENTER) {
            return getLabel();
        }

        return upCase ? getLabel().toUpperCase() : getLabel().toLowerCase();
    }

    float getWidth() {
        return width;
    }

    float getHeight() {
        return height;
    }

    String getLabel() {
        return label;
    }

    void setNormalIcon(String imageDataFromBase64) {
        normalIconData = imageDataFromBase64;
    }

    String getNormalIcon() {
        return normalIconData;
    }

    String getPressIcon() {
        return pressIconData;
    }

    Typeface selectTypeface() {
        return Typeface.DEFAULT;
    }

    int selectTextSize(Context context) {
        return DisplayUtils.spToPx(context, keyTextSize);
    }

    int selectTextColor(boolean keyWithAnimation) {
        return keyWithAnimation ? isPressed() ? keyTextColorPressed : keyTextColor : keyTextColor;
    }

    int getAlpha() {
        return Constants.Color.ALPHA_OPAQUE;
    }

    int getCode() {
        return code;
    }

    void setLabel(String label) {
        this.label = label;
    }

    void onPressed() {
        pressed = true;
    }

    boolean isPressed() {
        return pressed;
    }

    void onReleased() {
        pressed = false;
    }

    Rect getRect() {
        return rect;
    }

    int getHorizontalGap() {
        return horizontalGap;
    }

    int getVerticalGap() {
        return verticalGap;
    }

    @Override
    public String toString() {
        return "[Code: " + code + " label: " + label + "]";
    }

    /**
     * Only code and label move. Geometry, icons, colors, backgrounds and the pressed flag stay
     * with each key.
     */
    @Override
    public void swap(Key otherKey) {
        int tempCode = this.code;
        this.code = otherKey.code;
        otherKey.code = tempCode;

        String tempLabel = this.label;
        this.label = otherKey.label;
        otherKey.label = tempLabel;
    }
}
