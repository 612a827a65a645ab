/*
 * Feeds the list of SortModel rows to a PinnedHeaderListView. The public type picks one of four
 * row layouts. A row shows its section label only when that label differs from the previous row's,
 * so the list must arrive sorted with equal labels adjacent. getPinnedState and
 * configurePinnedHeader use the same section rule to drive the floating header, and
 * getPositionForSection maps a SideBar letter to the first matching row.
 */
package com.valbetor.tedatalistwidget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valbetor.tiny.ui.PinnedHeaderListView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of the DatalistWidget. Type 1 shows the name; types 2 to 4 show an image and the script's
 * fields (datalist_item2..4). The first row of each section shows its label above the row.
 */
public class SortAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedSectionAdapter {
    /** Row layout: 1 plain name, 2 four fields, 3 three fields, 4 name, message and mobile. */
    public int type = 1;
    /**
     * Used both to inflate rows and, as its application context, for image loading.
     */
    private final Context context;
    private final HashMap<String, String> styleMap;
    /**
     * Replaced as a whole by updateListView; the constructor turns null into an empty list.
     */
    private List<SortModel> list;

    public SortAdapter(Context context, List<SortModel> list, HashMap<String, String> styleMap) {
        this.context = context;
        this.list = list == null ? new ArrayList<SortModel>() : list;
        this.styleMap = styleMap;
    }

    public void updateListView(List<SortModel> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The first position whose section label starts with the letter, or -1. */
    public int getPositionForSection(int letter) {
        // Compares the first character of the label, upper-cased, with the code of the letter.
        // Example: 'B' (66) matches a label "b…". The scan stops at the first match, so the
        // earliest row of that section wins.
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i).getSortLetters();
            if (s != null && s.length() > 0 && s.toUpperCase().charAt(0) == letter) {
                return i;
            }
        }
        return -1;
    }

    private boolean isSectionStart(int position) {
        // The labels are compared with equals, so labels must be non-null from position 1 on.
        return position == 0 || !list.get(position).getSortLetters().equals(list.get(position - 1).getSortLetters());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any type other than 2, 3 or 4 falls back to the plain layout.
        int layout = type == 2 ? R.layout.datalist_item2 : type == 3 ? R.layout.datalist_item3
                : type == 4 ? R.layout.datalist_item4 : R.layout.datalist_item;
        // The tag holds the layout id as an Integer, so a recycled row from another layout is
        // inflated again. The header is styled only on inflation, because a reused row keeps its
        // styling.
        if (convertView == null || !Integer.valueOf(layout).equals(convertView.getTag())) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
            convertView.setTag(layout);
            styleHeader((TextView) convertView.findViewById(R.id.catalog));
        }
        SortModel model = list.get(position);
        TextView catalog = (TextView) convertView.findViewById(R.id.catalog);
        catalog.setVisibility(isSectionStart(position) ? View.VISIBLE : View.GONE);
        catalog.setText(model.getSortLetters());
        // setText skips ids the current layout lacks, which lets one binding path fill all four
        // layouts.
        setText(convertView, R.id.name, model.getName());
        setText(convertView, R.id.tv_custName, model.getCustName());
        setText(convertView, R.id.tv_custNameType, model.getCustNameType());
        setText(convertView, R.id.tv_custPhone, model.getCustPhone());
        setText(convertView, R.id.tv_custPhoneType, model.getCustPhoneType());
        ImageView icon = (ImageView) convertView.findViewById(R.id.iv_userIcon);
        if (icon != null) {
            // Only layouts with an image view load the image, with Glide tied to the application
            // context.
            Glide.with(context.getApplicationContext()).load(model.getImgSrc()).into(icon);
        }
        return convertView;
    }

    private static void setText(View row, int id, String text) {
        TextView view = (TextView) row.findViewById(id);
        if (view != null) view.setText(text);
    }

    /** The section label takes the widget's header style keys. */
    void styleHeader(TextView textView) {
        if (styleMap.containsKey("headerBackgroundColor")) {
            textView.setBackgroundColor(Color.parseColor(styleMap.get("headerBackgroundColor")));
        }
        if (styleMap.containsKey("headerFontColor")) {
            textView.setTextColor(Color.parseColor(styleMap.get("headerFontColor")));
        }
        if (styleMap.containsKey("headerFontSize")) {
            // The value must parse as an integer and is applied in scaled pixels, the TextView
            // default.
            textView.setTextSize(Integer.parseInt(styleMap.get("headerFontSize")));
        }
        if ("bold".equalsIgnoreCase(styleMap.get("headerFontStyle"))) {
            // setFlags replaces all of the paint's flags with fake bold alone.
            textView.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        }
    }

    /** 0 no header, 1 header at rest, 2 header pushed up by the next section. */
    @Override
    public int getPinnedState(int position) {
        // Example with labels A, A, B: position 1 returns 2, because position 2 starts a section;
        // position 0 returns 1. Positions outside the list return 0.
        if (position < 0 || position >= list.size()) return 0;
        if (position + 1 < list.size() && isSectionStart(position + 1)) return 2;
        return 1;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // The header shows the label of the row at the given position; alpha is not used.
        TextView catalog = (TextView) header.findViewById(R.id.catalog);
        catalog.setText(list.get(position).getSortLetters());
    }
}
