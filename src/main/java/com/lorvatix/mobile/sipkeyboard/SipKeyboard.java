/*
 * Shows a secure on-screen keyboard in its own application window and turns key events into
 * character input, optionally fed to a SipCryptor instead of being kept as plain text. Setters
 * store options in a SipParams and push them to the three lazily built Keyboard layouts and the
 * MainKeyboardView, which reports touches back through the Listener callbacks. Show and dismiss
 * always run on the main looper, either directly or via a handler message, and add or remove two
 * windows: the keyboard and a full-screen transparent container for key previews. A private
 * counter of entered characters enforces the min and max lengths and changes only when the cryptor
 * accepts an insert or delete.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.sipcryptor.SipCryptor;
import com.lorvatix.mobile.utils.DisplayUtils;
import com.lorvatix.mobile.utils.SipUtils;
import com.lorvatix.mobile.utils.WeakReferenceHandlerGuard;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SipKeyboard implements MainKeyboardView.Listener {
    /**
     * Message codes for SipKeyboardHandler; each is removed before being re-sent, so at most one
     * pending show and one pending hide request are queued.
     */
    private final static int MESSAGE_SHOW_KEYBOARD = 1;
    private final static int MESSAGE_HIDE_KEYBOARD = 2;
    /**
     * Single holder of every configurable option; getters of this class read from it rather than
     * from the keyboards or the view.
     */
    private final SipParams sipParams = new SipParams();
    private final Handler handler;
    private final WindowManager windowManager;
    private final Context context;
    private final boolean isPadDevice;
    private final int keyboardWidth;
    private final int keyboardHeight;
    private final SipKeyboardListener sipKeyboardListener;
    private Keyboard numberKeyboard;
    private Keyboard qwertKeyboard;
    private Keyboard currentKeyboard;
    private Keyboard symbolKeyboard;
    private KeyboardDrawables keyboardDrawables;
    private final WindowManager.LayoutParams keyboardLp;
    private final MainKeyboardView keyboardView;
    private final SipCryptor sipCryptor;
    /**
     * Created on the first preview and then reused for every key, with only its content and layout
     * params changing.
     */
    private KeyPreview preview;
    /**
     * Empty placeholder view that hideKeyPreview removes and re-adds so the container gets a new
     * layout pass.
     */
    private View temp;
    /**
     * Volatile because isShowing() may be read from any thread, while it is only written by the
     * handle methods on the UI thread.
     */
    private volatile boolean isShowing = false;
    private final RelativeLayout previewPlacerView;    //装preview的容器
    private final WindowManager.LayoutParams previewPlacerViewLp;
    //已输入字符的长度
    private int currentLength = 0;

    /**
     * Builds the window params and views but adds nothing to the window manager; nothing is
     * visible until showKeyboard. The width and height given here size every layout built later.
     */
    public SipKeyboard(final Context context,
                       final SipKeyboardListener sipKeyboardListener,
                       final int keyboardWidth,
                       final int keyboardHeight,
                       final boolean isPadDevice) {
        this.context = context;
        this.keyboardWidth = keyboardWidth;
        this.keyboardHeight = keyboardHeight;
        this.isPadDevice = isPadDevice;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        keyboardLp = getKeyboardLayoutParams();
        keyboardView = new MainKeyboardView(context);
        this.sipKeyboardListener = sipKeyboardListener;
        // Starts with no type so that the first setKeyboardType call, with any of the three types,
        // differs and builds and installs a layout.
        sipParams.setKeyboardType(null);
        currentKeyboard = Keyboard.EMPTY_KEYBOARD;
        // Bound to the main looper so that show or hide requests from background threads touch
        // windows only on the UI thread.
        handler = new SipKeyboardHandler(this, Looper.getMainLooper());
        previewPlacerView = new RelativeLayout(context);
        previewPlacerViewLp = getPreviewPlacerViewLayoutParams();
        sipCryptor = SipCryptor.createInstance();
    }

    /**
     * 键盘布局参数
     */
    private WindowManager.LayoutParams getKeyboardLayoutParams() {
        // Bottom-anchored, full-width window. NOT_FOCUSABLE leaves input focus with the host
        // window, NOT_TOUCH_MODAL lets touches outside pass to the windows behind,
        // WATCH_OUTSIDE_TOUCH still reports them to this window, and SECURE keeps its content out
        // of screenshots.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_SECURE
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        lp.format = PixelFormat.RGBA_8888;
        return lp;
    }

    /**
     * 按键预览弹窗容器布局参数
     */
    private WindowManager.LayoutParams getPreviewPlacerViewLayoutParams() {
        // Covers the whole screen so a preview can be positioned anywhere above the keyboard;
        // NOT_TOUCHABLE lets all touches fall through this transparent overlay to the keyboard and
        // the app.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.BOTTOM;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        lp.flags = WindowManager.LayoutParams.FLAG_SECURE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.format = PixelFormat.TRANSPARENT;
        return lp;
    }

    /**
     * Re-applies the current layout to the view each time the type changes: a QWERT layout is
     * reset to lower case, keys are reshuffled with the current disorder type, and animation and
     * background are set before setKeyboard.
     */
    private void initKeyboardView() {
        //如果是字母键盘，重置为小写
        if (currentKeyboard.getKeyboardType() == SIPKeyboardType.QWERT_KEYBOARD)
            keyboardView.toDefaultCase();
        currentKeyboard.shuffleKeys(sipParams.getDisorderType());
        keyboardView.setKeyAnimation(sipParams.isWithKeyAnimation());
        keyboardView.setBackgroundColor(0xFFFCFEFD);
        keyboardView.setKeyboard(currentKeyboard);
    }


    public void setMaxLength(int maxLength) {
        sipParams.setMaxLength(maxLength);
    }

    public int getMaxLength() {
        return sipParams.getMaxLength();
    }

    public void setMinLength(int minLength) {
        sipParams.setMinLength(minLength);
    }

    public int getMinLength() {
        return sipParams.getMinLength();
    }

    public int getHeight() {
        return keyboardHeight;
    }

    public void setKeyboardType(SIPKeyboardType keyboardType) {
        // Switching to the type already shown does nothing, so the existing key order is kept. A
        // type other than the three handled (such as null) is stored but leaves currentKeyboard as
        // it is, which initKeyboardView then reshuffles.
        if (getKeyboardType() != keyboardType) {
            sipParams.setKeyboardType(keyboardType);
            if (keyboardType == SIPKeyboardType.QWERT_KEYBOARD)
                currentKeyboard = getQwertKeyboard();
            else if (keyboardType == SIPKeyboardType.NUMBER_KEYBOARD)
                currentKeyboard = getNumberKeyboard();
            else if (keyboardType == SIPKeyboardType.SYMBOL_KEYBOARD)
                currentKeyboard = getSymbolKeyboard();
            initKeyboardView();
        }
    }

    public boolean setPubKeyAndSig(String pubKeyBase64, String pubKeySigBase64) {
        // Returns false without a cryptor, otherwise the cryptor's own result for the key and
        // signature.
        return sipCryptor != null && sipCryptor.setPubKeyAndSig(pubKeyBase64, pubKeySigBase64);
    }

    public SIPKeyboardType getKeyboardType() {
        return sipParams.getKeyboardType();
    }

    public void setDisorderType(DisorderType disorderType) {
        // Reshuffles only the keyboard on screen, in place, and redraws every key; the other
        // cached layouts are shuffled when setKeyboardType next installs them.
        if (sipParams.getDisorderType() != disorderType) {
            sipParams.setDisorderType(disorderType);
            currentKeyboard.shuffleKeys(disorderType);
            keyboardView.invalidateAllKeys();    //重绘所有的按键
        }
    }

    public DisorderType getDisorderType() {
        return sipParams.getDisorderType();
    }

    public void setServerRandom(String serverRandom) {
        sipParams.setServerRandom(serverRandom);
        // The value reaches the cryptor only if encryption is already on; setEncryptState(true)
        // does not forward a previously stored value, so the encrypt state must be set first.
        if (sipParams.isEncrypt())
            sipCryptor.setServerRandom(serverRandom);
    }

    public String getServerRandom() {
        return sipParams.getServerRandom();
    }

    public void setEncryptState(boolean isNeedEncrypted) {
        sipParams.setEncrypt(isNeedEncrypted);
    }

    public void setCipherType(int cipherType) {
        sipParams.setCipherType(cipherType);
        // Unlike the server random, the cipher type is passed to the cryptor whether or not
        // encryption is enabled.
        sipCryptor.setCipherType(cipherType);
    }

    public void setInputRegex(String inputRegex) {
        sipParams.setInputRegex(inputRegex);
    }

    public String getInputRegex() {
        return sipParams.getInputRegex();
    }

    public void setLastCharacterShown(boolean isLastCharacterShown) {
        sipParams.setLastCharacterShown(isLastCharacterShown);
    }

    public boolean isLastCharacterShown() {
        return sipParams.isLastCharacterShown();
    }

    public void setWithKeyAnimation(boolean keyAnimation) {
        sipParams.setWithKeyAnimation(keyAnimation);
        keyboardView.setKeyAnimation(keyAnimation);
    }

    public boolean isWithKeyAnimation() {
        return sipParams.isWithKeyAnimation();
    }

    public void setHasKeyClickedSound(boolean buttonClickedSound) {
        sipParams.setHasKeyClickedSound(buttonClickedSound);
    }

    public boolean isHasKeyClickedSound() {
        return sipParams.isHasKeyClickedSound();
    }

    public void setOutsideDisappear(boolean disappearOnOutClick) {
        sipParams.setOutsideDisappear(disappearOnOutClick);
    }

    public boolean isOutsideDisappear() {
        return sipParams.isOutsideDisappear();
    }

    public void setOutputValueType(int outputValueType) {
        sipParams.setOutputValueType(outputValueType);
    }

    public int getOutputValueType() {
        return sipParams.getOutputValueType();
    }

    public void setFinishKeyText(String finishKeyText) {
        //不允许finishKey没有文字标识
        if (!TextUtils.isEmpty(finishKeyText)) {
            sipParams.setFinishKeyText(finishKeyText);
            getQwertKeyboard().setFinishKeyText(finishKeyText);
            getNumberKeyboard().setFinishKeyText(finishKeyText);
            getSymbolKeyboard().setFinishKeyText(finishKeyText);
            keyboardView.invalidateKey(currentKeyboard.getKey(Constants.CODE_ENTER));
        }
    }

    public void setBackKeyText(String backKeyText) {
        // Only the symbol layout has a back key, so only it is updated; an empty text is ignored.
        if (!TextUtils.isEmpty(backKeyText)) {
            sipParams.setBackKeyText(backKeyText);
            getSymbolKeyboard().setBackKeyText(backKeyText);
            keyboardView.invalidateKey(currentKeyboard.getKey(Constants.CODE_BACK));
        }
    }

    public void setSpaceKeyIcon(String imageDataFromBase64) {
        // The icon is applied to the QWERT and symbol layouts, not to the number layout.
        if (imageDataFromBase64 != null && !imageDataFromBase64.equals("")) {
            sipParams.setImageDataFromBase64(imageDataFromBase64);
            getQwertKeyboard().setSpaceKeyIcon(imageDataFromBase64);
            getSymbolKeyboard().setSpaceKeyIcon(imageDataFromBase64);
            keyboardView.invalidateKey(currentKeyboard.getKey(Constants.CODE_SPACE));
        }
    }

    public SipResult getEncryptData() throws CodeException {
        // Returns null rather than throwing when encryption is off. With a minimum of 6 and 4
        // characters entered, the check fails and a CodeException is thrown before the cryptor is
        // asked for anything.
        if (!sipParams.isEncrypt()) return null;
        if (sipParams.getMinLength() > currentLength) {
            throw new CodeException(-1342111737, "input is shorter than minLength");
        }
        SipResult sipResult = new SipResult();
        sipResult.setEncryptInput(sipCryptor.getEncryptedValue(sipParams.getOutputValueType()));    //加密后的输入
        sipResult.setEncryptRandomNum(sipCryptor.getEncryptedClientRandom());    //加密后的clientRandom
        return sipResult;
    }

    public boolean inputEqualsWith(SipKeyboard anotherSipKeyBoard) throws CodeException {
        // False whenever this keyboard is not encrypting; only the other keyboard's cryptor is
        // passed along, and its encrypt flag is not checked here.
        return sipParams.isEncrypt() && sipCryptor.checkInputValueMatch(anotherSipKeyBoard.sipCryptor);
    }

    @Nullable
    public int[] getCipherAttributes() {
        return sipParams.isEncrypt() ? sipCryptor.getCipherAttributes() : null;
    }

    public void clear() {
        // Resets both the cryptor contents and the counter together so they stay in step; no
        // listener callback is fired for the cleared characters.
        sipCryptor.clearAllCharacters();
        currentLength = 0;
    }

    public int getCurrentLength() {
        return currentLength;
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void showKeyboard() {
        // On the UI thread the window work runs at once; otherwise any earlier pending show
        // message is dropped and a single new one is posted.
        if (SipUtils.onUiThread()) {
            handleShowKeyboard();
        } else {
            handler.removeMessages(MESSAGE_SHOW_KEYBOARD);
            handler.obtainMessage(MESSAGE_SHOW_KEYBOARD).sendToTarget();
        }
    }

    public void dismissKeyboard() {
        if (SipUtils.onUiThread()) {
            handleDismissKeyboard();
        } else {
            handler.removeMessages(MESSAGE_HIDE_KEYBOARD);
            handler.obtainMessage(MESSAGE_HIDE_KEYBOARD).sendToTarget();
        }
    }

    /*
     * handle keyboard show
     */
    private void handleShowKeyboard() {
        // Guarded by the flag so repeated shows add the windows only once; the flag is set before
        // the windows are added.
        if (!isShowing()) {
            this.isShowing = true;
            //show keyboard view
            if (keyboardView != null) {
                // A view that is still attached is detached first, because adding an already
                // attached view to the window manager fails.
                if (keyboardView.getParent() != null)
                    windowManager.removeViewImmediate(keyboardView);
                // Refreshes the key order each time the keyboard appears, then registers this
                // object for key events before the window is added.
                currentKeyboard.refreshDisorder();
                keyboardView.addListener(this);
                windowManager.addView(keyboardView, keyboardLp);
            }
            //show keyboard preview_temp_icon
            if (previewPlacerView != null) {
                if (previewPlacerView.getParent() != null)
                    windowManager.removeViewImmediate(previewPlacerView);
                // The preview container is added after the keyboard window, each time the keyboard
                // is shown.
                windowManager.addView(previewPlacerView, previewPlacerViewLp);
            }
            sipKeyboardListener.onKeyboardShown();
        }
    }

    private void handleDismissKeyboard() {
        // Does nothing if already hidden, so the dismiss callback fires once per show.
        if (isShowing()) {
            this.isShowing = false;
            //hide keyboard view
            if (keyboardView != null && keyboardView.getParent() != null) {
                // Unregistering stops key callbacks from reaching this object while the view is
                // detached.
                keyboardView.removeListener(this);
                windowManager.removeViewImmediate(keyboardView);
            }
            //hide keyboard preview_temp_icon
            if (previewPlacerView != null && previewPlacerView.getParent() != null)
                windowManager.removeViewImmediate(previewPlacerView);
            this.sipKeyboardListener.onKeyboardDismiss();
        }
    }

    @Override
    public void onKeyPressed(Key key, boolean hasCapsLock) {
        //声明一个数组，用来存储当前键盘的左上角坐标
        int[] keyboardCoordinates = new int[2];
        // The keyboard's screen position is needed because preview offsets are computed in screen
        // coordinates and then made relative to the container.
        keyboardView.getLocationOnScreen(keyboardCoordinates);
        //手机竖屏时显示preview_temp_icon，平板和手机横屏无preview_temp_icon
        if (checkSupportKeyPreview(key)) {
            showKeyPreview(key, keyboardCoordinates);
        }
        // The sound plays on press, for every key, independent of whether a preview is shown.
        if (sipParams.isHasKeyClickedSound()) voicePressKey();
    }

    @Override
    public void onKeyReleased(Key key) {
        hideKeyPreview();
    }

    @Override
    public void onTouchOutside() {
        /*点击其他区域消失，且键盘显示则消失；注意若键盘已经被手动调用隐藏，则无需再主动隐藏*/
        if (sipParams.isOutsideDisappear() && isShowing) {
            dismissKeyboard();
        }
    }

    @Override
    public void onLongPress(Key key) {
        // Only the delete key reacts to a long press; each call removes one more character and
        // plays the key sound if enabled.
        if (key.getCode() == Constants.CODE_DELETE) {
            onDeleteKeyPressed();
            if (sipParams.isHasKeyClickedSound()) voicePressKey();
        }
    }

    @Override
    public void onKeyUp(Key key, boolean hasCapsLock) {
        // Function keys are handled by code; any other code is treated as a character and goes
        // through length and regex checks. The preview is hidden after every release.
        switch (key.getCode()) {
            case Constants.CODE_ENTER:
                onFinishKeyPressed();
                break;
            case Constants.CODE_BACK:
                onBackKeyPressed();
                break;
            case Constants.CODE_DELETE:
                onDeleteKeyPressed();
                break;
            case Constants.CODE_CAPSLOCK:
                onCapsLockPressed(hasCapsLock);
                break;
            case Constants.CODE_SWITCH_ALPHA_SYMBOL:
                onSwitchKeyPressed();
                break;
            default:
                onCharsPressed(key, hasCapsLock);
        }
        //释放按键，取消preview_temp_icon
        hideKeyPreview();
    }


    /**
     * 根据key的位置，显示预览图，微调Top和Left，以达到最美观的效果
     */
    private void showKeyPreview(Key key, int[] keyboardCoordinates) {
        //声明一个数组，用来存储预览密窗的左上角坐标
        int[] placerViewCoordinates = new int[2];
        // The container's own screen origin is subtracted later so the preview's top margin is
        // relative to the container, not to the screen.
        previewPlacerView.getLocationOnScreen(placerViewCoordinates);

        if (preview == null) preview = new KeyPreview(context, key, keyboardWidth, keyboardView);

        if (!preview.isShown()) preview.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        /*
        1. 测量preview_temp_icon，获得宽度、高度
        2. 计算Top、Left
        3. 分配给preview_temp_icon
         */

        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measured with UNSPECIFIED so its natural size is known before the margins are computed.
        preview.measure(spec, spec);
        //如果按键右方不够空间，使用preview_temp_icon显示的最大左边距
        if (keyboardCoordinates[0] + key.getX() + preview.getMeasuredWidth() / 2 + key.getWidth() / 2f > keyboardWidth) {
            lp.leftMargin = keyboardWidth - preview.getMeasuredWidth() - key.getHorizontalGap() / 2;
        }
        //最左侧的按键显示预览图时，需移动预览图的left，使和屏幕侧边碰触
        else {
            // A key whose rect starts at 0 puts the preview at the key's x so it touches the left
            // screen edge. Otherwise the preview is centred on the key: x 300, width 90, preview
            // 150 gives 300 + 45 - 75 = 270.
            if (key.getRect().left == 0) {
                lp.leftMargin = (int) key.getX();
            } else
                lp.leftMargin = (int) (key.getX() + key.getWidth() / 2f - preview.getMeasuredWidth() / 2);
        }
        // Aligns the preview's bottom with the key's bottom: keyboard at y 1500, key y 20, height
        // 120, container at 0, preview height 200 gives 1500 + 20 + 120 - 0 - 200 = 1440.
        lp.topMargin = (int) (keyboardCoordinates[1] + key.getY() + key.getHeight()
                - placerViewCoordinates[1] - preview.getMeasuredHeight());
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        preview.setLayoutParams(lp);
        preview.setKey(key, keyboardView.isUpperCase());
        // The preview is added on its first use; after that the container already holds it, so
        // only a new layout pass is requested for the new margins.
        if (previewPlacerView.getChildCount() > 0) {
            previewPlacerView.requestLayout();
        } else
            previewPlacerView.addView(preview);
    }

    /**
     * 隐藏按键预览，并把空view移除后重新加入容器
     */
    private void hideKeyPreview() {
        if (preview != null) {
            // The preview is hidden rather than removed, so the next press only makes it visible
            // again. Removing and re-adding the placeholder makes the container lay out again.
            preview.setVisibility(View.GONE);
            if (temp == null) temp = new View(context);
            previewPlacerView.removeView(temp);
            previewPlacerView.addView(temp);
        }
    }

    /* 是否支持按键预览效果
     * 手机竖屏时显示预览，平板和手机横屏不显示
     */
    private boolean checkSupportKeyPreview(Key key) {
        Context context = this.context;
        // Previews appear only on a phone in portrait (screen width not greater than height), with
        // key animation on, outside the number layout, and for keys with a positive code other
        // than enter and space.
        return !isPadDevice
                && currentKeyboard.getKeyboardType() != SIPKeyboardType.NUMBER_KEYBOARD
                && sipParams.isWithKeyAnimation()
                && DisplayUtils.getScreenWidth(context) <= DisplayUtils.getScreenHeight(context)
                && key.getCode() > 0
                && key.getCode() != Constants.CODE_ENTER
                && key.getCode() != Constants.CODE_SPACE;
    }

    /**
     * 播放按键音
     */
    private void voicePressKey() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Nothing plays if the audio service is unavailable; the fixed 0.3 volume is used for
            // every key sound.
            audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 0.3f);
        }
    }


    private void onCapsLockPressed(boolean hasCapsLock) {
        // Caps lock affects only the QWERT layout; the flag from the view tells which way to
        // toggle.
        if (currentKeyboard.getKeyboardType() == SIPKeyboardType.QWERT_KEYBOARD) {
            if (hasCapsLock)
                keyboardView.toLowerCase();
            else
                keyboardView.toUpperCase();
        }
    }

    /*
     * 完成按键
     */
    private void onFinishKeyPressed() {
        // Hides before notifying the listener, so the callback runs after the hide has been done
        // or queued.
        this.dismissKeyboard();
        this.sipKeyboardListener.afterClickDown();
    }

    /**
     * 切换按键事件，从字母到特殊字符
     */
    private void onSwitchKeyPressed() {
        // setKeyboardType installs the symbol layout on the existing view; showKeyboard changes
        // nothing when already showing and brings the keyboard back if it was hidden.
        setKeyboardType(SIPKeyboardType.SYMBOL_KEYBOARD);
        showKeyboard();
    }

    /**
     * 返回事件，从特殊字符键盘到字母键盘
     */
    private void onBackKeyPressed() {
        // Same as switching, but back to the QWERT layout.
        setKeyboardType(SIPKeyboardType.QWERT_KEYBOARD);
        showKeyboard();
    }

    /*
     * 删除事件
     */
    private void onDeleteKeyPressed() {
        deleteChar();
    }

    private void deleteChar() {
        // Nothing happens at length 0. In plain mode the counter always drops; in encrypted mode
        // it drops, and the listener hears of it, only if the cryptor reports a removed character.
        if (currentLength > 0) {
            boolean shouldDeleteLastChar = !sipParams.isEncrypt() || sipCryptor.deleteCharacter();    //是加密模式，需执行加密键盘的删除操作
            if (shouldDeleteLastChar) {
                currentLength--;
                this.sipKeyboardListener.onLastCharacterDeleted();
            }
        }
    }

    /**
     * 按键输入
     */
    private void onCharsPressed(Key key, boolean hasCapsLock) {
        // The character's case comes from the caps state passed in by the view, not from the key's
        // own label.
        String val = hasCapsLock ? key.getLabel().toUpperCase() : key.getLabel().toLowerCase();
        //输入不超过规定值且满足输入正则
        boolean shouldInsertNextChar = currentLength < sipParams.getMaxLength() && matchInputRegex(val);
        // With a maximum of 6, a seventh character is ignored. In encrypted mode the character is
        // counted and reported to the listener only if the cryptor accepts its mapped value.
        if (shouldInsertNextChar) {
            if (!sipParams.isEncrypt() || sipCryptor.insertMappedValue(sipCryptor.getMappedValue(val))) {
                currentLength++;
                this.sipKeyboardListener.onInsertCharacters(val);
            }
        }
    }

    private boolean matchInputRegex(String character) {
        boolean b = false;
        String inputRegex = sipParams.getInputRegex();
        try {
            // Each single character must fully match the pattern, so "[0-9]" accepts "5" but not
            // "a". An empty pattern accepts everything, and a pattern that fails to compile
            // rejects every character.
            if (TextUtils.isEmpty(inputRegex) || Pattern.matches(inputRegex, character)) {
                b = true;
            }
        } catch (PatternSyntaxException ignore) {
        }
        return b;
    }

    private void initKeyboardDrawables() {
        // Drawables are created once and shared by all three layouts.
        if (this.keyboardDrawables == null)
            this.keyboardDrawables = new KeyboardDrawables(context);
    }

    private Keyboard getQwertKeyboard() {
        this.initKeyboardDrawables();
        // Each layout is built once on first use and then cached, keeping its current shuffled
        // order until it is reshuffled.
        if (qwertKeyboard == null) {
            KeyboardLayout keyboardLayout = KeyboardLayout.newQwerty123(keyboardWidth, keyboardHeight);
            KeyboardKeysFactory keysFactory = new KeyboardKeysFactory(keyboardLayout, this.keyboardDrawables);
            qwertKeyboard = new Keyboard(
                    SIPKeyboardType.QWERT_KEYBOARD,
                    keyboardWidth,
                    keyboardHeight,
                    keysFactory.provideSortedKeys());
        }
        return qwertKeyboard;
    }

    private Keyboard getSymbolKeyboard() {
        this.initKeyboardDrawables();
        if (symbolKeyboard == null) {
            KeyboardLayout keyboardLayout = KeyboardLayout.newSymbolKeyboard(keyboardWidth, keyboardHeight);
            KeyboardKeysFactory keysFactory = new KeyboardKeysFactory(keyboardLayout, this.keyboardDrawables);
            symbolKeyboard = new Keyboard(
                    SIPKeyboardType.SYMBOL_KEYBOARD,
                    keyboardWidth,
                    keyboardHeight,
                    keysFactory.provideSortedKeys());
        }
        return symbolKeyboard;
    }

    private Keyboard getNumberKeyboard() {
        this.initKeyboardDrawables();
        if (numberKeyboard == null) {
            KeyboardLayout keyboardLayout = KeyboardLayout.newNumberKeyboard(keyboardWidth, keyboardHeight);
            KeyboardKeysFactory keysFactory = new KeyboardKeysFactory(keyboardLayout, this.keyboardDrawables);
            numberKeyboard = new Keyboard(
                    SIPKeyboardType.NUMBER_KEYBOARD,
                    keyboardWidth,
                    keyboardHeight,
                    keysFactory.provideSortedKeys());
        }
        return numberKeyboard;
    }

    private static class SipKeyboardHandler extends WeakReferenceHandlerGuard<SipKeyboard> {

        SipKeyboardHandler(SipKeyboard reference, Looper looper) {
            super(reference, looper);
        }

        @Override
        protected void handleMessageWithReference(Message msg, @NonNull SipKeyboard sipKeyboard) {
            switch (msg.what) {
                case MESSAGE_SHOW_KEYBOARD:
                    sipKeyboard.handleShowKeyboard();
                    break;
                case MESSAGE_HIDE_KEYBOARD:
                    sipKeyboard.handleDismissKeyboard();
                    break;
            }
        }
    }
}
