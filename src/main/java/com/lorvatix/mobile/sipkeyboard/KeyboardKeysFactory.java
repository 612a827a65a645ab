/*
 * Builds the Key objects for one keyboard by reading, index by index, the parallel arrays of a
 * KeyboardLayout and adding per-code styling from a KeyboardDrawables set. provideSortedKeys is
 * the entry point, and it calls one private helper per Key constructor argument, each given the
 * same index. Position, size and gaps are copied straight from the layout. Backgrounds, icons,
 * text size and text colors are picked by switching on the key code, with a separate branch when
 * the layout's type is NUMBER_KEYBOARD.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

class KeyboardKeysFactory {
    private final KeyboardLayout keyboardLayout;
    private final KeyboardDrawables keyboardDrawables;


    KeyboardKeysFactory(KeyboardLayout keyboardLayout, KeyboardDrawables keyboardDrawables) {
        this.keyboardLayout = keyboardLayout;
        this.keyboardDrawables = keyboardDrawables;
    }

    /**
     * Keys come out in the order of keyCodes, so that array's length sets the key count and every
     * other layout array must be at least as long; an empty keyCodes gives an empty list. Each
     * call builds a new list of new Key objects.
     */
    List<Key> provideSortedKeys() {
        List<Key> keys = new ArrayList<>();
        for (int i = 0; i < keyboardLayout.keyCodes.length; i++) {
            Key key = new Key(keyX(i), keyY(i), keyWidth(i), keyHeight(i),
                    horizontalGap(i), verticalGap(i), keyLabel(i),
                    keyNormalIcon(i), keyPressIcon(i), keyTextSize(i), keyTextColor(i), keyTextColorPressed(i), keyCode(i), keyBackgrounds(i));
            keys.add(key);
        }
        return keys;
    }

    /**
     * Number keyboards use one background set for delete and enter and another for every other
     * key. The other keyboards split into five groups: for example, CODE_SPACE gets
     * spaceBackgrounds, and any code not listed falls to normalBackgrounds.
     */
    private Drawable[] keyBackgrounds(int keysIndex) {
        if (keyboardLayout.keyboardType == SIPKeyboardType.NUMBER_KEYBOARD) {
            switch (keyCode(keysIndex)) {
                case Constants.CODE_DELETE:
                case Constants.CODE_ENTER:
                    return keyboardDrawables.numberFunctionBackgrounds;
                default:
                    return keyboardDrawables.numberNormalBackgrounds;
            }
        }
        switch (keyCode(keysIndex)) {
            case Constants.CODE_DELETE:
            case Constants.CODE_CAPSLOCK:
                return keyboardDrawables.functionBackgrounds;
            case Constants.CODE_BACK:
            case Constants.CODE_SWITCH_ALPHA_SYMBOL:
                return keyboardDrawables.functionWiderBackgrounds;
            case Constants.CODE_ENTER:
                return keyboardDrawables.functionEnterBackgrounds;
            case Constants.CODE_SPACE:
                return keyboardDrawables.spaceBackgrounds;
            default:
                return keyboardDrawables.normalBackgrounds;
        }
    }


    private int keyCode(int keysIndex) {
        return keyboardLayout.keyCodes[keysIndex];
    }

    private float keyX(int keysIndex) {
        return keyboardLayout.keyXCoordinates[keysIndex];
    }

    private float keyY(int keysIndex) {
        return keyboardLayout.keyYCoordinates[keysIndex];
    }

    private float keyWidth(int keysIndex) {
        return keyboardLayout.keyWidths[keysIndex];
    }

    private float keyHeight(int keysIndex) {
        return keyboardLayout.keyHeights[keysIndex];
    }

    private int horizontalGap(int keysIndex) {
        return keyboardLayout.horizontalGaps[keysIndex];
    }

    private int verticalGap(int keysIndex) {
        return keyboardLayout.verticalGaps[keysIndex];
    }

    /**
     * Every key, including icon keys, gets as its label whatever Constants.printableCode returns
     * for its code.
     */
    private String keyLabel(int keysIndex) {
        return Constants.printableCode(keyCode(keysIndex));
    }

    /**
     * Element 0 of each icon pair is the normal-state icon, and keyPressIcon reads element 1 of
     * the same pair. Codes without an icon, such as every number-keyboard key except delete,
     * return null.
     */
    private String keyNormalIcon(int keysIndex) {
        if (keyboardLayout.keyboardType == SIPKeyboardType.NUMBER_KEYBOARD) {
            switch (keyboardLayout.keyCodes[keysIndex]) {
                case Constants.CODE_DELETE:
                    return keyboardDrawables.numberDeleteIcons[0];
            }
        } else {
            switch (keyboardLayout.keyCodes[keysIndex]) {
                case Constants.CODE_CAPSLOCK:
                    return keyboardDrawables.switchIcons[0];
                case Constants.CODE_DELETE:
                    return keyboardDrawables.deleteIcons[0];
                case Constants.CODE_SPACE:
                    return keyboardDrawables.spaceIcon;
            }
        }
        return null;
    }

    private String keyPressIcon(int keysIndex) {
        if (keyboardLayout.keyboardType == SIPKeyboardType.NUMBER_KEYBOARD) {
            switch (keyboardLayout.keyCodes[keysIndex]) {
                case Constants.CODE_DELETE:
                    return keyboardDrawables.numberDeleteIcons[1];
            }
        } else {
            switch (keyboardLayout.keyCodes[keysIndex]) {
                case Constants.CODE_CAPSLOCK:
                    return keyboardDrawables.switchIcons[1];
                case Constants.CODE_DELETE:
                    return keyboardDrawables.deleteIcons[1];
                // Space uses the same icon for both states.
                case Constants.CODE_SPACE:
                    return keyboardDrawables.spaceIcon;
            }
        }
        return null;
    }


    /**
     * Number keys use 30 and the number keyboard's enter key uses 24; on other keyboards, back,
     * the alpha/symbol switch and enter use 20 and the rest use 24.
     */
    private int keyTextSize(int keysIndex) {
        if (keyboardLayout.keyboardType == SIPKeyboardType.NUMBER_KEYBOARD) {
            switch (keyCode(keysIndex)) {
                case Constants.CODE_ENTER:
                    return 24;
                default:
                    return 30;
            }
        }
        switch (keyCode(keysIndex)) {
            case Constants.CODE_BACK:
            case Constants.CODE_SWITCH_ALPHA_SYMBOL:
                return 20;
            case Constants.CODE_ENTER:
                return 20;
            default:
                return 24;
        }
    }

    /**
     * Only enter on a non-number keyboard gets a different normal text color; every other key, and
     * every key on the number keyboard, shares one value.
     */
    private int keyTextColor(int keysIndex) {
        if (keyboardLayout.keyboardType == SIPKeyboardType.NUMBER_KEYBOARD) {
            return 0xFF38415D;
        }
        switch (keyCode(keysIndex)) {
            case Constants.CODE_ENTER:
                return 0xFFFFFFFF;
            default:
                return 0xFF38415D;
        }
    }

    /**
     * The pressed text color is the same constant for every key on every keyboard type.
     */
    private int keyTextColorPressed(int keysIndex) {
        if (keyboardLayout.keyboardType == SIPKeyboardType.NUMBER_KEYBOARD) {
            return 0xFF38415D;
        }
        switch (keyCode(keysIndex)) {
            default:
                return 0xFF38415D;
        }
    }
}
