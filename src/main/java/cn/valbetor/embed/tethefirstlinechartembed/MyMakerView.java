/*
 * Marker popup for a line chart: on each highlight it writes a title plus the point's value into
 * one text view, and a second title plus the x label at the point's index into another. It then
 * positions itself above the point, shifting sideways based on where the point lies horizontally.
 */
package cn.valbetor.embed.tethefirstlinechartembed;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import cn.valbetor.embed.tepiechartembed.R;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

/**
 * Custom implementation of the MarkerView.
 */

class MyMakerView extends MarkerView {

    private TextView tvContent;
    private TextView tvContent1;
    /**
     * X labels read by entry x index in refreshContent, so this list must have at least as many
     * items as the chart has entries.
     */
    private List xValues;
    /**
     * Prefix for the value line; when null or empty, the shared static
     * TETheFiresLineChart.MarkTitle1 is read instead at each refresh.
     */
    private String markTitle;

    public MyMakerView(Context context, int layoutResource, List xValues) {
        super(context, layoutResource);
        tvContent = (TextView) findViewById(R.id.tvContent);
        tvContent1 = (TextView) findViewById(R.id.tvContent1);
        this.xValues = xValues;

    }

    public MyMakerView(Context context, int layoutResource, List xValues, String markTitle) {
        super(context, layoutResource);
        tvContent = (TextView) findViewById(R.id.tvContent);
        tvContent1 = (TextView) findViewById(R.id.tvContent1);
        this.xValues = xValues;
        this.markTitle = markTitle;
    }

    // callbacks every time the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        if (markTitle != null && !markTitle.equals("")) {
            tvContent.setText(markTitle + e.getVal());
        } else {
            tvContent.setText(TETheFiresLineChart.MarkTitle1 + e.getVal());
        }
        tvContent1.setText(TETheFiresLineChart.MarkTitle2 + xValues.get(e.getXIndex()));
    }

    @Override
    public int getXOffset(float xpos) {
        Log.e("TAG3", "getXOffset: " + xpos);
        // Above 900 the marker shifts left by its full width so it ends at the point, below 200
        // its left edge stays at the point, otherwise it is centred; e.g. width 300 at xpos 500
        // returns -150.
        if (xpos > 900) {
            return -getWidth();

        } else {
            if (xpos < 200) {
                return 0;
            } else {
                return -(getWidth() / 2);
            }
        }
    }

    @Override
    public int getYOffset(float ypos) {
        // A negative full height puts the marker's bottom edge at the point, so the popup sits
        // above it.
        return -getHeight();
    }
}
