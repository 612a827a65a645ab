/*
 * Callbacks from a GridSipEditText: keyboard shown or hidden with its height, a key pressed, input
 * complete, and text growing or shrinking.
 */
package com.lorvatix.mobile.sipedit.grid;

public interface GridSipEditTextDelegator {
    void beforeKeyboardShow(GridSipEditText gridSipEditText, int keyboardHeight);

    void afterKeyboardHidden(GridSipEditText gridSipEditText, int keyboardHeight);

    void afterClickDown(GridSipEditText gridSipEditText);

    void onInputComplete(GridSipEditText gridSipEditText);

    void onTextSizeChange(GridSipEditStateType type);
}
