/*
 * Holds fixed layout tables for three keyboards. Each keyboard class gives key codes and parallel
 * arrays of x, y, width and height fractions, plus helpers that return one pixel gap per key.
 * fractionsToValues turns a fraction array into pixels for a given keyboard width or height, and
 * the gap helpers compute one gap from the target size and repeat it. Entries are matched by
 * index, so all arrays of one keyboard must keep the same length and key order.
 */
package com.lorvatix.mobile.sipkeyboard;

/**
 * Layout tables of the three keyboards. Positions and sizes are fractions of the keyboard's width
 * (x, widths) and height (y, heights); index i of every array describes the key whose code is
 * CODES[i]. Icons are Base64 PNG placeholders, {normal, pressed}.
 */
final class KeyboardParameters {
    private KeyboardParameters() {
    }

    /**
     * Scales each fraction by the target without rounding; for example, width 1080 turns 0.1 into
     * 108.0 and 0.15 into 162.0.
     */
    static float[] fractionsToValues(int target, float[] fractions) {
        float[] values = new float[fractions.length];
        for (int i = 0; i < fractions.length; i++) {
            values[i] = fractions[i] * target;
        }
        return values;
    }

    /** The same gap for every key, in pixels. */
    private static int[] gaps(int count, float gap) {
        // The gap is truncated, not rounded, so 12.96 becomes 12.
        int[] values = new int[count];
        java.util.Arrays.fill(values, (int) gap);
        return values;
    }

    static final String[] SWITCH_ICONS = {
            "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwAQMAAABtzGvEAAAABlBMVEUAAAA4QV1zp17qAAAAAnRSTlMA/1uRIrUAAABaSURBVHjaxcyxDYAgAERRCAUlIzAKo8FojOIIlhaGb+5iYmVi5zW/ehfCl8XhpOnkzSm7Uw+nnU5fDpiBYIL5JIN8AfkK8g3kOyxr+agMMcGsbGKG9/VPed8FixlkqFDedycAAAAASUVORK5CYII=",
            "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwAQMAAABtzGvEAAAABlBMVEUAAABEZsR9WlZbAAAAAnRSTlMA/1uRIrUAAABaSURBVHjaxcyxDYAgAERRCAUlIzAKo8FojOIIlhaGb+5iYmVi5zW/ehfCl8XhpOnkzSm7Uw+nnU5fDpiBYIL5JIN8AfkK8g3kOyxr+agMMcGsbGKG9/VPed8FixlkqFDedycAAAAASUVORK5CYII="};
    /**
     * Points to the same array object as SWITCH_ICONS, so high-density screens get the same
     * images, and a change to one array shows in the other.
     */
    static final String[] SWITCH_ICONS_XXHDPI = SWITCH_ICONS;
    static final String[] DELETE_ICONS = {
            "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwAQMAAABtzGvEAAAABlBMVEUAAAA4QV1zp17qAAAAAnRSTlMA/1uRIrUAAABNSURBVHjanc+7DcAwCEVRLApKRmAUj5bFIxEpl+a5NM1p+D2z6+ru12yBQ0BCwYZH6J8FDgEJBVsoaQkZn2Wz+ri35aWUd12iTLC7+gDAF5DvO7C/4QAAAABJRU5ErkJggg==",
            "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwAQMAAABtzGvEAAAABlBMVEUAAABEZsR9WlZbAAAAAnRSTlMA/1uRIrUAAABNSURBVHjanc+7DcAwCEVRLApKRmAUj5bFIxEpl+a5NM1p+D2z6+ru12yBQ0BCwYZH6J8FDgEJBVsoaQkZn2Wz+ri35aWUd12iTLC7+gDAF5DvO7C/4QAAAABJRU5ErkJggg=="};
    /**
     * Points to the same array as DELETE_ICONS.
     */
    static final String[] DELETE_ICONS_XXHDPI = DELETE_ICONS;
    static final String[] NUMBER_DELETE_ICONS = {
            "iVBORw0KGgoAAAANSUhEUgAAAEAAAAAgAQMAAACYU+zHAAAABlBMVEUAAAA4QV1zp17qAAAAAnRSTlMA/1uRIrUAAABMSURBVHjaZc/BCQAxCERRQw4eLcFSLG0bDyQs7DewM6d3EHXMNGO/WWYTOAiQoMAD9ocBJnAQIEEJUoZdFvaJPnrfKHk1pE4X7Mr/HPMgt9XsEFxsAAAAAElFTkSuQmCC",
            "iVBORw0KGgoAAAANSUhEUgAAAEAAAAAgAQMAAACYU+zHAAAABlBMVEUAAABEZsR9WlZbAAAAAnRSTlMA/1uRIrUAAABMSURBVHjaZc/BCQAxCERRQw4eLcFSLG0bDyQs7DewM6d3EHXMNGO/WWYTOAiQoMAD9ocBJnAQIEEJUoZdFvaJPnrfKHk1pE4X7Mr/HPMgt9XsEFxsAAAAAElFTkSuQmCC"};
    static final String[] NUMBER_DELETE_ICONS_XXHDPI = NUMBER_DELETE_ICONS;

