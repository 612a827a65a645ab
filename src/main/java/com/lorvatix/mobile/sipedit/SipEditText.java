/*
 * Bridges a SipKeyboard popup to an EditText. The view builds the keyboard from the screen width
 * and a dp height, opens it on touch-up, and closes it when focus is lost or the view is detached.
 * Key events come back through the SipKeyboardListener callbacks, which rebuild the whole visible
 * text each time and then report the old and new lengths to the optional delegator. In encrypt
 * mode the field holds only bullets, and the newest character can stay visible for one second
 * before maskAll covers it. Input length and encrypted output are read from the keyboard, not from
 * the field.
 */
package com.lorvatix.mobile.sipedit;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.sipkeyboard.DisorderType;
import com.lorvatix.mobile.sipkeyboard.SIPKeyboardType;
import com.lorvatix.mobile.sipkeyboard.SipKeyboard;
import com.lorvatix.mobile.sipkeyboard.SipKeyboardListener;
import com.lorvatix.mobile.sipkeyboard.SipResult;
import com.lorvatix.mobile.utils.DisplayUtils;

/**
 * Text field fed only by its own SipKeyboard window (the system input method is kept away). In
 * encrypt mode the field shows a mask character per input character and the real input stays in
 * the keyboard's cryptor; in plain mode the field holds the typed text.
 */
public class SipEditText extends EditText implements SipKeyboardListener {
    /**
     * Bullet character shown in place of each input character in encrypt mode.
     */
    private static final String MASK = "\u2022";
    /**
     * How long a revealed last character stays visible before the whole field is masked again.
     */
    private static final int LAST_CHARACTER_SHOWN_MILLIS = 1000;

    /**
     * Keyboard height in pixels, fixed at construction and passed to the delegator on show and
     * hide.
     */
    protected int keyboardHeight;
    private final SipKeyboard sipKeyboard;
    private SipEditTextDelegator sipDelegator;
    /**
     * Mirror of the keyboard's encrypt flag; setEncryptState updates both, so change it only
     * through that method.
     */
    private boolean encryptState = true;
    /**
     * Mirror of the keyboard's flag; onInsertCharacters reads it to decide whether the newest
     * character stays visible for a while.
     */
    private boolean lastCharacterShown;

    /**
     * Re-masks using the length at the moment it runs, so characters typed before it fires are
     * covered too.
     */
    private final Runnable maskAll = new Runnable() {
        @Override
        public void run() {
            setVisibleText(repeatMask(getText().length()));
        }
    };

    public SipEditText(Context context) {
        this(context, null);
    }

