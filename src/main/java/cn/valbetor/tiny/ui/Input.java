/*
 * Hosts an editable text field inside a Box and drives it from a TML element: attributes set its
 * hint, type, masking, length limits, copy rules and IME action, and the render state sets its
 * font, colours and alignment on every measure. The field is built in a posted runnable, so it is
 * null until that runs, and most public methods check for that or post their own work. Focus
 * changes and finger touches show or hide either the system keyboard or a bottom dialog keyboard;
 * the dialog is used only for the idCard and thailandPhone types. The keyboardShown flag makes
 * sure openKeyBoard and closeKeyBoard reach the script window once per change. A single text
 * watcher copies each edit into the element, fires onTextChange, and reformats bank card and cash
 * values.
 */
package cn.valbetor.tiny.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.valbetor.tiny.R;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.css.render.CssLength;
import cn.valbetor.tiny.css.render.Font;
import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.message.Message;
import cn.valbetor.tiny.script.Window;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.filter.DecimalDigitsFilter;
import cn.valbetor.tiny.ui.filter.DecimalInputFilter;
import cn.valbetor.tiny.ui.filter.EmojiInputFilter;
import cn.valbetor.tiny.util.AndroidUtils;
import cn.valbetor.tiny.util.DensityUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

//input标签
public class Input extends Box {

    /**
     * The one watcher instance that is attached to the field. setText and the bank card formatting
     * remove it and add it back around their own edits, and detachListeners must remove this same
     * object.
     */
    private InputTextWatcher inputWatcher;

    /**
     * Holds the last value passed to FocusChangeHandler. ComposingFinishHandler and
     * FieldTouchListener read it.
     */
    private boolean focused;                                            //是否巍获得焦点
    /**
     * Set from the selection start after each text change. setText moves it by the change in
     * length and clamps it.
     */
    private int cursorPosition = 0;            //光标位置
    protected EditTextField editText;
    /**
     * -1 means no limit was set. setText uses it as the upper bound for the cursor.
     */
    private int maxLength = -1;
    /**
     * Refreshed from the render state on every measure. When true, afterTextChanged rolls back any
     * edit that contains an emoji.
     */
    private boolean noEmoji;                                            //是否去掉表情

    private String type;                //对应tml(type)
    private int imeAction;                      //(imeOptions)
    /**
     * Snapshot taken in beforeTextChanged with line breaks removed. It decides whether
     * onTextChange fires, is the text restored when an emoji is rejected, and ends the cash
     * reformatting loop.
     */
    private String lastValue = "";          //最后一次的值
    /**
     * Guards the openKeyBoard and closeKeyBoard script events so each fires only when the state
     * actually flips.
     */
    private boolean keyboardShown = false;        //键盘是否显示
    /**
     * Number of decimals for the digital filter and for padding cash values on blur. setType sets
     * it to 2 for cash unless fixed says otherwise.
     */
    private int fixedDecimals = 0;                 //fixed 默认0位小数
    /**
     * Inserted by the X key of the idCard keyboard and also used as that key's label.
     */
    private String maskChar = "X";                 //身份证掩码,默认X

    private String textShowValue = "true"; //是否隐藏输入的值 true显示,false隐藏
    /**
     * Keys bound on the current custom keyboard. applyRenderState gives them the keyboard
     * typeface, and building a new keyboard clears the list first.
     */
    private List<TextView> numberViews = new ArrayList<>();

    /**
     * Written only when isDebounced lets a call through. ComposingFinishHandler reads it as the
     * time of the last accepted focus change.
     */
    private long lastClickTime;
    /**
     * Lets element.onblur fire at most once per focus cycle. It is re-armed when focus is gained
     * and when the custom keyboard field is touched.
     */
    private AtomicBoolean blurSent = new AtomicBoolean(false);