    /** Digit row, letters, caps, delete, symbols, space and finish; the 10 digits come first. */
    static final class Qwerty123Keyboard {
        private Qwerty123Keyboard() {
        }

        /**
         * Holds 41 keys. First come the digits 1 to 9 and 0 as ASCII codes. Then come the
         * lowercase ASCII rows q to p, a to l and z to m. Last are three negative codes, space
         * (32) and line feed (10).
         */
        static final int[] QWERTY123_CODES = {
                49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 113, 119,
                101, 114, 116, 121, 117, 105, 111, 112, 97, 115, 100, 102,
                103, 104, 106, 107, 108, 122, 120, 99, 118, 98, 110, 109,
                -1, -3, -2, 32, 10,
        };
        /**
         * Rows of ten keys, each a tenth wide, fill the width, and the a-to-l row starts half a
         * key in at 0.05. On the z-to-m row, codes -1 and -3 take 0.15 at each end. The bottom row
         * splits 0.25, 0.5 and 0.25 among -2, space and 10.
         */
        static final float[] QWERTY123_COORDINATES_X = {
                0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f,
                0.0f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f,
                0.05f, 0.15f, 0.25f, 0.35f, 0.45f, 0.55f, 0.65f, 0.75f, 0.85f, 0.15f,
                0.25f, 0.35f, 0.45f, 0.55f, 0.65f, 0.75f, 0.0f, 0.85f, 0.0f, 0.25f,
                0.75f,
        };
        /**
         * Row tops step by 0.2, matching the 0.2 heights, so the five rows fill the whole height.
         */
        static final float[] QWERTY123_COORDINATES_Y = {
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f,
                0.4f, 0.4f, 0.4f, 0.4f, 0.4f, 0.4f, 0.4f, 0.4f, 0.4f, 0.6f,
                0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.8f, 0.8f,
                0.8f,
        };
        static final float[] QWERTY123_WIDTHS = {
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f,
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f,
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f,
                0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.1f, 0.15f, 0.15f, 0.25f, 0.5f,
                0.25f,
        };
        static final float[] QWERTY123_HEIGHTS = {
                0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f,
                0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f,
                0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f,
                0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f,
                0.2f,
        };

        /**
         * One equal gap per key at 1.2% of the width, so 1080 px gives 12 px; the count 41 matches
         * the code table.
         */
        static int[] qwerty123HorizontalGaps(int targetWidth) {
            return gaps(41, targetWidth * 0.012f);
        }

        static int[] qwerty123VerticalGaps(int targetHeight) {
            // The vertical gap is 3% of the height, so 720 px gives 21 px.
            return gaps(41, targetHeight * 0.03f);
        }
    }

    /** Number pad: the 10 digits, then finish and delete. Called with 0: no gaps, lines are drawn by the backgrounds. */
    static final class NumberKeyboard {
        private NumberKeyboard() {
        }

