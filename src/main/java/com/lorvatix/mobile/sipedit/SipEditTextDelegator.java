/*
 * Callbacks a SipEditText makes to its host on keyboard show and hide, key press, and visible
 * length change.
 */
package com.lorvatix.mobile.sipedit;

public interface SipEditTextDelegator {
    void beforeKeyboardShow(SipEditText sipEditText, int keyboardHeight);

    void afterKeyboardHidden(SipEditText sipEditText, int keyboardHeight);

    void afterClickDown(SipEditText sipEditText);

    void onTextChangeListener(int lengthBefore, int lengthAfter);
}
