/*
 * Shows a spinning circular progress ring drawn by CircularProgressDrawable and lets embed
 * parameters replace its colours and stroke width. The constructor builds the drawable with four
 * default colours and keeps the builder, so setParam can rebuild the drawable with the same speed
 * and sweep settings.
 */
package cn.valbetor.embed.teloadingview;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.view.CircularProgressDrawable;

/**
 * LoadingView
 *
 */

public class LoadingViewEmbed3 extends Embed {
    private final static String TAG = LoadingViewEmbed3.class.getSimpleName();

    private ProgressBar mProgressBar;
    private CircularProgressDrawable.Builder mDrawableBuilder;
    /**
     * Filled by the color0 to color3 parameters; any entry not received stays 0.
     */
    private int[] mColors = new int[4];
    private float mStrokeWidth;
    /**
     * Counts every setParam call, whatever its name.
     */
    private int mInitCount;


    public LoadingViewEmbed3(Context context, TmlElement element) {
        super(context, element);

        int[] colors =new int[] { Color.parseColor("#f0c3c8"),
                Color.parseColor("#e18891"),
                Color.parseColor("#f0c3c8"),
                Color.parseColor("#e18891") };

        mDrawableBuilder = new CircularProgressDrawable.Builder(context)
                .sweepSpeed(1f)
                .rotationSpeed(1f)
                .strokeWidth(TinyContext.ratio * 6)
                .minSweepAngle(20)
                .maxSweepAngle(300)
                .colors(colors);

        mProgressBar = new ProgressBar(context);
        // The progress bar shows this default drawable until setParam replaces it.
        mProgressBar.setIndeterminateDrawable(mDrawableBuilder.build());
        mProgressBar.setIndeterminate(false);
        mProgressBar.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mProgressBar);
    }


    @Override
    public void setParam(String pname, String pval) {
        super.setParam(pname, pval);
        mInitCount++;

        if (pname.equals("color0")) {
            mColors[0] = Color.parseColor(pval);
        } else if (pname.equals("color1")) {
            mColors[1] = Color.parseColor(pval);
        } else if (pname.equals("color2")) {
            mColors[2] = Color.parseColor(pval);
        } else if (pname.equals("color3")) {
            mColors[3] = Color.parseColor(pval);
        } else if (pname.equals("strokeWidth")) {
            // Scaled by TinyContext.ratio like the default width: with a ratio of 2, "3" gives 6.
            mStrokeWidth = TinyContext.ratio * Float.parseFloat(pval);
        }

        // Rebuild the drawable once all five parameters have been received
        if(mInitCount == 5) {
            // Any five calls trigger this, whatever their names; a colour or width not yet
            // received stays 0, and calls after the fifth update the fields without rebuilding.
            mDrawableBuilder.strokeWidth(mStrokeWidth);
            mDrawableBuilder.colors(mColors);
            mProgressBar.setIndeterminateDrawable(mDrawableBuilder.build());
        }
    }
}
