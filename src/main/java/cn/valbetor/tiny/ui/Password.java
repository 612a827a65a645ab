/*
 * A numeric PIN field: a row of dot TextViews that fill in as digits are typed on a bottom keypad
 * dialog. The constructor posts the setup that reads the attributes, builds one dot per digit and
 * opens the keypad on click. The keypad is built on first show and reused until dismissKeyboard
 * drops it. Digit and clear keys change the input string through inputKey, and refreshDots
 * recolors the dots and sends "textChange" with the input, RSA-encoded when a public key is set.
 * The keypad closes once the input reaches the full length. focus and blur show and hide the
 * keypad, and dispatchDraw draws dividers between the dots.
 */
package cn.valbetor.tiny.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valbetor.tiny.R;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.css.render.Font;
import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.script.Encrypt;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.DensityUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Password extends Box {

    /**
     * One dot per allowed digit, in order; the first input.length() dots are shown filled.
     */
    private List<TextView> dots = new ArrayList<TextView>();
    private LinearLayout dotsLayout;
    private Dialog dialog;
    private int length;
    private String dividerColor;
    private float dividerWidth;
    /**
     * The digits typed so far, never longer than length.
     */
    private String input = "";
    private boolean showDoneButton = false;
    private String title = "";
    private boolean randomKeys = false;
    private String blankColor = "#cccccc";
    private boolean showBlank = false;
    private Context context;

    public Password(final Context context, final TmlElement element) {
        super(context, element);

        if (TinyConfig.Support_Appium) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String id = element.getId();
                    setContentDescription(id);
                }
            }, 100);
        }
        this.context = context;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Defaults to 6 digits when "length" is absent; any other value must be an
                // integer.
                length = element.getAttribute("length") == null ? 6
                        : Integer.parseInt(element.getAttribute("length"));

                // An absent or empty divider color becomes fully transparent, so the dividers draw
                // but cannot be seen.
                dividerColor = element.getAttribute("divider") == null
                        || element.getAttribute("divider").equals("") ? "#00000000"
                        : element.getAttribute("divider");

                dividerWidth = element.getAttribute("dividerWidth") == null
                        || element.getAttribute("dividerWidth").equals("") ? 1f
                        : Float.parseFloat(element.getAttribute("dividerWidth"));

                title = element.getAttribute("title") == null ? null : element.getAttribute("title");

                // Boolean.valueOf is true only for "true" in any letter case, so any other given
                // value hides the done action; an absent value shows it.
                showDoneButton = element.getAttribute("showDone") == null ? true
                        : Boolean.valueOf(element.getAttribute("showDone"));

                randomKeys = element.getAttribute("random") == null ? false
                        : Boolean.valueOf(element.getAttribute("random"));

                // The "showBlank" attribute is both the switch and the color. Any non-empty value,
                // e.g. "#999999", shows unfilled dots in that color; an absent or empty value
                // makes unfilled dots transparent.
                showBlank = element.getAttribute("showBlank") == null
                        || element.getAttribute("showBlank").equals("") ? false : true;

                blankColor = showBlank ? element.getAttribute("showBlank") : "#6a6a6a";

                dotsLayout = new LinearLayout(context);

                FrameLayout.LayoutParams passwdparams = new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                dotsLayout.setLayoutParams(passwdparams);
                dotsLayout.setOrientation(LinearLayout.HORIZONTAL);
                for (int i = 0; i < length; i++) {
                    TextView dot = new TextView(context);
                    dot.setTextSize(18);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                    // Equal weights give the dots equal shares of the row's width.
                    params.weight = 1;
                    dot.setLayoutParams(params);
                    dot.setGravity(Gravity.CENTER);
                    dot.setIncludeFontPadding(false);
                    dot.setTextColor(Color.parseColor(showBlank ? blankColor : "#00000000"));
                    dot.setText("●");
                    dots.add(dot);
                    dotsLayout.addView(dot);
                }
                addView(dotsLayout);
                setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showKeyboard();
                    }
                });
            }
        });

    }

    private void bindKey(View parent, int id, final String value) {
        // The key shows and reports the digit it was given, which is not its slot when keys are
        // shuffled, and a tap appends that digit.
        TextView key = (TextView) parent.findViewById(id);
        key.setText(value);
        key.setContentDescription(value);
        key.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                inputKey(value, true);
            }
        });
    }

    private void showKeyboard() {
        // The dialog is built only once per open; dismissKeyboard nulls it, so title and key order
        // are read again the next time it is built.
        if (dialog == null) {
            dialog = new Dialog(context, R.style.PasswordDialog);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout keyboard = (LinearLayout) inflater.inflate(R.layout.password, null);

            Window window = dialog.getWindow();
            android.view.WindowManager.LayoutParams params = window.getAttributes();

            params.x = 0;
            params.gravity = Gravity.BOTTOM;
            // The keypad is 240 dp tall, or 280 dp when there is a title row to show.
            if (TextUtils.isEmpty(title)) {
                params.height = (int) DensityUtil.dip2px(context, 240);
            } else {
                params.height = (int) DensityUtil.dip2px(context, 280);
            }
            dialog.onWindowAttributesChanged(params);
            dialog.setCanceledOnTouchOutside(false);
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it
            // while the keypad stays open.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dialog.setContentView(keyboard);

            // Registers the dialog with the host so the host can reach the open keyboard;
            // dismissKeyboard clears it again.
            if (document.getContext() != null && document.getContext().getTiny() != null) {
                document.getContext().getTiny().setKeyBoardDialog(dialog);
            }

            FrameLayout line = (FrameLayout) keyboard.findViewById(R.id.password_title_line);
            if (TextUtils.isEmpty(title)) {
                line.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) keyboard.findViewById(R.id.password_title);
                titleView.setTextColor(Color.parseColor("#F2A76E"));
                titleView.setText(title);
            }

            // Arrays.asList is backed by the array, so shuffling reorders it in place. Slot
            // password_0 may then show 7, for example. setRandom only affects dialogs built after
            // the call.
            List<Integer> array = Arrays
                    .asList(new Integer[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
            if (randomKeys) { // 随机排序
                Collections.shuffle(array);
            }

            bindKey(keyboard, R.id.password_0, array.get(0).toString());
            bindKey(keyboard, R.id.password_1, array.get(1).toString());
            bindKey(keyboard, R.id.password_2, array.get(2).toString());
            bindKey(keyboard, R.id.password_3, array.get(3).toString());
            bindKey(keyboard, R.id.password_4, array.get(4).toString());
            bindKey(keyboard, R.id.password_5, array.get(5).toString());
            bindKey(keyboard, R.id.password_6, array.get(6).toString());
            bindKey(keyboard, R.id.password_7, array.get(7).toString());
            bindKey(keyboard, R.id.password_8, array.get(8).toString());
            bindKey(keyboard, R.id.password_9, array.get(9).toString());

            TextView done = (TextView) keyboard.findViewById(R.id.password_done);
            // Without the done action the button's text is blanked and it gets no listener, so the
            // keypad closes only on full input or blur.
            if (showDoneButton) {
                done.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dismissKeyboard();
                    }
                });
                done.setContentDescription("password_ok");
            } else {
                done.setText("");
            }

            FrameLayout clear = (FrameLayout) keyboard.findViewById(R.id.password_clear);
            clear.setContentDescription("password_delete");
            clear.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    inputKey(null, false);
                }
            });

        }
        dialog.show();
    }

    private void inputKey(String value, boolean input) {
        // Digits beyond length are ignored, e.g. with length 6 and "123456" typed, more taps do
        // nothing. Deleting from an empty input does nothing.
        if (input) {
            if (this.input.length() < length) {
                this.input = this.input + value;
            }
        } else {
            if (this.input.length() > 0) {
                this.input = this.input.substring(0, this.input.length() - 1);
            }
        }
        // input here is the boolean parameter, so the log shows true or false and not the typed
        // digits.
        TinyLog.i("Password", input + " value: *");
        refreshDots();
    }

    private void refreshDots() {
        int inputLength = input.length();

        // Resets every dot to the unfilled color, then paints the first inputLength dots with the
        // element's render color, or white when none is set.
        for (TextView dot : this.dots) {
            dot.setTextColor(Color.parseColor(showBlank ? blankColor : "#00000000"));
        }

        for (int i = 0; i < inputLength; i++) {
            // the render color may be unset
            HexColor hc = this.element.getRenderState().getColor();
            if (hc != null) {
                int color = this.element.getRenderState().getColor().getRGB();
                this.dots.get(i).setTextColor(color);
            } else {
                this.dots.get(i).setTextColor(Color.parseColor("#ffffff"));
            }
        }

        // Sends the input RSA-encoded when a public key is set, and as plain digits otherwise; the
        // length goes with it either way.
        if (cn.valbetor.tiny.script.Window.publicKey != null) {
            this.element.onEmbedEvent("textChange", encrypt(this.input), input.length());
        } else {
            this.element.onEmbedEvent("textChange", input, input.length());
        }

        // Filling the last digit closes the keypad by itself.
        if (inputLength == length) {
            dismissKeyboard();
        }
    }

    @Override
    public void focus() {
        // Waits 500 ms before opening the keypad.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                showKeyboard();
            }
        }, 500);

    }

    @Override
    public void blur() {
        dismissKeyboard();
    }

    private void dismissKeyboard() {
        if (dialog != null) {
            if (document.getContext() != null && document.getContext().getTiny() != null) {
                document.getContext().getTiny().setKeyBoardDialog(null);
            }
            dialog.dismiss();
            // Dropping the dialog makes the next showKeyboard build a fresh one.
            dialog = null;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Draws after the children so the dividers sit on top. Each line runs at the right edge of
        // every dot but the last, e.g. 5 lines for 6 dots, and reaches 10 px below the dot. If the
        // color cannot be parsed, the Paint's default color is used.
        super.dispatchDraw(canvas);
        if (dividerColor != null && dividerWidth > 0) {
            for (int i = 0; i < dots.size() - 1; i++) {
                float startX = dots.get(i).getX();
                float startY = dots.get(i).getY();
                int width = dots.get(i).getMeasuredWidth();
                int height = dots.get(i).getMeasuredHeight();
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStrokeWidth(dividerWidth);
                try {
                    paint.setColor(Color.parseColor(dividerColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                canvas.drawLine(startX + width, startY, startX + width, startY + height + 10,
                        paint);
            }
        }
    }

    @Override
    public void preLayout() {
        super.preLayout();

        if (element == null)
            return;
        Font font = renderState.getFont();
        for (int i = 0; i < this.length; i++) {
            TextView textView;
            try {
                textView = (TextView) dotsLayout.getChildAt(i);
                if (textView == null) {
                    continue;
                }
            } catch (Exception e) {
                TinyLog.i("password", e.getMessage());
                e.printStackTrace();
                continue;
            }
            // Each dot takes the render font size divided by TinyContext.ratio; dots that are not
            // built yet are skipped.
            textView.setTextSize(font.getFontSize() / TinyContext.ratio);
        }

    }

    private Object encrypt(String data) {
        // With a non-empty key the data is RSA-encoded and returned as a string, and a failure
        // returns "". Without a key the data is returned unchanged.
        if (!TextUtils.isEmpty(cn.valbetor.tiny.script.Window.publicKey)) {
            try {
                data = new Encrypt().rsaEncode(data, cn.valbetor.tiny.script.Window.publicKey)
                        .toString();
            } catch (Exception e) {
                e.printStackTrace();
                data = "";
            }
        }
        return data;

    }

    public Object getValue() {
        return encrypt(input);
    }

    /**
     * Resets the text and the dots without sending "textChange".
     */
    public void clear() {
        input = "";
        for (TextView dot : this.dots) {
            dot.setTextColor(Color.parseColor(showBlank ? blankColor : "#00000000"));
        }
    }

    public void setRandom(boolean random) {
        randomKeys = random;
    }

}
