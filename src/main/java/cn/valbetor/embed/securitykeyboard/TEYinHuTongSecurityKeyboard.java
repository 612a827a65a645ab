/*
 * Embeds a security keyboard input into the Embed host in one of two modes, chosen by the options
 * value type: a single-line SipEditText inside llNormal when type is "nomal", otherwise a
 * GridSipEditText. The constructor posts the layout inflation to the handler. After that,
 * setParam("options") reads every setting from a V8Object, shows one mode and configures it. Later
 * setParam keys (clear, cipher, hide, getResult, getLength, open, close) act on whichever mode
 * type selects. Results go back through element.onEmbedEvent, and the delegators also report
 * typing, confirm and completion events. Before a keyboard shows,
 * adjustContainerBeforeKeyboardShow lifts the view marked to follow the keyboard, and hiding puts
 * it back.
 */
package cn.valbetor.embed.securitykeyboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.Box;
import cn.valbetor.tiny.ui.embed.Embed;

import com.lorvatix.mobile.log.CodeException;
import com.lorvatix.mobile.sipedit.SipEditText;
import com.lorvatix.mobile.sipedit.SipEditTextDelegator;
import com.lorvatix.mobile.sipedit.grid.GridSipEditStateType;
import com.lorvatix.mobile.sipedit.grid.GridSipEditText;
import com.lorvatix.mobile.sipedit.grid.GridSipEditTextDelegator;
import com.lorvatix.mobile.sipkeyboard.DisorderType;
import com.lorvatix.mobile.sipkeyboard.SIPKeyboardType;
import com.lorvatix.mobile.sipkeyboard.SipResult;
import com.eclipsesource.v8.V8Object;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TEYinHuTongSecurityKeyboard extends Embed {

    /**
     * Used only as the log tag in adjustContainerBeforeKeyboardShow.
     */
    private String TAG = "TEYinHuTongSecurityKeyboard";


    private SipEditText sipEditText;//自定义set组件
    private GridSipEditText gridSipEditText;//自定义setEdit加密键盘
    private View view;
    private ImageView ivClearNormal;
    private LinearLayout llNormal;
    private View linkView;

    private String inputRegex;
    private String serverRandom;
    private int minLength;
    private int maxLength;
    private int gridNumber;
    private int gridRimWidth;
    private int outputValueType;
    private int cipherType;

    /**
     * result and random hold the last values sent by the delegator events, while encryptResult and
     * encryptRandom are filled only by the getResult key.
     */
    private String result;
    private String encryptResult;
    private String encryptRandom;
    private String random;
    private int encyptLength;

    private String spaceKeyIcon;
    private String disordertype;
    private String textSize;
    private String textColor;
    private String hintColor;
    private String textHint;
    private String fontFamily;
    private String font;
    private String textAlign;
    private String type;
    private String gridColor;
    private String nodeColor;

    private boolean isEncryptState;
    private String keyBoardType;
    private boolean isWithKeyAnimation;
    private boolean hasButtonClickSound;
    private boolean isLastCharacterShown;
    private boolean isOutSideDisappear;
    private String pubKey;
    private String pubKeySig;
    private String isShowKeyboard;

    /**
     * Cache of typefaces loaded from assets, keyed by file name without its extension, filled
     * lazily by settingTextTypeFace and emptied in onDestroy.
     */
    private HashMap<String, Typeface> tefont = new HashMap<>();

    public TEYinHuTongSecurityKeyboard(Context context, TmlElement element) {
        super(context, element);


        // Inflation and lookups run in a posted runnable, so view, sipEditText, gridSipEditText,
        // llNormal and ivClearNormal stay null until the handler runs it; any setParam key that
        // touches them has to arrive after that.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(context);
                // The layout and every id are found by name through getIdentifier, so the host
                // package must contain a layout named layout_securitykeyboard and ids setNormal,
                // sdetEdit, llNormal and ivClearNormal; an unknown name yields id 0.
                view = inflater.inflate(getResources().getIdentifier("layout_securitykeyboard", "layout", getContext().getPackageName()), null);
                sipEditText = view.findViewById(getResources().getIdentifier("setNormal", "id", getContext().getPackageName()));
                gridSipEditText = view.findViewById(getResources().getIdentifier("sdetEdit", "id", getContext().getPackageName()));
                llNormal = view.findViewById(getResources().getIdentifier("llNormal", "id", getContext().getPackageName()));
                ivClearNormal = view.findViewById(getResources().getIdentifier("ivClearNormal", "id", getContext().getPackageName()));
                // The clear icon empties only the single-line field and then reports a clear
                // event, unlike the clear key, which empties both fields.
                ivClearNormal.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sipEditText.clear();
                        element.onEmbedEvent("clear", new Object[]{"clear"});
                    }
                });
                addView(view);
            }
        });

    }


    /**
     * String values need no handling of their own and go straight to the base class; every command
     * below arrives through the Object overload.
     */
    @Override
    public void setParam(String key, String value) {
        super.setParam(key, value);
    }

    /**
     * The base class sees every key first; the branches then act on the keys this embed knows, and
     * any other key is left to super alone.
     */
    @Override
    public void setParam(String key, Object value) {
        super.setParam(key, value);
        if ("options".equals(key) && value instanceof V8Object) {

            // Each option is read as a string and converted, with a default when the key is
            // absent. Boolean.parseBoolean gives true only for the text true, in any case, so
            // "yes" or "1" become false. Integer.parseInt throws NumberFormatException on text
            // such as "6px", which stops this call part way through.
            V8Object info = (V8Object) value;
            // Any keyBoardType other than qwert later selects the number keyboard in both modes.
            keyBoardType = info.contains("keyBoardType") ? info.getString("keyBoardType") : "qwert";
            isEncryptState = info.contains("isEncryptState") ? Boolean.parseBoolean(info.getString("isEncryptState")) : false;
            serverRandom = info.contains("serverRandom") ? info.getString("serverRandom") : "";
            inputRegex = info.contains("inputRegex") ? info.getString("inputRegex") : "";
            isWithKeyAnimation = info.contains("isWithKeyAnimation") ? Boolean.parseBoolean(info.getString("isWithKeyAnimation")) : false;
            minLength = info.contains("minLength") ? Integer.parseInt(info.getString("minLength")) : 0;
            maxLength = info.contains("maxLength") ? Integer.parseInt(info.getString("maxLength")) : 100;
            gridNumber = info.contains("gridNumber") ? Integer.parseInt(info.getString("gridNumber")) : 6;
            gridRimWidth = info.contains("gridRimWidth") ? Integer.parseInt(info.getString("gridRimWidth")) : 0;
            outputValueType = info.contains("outputValueType") ? Integer.parseInt(info.getString("outputValueType")) : 1;
            hasButtonClickSound = info.contains("hasButtonClickSound") ? Boolean.parseBoolean(info.getString("hasButtonClickSound")) : false;
            isLastCharacterShown = info.contains("isLastCharacterShown") ? Boolean.parseBoolean(info.getString("isLastCharacterShown")) : false;
            isOutSideDisappear = info.contains("isOutSideDisappear") ? Boolean.parseBoolean(info.getString("isOutSideDisappear")) : false;
            cipherType = info.contains("cipherType") ? Integer.parseInt(info.getString("cipherType")) : 0;
            spaceKeyIcon = info.contains("spaceKeyIcon") ? info.getString("spaceKeyIcon") : "";
            disordertype = info.contains("disordertype") ? info.getString("disordertype") : "";
            textSize = info.contains("textSize") ? info.getString("textSize") : "";

            textColor = info.contains("textColor") ? info.getString("textColor") : "";
            hintColor = info.contains("hintColor") ? info.getString("hintColor") : "";
            textHint = info.contains("textHint") ? info.getString("textHint") : "";
            fontFamily = info.contains("fontFamily") ? info.getString("fontFamily") : "";
            font = info.contains("font") ? info.getString("font") : "";
            textAlign = info.contains("textAlign") ? info.getString("textAlign") : "";
            // The default and every later check use the spelling nomal; any other value, including
            // normal, selects the grid mode.
            type = info.contains("type") ? info.getString("type") : "nomal";

            gridColor = info.contains("gridColor") ? info.getString("gridColor") : "";
            nodeColor = info.contains("nodeColor") ? info.getString("nodeColor") : "";
            pubKey = info.contains("pubKey") ? info.getString("pubKey") : "";
            pubKeySig = info.contains("pubKeySig") ? info.getString("pubKeySig") : "";
            isShowKeyboard = info.contains("isShowKeyboard") ? info.getString("isShowKeyboard") : "";
            // Only one mode is shown and set up per options call; the other stays hidden and keeps
            // whatever settings it had.
            if (type.equals("nomal")) {
                llNormal.setVisibility(View.VISIBLE);
                gridSipEditText.setVisibility(View.GONE);
                initEdit();
                initSipEdit();
            } else {
                llNormal.setVisibility(View.GONE);
                gridSipEditText.setVisibility(View.VISIBLE);
                initGridSipEdit();
            }

        } else if ("clear".equals(key)) {
            //清空
            sipEditText.clear();
            // Unlike the clear icon, this key empties both fields, whichever is visible, then
            // reports clear.
            gridSipEditText.clear();
            element.onEmbedEvent("clear", new Object[]{"clear"});
        } else if ("cipher".equals(key)) {
            //返回加密字节数组
            int[] cipherAttributes;
            // type is set only by an options call, so cipher and the later keys need one first to
            // pick the visible control.
            if (type.equals("nomal")) {
                cipherAttributes = sipEditText.getCipherAttributes();
            } else {
                cipherAttributes = gridSipEditText.getCipherAttributes();
            }
            // Each int is turned into text and the list's toString joins them, so {3, 15, 7} is
            // sent as "[3, 15, 7]"; a null array sends an empty string instead.
            List<String> list = new ArrayList<>();
            if (cipherAttributes != null) {
                for (int i = 0; i < cipherAttributes.length; i++) {
                    int i1 = cipherAttributes[i];
                    list.add(i1 + "");
                }
                element.onEmbedEvent("cipher", new Object[]{list.toString()});
            } else {
                element.onEmbedEvent("cipher", new Object[]{""});
            }

        } else if ("hide".equals(key)) {
            //隐藏清除按钮
            ivClearNormal.setVisibility(View.GONE);
        } else if ("getResult".equals(key)) {
            //获取加密信息
            try {
                // Both values are reset first so the event always carries strings. If the input
                // call throws, both stay empty. If only the random-number call throws, the input
                // is sent with an empty random.
                encryptResult = "";
                encryptRandom = "";
                if (type.equals("nomal")) {
                    // In encrypted state the SipResult's input and random number are sent;
                    // otherwise the field's plain text goes out with an empty random.
                    if (isEncryptState) {
                        encryptResult = sipEditText.getEncryptData().getEncryptInput();
                        encryptRandom = sipEditText.getEncryptData().getEncryptRandomNum();
                    } else {
                        encryptResult = sipEditText.getText().toString();
                        encryptRandom = "";
                    }
                } else {
                    if (isEncryptState) {
                        encryptResult = gridSipEditText.getEncryptData().getEncryptInput();
                        encryptRandom = gridSipEditText.getEncryptData().getEncryptRandomNum();
                    } else {
                        encryptResult = gridSipEditText.getText().toString();
                        encryptRandom = "";
                    }
                }


            } catch (CodeException e) {
                e.printStackTrace();
            }
            // getResult is sent even after a caught CodeException, so the script always gets a
            // reply.
            element.onEmbedEvent("getResult", new Object[]{encryptResult, encryptRandom});
        } else if ("getLength".equals(key)) {
            //获取加密信息长度
            encyptLength = 0;
            // The length counts the characters returned by getText, and the same count is reported
            // whether or not isEncryptState is set.
            if (type.equals("nomal")) {
                encyptLength = sipEditText.getText().toString().length();
            } else {
                encyptLength = gridSipEditText.getText().toString().length();
            }
            element.onEmbedEvent("getLength", new Object[]{encyptLength});
        } else if ("open".equals(key)) {
            //打开键盘
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This runs 200 ms after the open key arrives, so type is read as it stands
                    // when the delay ends; the linked view is lifted before the keyboard is shown.
                    if (type.equals("nomal")) {
                        adjustContainerBeforeKeyboardShow(sipEditText, sipEditText.getKeyBoardHeight());
                        sipEditText.showSecurityKeyBoard();
                    } else {
                        adjustContainerBeforeKeyboardShow(gridSipEditText, gridSipEditText.getKeyBoardHeight());
                        gridSipEditText.showSecurityKeyBoard();
                    }
                }
            }, 200);
        } else if ("close".equals(key)) {
            //关闭键盘
            if (type.equals("nomal")) {
                // hide is called only when the keyboard reports it is showing, so a second close
                // does nothing.
                if (sipEditText.isKeyBoardShowing()) {
                    sipEditText.hideSecurityKeyBoard();
                }
            } else {
                if (gridSipEditText.isKeyBoardShowing()) {
                    gridSipEditText.hideSecurityKeyBoard();
                }

            }

        }
    }


    /**
     * 初始化网格键盘
     */
    private void initGridSipEdit() {
        // Settings are copied from the fields filled by the options call, so this must run after
        // them. Flags are always applied, while empty strings and a zero rim width leave the
        // control's own settings. No minimum or maximum length is set in this mode.
        gridSipEditText.setPublicKeyAndSignature(pubKey, pubKeySig);
        gridSipEditText.setLastCharacterShown(isLastCharacterShown);
        gridSipEditText.setKeyAnimation(isWithKeyAnimation);
        gridSipEditText.setEncryptState(isEncryptState);
        gridSipEditText.setHasButtonClickSound(hasButtonClickSound);
        gridSipEditText.setOutSideDisappear(isOutSideDisappear);
        if (!TextUtils.isEmpty(spaceKeyIcon)) {
            // The option names a drawable resource, which getBase64 turns into Base64 text of a
            // PNG before it is handed over.
            gridSipEditText.setSpaceKeyIcon(getBase64(spaceKeyIcon));
        }
        gridSipEditText.setSipKeyBoardType(
                keyBoardType.equals("qwert") ? SIPKeyboardType.QWERT_KEYBOARD : SIPKeyboardType.NUMBER_KEYBOARD
        );
        gridSipEditText.setOutputValueType(outputValueType);
        gridSipEditText.setCipherType(cipherType);
        // Only the exact strings all and onlydigital pick a disorder type; anything else,
        // including the empty default, gives DisorderType.NONE.
        if (disordertype.equals("all")) {
            gridSipEditText.setDisorderType(DisorderType.ALL);
        } else if (disordertype.equals("onlydigital")) {
            gridSipEditText.setDisorderType(DisorderType.ONLY_DIGITAL);
        } else {
            gridSipEditText.setDisorderType(DisorderType.NONE);
        }

        if (!TextUtils.isEmpty(serverRandom)) {
            gridSipEditText.setServerRandom(serverRandom);
        }
        if (!TextUtils.isEmpty(inputRegex)) {
            gridSipEditText.setInputRegex(inputRegex);
        }
        if (!TextUtils.isEmpty(gridColor)) {
            // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
            // IllegalArgumentException on other text, which nothing here catches.
            gridSipEditText.setGridColor(Color.parseColor(gridColor));
        }
        if (!TextUtils.isEmpty(nodeColor)) {
            gridSipEditText.setNodeColor(Color.parseColor(nodeColor));
        }

        // A width of 0 or less, the default, leaves the control's own rim width.
        if (gridRimWidth > 0) {
            gridSipEditText.setGridRimWidth(gridRimWidth);
        }

        // The grid count is always applied; the options default is 6.
        gridSipEditText.setGridNumber(gridNumber);

        if (!TextUtils.isEmpty(textSize)) {
            // The size is truncated to an int, so 14.8 becomes 14; text that is not a number
            // throws NumberFormatException.
            gridSipEditText.setTextSize((int) Float.parseFloat(textSize));
        }

        settingTextTypeFace(gridSipEditText, fontFamily, font);

        // The delegator keeps the layout in step with the keyboard and turns input events into
        // clickDown, complete and textChange events, each filling result and random the same way
        // getResult does.
        gridSipEditText.setGridSipEditTextDelegator(new GridSipEditTextDelegator() {
            @Override
            public void beforeKeyboardShow(GridSipEditText gridSipEditText, int keyboardHeight) {
                adjustContainerBeforeKeyboardShow(gridSipEditText, keyboardHeight);
            }

            @Override
            public void afterKeyboardHidden(GridSipEditText gridSipEditText, int keyboardHeight) {
                // Hiding searches the content view again rather than reusing the earlier match,
                // then sets the found view's translation back to 0, undoing the lift.
                ViewGroup rootView = (ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content);
                linkView = null;
                getLinkView(rootView);
                if (linkView != null) {
                    linkView.setTranslationY(0);
                }
            }

            @Override
            public void afterClickDown(GridSipEditText source) {
                try {
                    // Data is read from the gridSipEditText field, not from the source argument.
                    SipResult encryptData = gridSipEditText.getEncryptData();
                    if (isEncryptState) {
                        random = encryptData.getEncryptRandomNum();
                        result = encryptData.getEncryptInput();
                    } else {
                        result = gridSipEditText.getText().toString();
                        random = "";
                    }
                    // clickDown carries the result and random but, unlike complete and textChange,
                    // no length.
                    element.onEmbedEvent("clickDown", new Object[]{result, random});

                } catch (CodeException e) {
                    e.getCode();
                    e.printStackTrace();
                }
            }


            @Override
            public void onInputComplete(GridSipEditText source) {
                try {
                    SipResult encryptData = gridSipEditText.getEncryptData();
                    if (isEncryptState) {
                        random = encryptData.getEncryptRandomNum();
                        result = encryptData.getEncryptInput();
                    } else {
                        result = gridSipEditText.getText().toString();
                        random = "";
                    }
                    // The length comes from getText whether or not the result is encrypted.
                    int length = gridSipEditText.getText().toString().length();
                    element.onEmbedEvent("complete", new Object[]{result, random, length});
                    gridSipEditText.hideSecurityKeyBoard();
                } catch (CodeException e) {
                    e.getCode();
                    e.printStackTrace();
                }
            }

            @Override
            public void onTextSizeChange(GridSipEditStateType hidden) {
                // The GridSipEditStateType argument is ignored; every call sends textChange with
                // the current result, random and length.
                try {
                    SipResult encryptData = gridSipEditText.getEncryptData();
                    if (isEncryptState) {
                        random = encryptData.getEncryptRandomNum();
                        result = encryptData.getEncryptInput();
                    } else {
                        result = gridSipEditText.getText().toString();
                        random = "";
                    }
                    int length = gridSipEditText.getText().toString().length();
                    element.onEmbedEvent("textChange", new Object[]{result, random, length});

                } catch (CodeException e) {
                    e.getCode();
                    e.printStackTrace();
                }
            }
        });
        // Only the exact text true opens the keyboard at once, after the same 200 ms delay and
        // lift as the open key.
        if (isShowKeyboard.equals("true")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adjustContainerBeforeKeyboardShow(gridSipEditText, gridSipEditText.getKeyBoardHeight());
                    gridSipEditText.showSecurityKeyBoard();
                }
            }, 200);
        }

    }

    /**
     * 初始化正常键盘
     */
    private void initSipEdit() {
        // Copies the same options as the grid mode, plus minimum and maximum lengths, which
        // onTextChangeListener also compares against itself.
        sipEditText.setPublicKeyAndSignature(pubKey, pubKeySig);
        // The background is a color resource named white, looked up by name in the host package.
        sipEditText.setBackground(getResources().getDrawable(getResources().getIdentifier("white", "color", getContext().getPackageName())));
        //设置键盘输入类型
        sipEditText.setSipKeyBoardType(
                keyBoardType.equals("qwert") ? SIPKeyboardType.QWERT_KEYBOARD : SIPKeyboardType.NUMBER_KEYBOARD
        );
        sipEditText.setEncryptState(isEncryptState);
        if (!TextUtils.isEmpty(serverRandom)) {
            sipEditText.setServerRandom(serverRandom);
        }
        if (!TextUtils.isEmpty(inputRegex)) {
            sipEditText.setInputRegex(inputRegex);
        }
        //安全控件按键是否需要动画，默认false
        sipEditText.setKeyAnimation(isWithKeyAnimation);
        //设置密码最小长度，默认为0
        if (minLength > 0) {
            // minLength is applied only when above 0, while maxLength, default 100, is always
            // applied.
            sipEditText.setPasswordMinLength(minLength);
        }
        //设置密码最大长度，默认为100
        sipEditText.setPasswordMaxLength(maxLength);
        //设置输出类型
        sipEditText.setOutputValueType(outputValueType);
        //设置是否控件按键时是否需要点击音效，默认为false
        sipEditText.setHasButtonClickSound(hasButtonClickSound);
        //设置是否显示最后一个字符，默认为false
        sipEditText.setLastCharacterShown(isLastCharacterShown);
        //设置点击其他区域是否隐藏键盘，默认为false
        sipEditText.setOutSideDisappear(isOutSideDisappear);
        sipEditText.setCipherType(cipherType);
        if (!TextUtils.isEmpty(spaceKeyIcon)) {
            sipEditText.setSpaceKeyIcon(getBase64(spaceKeyIcon));
        }
        if (disordertype.equals("all")) {
            sipEditText.setDisorderType(DisorderType.ALL);
        } else if (disordertype.equals("onlydigital")) {
            sipEditText.setDisorderType(DisorderType.ONLY_DIGITAL);
        } else {
            sipEditText.setDisorderType(DisorderType.NONE);
        }
        sipEditText.setSipDelegator(new SipEditTextDelegator() {
            // Lifting before the keyboard shows shares adjustContainerBeforeKeyboardShow with the
            // open key and the grid delegator.
            @Override
            public void beforeKeyboardShow(SipEditText sip, int keyboardHeight) {
                //在安全控件显示前将布局上移，防止安全控件对布局造成覆盖
                adjustContainerBeforeKeyboardShow(sip, keyboardHeight);
            }

            /**
             * 此方法会在安全控件隐藏后立即执行
             *
             * @param sipEditText
             * @param keyboardHeight
             */
            @Override
            public void afterKeyboardHidden(SipEditText sipEditText, int keyboardHeight) {
                //安全控件隐藏后还原之前被移动的控件
                ViewGroup rootView = (ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content);
                // linkView is cleared before the search, so a match from an earlier search is
                // never reset here; if no view is marked, nothing moves.
                linkView = null;
                getLinkView(rootView);
                if (linkView != null) {
                    linkView.setTranslationY(0);
                }
            }



            /**
             * 此方法在安全控件点击确认时调用
             *
             * @param sipEditText 当前安全控件
             */
            @Override
            public void afterClickDown(SipEditText sipEditText) {
                try {
                    // 获取加密数据
                    SipResult encryptData = sipEditText.getEncryptData();
                    // The confirm key sends encrypted input and random number when isEncryptState
                    // is set, otherwise the plain text with an empty random.
                    if (isEncryptState) {
                        //随机因子
                        random = encryptData.getEncryptRandomNum();

                        // 密文数据
                        result = encryptData.getEncryptInput();
                    } else {
                        result = sipEditText.getText().toString();
                        random = "";
                    }

                    element.onEmbedEvent("clickDown", new Object[]{result, random});
                } catch (CodeException e) {
                    e.printStackTrace();
                }
            }

            /**
             * 此方法在editText输入字符长度发生变化时调用，更新清除按钮并派发textChange、complete事件。
             *
             * @param lengthBefore 变化前的字符串长度
             * @param lengthAfter  变化后的字符串长度
             */
            @Override
            public void onTextChangeListener(int lengthBefore, int lengthAfter) {
                //发生变化时，处理的操作。

                int  stringLength = lengthAfter;
                try {
                    // The clear icon follows the new length: visible once any character is typed,
                    // gone at zero.
                    if (stringLength > 0) {
                        ivClearNormal.setVisibility(View.VISIBLE);

                    } else {
                        ivClearNormal.setVisibility(View.GONE);
                    }

                    // Events go out only when the length actually changed; a call with equal
                    // lengths only updates the clear icon.
                    if (stringLength >= 0 && lengthBefore != lengthAfter) {

                        // Worked case with minLength 6, maxLength 6 and encryption on: at lengths
                        // 1 to 5 textChange is sent with empty result and random; at length 6
                        // complete is sent, the keyboard hides, then textChange follows with the
                        // same values.
                        if (stringLength >= minLength) {
                            //setEncryptState可以设置是否对字符加密，如果SDK内部加密，那么直接获取密文。
                            SipResult encryptData = sipEditText.getEncryptData();
                            if (isEncryptState) {
                                //随机因子
                                random = encryptData.getEncryptRandomNum();
                                // 密文数据
                                result = encryptData.getEncryptInput();
                            } else {
                                result = sipEditText.getText().toString();
                                random = "";
                            }

                            // Reaching maxLength sends complete first and hides the keyboard
                            // before the textChange event.
                            if (stringLength >= maxLength) {
                                element.onEmbedEvent("complete", new Object[]{result, random, lengthAfter});
                                sipEditText.hideSecurityKeyBoard();
                                element.onEmbedEvent("textChange", new Object[]{result, random, lengthAfter});
                            } else {
                                element.onEmbedEvent("textChange", new Object[]{result, random, lengthAfter});
                            }
                        } else {
                            // Below minLength, encrypted mode sends empty strings rather than
                            // partial cipher text, while plain mode still sends the text typed so
                            // far.
                            if (isEncryptState) {
                                result = "";
                                random = "";
                            } else {
                                result = sipEditText.getText().toString();
                                random = "";
                            }
                            element.onEmbedEvent("textChange", new Object[]{result, random, lengthAfter});
                        }

                    }

                } catch (CodeException e) {
                    e.printStackTrace();
                }
            }
        });
        // As in the grid mode, only the exact text true opens the keyboard, after 200 ms and with
        // the linked view lifted first.
        if (isShowKeyboard.equals("true")) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    adjustContainerBeforeKeyboardShow(sipEditText, sipEditText.getKeyBoardHeight());
                    sipEditText.showSecurityKeyBoard();
                }
            }, 200);
        }
    }

    /**
     * 设置普通edit框的属性
     */
    private void initEdit() {

        if (!TextUtils.isEmpty(textSize)) {
            // setTextSize(float) takes scaled pixels, so the value is used as is, with fractions
            // kept; text that is not a number throws NumberFormatException.
            sipEditText.setTextSize(Float.parseFloat(textSize));
        }
        if (!TextUtils.isEmpty(hintColor)) {
            sipEditText.setHintTextColor(Color.parseColor(hintColor));

        }

        if (!TextUtils.isEmpty(textColor)) {
            sipEditText.setTextColor(Color.parseColor(textColor));
        }

        if (!TextUtils.isEmpty(textHint)) {
            sipEditText.setHint(textHint);
        }
        if (!TextUtils.isEmpty(textAlign)) {
            // Only left, center and right change gravity, and left and right also center
            // vertically; any other text keeps the field's current gravity.
            if ("left".equals(textAlign)) {
                sipEditText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else if ("center".equals(textAlign)) {
                sipEditText.setGravity(Gravity.CENTER);
            } else if ("right".equals(textAlign)) {
                sipEditText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }
        }
        settingTextTypeFace(sipEditText, fontFamily, font);
        // invalidate asks for a redraw of this embed after the styling changes.
        invalidate();
    }

    /**
     * Decodes the drawable named by the argument, recompresses it as PNG at quality 100 and
     * returns the bytes as Base64 text; Base64.DEFAULT breaks the output into lines of 76
     * characters.
     */
    @SuppressLint("WrongThread")
    private String getBase64(String spaceKeyIcon) {
        Bitmap bm;
        bm = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(spaceKeyIcon, "drawable", getContext().getPackageName()));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] bytes = baos.toByteArray();
        String myBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        // The bitmap is recycled once encoded because only the Base64 text is kept.
        if (!bm.isRecycled()) {
            bm.recycle();
        }
        try {
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return myBase64;
    }

    /**
     * Lifts the marked view just enough that the bottom of sip clears a keyboard of the given
     * height. getContext must be an Activity, since it is cast to reach the content view.
     */
    private void adjustContainerBeforeKeyboardShow(View sip, int keyboardHeight) {
        //在安全控件显示前将布局上移，防止安全控件对布局造成覆盖
        ViewGroup rootView = (ViewGroup) ((Activity) getContext()).findViewById(android.R.id.content);
        // linkView is cleared so the search decides afresh each time; when no view is marked,
        // nothing moves and sip itself is never translated.
        linkView = null;
        getLinkView(rootView);
        if (linkView != null) {
            int[] location = new int[2];
            sip.getLocationOnScreen(location);
            TinyLog.e(TAG, "adjustContainerBeforeKeyboardShow: " + sip.getMeasuredHeight());
            // Worked case: with screen height 1920, the field's top at y 1500 and measured height
            // 120, the gap below it is 300; a 600-pixel keyboard moves the linked view up by 300,
            // while a keyboard of 300 or less moves nothing.
            int distanceToScreenBottom = getScreenHeight() - location[1] - sip.getMeasuredHeight();
            if (distanceToScreenBottom < keyboardHeight) {
                linkView.setTranslationY(distanceToScreenBottom - keyboardHeight);
            }
        }

    }

    /**
     * Walks the tree depth first, looking for a Box whose element's render state has
     * getLinkKeyboard set, and stores that Box's first child in linkView. The return leaves only
     * the current level, so an outer level keeps scanning its remaining children, and a later
     * match there replaces linkView.
     */
    private void getLinkView(View box) {
        if (!(box instanceof ViewGroup)) {
            return;
        }
        int childCount = ((ViewGroup) box).getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = ((ViewGroup) box).getChildAt(i);
            if (view instanceof Box) {
                // Each link of the chain is null-checked, so a Box without element or render state
                // is skipped as a match while its children are still searched below.
                if (((Box) view).getElement() != null
                        && ((Box) view).getElement().getRenderState() != null
                        && ((Box) view).getElement().getRenderState().getLinkKeyboard()) {
                    linkView = ((Box) view).getChildAt(0);
                    return;
                }
            }
            if (view instanceof ViewGroup) {
                getLinkView(view);
            }
        }
    }

    /*
     * 获取屏幕高度
     * @return
     */
    private int getScreenHeight() {
        // Height comes from heightPixels of the default display's metrics, in pixels, to compare
        // with the on-screen location in adjustContainerBeforeKeyboardShow.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int win_h = dm.heightPixels;
        return win_h;
    }

    /**
     * 设置edit字体等参数
     *
     * @param edit
     * @param ft
     * @param font
     */
    private void settingTextTypeFace(EditText edit, String ft, String font) {
        // The typeface starts as the default and changes only when a family name is given.
        Typeface ts;
        ts = Typeface.DEFAULT;
        if (!TextUtils.isEmpty(ft)) {
            try {
                String fontPath = "system/fonts";
                // Files are listed from the app's assets under system/fonts, not the device's font
                // folder. Each is loaded once into tefont, keyed by the text before the first dot,
                // so abc.ttf and abc.otf share the key abc and only the first one listed is kept.
                String[] fonts = context.getAssets().list(fontPath);
                for (int i = 0; i < fonts.length; i++) {
                    String substring = fonts[i].split("\\.")[0];
                    if (!tefont.containsKey(substring)) {
                        Typeface tface = Typeface.createFromAsset(context.getAssets(), fontPath + "/" + fonts[i]);
                        tefont.put(substring, tface);
                    }
                }
                // A family missing from the cache leaves ts null, and Typeface.create with a null
                // family falls back to the default family in the asked style; an exception before
                // this line leaves ts at the default.
                ts = tefont.get(ft);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // font selects the style: 0 normal, 1 bold, 2 italic, and an empty value also gives
            // normal. Other numbers leave the typeface untouched, and non-numeric text throws
            // NumberFormatException, which is caught below with the same result.
            if (!TextUtils.isEmpty(font)) {
                if (Integer.parseInt(font) == 0) {
                    edit.setTypeface(Typeface.create(ts, Typeface.NORMAL));
                }
                if (Integer.parseInt(font) == 1) {
                    edit.setTypeface(Typeface.create(ts, Typeface.BOLD));
                }
                if (Integer.parseInt(font) == 2) {
                    edit.setTypeface(Typeface.create(ts, Typeface.ITALIC));
                }
            } else {
                edit.setTypeface(Typeface.create(ts, Typeface.NORMAL));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        // Delegators and listeners are cleared so the controls stop calling back into this embed.
        // tefont is emptied and set to null, so settingTextTypeFace must not run after this.
        super.onDestroy();
        //对控件进行资源释放
        if (sipEditText != null) {
            sipEditText.setSipDelegator(null);
            sipEditText.setOnFocusChangeListener(null);
            sipEditText.setOnEditorActionListener(null);
        }
        if (gridSipEditText != null) {
            gridSipEditText.setGridSipEditTextDelegator(null);
            gridSipEditText.setOnFocusChangeListener(null);
            gridSipEditText.setOnEditorActionListener(null);
        }

        tefont.clear();
        tefont = null;
    }
}
