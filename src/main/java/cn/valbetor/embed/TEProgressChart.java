/*
 * Draws a horizontal progress bar whose filled width is the fraction currentXY of the view width,
 * with optional percentage text centered on it. The two setParam overloads fill the style fields.
 * A "data" object sets the value: the fraction is either set at once or animated up from 0, with a
 * redraw on every frame. dispatchDraw paints the background, the fill and the label using colors
 * and corner radii from the element's render state.
 */
package cn.valbetor.embed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.tool.tool;

import com.eclipsesource.v8.V8Object;

public class TEProgressChart extends Embed {
    private final static String TAG = TEProgressChart.class.getSimpleName();
    private boolean showValue = false;
    private boolean animation = true;
    private int duration = 2000;
    private String valueTextColor = "#ffffff";
    private String valueTextSize = "15";
    private String value = "";
    private float currentXY = 0f;
    Paint paint = new Paint();

    public TEProgressChart(Context context, TmlElement ele) {
        super(context, ele);
        paint.setAntiAlias(true);
    }

    @Override
    public void setParam(String key, Object paramValue) {
        super.setParam(key, paramValue);
        // Both handled keys cast to V8Object first; options are read as text with a default string
        // and then parsed.
        V8Object param = (V8Object) paramValue;
        switch (key) {

            case "options": {
                showValue = Boolean.parseBoolean(tool.isParamInvaild("showValue", param, "false"));
                animation = Boolean.parseBoolean(tool.isParamInvaild("animation", param, "true"));
                duration = Integer.parseInt(tool.isParamInvaild("duration", param, "2000"));
                valueTextColor = tool.isParamInvaild("valueTextColor", param, "#ffffff");
                valueTextSize = tool.isParamInvaild("valueTextSize", param, "15");
            }
            break;
            case "data": {
                value = param.getString("value");
                // The animation flag is read when data arrives, so options must be set before data
                // to affect it.
                if (animation) {
                    animation(value);
                } else {
                    // Percent text becomes a fraction, e.g. "40" gives 0.4.
                    currentXY = Float.parseFloat(value) / 100;
                    invalidate();
                }

            }
            break;
        }
    }

    @Override
    public void setParam(String key, String value) {
        super.setParam(key, value);
        // A numeric key that fails to parse is logged and its field keeps its previous value.
        try {
            switch (key) {
                case "showValue":
                    showValue = Boolean.parseBoolean(value);
                    break;
                case "animation":
                    animation = Boolean.parseBoolean(value);
                    break;
                case "valueTextColor":
                    valueTextColor = value;
                    break;
                case "valueTextSize":
                    valueTextSize = value;
                    break;
                case "duration":
                    duration = Integer.parseInt(value);
                    break;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        RenderState renderState = element.getRenderState();
        HexColor backcolor=renderState.getBackgroundColor();
        RectF rectbg=new RectF(0,0,width,height);
        paint.setColor(backcolor.getRGB());
        float[][] borderRadius = renderState.getBorderRadius();
        // Fill width in pixels, truncated: width 300 at currentXY 0.4 gives 120.
        int fixedWidth = (int) (width * currentXY);
        RectF rectf = new RectF(0, 0, fixedWidth, height);
        if(borderRadius == null){
            canvas.drawRect(rectbg,paint);
            HexColor colorcolor=renderState.getColor();
            paint.setColor(colorcolor.getRGB());
            canvas.drawRect(rectf,paint);
        }else{
            canvas.drawRoundRect(rectbg,borderRadius[0][0],borderRadius[1][0],paint);
            // The rounded background is drawn on the canvas and then again inside an offscreen
            // layer, where it acts as a mask. With SRC_ATOP the fill rectangle only lands on
            // pixels the mask covers, so the fill takes the rounded corners it overlaps.
            int id=canvas.saveLayer(0,0,getMeasuredWidth(),getMeasuredHeight(),paint,Canvas.MATRIX_SAVE_FLAG|Canvas.CLIP_SAVE_FLAG|Canvas.HAS_ALPHA_LAYER_SAVE_FLAG|Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                    |Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            canvas.drawRoundRect(rectbg,borderRadius[0][0],borderRadius[1][0],paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            HexColor colorcolor=renderState.getColor();
            paint.setColor(colorcolor.getRGB());
            canvas.drawRect(rectf,paint);
            // Reset so the label draws normally; restoring the layer composites the clipped fill
            // onto the canvas.
            paint.setXfermode(null);
            canvas.restoreToCount(id);
        }
        if (showValue){
            paint.setXfermode(null);
            // Scaled at draw time, e.g. "15" with ratio 2 gives 30.
            float textSize = Float.parseFloat(valueTextSize) * TinyContext.ratio;
            paint.setTextSize(textSize);
            paint.setColor(Color.parseColor(valueTextColor));
            String result = value +"%";
            // Skips drawing when value is empty, since "%" alone has length 1.
            if(result.length()>1) {
                Rect textRect = tool.getTextRect(result, paint);
                canvas.drawText(result, width / 2 - textRect.width() / 2, height / 2 + textRect.height() / 2, paint);
            }
        }
    }

    public void animation(String value){
        // Each call starts a new animator from 0, e.g. "75" runs 0 to 0.75 over duration
        // milliseconds, slowing toward the end.
        float end = Float.parseFloat(value)/100;
        ValueAnimator animator = ValueAnimator.ofFloat(0,end);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentXY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(duration).start();
    }
}