    public SipEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Screen size buckets are ordered, so any size from large up counts as a pad. Pads get 300
        // dp of keyboard height and others 240 dp; for example, 240 dp at density 3.0 is 720 px.
        boolean isPad = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        keyboardHeight = DisplayUtils.dpToPx(context, isPad ? 300 : 240);
        // The keyboard spans the full screen width and reports back to this view as its listener.
        sipKeyboard = new SipKeyboard(context, this, DisplayUtils.getScreenWidth(context), keyboardHeight, isPad);
        sipKeyboard.setKeyboardType(SIPKeyboardType.QWERT_KEYBOARD);
        // Focus alone does not raise the system soft keyboard, and no long-press or text selection
        // is offered on the field.
        setShowSoftInputOnFocus(false);
        setLongClickable(false);
        setTextIsSelectable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Default handling runs first and its result is still returned; the keyboard opens only on
        // the finger-up of an enabled field.
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && isEnabled()) {
            showSecurityKeyBoard();
        }
        return handled;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus closes the keyboard, but gaining focus does not open it; only a touch-up or
        // showSecurityKeyBoard does.
        if (!focused) hideSecurityKeyBoard();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes the popup and drops any pending re-mask before the view leaves its window.
        hideSecurityKeyBoard();
        removeCallbacks(maskAll);
        super.onDetachedFromWindow();
    }

    /**
     * Empties the input and the field; the delegator hears of the change.
     */
    public void clear() {
        // The length is taken before clearing so the delegator hears (before, 0). It is not called
        // when the field was already empty.
        int before = getText().length();
        sipKeyboard.clear();
        removeCallbacks(maskAll);
        setVisibleText("");
        if (sipDelegator != null && before != 0) sipDelegator.onTextChangeListener(before, 0);
    }

    public int getInputLength() {
        // Counted by the keyboard rather than the field, because in encrypt mode the field holds
        // only bullets.
        return sipKeyboard.getCurrentLength();
    }

    public boolean isEncryptState() {
        return encryptState;
    }

    public int[] getCipherAttributes() {
        return sipKeyboard.getCipherAttributes();
    }

    public SipResult getEncryptData() throws CodeException {
        return sipKeyboard.getEncryptData();
    }

    public int getKeyBoardHeight() {
        return keyboardHeight;
    }

    public void showSecurityKeyBoard() {
        // Focus is requested first so that a later focus loss closes this keyboard.
        requestFocus();
        sipKeyboard.showKeyboard();
    }

    public void hideSecurityKeyBoard() {
        sipKeyboard.dismissKeyboard();
    }

    public boolean isKeyBoardShowing() {
        return sipKeyboard.isShowing();
    }

    public boolean setPublicKeyAndSignature(String publicKey, String signature) {
        return sipKeyboard.setPubKeyAndSig(publicKey, signature);
    }

    public void setSipKeyBoardType(SIPKeyboardType type) {
        sipKeyboard.setKeyboardType(type);
    }

    public void setEncryptState(boolean encryptState) {
        this.encryptState = encryptState;
        sipKeyboard.setEncryptState(encryptState);
    }

    public void setServerRandom(String serverRandom) {
        sipKeyboard.setServerRandom(serverRandom);
    }

    public void setInputRegex(String inputRegex) {
        sipKeyboard.setInputRegex(inputRegex);
    }

    public void setKeyAnimation(boolean keyAnimation) {
        sipKeyboard.setWithKeyAnimation(keyAnimation);
    }

    public void setPasswordMinLength(int minLength) {
        sipKeyboard.setMinLength(minLength);
    }

    public void setPasswordMaxLength(int maxLength) {
        sipKeyboard.setMaxLength(maxLength);
    }

    public void setOutputValueType(int outputValueType) {
        sipKeyboard.setOutputValueType(outputValueType);
    }

    public void setHasButtonClickSound(boolean sound) {
        sipKeyboard.setHasKeyClickedSound(sound);
    }

    public void setLastCharacterShown(boolean shown) {
        lastCharacterShown = shown;
        sipKeyboard.setLastCharacterShown(shown);
    }

    public void setOutSideDisappear(boolean disappear) {
        sipKeyboard.setOutsideDisappear(disappear);
    }

    public void setCipherType(int cipherType) {
        sipKeyboard.setCipherType(cipherType);
    }

    public void setSpaceKeyIcon(String iconBase64) {
        sipKeyboard.setSpaceKeyIcon(iconBase64);
    }

    public void setDisorderType(DisorderType disorderType) {
        sipKeyboard.setDisorderType(disorderType);
    }

    public void setSipDelegator(SipEditTextDelegator delegator) {
        this.sipDelegator = delegator;
    }

    @Override
    public void onInsertCharacters(String character) {
        Editable editable = getText();
        int before = editable.length();
        // Plain mode appends the real text as typed.
        if (!encryptState) {
            setVisibleText(editable.toString() + character);
        } else if (lastCharacterShown) {
            removeCallbacks(maskAll);
            setVisibleText(repeatMask(before) + character);
            postDelayed(maskAll, LAST_CHARACTER_SHOWN_MILLIS);
        } else {
            // Encrypt mode without reveal just shows one bullet more than before.
            setVisibleText(repeatMask(before + 1));
        }
        // Reports the old length and the length actually shown now.
        if (sipDelegator != null) sipDelegator.onTextChangeListener(before, getText().length());
    }

    @Override
    public void onLastCharacterDeleted() {
        Editable editable = getText();
        int before = editable.length();
        // With nothing to delete, the text is unchanged and the delegator is not called.
        if (before == 0) return;
        // A pending re-mask is dropped because the text is rebuilt here; in encrypt mode it is
        // already fully masked, so three bullets and "a" become three bullets.
        removeCallbacks(maskAll);
        setVisibleText(encryptState ? repeatMask(before - 1) : editable.subSequence(0, before - 1).toString());
        if (sipDelegator != null) sipDelegator.onTextChangeListener(before, before - 1);
    }

    @Override
    public void afterClickDown() {
        if (sipDelegator != null) sipDelegator.afterClickDown(this);
    }

    @Override
    public void onKeyboardShown() {
        if (sipDelegator != null) sipDelegator.beforeKeyboardShow(this, keyboardHeight);
    }

    @Override
    public void onKeyboardDismiss() {
        if (sipDelegator != null) sipDelegator.afterKeyboardHidden(this, keyboardHeight);
    }

    private void setVisibleText(String text) {
        setText(text);
        // Moves the cursor to the end after each rebuild so it follows the last character.
        setSelection(getText().length());
    }

    /**
     * A count of zero or less gives an empty string.
     */
    private static String repeatMask(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) builder.append(MASK);
        return builder.toString();
    }
}
