/*
 * Builds and shows a bottom-anchored dialog listing the strings in options.buttons, one clickable
 * text row per entry. A tap reports the row's zero-based index to ActionSheetSelected and
 * dismisses the dialog. A tap outside cancels it, reaching cancelListener when one is given. The
 * shown dialog is returned so the caller can dismiss it later.
 */
package cn.valbetor.tiny;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valbetor.tiny.util.DensityUtil;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

public class TinyActionSheet {

    public static Dialog showSheet(Context context, final ActionSheetSelected actionSheetSelected, DialogInterface.OnCancelListener cancelListener, V8Object options) {
        final Dialog dlg = new Dialog(context, R.style.ActionSheet);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.actionsheet, null);
        layout.setMinimumWidth(10000);
        V8Array buttons = options.getArray("buttons");
        // Backgrounds go by position. The first row is top; rows 1 to size-3 are middle when there
        // are more than three; row size-2 is bottom; the last row is a separate single row with a
        // 10 dp gap above it. For 5 buttons that gives 0 top, 1 and 2 middle, 3 bottom and 4
        // single; for 2 buttons, 0 top and 1 single. A lone button gets only top, since the first
        // branch wins.
        int size = buttons.length();
        for (int i = 0; i < size; i++) {
            final int idx = i;
            // Each entry must be a string; any other type throws ClassCastException here.
            String v = (String) buttons.get(i);
            TextView button = new TextView(context);
            button.setText(v);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(Color.parseColor("#195FCB"));
            button.setTextSize(18);
            if (i == 0) {
                button.setBackgroundResource(R.drawable.actionsheet_top_selector);
            } else if (size > 3 && i <= size - 3) {
                button.setBackgroundResource(R.drawable.actionsheet_middle_selector);
            } else if (i == size - 2) {
                button.setBackgroundResource(R.drawable.actionsheet_bottom_selector);
            } else if (i == size - 1) {
                params.topMargin = (int) DensityUtil.dip2px(context, 10);
                button.setBackgroundResource(R.drawable.actionsheet_single_selector);
            }
            button.setLayoutParams(params);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // idx is captured per row, so each listener reports its own position.
                    actionSheetSelected.onClick(idx);
                    dlg.dismiss();
                }
            });
            layout.addView(button);
        }
        // The array handle is released once its strings have been copied; options itself is left
        // for the caller to release.
        buttons.release();
        Window w = dlg.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.x = 0;
        final int cMakeBottom = -1000;
        lp.y = cMakeBottom;
        lp.gravity = Gravity.BOTTOM;
        lp.alpha = 1.0f;
        // Applies the bottom gravity and offsets to the dialog's window before it is shown.
        dlg.onWindowAttributesChanged(lp);
        dlg.setCanceledOnTouchOutside(true);
        if (cancelListener != null) {
            dlg.setOnCancelListener(cancelListener);
        }
        dlg.setContentView(layout);
        dlg.show();
        return dlg;
    }

    /**
     * Receives the zero-based index of the tapped row.
     */
    public interface ActionSheetSelected {
        void onClick(int whichButton);
    }
}