        /**
         * The digits 1 to 9 and 0 as ASCII codes, then 10 and -3.
         */
        static final int[] NUMBERKEYBOARD_CODES = {
                49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 10, -3,
        };
        /**
         * Three columns, each a third wide. Keys 1 to 9 fill three rows, and the last row holds 10
         * at the left, 0 in the middle and -3 at the right.
         */
        static final float[] NUMBERKEYBOARD_COORDINATES_X = {
                0.0f, 0.3333f, 0.6667f, 0.0f, 0.3333f, 0.6667f, 0.0f, 0.3333f, 0.6667f, 0.3333f,
                0.0f, 0.6667f,
        };
        static final float[] NUMBERKEYBOARD_COORDINATES_Y = {
                0.0f, 0.0f, 0.0f, 0.25f, 0.25f, 0.25f, 0.5f, 0.5f, 0.5f, 0.75f,
                0.75f, 0.75f,
        };
        static final float[] NUMBERKEYBOARD_WIDTHS = {
                0.3333f, 0.3333f, 0.3333f, 0.3333f, 0.3333f, 0.3333f, 0.3333f, 0.3333f, 0.3333f, 0.3333f,
                0.3333f, 0.3333f,
        };
        static final float[] NUMBERKEYBOARD_HEIGHTS = {
                0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f, 0.25f,
                0.25f, 0.25f,
        };

        static int[] numberkeyboradHorizontalGaps(int targetWidth) {
            return gaps(12, targetWidth * 1f);
        }

        static int[] numberkeyboradVerticalGaps(int targetHeight) {
            return gaps(12, targetHeight * 1f);
        }
    }

    /** ASCII punctuation, back, space, delete and finish. */
    static final class SymbolKeyboard {
        private SymbolKeyboard() {
        }

        /**
         * The 32 ASCII punctuation codes 33 to 47, 58 to 64, 91 to 96 and 123 to 126, then -4,
         * space, -3 and line feed.
         */
        static final int[] SYMBOLKEYBOARD_CODES = {
                33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44,
                45, 46, 47, 58, 59, 60, 61, 62, 63, 64, 91, 92,
                93, 94, 95, 96, 123, 124, 125, 126, -4, 32, -3, 10,
        };
        /**
         * Four rows of eight columns, each 0.125 wide. The bottom row's widths 0.2, 0.45, 0.15 and
         * 0.2 start at 0, 0.2, 0.65 and 0.8 and end at the right edge.
         */
        static final float[] SYMBOLKEYBOARD_COORDINATES_X = {
                0.0f, 0.125f, 0.25f, 0.375f, 0.5f, 0.625f, 0.75f, 0.875f, 0.0f, 0.125f,
                0.25f, 0.375f, 0.5f, 0.625f, 0.75f, 0.875f, 0.0f, 0.125f, 0.25f, 0.375f,
                0.5f, 0.625f, 0.75f, 0.875f, 0.0f, 0.125f, 0.25f, 0.375f, 0.5f, 0.625f,
                0.75f, 0.875f, 0.0f, 0.2f, 0.65f, 0.8f,
        };
        static final float[] SYMBOLKEYBOARD_COORDINATES_Y = {
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.2f, 0.2f,
                0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.4f, 0.4f, 0.4f, 0.4f,
                0.4f, 0.4f, 0.4f, 0.4f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f, 0.6f,
                0.6f, 0.6f, 0.8f, 0.8f, 0.8f, 0.8f,
        };
        static final float[] SYMBOLKEYBOARD_WIDTHS = {
                0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f,
                0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f,
                0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f, 0.125f,
                0.125f, 0.125f, 0.2f, 0.45f, 0.15f, 0.2f,
        };
        static final float[] SYMBOLKEYBOARD_HEIGHTS = {
                0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f,
                0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f,
                0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f,
                0.2f, 0.2f, 0.2f, 0.2f, 0.2f, 0.2f,
        };

        static int[] symbolkeyboradHorizontalGaps(int targetWidth) {
            // Uses the same 1.2% and 3% gap rules as the qwerty layout, repeated for all 36 keys.
            return gaps(36, targetWidth * 0.012f);
        }

        static int[] symbolkeyboradVerticalGaps(int targetHeight) {
            return gaps(36, targetHeight * 0.03f);
        }
    }
}
