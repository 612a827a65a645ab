/*
 * Holds the geometry of one keyboard as parallel arrays indexed by key, plus its type, and builds
 * it for a target pixel size through three static factories. Each factory takes a fixed code list
 * and fraction tables from KeyboardParameters. It scales x positions and widths against
 * targetWidth and y positions and heights against targetHeight with fractionsToValues, then asks
 * per-keyboard helpers for the gap arrays. KeyboardKeysFactory reads the fields by index, so entry
 * i of every array describes the key whose code is keyCodes[i].
 */
package com.lorvatix.mobile.sipkeyboard;

class KeyboardLayout {

    final SIPKeyboardType keyboardType;

    /**
     * Entry i of each array here belongs to keyCodes[i]. The fields keep the arrays passed in
     * without copying, so keyCodes refers to the static code array from KeyboardParameters itself.
     */
    final int[] keyCodes;

    final float[] keyXCoordinates;

    final float[] keyYCoordinates;

    final float[] keyWidths;

    final float[] keyHeights;

    final int[] horizontalGaps;

    final int[] verticalGaps;

    /**
     * Private, so instances come only from the static factories below.
     */
    private KeyboardLayout(
            SIPKeyboardType keyboardType,
            int[] keyCodes,
            float[] keyXCoordinates,
            float[] keyYCoordinates,
            float[] keyWidths,
            float[] keyHeights,
            int[] horizontalGaps,
            int[] verticalGaps) {
        this.keyboardType = keyboardType;
        this.keyCodes = keyCodes;
        this.keyXCoordinates = keyXCoordinates;
        this.keyYCoordinates = keyYCoordinates;
        this.keyWidths = keyWidths;
        this.keyHeights = keyHeights;
        this.horizontalGaps = horizontalGaps;
        this.verticalGaps = verticalGaps;
    }



    /**
     * The type is QWERT_KEYBOARD, so KeyboardKeysFactory styles this layout with its non-number
     * branches.
     */
    static KeyboardLayout newQwerty123(int targetWidth, int targetHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.QWERT_KEYBOARD,
                KeyboardParameters.Qwerty123Keyboard.QWERTY123_CODES,
                KeyboardParameters.fractionsToValues(targetWidth, KeyboardParameters.Qwerty123Keyboard.QWERTY123_COORDINATES_X),
                KeyboardParameters.fractionsToValues(targetHeight, KeyboardParameters.Qwerty123Keyboard.QWERTY123_COORDINATES_Y),
                KeyboardParameters.fractionsToValues(targetWidth, KeyboardParameters.Qwerty123Keyboard.QWERTY123_WIDTHS),
                KeyboardParameters.fractionsToValues(targetHeight, KeyboardParameters.Qwerty123Keyboard.QWERTY123_HEIGHTS),
                KeyboardParameters.Qwerty123Keyboard.qwerty123HorizontalGaps(targetWidth),
                KeyboardParameters.Qwerty123Keyboard.qwerty123VerticalGaps(targetHeight));
    }


    /**
     * Unlike the other two factories, this one passes 0 to the gap helpers instead of the target
     * width and height.
     */
    static KeyboardLayout newNumberKeyboard(int targetWidth, int targetHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.NUMBER_KEYBOARD,
                KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_CODES,
                KeyboardParameters.fractionsToValues(targetWidth, KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_COORDINATES_X),
                KeyboardParameters.fractionsToValues(targetHeight, KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_COORDINATES_Y),
                KeyboardParameters.fractionsToValues(targetWidth, KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_WIDTHS),
                KeyboardParameters.fractionsToValues(targetHeight, KeyboardParameters.NumberKeyboard.NUMBERKEYBOARD_HEIGHTS),
                KeyboardParameters.NumberKeyboard.numberkeyboradHorizontalGaps(0),
                KeyboardParameters.NumberKeyboard.numberkeyboradVerticalGaps(0));
    }


    static KeyboardLayout newSymbolKeyboard(int targetWidth, int targetHeight) {
        return new KeyboardLayout(
                SIPKeyboardType.SYMBOL_KEYBOARD,
                KeyboardParameters.SymbolKeyboard.SYMBOLKEYBOARD_CODES,
                KeyboardParameters.fractionsToValues(targetWidth, KeyboardParameters.SymbolKeyboard.SYMBOLKEYBOARD_COORDINATES_X),
                KeyboardParameters.fractionsToValues(targetHeight, KeyboardParameters.SymbolKeyboard.SYMBOLKEYBOARD_COORDINATES_Y),
                KeyboardParameters.fractionsToValues(targetWidth, KeyboardParameters.SymbolKeyboard.SYMBOLKEYBOARD_WIDTHS),
                KeyboardParameters.fractionsToValues(targetHeight, KeyboardParameters.SymbolKeyboard.SYMBOLKEYBOARD_HEIGHTS),
                KeyboardParameters.SymbolKeyboard.symbolkeyboradHorizontalGaps(targetWidth),
                KeyboardParameters.SymbolKeyboard.symbolkeyboradVerticalGaps(targetHeight));
    }
}