    /**
     * Built by setType for the custom keyboard types and null for all others. onDestroy dismisses
     * it and drops the reference.
     */
    private Dialog keyboardDialog;
    /**
     * When true, setText leaves the watcher attached, so values set from code also update the
     * element and fire onTextChange.
     */
    private boolean canExecuteTextChange;
    /**
     * Matches any character in the listed ranges, which include surrogate-pair ranges. Only
     * containsEmoji uses it.
     */
    Pattern emojiPattern = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]|[\u24C2]|[\ud83c\udd70-\ud83c\ude51]", Pattern.UNICODE_CASE
            | Pattern.CASE_INSENSITIVE);

    /**
     * editText is not created here but in the posted runnable below, so it is still null when the
     * constructor returns.
     */
    public Input(Context context, final TmlElement element) {
        super(context, element);
        if (TinyConfig.Support_Appium) {
            // The delay lets the posted creation runnable run first. The null check covers the
            // case where the field is still missing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (editText != null && element != null) {
                        String id = element.getId();
                        editText.setContentDescription(id);
                    }
                }
            }, 100);
        }

        // Attributes are applied before listeners are attached, so the initial value attribute
        // neither reaches the watcher nor fires onTextChange.
        handler.post(new Runnable() {
            @Override
            public void run() {
                editText = new EditTextField(context);
                applyFieldStyle(editText);
                applyAttributes(editText);
                attachListeners(editText);
                addView(editText);
            }
        });
    }

    /**
     * The field starts masked by a password transformation. setType's fallback branch or
     * setTextShow may replace it later.
     */
    private void applyFieldStyle(EditTextField field) {
        if (field != null) {
            field.setTypeface(Typeface.DEFAULT);
            field.setTransformationMethod(new PasswordTransformationMethod());
            field.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            field.setBackgroundDrawable(null);
            field.setPadding(0, 0, 0, 0);
            field.setFocusable(true);
            field.setSingleLine();
            field.setFocusableInTouchMode(true);
            field.setHintTextColor(Color.parseColor("#CCCCCC"));//hint颜色
        }
    }

    /**
     * Each call makes a new watcher and stores it in inputWatcher. That field must stay the
     * attached instance for later removals to work.
     */
    private void attachListeners(EditTextField field) {
        if (field != null) {
            inputWatcher = new InputTextWatcher();
            field.setOnFocusChangeListener(new FocusChangeHandler());
            field.setOnFinishComposingListener(new ComposingFinishHandler());  //判断光标输入停止
            field.addTextChangedListener(inputWatcher);
            field.setOnEditorActionListener(new EditorActionHandler());
            field.setOnTouchListener(new FieldTouchListener());

        }
    }

    /**
     * Removes the same listeners that attachListeners added, so the destroyed view no longer calls
     * back into the element.
     */
    private void detachListeners(EditTextField field) {
        if (field != null) {
            field.removeTextChangedListener(inputWatcher);
            field.setOnFocusChangeListener(null);
            field.setOnEditorActionListener(null);
            field.setOnTouchListener(null);
            field.setOnFinishComposingListener(null);
        }
    }

    /**
     * Called only from the creation runnable, once editText exists. This matters because setType
     * and addFilter do nothing while the field is null.
     */
    private void applyAttributes(EditTextField field) {
        // 初始化属性
        if (element != null) {
            if (element.getAttribute("tip") != null) {//默认灰色
                String tipString = element.getAttribute("tip");
                field.setHint(tipString);
            }
            // Only the exact string "false" hides the clear button; any other value keeps the
            // default.
            if (element.getAttribute("showClearButton") != null && element.getAttribute("showClearButton").equals("false")) {
                field.setClearButtonMode(EditTextField.ClearMode.NEVER);
            }
            //禁止长按,如果禁止了长按,则弹出不了键盘
            if (element.getAttribute("allowLongClick") != null && element.getAttribute("allowLongClick").equals("false")) {
                // setImeOptions replaces the whole options value, so a later imeOptions attribute
                // overrides this flag.
                field.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                field.setLongClickable(false);
                field.setOnLongClickListener(longClickBlocker);
                field.setTextIsSelectable(false);
                field.setContextMenuEnabled(false);
                // This callback refuses to create an action mode, so no selection menu opens. The
                // insertion callback needs API 23.
                field.setCustomSelectionActionModeCallback(new ActionModeCallback());
                if (Build.VERSION.SDK_INT >= 23) {
                    field.setCustomInsertionActionModeCallback(new ActionModeCallback());
                }

            }

            if (element.getAttribute("xChar") != null) {
                maskChar = element.getAttribute("xChar");
            } else {
                maskChar = "X";//身份证默认X
            }

            // The element's own type is applied before textShow, so a textShow attribute can
            // override the transformation that setType picked.
            if (element.getAttribute("type") != null) {
                setType(element.getAttribute("type"));
            }

            if (element.getAttribute("textShow") != null) {
                textShowValue = element.getAttribute("textShow");
                setTextShow(textShowValue);
            } else {
                textShowValue = "true";
            }

            // lastValue is primed to match, so the first real edit compares against this initial
            // text.
            if (element.getAttribute("value") != null) {
                field.setText(element.getAttribute("value"));
                lastValue = field.getText().toString();
            }

            if (element.getAttribute("disable") != null && element.getAttribute("disable").equals("true")) {
                field.setEnabled(false);
            }

            // A value that is not a number is only printed. maxLength then stays -1 and no length
            // filter is added.
            if (element.getAttribute("maxLength") != null) {
                try {
                    maxLength = Integer.parseInt(element.getAttribute("maxLength"));
                    addFilter(new InputFilter.LengthFilter(maxLength));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            if (element.getAttribute("allowCopy") != null && element.getAttribute("allowCopy").equals("false")) {
                field.setLongClickable(false);
                field.setTextIsSelectable(false);
                field.setContextMenuEnabled(false);
                field.setCustomSelectionActionModeCallback(new ActionModeCallback());
                if (Build.VERSION.SDK_INT >= 23) {
                    field.setCustomInsertionActionModeCallback(new ActionModeCallback());
                }
            }

            // Only the exact string "true" enables it; a missing or any other value gives false.
            canExecuteTextChange = element.getAttribute("canExecuteTextChange") != null
                    && element.getAttribute("canExecuteTextChange").equals("true") ? true : false;
        }

        // 系统键盘回车按钮功能
        String imeOptions = element.getAttribute("imeOptions");
        // The match ignores case, and any unknown word maps to DONE. Without the attribute
        // imeAction stays 0 (IME_ACTION_UNSPECIFIED), which is what EditorActionHandler compares
        // against.
        if (imeOptions != null) {
            if (imeOptions.toLowerCase().equals("go")) {
                imeAction = EditorInfo.IME_ACTION_GO;
                field.setImeOptions(EditorInfo.IME_ACTION_GO);
            } else if (imeOptions.toLowerCase().equals("search")) {
                imeAction = EditorInfo.IME_ACTION_SEARCH;
                field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            } else if (imeOptions.toLowerCase().equals("send")) {
                imeAction = EditorInfo.IME_ACTION_SEND;
                field.setImeOptions(EditorInfo.IME_ACTION_SEND);
            } else if (imeOptions.toLowerCase().equals("next")) {
                imeAction = EditorInfo.IME_ACTION_NEXT;
                field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            } else {
                imeAction = EditorInfo.IME_ACTION_DONE;
                field.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }
    }

    /**
     * Posts a broadcast Message on the default EventBus. The payload is passed through as is.
     */
    private void postMessage(String messageName, Object message) {
        Message msg = new Message();
        msg.messageType = Message.BROADCAST;
        msg.messageName = messageName;
        msg.message = message;
        EventBus.getDefault().post(msg);
    }

    /**
     * Listeners go first so the dialog dismissal and focus loss during teardown do not run the
     * watcher or the focus handlers.
     */
    @Override
    public void onDestroy() {
        detachListeners(editText);
        dismissKeyboardDialog();
        AndroidUtils.setSoftInputAdjustPan(getContext());
        super.onDestroy();
    }

    /**
     * Below API 21 it tries the same method by reflection. A failure is only logged, and the
     * system keyboard may then still open on focus.
     */
    private void setShowSoftInputOnFocus(boolean show) {
        if (Build.VERSION.SDK_INT >= 21) {
            // api 21 and above
            editText.setShowSoftInputOnFocus(show);
        } else {
            try {
                final Method method = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                method.setAccessible(true);
                method.invoke(editText, show);
            } catch (final Exception e) {
                TinyLog.w("Input", e.getMessage());
            }
        }
    }

    /**
     * Reads the cursor drawable id and the editor object from private TextView fields, then swaps
     * in two tinted copies of that drawable. Any reflection failure is printed and the cursor
     * stays as it was. onMeasure calls this on every measure pass.
     */
    public static void setCursorColor(EditText view, int color) {
        try {
            Field drawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            drawableRes.setAccessible(true);
            int drawableResId = drawableRes.getInt(view);
            Field editor = TextView.class.getDeclaredField("mEditor");
            editor.setAccessible(true);
            Object obj = editor.get(view);
            Field drawable = obj.getClass().getDeclaredField("mCursorDrawable");
            drawable.setAccessible(true);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = view.getContext().getResources().getDrawable(drawableResId);
            drawables[1] = view.getContext().getResources().getDrawable(drawableResId);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawable.set(obj, drawables);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }


    }

    public void setTip(String tip) {
        if (editText != null) {
            editText.setHint(tip);
        }
    }

    /**
     * Returns true if fewer than 300 ms have passed since the last accepted call, and only an
     * accepted call updates the timestamp. Calls at 0, 200 and 350 ms return false, true and
     * false, because 350 is measured from 0.
     */
    private synchronized boolean isDebounced() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 300) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    /**
     * compareAndSet lets only the first caller after re-arming reach element.onblur; later calls
     * do nothing until focus returns.
     */
    private void sendBlurOnce() {
        if (blurSent.compareAndSet(false, true)) {
            if (element != null)
                element.onblur();
        }
    }

    /**
     * Pads the decimal part with zeros up to fixedDecimals when focus is lost. With fixedDecimals
     * 2: "12" becomes "12.00", "12.5" becomes "12.50", "12." becomes "12.00", and "12.345" is left
     * at three decimals. The setText call goes through the watcher.
     */
    private void formatCashAmount() {
        if (editText != null && "cash".equalsIgnoreCase(type)) {
            String text = editText.getText().toString();
            StringBuffer stringBuffer = new StringBuffer();
            int defaultFixed = fixedDecimals;
            if (text.contains(".")) {
                // split drops trailing empty strings, so "12." yields one element and the decimal
                // part stays empty.
                String front[] = text.split("\\.");
                text = front[0].replaceAll("\\.", "");
                if (front.length > 1) {
                    stringBuffer.append(front[1]);
                }
                defaultFixed = defaultFixed - stringBuffer.length();
            }
            for (int i = 0; i < defaultFixed; i++) {
                stringBuffer.append("0");
            }
            text = text + "." + stringBuffer.toString();
            editText.setText(text);
        }
    }

    /**
     * Removes existing commas, then puts a comma before every third character counted from the
     * start. The caller passes the integer part reversed, so the groups come out counted from the
     * right.
     */
    private String addThousandsSeparators(String c) {
        c = c.replace(",", "");
        //将字符串变为char[] chars
        char[] chars = c.toCharArray();
        StringBuffer buffer = new StringBuffer();
        //遍历char[] chars，每隔三个加一个逗号
        for (int i = 0; i < chars.length; i++) {
            if (i % 3 == 0 && i != 0) {
                buffer.append(",");
            }
            buffer.append(chars[i]);
        }
        return buffer.toString();
    }

    //反序   reverse
    private String reverseString(String str) {
        //将字符串变为char[] chars
        char[] chars = str.toCharArray();
        StringBuffer sbBuffer = new StringBuffer();
        for (int i = 0; i < chars.length; i++) {
            sbBuffer.append(chars[chars.length - i - 1]);
        }
        return sbBuffer.toString();
    }

    /**
     * Both \n and \r are removed, so the element value and the change checks never see line
     * breaks.
     */
    private String getValueWithoutChangeLine() {
        return editText.getText().toString().replaceAll("\n", "").replaceAll("\r", "");
    }

    /**
     * 检测是否有emoji表情
     */
    public boolean containsEmoji(CharSequence source) {
        Matcher emojiMatcher = emojiPattern.matcher(source);
        if (emojiMatcher.find()) {
            return true;
        }
        return false;
    }

    /**
     * requestFocus triggers FocusChangeHandler, which fires onfocus and shows the keyboard unless
     * debounced.
     */
    @Override
    public void focus() {
        super.focus();
        if (editText != null) {
            editText.requestFocus();
        }
    }

    /**
     * Clearing focus runs the loss path in FocusChangeHandler. hideKeyboard then closes whichever
     * keyboard this type uses.
     */
    @Override
    public void blur() {
        super.blur();
        if (editText != null) {
            editText.clearFocus();
            hideKeyboard();
        }
    }

    public void setEditable(final boolean enabled) {
        if (editText != null) {
            editText.setEnabled(enabled);
        }
    }

    /**
     * Android calls these three methods in order for each edit. Any setText made inside them runs
     * the whole cycle again unless the watcher has been removed first.
     */
    class InputTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The snapshot is taken from the field, with line breaks removed, not from s.
            lastValue = getValueWithoutChangeLine();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            TinyLog.i("Input", "onTextChanged,start:" + start + ",before:" + before + ",count:" + count);
            String value = s.toString();
            // The number key listener accepts spaces, and this strips them. The setText call runs
            // the watcher again with no spaces, and that nested pass takes the else branch and
            // updates the element.
            if ("number".equalsIgnoreCase(type) && value.contains(" ")) {
                editText.setText(value.replace(" ", ""));
                editText.setSelection(value.replace(" ", "").length());
            } else {
                // The element value is updated on every pass. onTextChange fires only when the
                // text differs from the snapshot. Typing "d" after "abc" gives start 3, before 0,
                // and a third argument of 4 - 0 = 4.
                String newValue = getValueWithoutChangeLine();
                element.setValue(newValue);
                cursorPosition = editText.getSelectionStart();
                if (!newValue.equals(lastValue)) {
                    element.onTextChange(newValue, start, newValue.length() - before);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // 检测bankCard中间的空格
            TinyLog.w("Input", String.format("afterTextChanged,length:%d", editable.length()));
            // Restores the snapshot when an emoji got in, then moves the cursor to the end. The
            // restoring setText goes through the watcher again.
            if (noEmoji) {
                if (containsEmoji(editable)) {
                    editText.setText(lastValue);
                    if (!TextUtils.isEmpty(editText.getEditableText())) {
                        editText.setSelection(editText.getEditableText().length());
                    }
                }
            }

            // Strips the spaces and regroups the digits in fours, so "123456789" becomes "1234
            // 5678 9". The watcher is detached during that setText, so the element keeps the value
            // it saw in onTextChanged. Text shorter than four digits is left alone.
            if ("bankCard".equalsIgnoreCase(type)) {
                String str = editable.toString().trim().replace(" ", "");
                StringBuffer stringBuffer = new StringBuffer();
                if (str.length() >= 4) {
                    editText.removeTextChangedListener(inputWatcher);
                    for (int i = 0; i < str.length(); i++) {
                        stringBuffer.append(str.charAt(i));
                        if ((i + 1) % 4 == 0) {
                            stringBuffer.append(" ");
                        }
                    }
                    editText.setText(stringBuffer.toString().trim());
                    editText.addTextChangedListener(inputWatcher);
                    editText.setSelection(editText.getText().toString().length());
                }
            } else if ("cash".equalsIgnoreCase(type) && !editable.toString().equals(lastValue)) {
                String desc = "";
                if (editable.toString().contains(".")) {
                    desc = ".";
                }
                String[] result = editable.toString().split("\\.");
                // An input of just "." splits into an empty array, so the whole text becomes the
                // integer part.
                String text = result.length == 0 ? editable.toString() : result[0];
                if (result.length > 1) {
                    desc += result[1];
                }
                // The length includes any existing commas, so "1,234" counts as 5.
                // addThousandsSeparators strips those commas before regrouping.
                if (text.length() > 3) {//大于1000
                    text = addThousandsSeparators(reverseString(text));
                    text = reverseString(text);
                    if (!TextUtils.isEmpty(desc)) {
                        text = text + desc;
                    }
                    editText.setText(text);
                    editText.setSelection(text.length());
                }
            }
        }

    }

    /**
     * A debounced change is recorded in focused but only logged. The blur, keyboard and event side
     * effects run only for accepted changes.
     */
    private class FocusChangeHandler implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            editText.setCursorVisible(false);
            editText.setCursorVisible(true);
            focused = hasFocus;
            // Gaining focus re-arms blurSent so the next loss can fire onblur again.
            if (focused) {
                blurSent.set(false);
            }
            if (isDebounced()) {
                TinyLog.w("Input", Input.this + "onFocusChange:" + focused);
            } else {
                // On loss it pads cash decimals, fires blur once, closes the dialog keyboard and
                // reports closeKeyBoard. On gain it fires onfocus and shows the keyboard for this
                // type.
                if (!focused) {
                    //失去焦点处理(格式化金额)
                    formatCashAmount();
                    sendBlurOnce();
                    dismissCustomKeyboard();
                    if (keyboardShown) {
                        keyboardShown = false;
                        fireEvent("closeKeyBoard");
                    }
                } else {
                    //获取焦点处理
                    element.onfocus();
                    showKeyboard();
                }
            }
        }
    }

    /**
     * When composing finishes while focused, and the last accepted focus change was at least 300
     * ms ago (or the clock went backwards), it marks the keyboard closed and fires closeKeyBoard.
     * It does not hide anything itself.
     */
    class ComposingFinishHandler implements EditTextField.FinishComposingListener {

        @Override
        public void onComposingFinished() {
            if (focused) {
                long beforeInputTime = System.currentTimeMillis() - lastClickTime;
                if ((beforeInputTime <= 0 || beforeInputTime >= 300)) {
                    if (keyboardShown) {
                        keyboardShown = false;
                        fireEvent("closeKeyBoard");
                    }
                }
            }
        }
    }

    /**
     * These two types use the dialog keyboard. Every other type, including null, uses the system
     * keyboard.
     */
    private boolean usesCustomKeyboard() {
        return "idCard".equalsIgnoreCase(type) || "thailandPhone".equalsIgnoreCase(type);
    }

    /**
     * Does nothing while the field is missing or when the type is unchanged. Filters added by one
     * type are appended and stay on the field after a later type change.
     */
    public void setType(String type) {
        if (editText != null && (this.type == null || !this.type.equals(type))) {
            this.type = type;
            if ("email".equalsIgnoreCase(type)) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if ("password".equalsIgnoreCase(type)) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if ("telephone".equalsIgnoreCase(type)) {
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                editText.setKeyListener(DigitsKeyListener.getInstance("0123456789 -+()"));
            } else if ("number".equalsIgnoreCase(type)) {
                // number uses the phone keypad with digits and spaces; the watcher then removes
                // the spaces.
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                editText.setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
            } else if ("digital".equalsIgnoreCase(type)) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Allows both '.' and ',' as well as digits. The decimal limit comes only from the
                // optional fixed attribute.
                editText.setKeyListener(new DigitsKeyListener(false, true) {
                    @Override
                    protected char[] getAcceptedChars() {
                        char[] c = {'.', ',', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
                        return c;
                    }
                });
                String fixed = element.getAttribute("fixed");
                if (!TextUtils.isEmpty(fixed)) {
                    // A fixed value that is not numeric throws NumberFormatException out of
                    // setType, because nothing here catches it.
                    fixedDecimals = Integer.parseInt(fixed);
                    addFilter(new DecimalDigitsFilter(fixedDecimals));
                }
            } else if ("cash".equalsIgnoreCase(type)) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                editText.setKeyListener(new DigitsKeyListener(false, true) {
                    @Override
                    protected char[] getAcceptedChars() {
                        char[] c = {'.', ',', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
                        return c;
                    }
                });
                fixedDecimals = 2;
                String fixed = element.getAttribute("fixed");
                if (!TextUtils.isEmpty(fixed)) {
                    fixedDecimals = Integer.parseInt(fixed);
                }
                // The cash filter is always added, with 2 decimals unless fixed overrides it.
                addFilter(new DecimalInputFilter(fixedDecimals));//过滤重复的点
            } else if ("bankCard".equalsIgnoreCase(type)) {//数字和空格
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                editText.setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
            } else if ("idCard".equalsIgnoreCase(type)) {
                // Builds the dialog keyboard, suppresses the system keyboard and keeps the current
                // input type. The dialog is shown later by showKeyboard.
                showIdCardKeyboard();
                setShowSoftInputOnFocus(false);
            } else if ("thailandPhone".equalsIgnoreCase(type)) {
                // Same handling as idCard, but with the 240dp phone layout, which has no X or done
                // key.
                showThailandKeyboard();
                setShowSoftInputOnFocus(false);
            } else {//hide
                // Any other type, and a null type, shows the text plainly and replaces the initial
                // password mask.
                editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }

            // Puts the cursor at the end so the caret is not left at 0 after the input type or key
            // listener changes.
            if (!TextUtils.isEmpty(editText.getText())) {
                editText.setSelection(editText.getText().length());//默认光标设在最后,
            }
            editText.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Only the exact string "false" masks the text; any other value unmasks it.
     */
    public void setTextShow(String textShow) {    //输入显示
        if (editText != null) {
            textShowValue = textShow;
            if ("false".equals(textShow)) {
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            if (!TextUtils.isEmpty(editText.getText())) {
                editText.setSelection(editText.getText().length());//默认光标设在最后,
            }
        }
    }

    /**
     * Posted so it runs after the field exists. start 2 and length 3 select [2, 5); a range
     * outside the text throws and is silently ignored.
     */
    public void selectText(final int start, final int length) {  //选择文本
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    editText.setSelection(start, start + length);
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * 设置输入框的值
     *
     * @param text
     */
    public void setText(final String text) {
        // The cursor moves by the change in length: cursor 3, old "abcd" and new "abcdef" give 3 +
        // (6 - 4) = 5. It is then clamped to at least 0 and at most maxLength when one is set.
        handler.post(new Runnable() {

            @Override
            public void run() {
                cursorPosition = cursorPosition + (text.length() - editText.getText().length());
                if (cursorPosition < 0) {
                    cursorPosition = 0;
                }
                if (maxLength != -1 && cursorPosition > maxLength) {
                    cursorPosition = maxLength;
                }
                // With the watcher attached, the clear and the insert run it twice, so the element
                // first sees an empty value.
                if (canExecuteTextChange) {
                    editText.getText().clear();
                    editText.getText().insert(0, text);
                } else {
                    // Without the watcher the element value is not updated and onTextChange does
                    // not fire. autoSizeText is only called on this branch.
                    editText.removeTextChangedListener(inputWatcher);
                    editText.getText().clear();
                    editText.getText().insert(0, text);
                    try {
                        editText.addTextChangedListener(inputWatcher);
                    } catch (Exception ignore) {
                    }
                    editText.autoSizeText(text, editText.getWidth(), 0);//外部赋值无法判断大小
                }

                try {
                    // A cursor beyond the new text length makes setSelection throw; the exception
                    // is swallowed and the selection is left as it was.
                    editText.setSelection(cursorPosition);
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * 显示键盘
     */
    private void showKeyboard() {
        // The dialog path registers the dialog with the document's Tiny instance. The openKeyBoard
        // event fires even when editText is null.
        if (editText != null) {
            if (usesCustomKeyboard()) {
                if (!isKeyboardDialogShowing()) {
                    keyboardDialog.show();
                    if (document.getContext() != null && document.getContext().getTiny() != null) {
                        document.getContext().getTiny().setKeyBoardDialog(keyboardDialog);
                    }
                }
            } else {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
            }
        }
        if (!keyboardShown) {
            keyboardShown = true;
            fireEvent("openKeyBoard");
        }
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        // When the IME options equal IME_ACTION_NEXT exactly, it returns before hiding anything
        // and before firing closeKeyBoard.
        if (editText != null) {
            if (editText.getImeOptions() == EditorInfo.IME_ACTION_NEXT) {
                return;
            }
            if (usesCustomKeyboard()) {
                dismissCustomKeyboard();
            } else {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);     //隐藏键盘
            }
        }
        if (keyboardShown) {
            keyboardShown = false;
            fireEvent("closeKeyBoard");
        }
    }

    /**
     * Only hides the dialog and clears its registration; the dialog object is kept for the next
     * showKeyboard. dismissKeyboardDialog, by contrast, drops the reference.
     */
    private void dismissCustomKeyboard() {
        if (isKeyboardDialogShowing()) {
            keyboardDialog.dismiss();
            if (document.getContext() != null && document.getContext().getTiny() != null) {
                document.getContext().getTiny().setKeyBoardDialog(null);
            }
        }
    }

    /**
     * Calls the script window with the event name and the element id, or an empty string when
     * there is no id. Nothing happens when there is no script executor or window.
     */
    private void fireEvent(String eventName) {
        if (document != null && document.getScriptExecutor() != null) {
            Window window = document.getScriptExecutor().getWindow();
            if (window != null) {
                String id = element != null && element.hasAttribute("id") ? element.getAttribute("id") : "";
                window.EventCall(eventName, id);
            }
        }
    }

    /**
     * Posted so it runs after the field exists. The new LengthFilter is appended and earlier ones
     * stay, so the smallest limit applies: an attribute limit of 10 still holds after
     * setMaxLength(20).
     */
    public void setMaxLength(int maxLength) {
        final int max = maxLength;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Input.this.maxLength = max;
                addFilter(new InputFilter.LengthFilter(max));
            }
        });
    }

    /**
     * imeKeyboard为空或为none时重置字号
     */
    public void hideKeyboardIfNone(final String imeKeyboard) {
        // Only resets the field's text size; the keyboard is not touched here.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(imeKeyboard) || "none".equals(imeKeyboard)) {
                    editText.resetTextSize();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Render state is applied before super.onMeasure so font changes are counted in this pass.
        // This means applyRenderState runs on every measure.
        applyRenderState();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        //尺寸为auto的处理规则
        if (element != null && editText != null) {
            // When the element has a value attribute and the CSS width or height is missing, that
            // side is sized from the field's measured size plus this view's padding.
            if (element.getAttribute("value") != null) {
                RenderState state = element.getRenderState();
                CssLength widthCls = state != null ? state.getWidth() : null;
                CssLength heightCls = state != null ? state.getHeight() : null;
                setMeasuredDimension(widthCls == null ? editText.getMeasuredWidth() + getPaddingLeft() + getPaddingRight() : width,
                        heightCls == null ? editText.getMeasuredHeight() + getPaddingTop() + getPaddingBottom() : height);
            }

            try {
                String cursorColor = element.getCSSProperties().getCursorColor();
                if (!TextUtils.isEmpty(cursorColor) && editText != null) {
                    setCursorColor(editText, Color.parseColor(cursorColor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the current filter array with one more slot and puts the new filter last. Filters are
     * never removed here, and any failure is only printed.
     */
    public void addFilter(InputFilter inputFilter) {
        try {
            if (editText != null) {
                InputFilter[] filters = Arrays.copyOf(editText.getFilters(), editText.getFilters().length + 1);
                filters[filters.length - 1] = inputFilter;
                editText.setFilters(filters);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    public EditTextField getEditText() {
        return editText;
    }

    //自定义数字键盘按键点击
    private class NumberKeyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.input_number_0) {
                insertOrDeleteText("0", true);
            } else if (v.getId() == R.id.input_number_1) {
                insertOrDeleteText("1", true);
            } else if (v.getId() == R.id.input_number_2) {
                insertOrDeleteText("2", true);
            } else if (v.getId() == R.id.input_number_3) {
                insertOrDeleteText("3", true);
            } else if (v.getId() == R.id.input_number_4) {
                insertOrDeleteText("4", true);
            } else if (v.getId() == R.id.input_number_5) {
                insertOrDeleteText("5", true);
            } else if (v.getId() == R.id.input_number_6) {
                insertOrDeleteText("6", true);
            } else if (v.getId() == R.id.input_number_7) {
                insertOrDeleteText("7", true);
            } else if (v.getId() == R.id.input_number_8) {
                insertOrDeleteText("8", true);
            } else if (v.getId() == R.id.input_number_9) {
                insertOrDeleteText("9", true);
            } else if (v.getId() == R.id.input_number_x) {
                insertOrDeleteText(maskChar, true);
            } else if (v.getId() == R.id.input_done) {
                postMessage("INPUT_COMPLETE", element.getAttribute("id"));
                element.onEmbedEvent("keyboardDone", new Object[]{element.getAttribute("id")});
                sendBlurOnce();
                hideKeyboard();
            } else if (v.getId() == R.id.input_clear) {
                insertOrDeleteText(null, false);
            }
        }
    }

    /**
     * 绑定数字键盘按钮
     */
    private void bindNumberKey(View rootView, int btnId) {
        // A zero id, a missing root, or a key that is not in the layout is skipped. Each key found
        // is added to numberViews and gets its own listener.
        if (rootView == null || btnId == 0) {
            return;
        }
        TextView text = (TextView) rootView.findViewById(btnId);
        if (text != null) {
            numberViews.add(text);
            if (btnId == R.id.input_number_x) {
                text.setText(maskChar);
            }
            text.setOnClickListener(new NumberKeyClickListener());
        }
    }

    /**
     * 在光标处插入文字
     */
    public void insertText(String text) {
        insertOrDeleteText(text, true);
    }

    /**
     * 清空输入框
     */
    public void clearText() {
        setText("");
    }

    /**
     * 根据文字输入或者删除文字
     */
    private void insertOrDeleteText(String text, boolean isInsert) {
        int index = editText.getSelectionStart();
        Editable editable = editText.getText();
        if (isInsert) {
            editable.insert(index, text);
        } else {
            if (editable != null && editable.length() > 0) {
                if (index > 0) {
                    editable.delete(index - 1, index);
                }
            }
        }
    }

    /**
     * Returning true consumes the long press, so no selection or menu starts from it.
     */
    View.OnLongClickListener longClickBlocker = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return true;
        }
    };

    /**
     * Builds the dialog without showing it, after dropping any previous one. It sits at the bottom
     * with the given height, and FLAG_NOT_TOUCH_MODAL passes touches outside it to the windows
     * behind. Dismissing it clears the field's focus, which runs the loss path in
     * FocusChangeHandler.
     */
    private void showKeyboardDialog(View contentView, int height) {
        dismissKeyboardDialog();
        keyboardDialog = new Dialog(context, R.style.PasswordDialog);
        android.view.Window window = keyboardDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = 0;
        params.gravity = Gravity.BOTTOM;
        params.height = height;
        keyboardDialog.onWindowAttributesChanged(params);
        keyboardDialog.setCanceledOnTouchOutside(false);
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        keyboardDialog.setContentView(contentView);
        keyboardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                editText.clearFocus();
            }
        });
    }

    /**
     * Falls back to the default typeface when keyboardFontFamily has no entry in Tiny.fontFaces.
     */
    private Typeface getKeyboardTypeface() {
        Typeface typeface = Typeface.DEFAULT;
        if (element != null && element.getRenderState() != null) {
            String keyboardFamily = element.getRenderState().getFont().keyboardFontFamily;
            if (Tiny.fontFaces.get(keyboardFamily) != null) {
                typeface = Tiny.fontFaces.get(keyboardFamily);
            }
        }
        return typeface;
    }

    /**
     * With a null parent, the layout_* attributes on the layout's root are not applied.
     */
    private View inflateLayout(int resourceId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(resourceId, null, false);
    }

    /**
     * 泰国手机号输入框
     */
    private void showThailandKeyboard() {
        // The height is 240dp converted to pixels for this screen.
        View rootView = inflateLayout(R.layout.input_thailand_phone);
        int height = (int) DensityUtil.dip2px(context, 240);
        showKeyboardDialog(rootView, height);
        numberViews.clear();
        //数字
        bindNumberKey(rootView, R.id.input_number_0);
        bindNumberKey(rootView, R.id.input_number_1);
        bindNumberKey(rootView, R.id.input_number_2);
        bindNumberKey(rootView, R.id.input_number_3);
        bindNumberKey(rootView, R.id.input_number_4);
        bindNumberKey(rootView, R.id.input_number_5);
        bindNumberKey(rootView, R.id.input_number_6);
        bindNumberKey(rootView, R.id.input_number_7);
        bindNumberKey(rootView, R.id.input_number_8);
        bindNumberKey(rootView, R.id.input_number_9);
        //删除
        View clear = rootView.findViewById(R.id.input_clear);
        // The delete key is bound directly rather than through bindNumberKey, so it is not in
        // numberViews and does not get the keyboard typeface.
        clear.setOnClickListener(new NumberKeyClickListener());
    }

    /**
     * 身份证输入框
     */
    private void showIdCardKeyboard() {
        View rootView = inflateLayout(R.layout.input_idcard);
        // The id card layout is 280dp tall and, unlike the phone layout, also has the X and done
        // keys.
        int height = (int) DensityUtil.dip2px(context, 280);
        showKeyboardDialog(rootView, height);
        numberViews.clear();
        //数字
        bindNumberKey(rootView, R.id.input_number_0);
        bindNumberKey(rootView, R.id.input_number_1);
        bindNumberKey(rootView, R.id.input_number_2);
        bindNumberKey(rootView, R.id.input_number_3);
        bindNumberKey(rootView, R.id.input_number_4);
        bindNumberKey(rootView, R.id.input_number_5);
        bindNumberKey(rootView, R.id.input_number_6);
        bindNumberKey(rootView, R.id.input_number_7);
        bindNumberKey(rootView, R.id.input_number_8);
        bindNumberKey(rootView, R.id.input_number_9);
        //X
        bindNumberKey(rootView, R.id.input_number_x);
        //完成
        bindNumberKey(rootView, R.id.input_done);
        //删除
        View clear = rootView.findViewById(R.id.input_clear);
        clear.setOnClickListener(new NumberKeyClickListener());
    }

    /**
     * Unlike dismissCustomKeyboard, this drops the dialog for good. showKeyboardDialog and
     * onDestroy call it before a replacement or at teardown.
     */
    private void dismissKeyboardDialog() {
        if (isKeyboardDialogShowing()) {
            keyboardDialog.dismiss();
        }
        keyboardDialog = null;
    }

    private boolean isKeyboardDialogShowing() {
        return keyboardDialog != null && keyboardDialog.isShowing();
    }

    public void setCanExecuteTextChange(boolean canExecuteTextChange) {
        this.canExecuteTextChange = canExecuteTextChange;
    }

    /**
     * Returning false from onCreateActionMode cancels the action mode, so no copy, cut or paste
     * menu appears.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    }

    private void applyRenderState() {
        if (element == null || element.getRenderState() == null) {
            return;
        }
        final RenderState state = element.getRenderState();
        Font font = state.getFont();
        HexColor color = state.getColor();
        HexColor tipColor = state.getTipColor();
        // noEmoji is refreshed here, so a render state change turns the emoji rollback in
        // afterTextChanged on or off at the next measure.
        noEmoji = state.getNoEmoji();
        final String fontFamily = font.fontFamily; //字体类型
        final float fontSize = font.getFontSize(); //字号
        // fontWeight is true whenever font.fontFit is not Font.NONE. It is passed to both text
        // size methods.
        final boolean fontWeight = font.fontFit != Font.NONE;
        final Typeface faceDefault = Typeface.DEFAULT;
        if (editText != null) {
            // The base size is set only when it differs, and the pixel size is converted to dip
            // first.
            if (!editText.isTextSizeMatching(fontSize, fontWeight)) {
                editText.setBaseTextSize(DensityUtil.px2dip(this.getContext(), fontSize), fontWeight);
            }
            if (color != null) editText.setTextColor(color.getRGB());
            if (tipColor != null) editText.setHintTextColor(tipColor.getRGB());
            Typeface typeface = Tiny.fontFaces.get(fontFamily);
            if (typeface != null) {
                Typeface boldTypeface = Typeface.create(typeface, Typeface.NORMAL);
                // Only the NORMAL, BOLD and ITALIC styles set a typeface; any other style leaves
                // the current one in place.
                if (font.fontStyle == Font.NORMAL)//正常
                    editText.setTypeface(boldTypeface);
                if (font.fontStyle == Font.BOLD)//加粗
                    editText.setTypeface(Typeface.create(typeface, Typeface.BOLD));
                if (font.fontStyle == Font.ITALIC)//斜体
                    editText.setTypeface(Typeface.create(typeface, Typeface.ITALIC));
            } else {
                if (font.fontStyle == Font.NORMAL)//正常
                    editText.setTypeface(Typeface.create(faceDefault, Typeface.NORMAL));
                if (font.fontStyle == Font.BOLD)//加粗
                    editText.setTypeface(Typeface.create(faceDefault, Typeface.BOLD));
                if (font.fontStyle == Font.ITALIC)//斜体
                    editText.setTypeface(Typeface.create(faceDefault, Typeface.ITALIC));
            }

            int gravity = editText.getGravity();
            int textAlign = state.getTextAlign();//对齐方式
            if (textAlign == RenderState.TEXT_ALIGN_LEFT) {//左对齐
                // For left alignment this keeps the horizontal bits and adds CENTER_VERTICAL, then
                // keeps the vertical bits and adds LEFT, so the result is CENTER_VERTICAL | LEFT.
                // Right alignment does the same with RIGHT.
                gravity = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL;
                gravity = gravity & Gravity.VERTICAL_GRAVITY_MASK | Gravity.LEFT;
                editText.setGravity(gravity);
            }
            if (textAlign == RenderState.TEXT_ALIGN_CENTER) {//居中
                editText.setGravity(Gravity.CENTER);
            }
            if (textAlign == RenderState.TEXT_ALIGN_RIGHT) {//右对齐
                gravity = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL;
                gravity = gravity & Gravity.VERTICAL_GRAVITY_MASK | Gravity.RIGHT;
                editText.setGravity(gravity);
            }
            // Appends a new EmojiInputFilter each time this runs, and this runs on every measure
            // while noEmoji is set.
            if (noEmoji) {
                addFilter(new EmojiInputFilter());
            }
            if (numberViews.size() > 0) {
                Typeface keyboardTypeface = getKeyboardTypeface();
                for (TextView textView : numberViews) {
                    textView.setTypeface(keyboardTypeface);
                }
            }
        }
    }

    /**
     * Returns false so the field still handles the touch itself, including moving the cursor.
     */
    class FieldTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // With the dialog keyboard, a touch on a field that already has focus causes no
                // focus change, so the dialog is reopened and blur is re-armed here.
                if (usesCustomKeyboard()) {
                    blurSent.set(false);
                    if (!isKeyboardDialogShowing()) {
                        showKeyboard();//自定义键盘才在这里多此一举显示键盘,在focus的onFocusChange显示键盘
                    }
                } else {
                    // With the system keyboard, touching a focused field reopens the keyboard, so
                    // the open event is reported here if it was marked closed.
                    if (focused && !keyboardShown) {
                        keyboardShown = true;
                        fireEvent("openKeyBoard");
                    }
                }
            }
            return false;
        }
    }

    private class EditorActionHandler implements TextView.OnEditorActionListener {
        //键盘根据不同的回车按钮设置不同的响应,设置监听
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // keyboardDone fires only for the action set through imeOptions. Every action still
            // clears focus and hides the keyboard, and returning true consumes it.
            if (actionId == imeAction) {
                TinyLog.i("Input", "onEditorAction");
                element.onEmbedEvent("keyboardDone", new Object[0]);
            }
            editText.clearFocus();
            hideKeyboard();
            return true;
        }
    }
}
