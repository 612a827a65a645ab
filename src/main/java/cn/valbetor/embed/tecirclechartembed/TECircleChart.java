/*
 * Draws a ring chart: a full background circle, an arc over it whose sweep is the value's share of
 * the minValue..maxValue range, and one or two centered lines of text. Most setters only store a
 * field and leave the redraw to the caller's invalidate(). onLayout caches the size and center
 * that onDraw reads, so drawing relies on a layout pass first. For an animated fill, animation()
 * moves animateValue from 0 to 1. Meanwhile onDraw keeps invalidating itself until the animator's
 * listener flags the end.
 */
package cn.valbetor.embed.tecirclechartembed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import cn.valbetor.tool.tool;

public class TECircleChart  extends View {

    Paint paint;
    float centerX, centerY, width, height;
    boolean animation = false;
    long duration = 2000;
    String circleColor = "#aaaaaa";
    String arcColor = "#ff0000";
    /**
     * Stroke widths and text sizes reach Paint unchanged in onDraw, so setters expect values
     * already passed through tool.getNativeSize, as these defaults are.
     */
    float circleWidth = tool.getNativeSize(10);
    float arcWidth = tool.getNativeSize(10);
    /**
     * minValue, maxValue and value set the arc's fill; with the defaults 0, 20 and 0 the sweep is
     * 0 and no arc shows.
     */
    float minValue = 0;
    float maxValue = 20;
    float value = 0;
    String text = "圆形插件";
    float textSize = tool.getNativeSize(13);
    String textColor = "#000000";
    boolean textBold = false;
    String text2 = "";
    float text2Size = tool.getNativeSize(13);
    String text2Color = "#000000";
    boolean text2Bold = false;

    /**
     * animateValue scales the arc and stays at 1 when no animation runs, so the full value shows;
     * isAnimationEnd stops onDraw's self-invalidation loop.
     */
    boolean isAnimationEnd = false;
    float animateValue = 1;

    public void setAnimation(boolean animation) {
        this.animation = animation;
    }
    public void setDuration(long duration) {
        this.duration = duration;
    }
    public void setCircleColor(String circleColor) {this.circleColor = circleColor;}
    public void setArcColor(String arcColor) {this.arcColor = arcColor;}
    public void setCircleWidth(float circleWidth) {this.circleWidth = circleWidth;}
    public void setArcWidth(float arcWidth) {this.arcWidth = arcWidth;}
    public void setMinValue(float minValue) {this.minValue = minValue;}
    public void setMaxValue(float maxValue) {this.maxValue = maxValue;}
    public void setValue(float value) {this.value = value;}
    public void setText(String text) {this.text = text;}
    public void setTextColor(String textColor) {this.textColor = textColor;}
    public void setTextSize(float textSize) {this.textSize = textSize;}
    public void setText2(String text) {this.text2 = text;}
    public void setText2Color(String textColor) {this.text2Color = textColor;}
    public void setText2Size(float textSize) {this.text2Size = textSize;}
    public boolean isAnimation() {
        return animation;
    }


    public TECircleChart(Context context) {
        super(context);
        init();
    }

