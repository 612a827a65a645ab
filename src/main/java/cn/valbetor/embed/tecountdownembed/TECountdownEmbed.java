/*
 * Draws a countdown ring with a centered seconds number inside an embedded view, and reports the
 * remaining seconds to the element as "count" events. Setting the duration through either setParam
 * overload calls animation(). That method cancels any previous run, then starts two things: a
 * linear animator that moves currentXY from 0 to 1 and redraws on each step, and a one-second
 * CountDownTimer that sends the events. onLayout fixes the center and radius, dispatchDraw paints
 * the arc and then the text from the current fields, and release stops both timers.
 */
package cn.valbetor.embed.tecountdownembed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.view.animation.LinearInterpolator;

import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.css.render.Insets;
import cn.valbetor.tiny.css.render.RenderState;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;
import cn.valbetor.tool.tool;

import com.eclipsesource.v8.V8Object;

public class TECountdownEmbed extends Embed {
    private Paint paint;
    private int centerX, centerY;// 圆心
    private int width, height;
    private int radius;// 半径
    /**
     * Animation progress from 0 to 1. It starts at 1, so before any animation an increasing ring
     * is drawn complete and the number shows the whole duration in seconds.
     */
    private float currentXY = 1;
    /**
     * Countdown length in milliseconds, shared by the animator, the timer and the seconds shown.
     */
    private int duration = 3 * 1000;// default 3s
    /**
     * Ring stroke width in native pixels. The radius is derived from it only in onLayout, so a
     * later change moves the ring edge only after the next layout.
     */
    private float circleWidth = tool.getNativeSize(10);
    private boolean countDownStarted = false;
    private CountDownTimer countDownTimer;

    private String currentTime;//当前倒计时
    private Paint textPaint;

    private String direction = "clockwise";// clockwise
    private String growth = "increase";// 增长趋势, increase
    private String circleColor = "#8ABD8D";
    private String textColor = "#6A6A6A";
    private float textSize = tool.getNativeSize(13);//字体大小
    private ValueAnimator animator;
    /**
     * Color used to paint over parts of the full ring. At each draw it is replaced by the
     * element's background color when one is set.
     */
    private int backgroundColor = Color.parseColor("#f3f3f3");

    public TECountdownEmbed(Context context, TmlElement element) {
        super(context, element);
        paint = new Paint();
        paint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // The center comes from the full measured size, before the border insets are taken off
        // below.
        centerX = width / 2;
        centerY = height / 2;
        if (element != null && element.getRenderState() != null && element.getRenderState().getBorder() != null) {
            Insets insets = element.getRenderState().getBorder().insets;
            if (insets != null) {
                width = (int) (width - (insets.getLeft() + insets.getRight()));
                height = (int) (height - (insets.getTop() + insets.getBottom()));
            }
        }
        // The radius uses the smaller inner side minus half the stroke, so the stroke fits inside.
        // For example, 200 by 150 with no insets and circleWidth 10 gives 75 - 5 = 70.
        if (width > height) {
            radius = (int) (height / 2 - circleWidth / 2f);
        } else {
            radius = (int) (width / 2 - circleWidth / 2f);
        }
    }

    @Override
    public void setParam(String key, Object value) {
        super.setParam(key, value);
        if (key.equals("options")) {
            // The value is cast to V8Object and each entry is read as a string, so a non-numeric
            // duration, textSize or circleWidth throws NumberFormatException.
            V8Object object = (V8Object) value;
            if (object.contains("duration")) {
                String durationStr = object.getString("duration");
                duration = Integer.parseInt(durationStr);
                // The countdown restarts as soon as duration is read. The other options below
                // still apply, because drawing reads these fields on every frame.
                animation();
            }
            if (object.contains("circleColor")) {
                circleColor = object.getString("circleColor");
            }
            if (object.contains("textColor")) {
                textColor = object.getString("textColor");
            }
            if (object.contains("textSize")) {
                String tempTextSize = object.getString("textSize");
                textSize =tool. getNativeSize(Float.parseFloat(tempTextSize));
            }
            if (object.contains("circleWidth")) {
                String tempCircleWidth = object.getString("circleWidth");
                circleWidth = tool. getNativeSize(Float.parseFloat(tempCircleWidth));
            }
            if (object.contains("direction")) {
                direction = object.getString("direction");
            }
            if (object.contains("growth")) {
                growth = object.getString("growth");
            }
        }
    }

