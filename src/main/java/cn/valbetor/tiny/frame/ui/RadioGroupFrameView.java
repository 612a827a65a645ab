/*
 * Drives a RadioGroup that already exists in the hosting Activity's layout under R.id.rg_tab,
 * instead of creating one, so the context must be that Activity. A setup task 100 ms after
 * construction finds the group, shows it, removes any previous buttons and applies the element's
 * style. show, hide and addButton post with the same 100 ms delay. They are posted after the setup
 * task, so the handler runs them after it.
 */
package cn.valbetor.tiny.frame.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import cn.valbetor.tiny.frame.css.style.Border2;
import cn.valbetor.tiny.frame.css.style.Color2;
import cn.valbetor.tiny.frame.css.style.CssStyle;
import cn.valbetor.tiny.frame.css.style.Spacing;
import cn.valbetor.tiny.frame.dom2.FrameElement;
import cn.valbetor.tinyframe.R;

public class RadioGroupFrameView extends BoxView {
    /**
     * Null until the delayed setup has run; every other method reaches it only through a posted
     * task.
     */
    private MyRG radioGroup;
    private final FrameElement frameNode;

    public RadioGroupFrameView(final Context context, final FrameElement element) {
        super(context, element);
        this.frameNode = element;
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                radioGroup = (MyRG) ((Activity) context).findViewById(R.id.rg_tab);
                radioGroup.setVisibility(VISIBLE);
                // Clears buttons left from an earlier use of the shared group before new ones are
                // added.
                radioGroup.removeAllViews();
                CssStyle styleAttrs = frameNode.getScriptScope();
                Border2 border = styleAttrs.getBorder();
                // Hands the whole style to the group, which handles any further rendering itself.
                radioGroup.setRenderState(styleAttrs);
                if (border != null && border.widths != null) {
                    Spacing borderSpacing = border.widths;
                    int left = (int) borderSpacing.getLeft();
                    int top = (int) borderSpacing.getTop();
                    int right = (int) borderSpacing.getRight();
                    int bottom = (int) borderSpacing.getBottom();
                    // Border widths become padding so the buttons sit inside the border.
                    radioGroup.setPadding(left, top, right, bottom);
                }
                if (styleAttrs.getLetterSpacing() != null) {
                    // The letter-spacing value is used as a pixel height whatever its unit, with
                    // the width matching the parent.
                    int height = (int) styleAttrs.getLetterSpacing().value;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                    radioGroup.setLayoutParams(params);
                }
                Color2 backgroundColor = styleAttrs.getBackgroundColor();
                if (backgroundColor != null)
                    radioGroup.setBackgroundColor(backgroundColor.getArgb());
            }
        }, 100);
    }

    public void show() {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // radioGroup is assigned only by the delayed setup, so show and hide use the same
                // delay to run after it.
                radioGroup.setVisibility(VISIBLE);
            }
        }, 100);
    }

    /**
     * The button is added only when the posted task runs, so a call made before setup still lands
     * in the group.
     */
    public void addButton(final RadioButton button) {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                radioGroup.addView(button);
            }
        }, 100);
    }

    public void hide() {
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                radioGroup.setVisibility(GONE);
            }
        }, 100);
    }
}
