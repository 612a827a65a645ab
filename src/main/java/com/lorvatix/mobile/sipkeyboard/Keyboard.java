/*
 * Holds one keyboard layout, with its type, pixel size and Key list, and finds keys in that list
 * by touch point or key code. The list is kept as given and passed to the CollectionUtils shuffle
 * helpers, so reordering by shuffleKeys or refreshDisorder sets the order that later lookups walk.
 * A hash set built once in the constructor answers hasKey regardless of that order. The text and
 * icon setters find the enter, space or back key by code and change it, doing nothing if that key
 * is absent.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.support.annotation.Nullable;

import com.lorvatix.mobile.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 键盘布局
 */
class Keyboard {

    /**
     * 随机键盘白名单key
     */
    private static final Set<Integer> KEYCODE_WHITELIST = new HashSet<>(Arrays.asList(
            Constants.CODE_DELETE,
            Constants.CODE_ENTER,
            Constants.CODE_SPACE,
            Constants.CODE_CAPSLOCK,
            Constants.CODE_SWITCH_ALPHA_SYMBOL,
            Constants.CODE_BACK
    ));

    /**
     * Placeholder with a null type, zero size and an immutable empty list, so both getKey lookups
     * on it return null.
     */
    static final Keyboard EMPTY_KEYBOARD = new Keyboard(null, 0, 0, Collections.<Key>emptyList());

    /**
     * Lets the shuffle helpers match a Key against a KEYCODE_WHITELIST entry by comparing the
     * key's code with the Integer.
     */
    private static final CollectionUtils.Equalor<Key, Integer> KEY_EQUALOR = new CollectionUtils.Equalor<Key, Integer>() {
        @Override
        public boolean isEqual(Key key, Integer integer) {
            return key.getCode() == integer;
        }
    };

    private final SIPKeyboardType keyboardType;
    private final int keyboardWidth;
    private final int keyboardHeight;
    private final List<Key> sortedKeys;

    /**
     * Unordered, so shuffling the list never changes what hasKey reports; membership relies on Key
     * equality and hashing.
     */
    private final Set<Key> keyCache = new HashSet<>();

    /**
     * Null until shuffleKeys receives a non-null type, which refreshDisorder then reapplies, so
     * shuffleKeys with a real type must have run first.
     */
    private DisorderType disorderType;

    Keyboard(
            SIPKeyboardType keyboardType,
            int keyboardWidth,
            int keyboardHeight,
            List<Key> keys
    ) {
        this.keyboardWidth = keyboardWidth;
        this.keyboardHeight = keyboardHeight;
        this.sortedKeys = keys;
        this.keyboardType = keyboardType;
        this.keyCache.addAll(sortedKeys);
    }

    SIPKeyboardType getKeyboardType() {
        return keyboardType;
    }

    int getKeyboardWidth() {
        return keyboardWidth;
    }

    int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * 数字键盘不需要顶部的划屏栏，字母键盘需要
     *
     * @return 是否需要划屏栏
     */
    boolean needTopLine() {
        return keyboardType != SIPKeyboardType.NUMBER_KEYBOARD;
    }

    /**
     * 强制刷新随机键盘
     */
    void refreshDisorder() {
        disorderKey(disorderType);
    }

    /**
     * 获取这些{@link Key}
     *
     * @return {@link #sortedKeys}
     */
    List<Key> getSortedKeys() {
        return sortedKeys;
    }

    boolean hasKey(Key key) {
        return keyCache.contains(key);
    }

    /**
     * 查找当前位置的{@link Key}
     *
     * @param eventX x坐标
     * @param eventY y坐标
     * @return null - 未找到
     */
    @Nullable
    Key getKey(int eventX, int eventY) {
        // The first key in current list order whose rect holds the point wins, so overlapping
        // rects are settled by list order; a point outside every rect gives null.
        for (Key key : getSortedKeys()) {
            if (key.getRect().contains(eventX, eventY)) {
                return key;
            }
        }
        return null;
    }

    /**
     * 根据keyCode查找指定的{@link Key}
     *
     * @param keyCode 按键码
     * @return null - 未找到
     */
    @Nullable
    Key getKey(int keyCode) {
        for (Key key : getSortedKeys()) {
            if (key.getCode() == keyCode) {
                return key;
            }
        }
        return null;
    }

    /**
     * 将键盘按照指定的随机策略乱序
     *
     * @param disorderType 策略
     */
    void shuffleKeys(DisorderType disorderType) {
        // A null type is ignored, and the previously stored type is kept for refreshDisorder.
        if (disorderType != null) {
            this.disorderType = disorderType;
            disorderKey(disorderType);
        }
    }

    private void disorderKey(DisorderType disorderType) {
        // Only ALL and ONLY_DIGITAL reorder keys; other values, and ONLY_DIGITAL on types besides
        // QWERT_KEYBOARD and NUMBER_KEYBOARD, leave the list as it is.
        switch (disorderType) {
            case ALL:
                //全部随机
                if (keyboardType == SIPKeyboardType.QWERT_KEYBOARD) {
                    CollectionUtils.shuffleWithNumberAndLetter(sortedKeys, KEYCODE_WHITELIST, KEY_EQUALOR, 10);
                } else {
                    CollectionUtils.shuffleWithWhiteList(sortedKeys, KEYCODE_WHITELIST, KEY_EQUALOR);
                }
                break;
            case ONLY_DIGITAL:
                //固定字母位置，随机数字位置
                if (keyboardType == SIPKeyboardType.QWERT_KEYBOARD) {
                    CollectionUtils.shuffleWithIndex(sortedKeys, 10);
                } else if (keyboardType == SIPKeyboardType.NUMBER_KEYBOARD) {
                    // On the number pad ONLY_DIGITAL makes the same call as ALL.
                    CollectionUtils.shuffleWithWhiteList(sortedKeys, KEYCODE_WHITELIST, KEY_EQUALOR);
                }
                break;
            default:
                break;
        }
    }

    void setFinishKeyText(String text) {
        Key finish = getKey(Constants.CODE_ENTER);
        if (null != finish) {
            finish.setLabel(text);
        }
    }

    void setSpaceKeyIcon(String iconBase64) {
        // Number keyboards, a null text and an empty text all leave the space key unchanged.
        if (keyboardType != SIPKeyboardType.NUMBER_KEYBOARD) {
            if (iconBase64 != null && !iconBase64.equals("")) {
                Key key = getKey(Constants.CODE_SPACE);
                if (key != null) {
                    key.setNormalIcon(iconBase64);
                }
            }
        }
    }

    void setBackKeyText(String text) {
        Key key = getKey(Constants.CODE_BACK);
        if (null != key) {
            key.setLabel(text);
        }
    }
}
