package com.lorvatix.mobile.sipkeyboard;

/**
 * Receives the input and window events of a SipKeyboard.
 */
public interface SipKeyboardListener {
    void onInsertCharacters(String character);

    void onLastCharacterDeleted();

    void afterClickDown();

    void onKeyboardShown();

    void onKeyboardDismiss();
}
