/*
 * Gives special keys negative codes next to ordinary character codes, and turns a key code into
 * the text drawn on the key; null means the key draws no text, as for space, delete and caps lock.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.support.annotation.Nullable;

final class Constants {
    static final int CODE_MINIMUM = -6;
    static final int CODE_UNSPECIFIED = -5;

    static final int CODE_DELETE = -3;
    static final int CODE_SWITCH_ALPHA_SYMBOL = -2;
    static final int CODE_CAPSLOCK = -1;
    static final int CODE_BACK = -4;
    static final int CODE_SPACE = 0x20;
    static final int CODE_ENTER = 0x0a;

    private Constants() {
    }

    @Nullable
    static String printableCode(int code) {
        switch (code) {
            case CODE_SPACE:
            case CODE_DELETE:
            case CODE_CAPSLOCK:
                return null;

            case CODE_SWITCH_ALPHA_SYMBOL:
                return "#+=";

            case CODE_ENTER:
                return "完成";

            case CODE_BACK:
                return "返回";

            default:
                if (code < 0x20) {
                    return String.format("\\u%02X", code);
                } else if (code < 0x100) {
                    return String.format("%c", code);
                } else if (code < 0x10000) {
                    return String.format("\\u%04X", code);
                } else {
                    return String.format("\\U%05X", code);
                }
        }
    }

    static final class Color {
        static final int ALPHA_OPAQUE = 0xff;
    }
}
