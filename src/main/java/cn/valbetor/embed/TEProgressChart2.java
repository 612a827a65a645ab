/*
 * Draws a rounded progress track filled up to the fraction currentXY. An optional label box and
 * pointer ride above the fill's end, showing the percentage. The setParam overloads set colors,
 * text size and animation settings. "data" stores the value, sets the fraction directly or through
 * an animator counting up from 0, and marks the chart ready. onLayout caches the measured size,
 * and dispatchDraw derives all geometry from that size, the padding and the measured bounds of the
 * value text.
 */
package cn.valbetor.embed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.animation.DecelerateInterpolator;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.tool.tool;

import com.eclipsesource.v8.V8Object;

public class TEProgressChart2 extends Embed {
    /**
     * Inset around the label text, also used as box corner radius and pointer width; 4 is passed
     * through getNativeSize.
     */
    private float padding = cn.valbetor.tool.tool.getNativeSize(4);
    private boolean showValue = false;
    private boolean animation = true;
    private int duration = 2000;
    private String valueTextColor = "#ffffff";
    private float valueTextSize;
    private String value;
    private String backgroundColor = "#43CD80";
    private String progressColor = "#4F94CD";
    private String boxColor = "#E0E0E0";
    private float currentXY;
    Paint paint = new Paint();
    private boolean radius = true;
    private int height;
    private int width;
    /**
     * Set once data arrives; until then dispatchDraw draws only the children, since value is still
     * null.
     */
    private boolean param = false;

    public TEProgressChart2(Context context, TmlElement ele) {
        super(context, ele);
        paint.setAntiAlias(true);
    }

    @Override
    public void setParam(String key, Object paramValue) {
        super.setParam(key, paramValue);
        V8Object param = (V8Object) paramValue;
        switch (key) {

            case "options": {
                showValue = Boolean.parseBoolean(tool.isParamInvaild("showValue", param, "false"));
                animation = Boolean.parseBoolean(tool.isParamInvaild("animation", param, "true"));
                duration = Integer.parseInt(tool.isParamInvaild("duration", param, "2000"));
                valueTextColor = tool.isParamInvaild("valueTextColor", param, "#ffffff");
                // Scaled by TinyContext.ratio when stored, so dispatchDraw uses it directly: "15"
                // at ratio 2 is stored as 30.
                valueTextSize = Float.parseFloat(tool.isParamInvaild("valueTextSize", param, "15")) * TinyContext.ratio;
                backgroundColor = tool.isParamInvaild("backgroundColor", param, "#43CD80");
                progressColor = tool.isParamInvaild("progressColor", param, "#4F94CD");
                boxColor = tool.isParamInvaild("boxColor",param,"#E0E0E0");
            }
            break;
            case "data": {
                value = param.getString("value");
                if (animation) {
                    animation(value);
                } else {
                    currentXY = Float.parseFloat(value) / 100;
                }
                this.param = true;
                invalidate();
            }
            break;
        }
    }

    @Override
    public void setParam(String key, String value) {
        super.setParam(key, value);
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
                    valueTextSize = Float.parseFloat(value) * TinyContext.ratio;
                    break;
                case "duration":
                    duration = Integer.parseInt(value);
                    break;
                case "backgroundColor":
                    backgroundColor = value;
                    break;
                case "progressColor":
                    progressColor = value;
                    break;
                case "boxColor":
                    boxColor = value;
                    break;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cached because dispatchDraw reads these fields; they stay 0 until the first layout.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float progressTop = 0;
        if(param){
            paint.setTextSize(valueTextSize);
            // Measured from the final value, not the animated one, so the label box keeps one
            // width for the whole animation.
            Rect endRect = tool.getTextRect(value + "%", paint);
            // The track is inset on each side by half the text width plus padding, so a box
            // centered on the fill's end stays inside the view. For example, width 300, text width
            // 40 and padding 8 give left 28 and right 272. At currentXY 0.5 the end is 28 + 244 *
            // 0.5 = 150.
            float fixedWidth = (endRect.width()/2+padding) +(width-endRect.width()-padding*2)*currentXY ;
            float progressRight = width-endRect.width()/2-padding;
            float progresBottom = height;
            float progressLeft = endRect.width()/2+padding;
            if(showValue){
                float tirHeight = endRect.height();
                // The box is the text height plus padding above and below, and the pointer under
                // it is one text height tall. So the track starts two text heights plus twice the
                // padding from the top.
                float boxHeight = endRect.height()+2*padding;
                progressTop = endRect.height()+2*padding+tirHeight;
                paint.setColor(Color.parseColor(boxColor));
                RectF rectF = new RectF(fixedWidth-endRect.width()/2-padding,0,fixedWidth+endRect.width()/2+padding,boxHeight);
                canvas.drawRoundRect(rectF,padding,padding,paint);
                Path tri = new Path();
                // A right-angled pointer runs from the box bottom at the fill's end down to the
                // track top, then back to a point padding to the left; filling the path closes it.
                tri.moveTo(fixedWidth,progressTop-tirHeight);
                tri.lineTo(fixedWidth,progressTop);
                tri.lineTo(fixedWidth-padding,progressTop-tirHeight);

                canvas.drawPath(tri,paint);

                paint.setTextSize(valueTextSize);
                paint.setColor(Color.parseColor(valueTextColor));
                // Works out to currentXY * 100 truncated, so the label counts up with the
                // animation; value "80" at currentXY 0.4 shows "40%". A value of "0" gives NaN,
                // which the int cast turns into "0%". A value with a fractional part is parsed as a
                // float.
                String result = (int)(Float.parseFloat(value)*(currentXY*100/Float.parseFloat(value)))+"%";
                // Text starts half its width left of the fill's end, with its baseline padding
                // below the text height, inside the box.
                canvas.drawText(result,fixedWidth-endRect.width()/2,endRect.height()+padding,paint);}

            RectF rectbg = new RectF(progressLeft, progressTop, progressRight, progresBottom);
            paint.setColor(Color.parseColor(backgroundColor));

            RectF rectf = new RectF(progressLeft, progressTop, fixedWidth, progresBottom);
            if(!radius){
                canvas.drawRect(rectbg,paint);
                paint.setColor(Color.parseColor(progressColor));

                canvas.drawRect(rectf,paint);
            }else{
                // The track drawn in an offscreen layer acts as a mask, and SRC_ATOP keeps the
                // fill only where the track is. The corner radius is half the track height, e.g.
                // 20 px tall gives 10, which makes pill-shaped ends.
                int id=canvas.saveLayer(0,0,getMeasuredWidth(),getMeasuredHeight(),paint,Canvas.MATRIX_SAVE_FLAG|Canvas.CLIP_SAVE_FLAG|Canvas.HAS_ALPHA_LAYER_SAVE_FLAG|Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                        |Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                canvas.drawRoundRect(rectbg,(progresBottom-progressTop)/2,(progresBottom-progressTop)/2,paint);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                paint.setColor(Color.parseColor(progressColor));
                canvas.drawRoundRect(rectf,(progresBottom-progressTop)/2,(progresBottom-progressTop)/2,paint);
                // Reset before restoring so the next draws are not masked; restoring composites
                // the layer onto the canvas.
                paint.setXfermode(null);
                canvas.restoreToCount(id);
            }
        }
    }

    public void animation(String value) {
        // Each frame redraws, which moves the label box and its count along with the fill.
        float end = Float.parseFloat(value) / 100;
        ValueAnimator animator = ValueAnimator.ofFloat(0, end);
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
