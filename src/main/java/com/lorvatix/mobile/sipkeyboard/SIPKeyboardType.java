package com.lorvatix.mobile.sipkeyboard;

import com.lorvatix.mobile.utils.annotation.DoNotStrip;

/**
 * Keyboard's type specified by user.
 */
@DoNotStrip
public enum SIPKeyboardType {
    /**
     * Callers pass these constants; renaming or removing one changes the public API.
     */
    QWERT_KEYBOARD,
    NUMBER_KEYBOARD,
    SYMBOL_KEYBOARD
}
