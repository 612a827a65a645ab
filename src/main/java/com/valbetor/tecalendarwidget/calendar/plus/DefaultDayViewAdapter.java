/*
 * Fills each calendar cell for CalendarPlusWidget, which installs this adapter with
 * setCustomDayView, and takes sizes, colours and layout from the static
 * CalendarPlusWidget.styleMap. A themed day-number TextView is always added and registered as the
 * cell's day text. When the "cimb" key is "true", two plain single-line labels follow it.
 * Otherwise a vertical column follows, holding three CirclePointLabel rows above a weighted bottom
 * area with a centred label whose id is calendar_plus_bottom_label. Only structure and styling are
 * set here, no label content.
 */
package com.valbetor.tecalendarwidget.calendar.plus;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valbetor.tiny.TinyContext;

import com.valbetor.tecalendarwidget.R;

public class DefaultDayViewAdapter implements DayViewAdapter {

    @Override public void makeCellView(CalendarCellView parent) {
        // The CalendarPlusCell style supplies the default look, and the style keys below override
        // it.
        TextView textView = new TextView(new ContextThemeWrapper(parent.getContext(), R.style.CalendarPlusCell));
        // The day text takes its drawable state from the cell, so state-based styling on the cell
        // also applies to it.
        textView.setDuplicateParentStateEnabled(true);

        if (CalendarPlusWidget.styleMap.containsKey("dayFontSize")) {
            // TextView.setTextSize(float) reads the number as scaled pixels; a non-integer string
            // makes Integer.parseInt throw.
            float dayFontSize = Integer.parseInt(CalendarPlusWidget.styleMap.get("dayFontSize")) * 1.0f;
            textView.setTextSize(dayFontSize);
        }

        if (CalendarPlusWidget.styleMap.containsKey("dayFontColor")) {
            String dayColor = CalendarPlusWidget.styleMap.get("dayFontColor");
            textView.setTextColor(Color.parseColor(dayColor));
        }

        if (CalendarPlusWidget.styleMap.containsKey("dayFontAlign")) {
            String align = CalendarPlusWidget.styleMap.get("dayFontAlign");
            // Only "center" is handled, giving horizontal centring with the text at the bottom;
            // other values keep the style's gravity.
            if("center".equals(align)) {
                textView.setGravity(Gravity.CENTER | Gravity.BOTTOM);
            }
        }
        parent.addView(textView);
        // Registers the day-number view with the cell, apart from the extra labels added after it.
        parent.setDayOfMonthTextView(textView);


        String cimb = CalendarPlusWidget.styleMap.get("cimb");
        if (cimb != null && "true".equals(cimb)) {
            // Label height is the day text's pixel size plus 4, so 28 px text gives 32 px; side
            // margins scale with TinyContext.ratio, so 5 at ratio 2 is 10 px.
            for (int i = 0; i < 2; i++) {
                TextView label = new TextView(parent.getContext());
                label.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (textView.getTextSize() + 4));
                layoutParams.topMargin = 3;
                layoutParams.leftMargin = (int) (5 * TinyContext.ratio);
                layoutParams.rightMargin = (int) (5 * TinyContext.ratio);
                label.setLayoutParams(layoutParams);

                label.setPadding(2, 2, 2, 2);
                label.setSingleLine();
                label.setEllipsize(TextUtils.TruncateAt.END);
                parent.addView(label);
            }
        }else {

            // -1 marks a missing fontSize key and keeps each label's default text size; zero or
            // negative parsed values are skipped too.
            int fontSize = -1;
            if (CalendarPlusWidget.styleMap.containsKey("fontSize")) {
                fontSize = Integer.parseInt(CalendarPlusWidget.styleMap.get("fontSize"));
            }


            LinearLayout layout = new LinearLayout(parent.getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(layoutParams);

            for (int i = 0; i < 3; i++) {
                // The context-only constructor leaves colour at 0 until setColor is called, with
                // showCircle starting true.
                CirclePointLabel label = new CirclePointLabel(parent.getContext());
                if (fontSize > 0) {
                    label.setTextSize(fontSize);
                }

                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Each row is as tall as its text, with a top gap of 2 scaled by ratio.
                layoutParams1.topMargin = (int)(2 * TinyContext.ratio);
                label.setLayoutParams(layoutParams1);

                layout.addView(label);
            }

            TextView bottomLabel = new TextView(parent.getContext());
            // The id lets the bottom label be looked up later within the cell.
            bottomLabel.setId(R.id.calendar_plus_bottom_label);
            FrameLayout.LayoutParams bottomLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bottomLayoutParams.gravity = Gravity.BOTTOM;
            bottomLabel.setLayoutParams(bottomLayoutParams);
            bottomLabel.setGravity(Gravity.CENTER);

            if (CalendarPlusWidget.styleMap.containsKey("bottomFontSize")) {
                bottomLabel.setTextSize(Integer.parseInt(CalendarPlusWidget.styleMap.get("bottomFontSize")));
            }

            FrameLayout bottomLayout = new FrameLayout(parent.getContext());
            // Zero height with weight 1 gives the bottom area all the vertical space left below
            // the three rows, and the label's bottom gravity pins it to the lower edge.
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            layoutParams1.weight = 1;
            bottomLayout.setLayoutParams(layoutParams1);

            bottomLayout.addView(bottomLabel);
            layout.addView(bottomLayout);


            // In this mode the cell holds the day text followed by the column, which fills the
            // cell's width and height.
            parent.addView(layout);
        }
    }
}