    public TECircleChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TECircleChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public long getDuration() {
        return duration;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public String getText2() {
        return text2;
    }

    public void setText2Bold(boolean text2Bold) {
        this.text2Bold = text2Bold;
    }

    public void setTextBold(boolean textBold) {
        this.textBold = textBold;
    }

    /**
     * Unlike the plain setters it also requests a redraw; the embed calls it with 1 to show the
     * whole arc at once when animation is switched off.
     */
    public void setAnimateValue(float animateValue) {
        this.animateValue = animateValue;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The local named width holds the measured height: when the parent leaves it at 0, the
        // view becomes a square of its measured width.
        int width = this.getMeasuredHeight();
        int width2 = this.getMeasuredWidth();
        if (width == 0) {
            this.setMeasuredDimension(width2, width2);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Size and center are cached here for onDraw, so a draw before any layout would use zeros.
        width = this.getMeasuredWidth();// 获取到自定义view的宽度
        centerX = width / 2;
        height = this.getMeasuredHeight();// 获取到自定义view的高度
        centerY = height / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float radius = 0;//计算图表大小
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;
        // The radius is the shorter half-side minus half of the thicker stroke, keeping the stroke
        // inside the view. For 200x300 with both widths 10: centerX 100 is smaller, radius 95, arc
        // box left 5, top 55, right 195, bottom 245, a square around the center.
        if (centerY > centerX) {//选取最小边长绘图
            radius = centerX;
            if (arcWidth >= circleWidth) {
                radius = radius - arcWidth / 2;
                top = centerY - radius;
                left = arcWidth / 2;
                bottom = centerY + radius;
                right = width - arcWidth / 2;
            } else {
                radius = radius - circleWidth / 2;
                top = centerY - radius;
                left = circleWidth / 2;
                bottom = centerY + radius;
                right = centerX + radius;
            }
        } else {
            radius = centerY;
            // Here the width is the longer side; a tie goes to the else branch, where top works
            // out to circleWidth / 2. For 300x200, circleWidth 20, arcWidth 10: radius 90, top 10,
            // bottom 190, left 60, right 240.
            if (arcWidth > circleWidth) {
                radius = radius - arcWidth / 2;
                top = arcWidth / 2;
                bottom = height - arcWidth / 2;
            } else {
                radius = radius - circleWidth / 2;
                top = arcWidth / 2 + (circleWidth - arcWidth) / 2;
                bottom = height - arcWidth / 2 - (circleWidth - arcWidth) / 2;
            }
            left = centerX - radius;
            right = centerX + radius;
        }

        //绘制原圆圈
        paint.setColor(Color.parseColor(circleColor));
        // One Paint serves every step, so color, stroke width and style are set again before each
        // shape; colors are parsed from their strings on each draw, so a bad color string throws
        // here, not in its setter.
        paint.setStrokeWidth(circleWidth);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerX, centerY, radius, paint);//绘制一个空心圆

        //绘制弧形
        paint.setColor(Color.parseColor(arcColor));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(arcWidth);
        RectF rectf = new RectF();
        rectf.set(left, top, right, bottom);//绘制一个弧，0-1进度条动画
        // The arc starts at -90 degrees, the top, and sweeps clockwise by 360 times
        // getCurrentPercent(); a percent of 0.25 draws a quarter ring.
        canvas.drawArc(rectf, -90, 360 * getCurrentPercent(), false, paint);

        //绘制文字
        Rect rect = new Rect();
        paint.setTextSize(textSize);
        paint.setColor(Color.parseColor(textColor));
        paint.setStyle(Paint.Style.FILL);// 设置实心
        paint.getTextBounds(text, 0, text.length(), rect);
        // With no second line the text is centered by its measured bounds: x moves left by half
        // the width and the baseline drops by half the height, with integer halves truncating odd
        // sizes.
        if(text2  == null || text2.equals("")){
            float startPointX = centerX - (rect.width() / 2);
            float startPointY = centerY + rect.height()/2;
            paint.setTypeface(Typeface.defaultFromStyle(textBold ? Typeface.BOLD : Typeface.NORMAL));
            canvas.drawText(text, startPointX, startPointY, paint);
        } else {
            // The two lines are stacked around centerY with 2 * padding between them. For text
            // height 20, text2 height 10 and padding 3: first baseline centerY + 2, second centerY
            // + 18, so the pair spans centerY - 18 to centerY + 18.
            float padding = tool.getNativeSize(3);
            Rect rect2 = new Rect();
            paint.setTextSize(text2Size);
            paint.getTextBounds(text2, 0, text2.length(), rect2);

            float startPointX = centerX - (rect.width() / 2);
            float startPointY = centerY - (rect2.height() - rect.height()) / 2 - padding;
            // Measuring text2 changed the paint's text size, so it is set back before the first
            // line is drawn.
            paint.setTextSize(textSize);
            paint.setTypeface(Typeface.defaultFromStyle(textBold ? Typeface.BOLD : Typeface.NORMAL));
            canvas.drawText(text, startPointX, startPointY, paint);

            float startPointX2 = centerX - (rect2.width() / 2);
            float startPointY2 = centerY + rect2.height() - (rect2.height() - rect.height()) / 2 + padding;
            paint.setTextSize(text2Size);
            paint.setColor(Color.parseColor(text2Color));
            paint.setTypeface(Typeface.defaultFromStyle(text2Bold ? Typeface.BOLD : Typeface.NORMAL));
            canvas.drawText(text2, startPointX2, startPointY2, paint);
        }

        // Each frame schedules the next while animation is on and no end is flagged, because the
        // animator's listener only updates animateValue and never invalidates.
        if (!isAnimationEnd && animation) {
            invalidate();
        }
    }

    public void init() {
        // Every constructor calls init, so the shared paint exists before any draw.
        paint = new Paint();
        paint.setAntiAlias(true);// 设置抗锯齿
    }

    public void animation(){
        // onDraw keeps redrawing until the animation reaches its end
        isAnimationEnd = false;
        // Each call starts a new animator from 0 to 1 over duration milliseconds on a decelerating
        // curve, so the arc grows fast then slows.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animateValue = (float) animation.getAnimatedValue();
                // Reaching the end value 1 flags the end, so onDraw stops scheduling further
                // frames.
                if (animateValue == 1) {
                    isAnimationEnd = true;
                }
            }
        });
        valueAnimator.setDuration(duration).start();
    }

    public float getCurrentPercent(){
        // The range share times the animation factor, not clamped: min 0, max 20, value 5 gives
        // 0.25 at animateValue 1 and 0.125 at 0.5; value 30 gives 1.5.
        return (value - minValue) * animateValue /(maxValue - minValue);
    }
}