    @Override
    public void setParam(String name, String value) {
        super.setParam(name, value);
        // Only duration restarts the countdown; the other names just change fields used at the
        // next draw.
        if (name.equals("duration")) {
            duration = Integer.parseInt(value);
            animation();
        }
        if (name.equals("circleColor")) {
            circleColor = value;
        }
        if (name.equals("textColor")) {
            textColor = value;
        }
        if (name.equals("textSize")) {
            textSize =tool. getNativeSize(Float.parseFloat(value));
        }
        if (name.equals("circleWidth")) {
            circleWidth = tool. getNativeSize(Float.parseFloat(value));
        }
        if (name.equals("direction")) {
            direction = value;
        }
        if (name.equals("growth")) {
            growth = value;
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        drawEmbedCircle(canvas);
        drawCountText(canvas);
    }

    private void drawCountText(Canvas canvas) {
        textPaint.setColor(Color.parseColor(textColor));
        textPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);

        int current = 0;
        if (growth.equals("increase")) {
            // duration/1000 is integer division, so 2500 ms counts as 2 seconds. With 3000 ms and
            // currentXY 0.4, increase gives ceil(1.2) = 2 and decrease gives ceil(1.8) = 2.
            current =  (int) Math.ceil(currentXY*(duration/1000));
        } else {
            current = (int) Math.ceil((1 - currentXY)*(duration/1000));
        }
        currentTime = current + "";
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float top = fontMetrics.top;
        float bottom = fontMetrics.bottom;
        // Centers the text box vertically, since FontMetrics.top is negative. For example, top -30
        // and bottom 8 put the baseline 11 px below centerY.
        int baseLineY = (int) (centerY - top / 2 - bottom / 2);
        canvas.drawText(currentTime, centerX, baseLineY, textPaint);
    }


    private void drawEmbedCircle(Canvas canvas) {
        // Color and stroke width are reset on every draw because the shrinking cases below leave
        // the paint in the background color and a wider stroke.
        paint.setColor(Color.parseColor(circleColor));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(circleWidth);

        RectF arcRectf = new RectF();
        // Square bounds of the ring around the center. Every arc starts at -90 degrees, the top,
        // and sweeps clockwise.
        arcRectf.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        RenderState mRenderState = element.getRenderState();
        HexColor backgroundStateColor = mRenderState.getBackgroundColor();
        if (backgroundStateColor != null) {
            backgroundColor = backgroundStateColor.getRGB();
        }

        if (direction.equals("clockwise")) {
            if (growth.equals("increase")) {
                canvas.drawArc(arcRectf, -90, 360 * currentXY, false, paint);
            } else {
                // Decreasing clockwise: the full ring is drawn, then an arc in the background
                // color erases it from the top. That arc is 2 px wider to cover the ring's edges,
                // so the colored part shrinks clockwise.
                canvas.drawArc(arcRectf, -90, 360, false, paint);
                paint.setColor(backgroundColor);
                paint.setStrokeWidth(circleWidth+2);
                canvas.drawArc(arcRectf, -90, 360 * currentXY, false, paint);
            }
        } else {
            if (growth.equals("increase")) {
                // Increasing counter-clockwise: the erased part, 360 * (1 - currentXY), shrinks,
                // so the colored arc grows counter-clockwise from the top.
                canvas.drawArc(arcRectf, -90, 360, false, paint);
                paint.setColor(backgroundColor);
                paint.setStrokeWidth(circleWidth+2);
                canvas.drawArc(arcRectf, -90, 360 * (1 - currentXY), false, paint);
            } else {
                // Decreasing counter-clockwise: a plain arc whose sweep falls from 360 to 0, so
                // its end retracts counter-clockwise toward the top.
                canvas.drawArc(arcRectf, -90, 360 * (1 - currentXY), false, paint);
            }
        }
    }


    /**
     * Runs when the element is removed and when the page is destroyed, so the timer stops sending
     * "count" events for a view that is gone.
     */
    @Override
    public void release() {
        super.release();
        cancelCounting();
        countDownStarted = false;
    }

    private void cancelCounting() {
        // Fields are set to null after cancelling, so a second call does nothing.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * 动画演示
     */
    public void animation() {
        // Stops the previous animator and timer, so a repeated duration change leaves only one run
        // sending events.
        cancelCounting();

        animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentXY = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.setDuration(duration).start();

        // Ticks each second with the milliseconds left. l/1000 truncates, so 2999 ms is reported
        // as 2.
        countDownTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long l) {
                if (null!=element){
                    element.onEmbedEvent("count", new Object[]{l/1000});
                }
                TinyLog.d("TECountdownEmbed",l+"");
            }

            @Override
            public void onFinish() {
                // The final value 0 is sent here, after the last tick.
                if (null!=element){
                    element.onEmbedEvent("count", new Object[]{0});
                }
                TinyLog.d("TECountdownEmbed","0");
                countDownStarted = false;
            }
        };
        countDownTimer.start();
    }

}
