/*
 * Draws a 240-degree gauge dial with scale labels 0 to 100, a pointer bitmap, the current value as
 * a percentage and a title below it. Options arrive through either setParam overload. A "data"
 * object sets the value, either directly or through an animator that counts from 0 up to it over
 * duration; both paths set curValue and sweepDegree and request a redraw. dispatchDraw lays
 * everything out from the measured width alone, with the center at (width/2, width/2), and turns
 * angles into points with getCoordinatePoint.
 */
package cn.valbetor.embed.tedashboardembed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import cn.valbetor.embed.tepiechartembed.R;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;

import com.eclipsesource.v8.V8Object;

/**
 * 仪表盘
 */

public class TEDashboardEmbed extends Embed {
    private static final String TAG = "TEDashbroadEmbed";

    private Paint paint;
    private Bitmap pointer;
    private float mCenterX, mCenterY;
    private String[] values;

    private int curValue = 0;//当前值
    private int maxValue = 100;//最大刻度
    private int minValue = 0;//最小刻度

    private int valueTextSize = 32;//表盘最下方数值字体大小
    private int titleSize = 24;//表盘标题字体大小
    private float ratio = TinyContext.ratio;
    private String title2 = "";//表盘最下方文字标题

    /**
     * Spacing of the 11 labels, with 240 degrees split into 10 steps. The half angle of 12 degrees
     * spaces the 21 tick marks.
     */
    private float mBigSliceAngle = 24;//刻度间的大角度
    private float mSmallSliceAngle = mBigSliceAngle / 2;//刻度间的小角度

    private int sweepDegree = 0;//sweepAngle，或sweepValue: 0-240度，对应刻度值:(sweepAngle/24)*10 = 对应显示的数值

    private int duration = 1000;//动画时长
    private boolean animation = true;//是否执行动画
    private ValueAnimator runningAnimator;

    private final String defaultColorStr = "#ffffff";
    private String valueTextColor = defaultColorStr;//表盘最下方数值字体颜色
    private String titleColor = defaultColorStr;//表盘标题字体颜色

    public TEDashboardEmbed(Context context, TmlElement element) {
        super(context, element);
        pointer = BitmapFactory.decodeResource(context.getResources(), R.drawable.pointer);
        // The pointer image is scaled once to 20 by 11 times the screen ratio. Its width and
        // height later position it on the dial.
        pointer = Bitmap.createScaledBitmap(pointer, (int) (20 * TinyContext.ratio), (int) (11 * TinyContext.ratio), false);

        // Scale labels "0", "10" ... "100", one per 24-degree step.
        values = new String[11];
        for (int i = 0; i < 11; i++) {
            values[i] = String.valueOf(i * 10);
        }
    }

    @Override
    public void setParam(String name, String value) {
        super.setParam(name, value);
        if (name.equals("duration")) {
            duration = Integer.valueOf(value);
        }
        if (name.equals("animation")) {
            animation = Boolean.parseBoolean(value);
        }
        if (name.equals("valueTextSize")) {
            valueTextSize = Integer.valueOf(value);
        }
        if (name.equals("titleSize")) {
            titleSize = Integer.valueOf(value);
        }
        if (name.equals("title")) {
            title2 = value;
        }
        if (name.equals("valueTextColor")) {
            valueTextColor = value;
        }
        if (name.equals("titleColor")) {
            titleColor = value;
        }
    }

    @Override
    public void setParam(String name, Object value) {
        super.setParam(name, value);
        if (name.equals("options")) {
            V8Object options = (V8Object) value;
            // Title and both colors fall back to defaults whenever options arrive without them.
            // Duration, sizes and animation keep their earlier values when absent.
            title2 = options.contains("title") ? options.getString("title") : "";
            valueTextColor = options.contains("valueTextColor") ? options.getString("valueTextColor") : defaultColorStr;
            titleColor = options.contains("titleColor") ? options.getString("titleColor") : defaultColorStr;

            if (options.contains("duration")) {
                duration = Integer.parseInt(options.getString("duration"));
            }
            if (options.contains("valueTextSize")) {
                valueTextSize = Integer.parseInt(options.getString("valueTextSize"));
            }
            if (options.contains("titleSize")) {
                titleSize = Integer.parseInt(options.getString("titleSize"));
            }
            if (options.contains("animation")) {
                animation = Boolean.parseBoolean(options.getString("animation"));
            }

        } else if (name.equals("data")) {
            V8Object data = (V8Object) value;
            // The value is turned into a string and parsed as an int, so a fractional value such
            // as 72.5 throws NumberFormatException.
            String dataStr = data.get("value").toString();

            // The animation flag is read at this point, so options must arrive before data for it
            // to take effect.
            if (animation) {
                animation(Integer.parseInt(dataStr));
            } else {
                curValue = Integer.parseInt(dataStr);
                // 2.4 degrees per unit maps 0..100 onto the 240-degree sweep. For example, 72
                // gives 172.8, stored as 172.
                sweepDegree = (int) (curValue * 2.4f);
                invalidate();
            }

        }
    }

    private void animation(int value) {
        // Cancels a running animation so two animators do not write the fields at once. Each new
        // value animates from 0, not from the previous value.
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, value);
        runningAnimator = valueAnimator;
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // intValue truncates, so the number shown reaches the target only on the final
                // frame.
                curValue = ((Float) animator.getAnimatedValue()).intValue();
                sweepDegree = (int) (((Float) animator.getAnimatedValue()) * 2.4f);
                invalidate();
            }
        });
        valueAnimator.setDuration(duration).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // A height of 0 is replaced by one derived from the width. For example, width 300 gives
        // 150 + 86 = 236.
        if (height == 0) {
            height = width / 2 + (int) ((width / 2) / Math.sqrt(3));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A fresh Paint each frame starts from default color, text size and style.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);

        int padding = (int) (15 * TinyContext.ratio);
        int width = getMeasuredWidth();
        mCenterX = getMeasuredWidth() / 2;
        // Both center coordinates come from the width, so the dial is laid out as a width-by-width
        // square from the top of the view.
        mCenterY = getMeasuredWidth() / 2;

        RectF big = new RectF(padding, padding, width - padding, width - padding);
        float bigStroke = 2 * TinyContext.ratio;

        paint.setStrokeWidth(bigStroke);
        paint.setColor(Color.parseColor("#99ffffff"));
        // Angles run clockwise from 3 o'clock. Starting at -210 and sweeping 240 goes from lower
        // left over the top to lower right, at 30 degrees.
        canvas.drawArc(big, -210, 240, false, paint);

        float smallPadding = 16 * TinyContext.ratio;
        RectF small = new RectF(padding + smallPadding, padding + smallPadding, width - smallPadding - padding, width - smallPadding - padding);
        float smallStroke = 8 * TinyContext.ratio;
        paint.setStrokeWidth(smallStroke);
        paint.setColor(Color.parseColor("#66ffffff"));
        canvas.drawArc(small, -210, 240, false, paint);

        paint.setColor(Color.parseColor("#99ffffff"));
        paint.setStrokeWidth(TinyContext.ratio);
        Path path = new Path();
        path.arcTo(small, -210, 260);

        paint.setTextSize(9 * TinyContext.ratio);
        float smallDegree = 6 * TinyContext.ratio;
        float smallRadius = (width - padding * 2 - bigStroke * 2 - smallPadding * 2) / 2f + smallDegree;
        // 21 ticks 12 degrees apart, from -210 to 30. Each is a line smallStroke long that ends at
        // smallRadius.
        for (int i = 0; i < 21; i++) {
            float smallSliceAngle = i * mSmallSliceAngle + (-210);
            float[] innerPoints = getCoordinatePoint((int) (smallRadius - smallStroke), smallSliceAngle);
            float[] outerPoints = getCoordinatePoint((int) smallRadius, smallSliceAngle);
            canvas.drawLine(innerPoints[0], innerPoints[1], outerPoints[0], outerPoints[1], paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        for (int i = 0; i < 11; i++) {
            float bigSliceAngle = i * mBigSliceAngle - 210;

            Rect rect = getTextRect(values[i], paint);
            int mNumMeaRadius = (int) (smallRadius - smallStroke - 4 * TinyContext.ratio);
            float[] numPoints = getCoordinatePoint(mNumMeaRadius, bigSliceAngle);
            // Labels right of the top are shifted left by their full width and the top one (i = 5,
            // at -90 degrees) by half, so the text stays inside the dial. Adding the text height
            // below makes each label hang under its computed point, since drawText uses the
            // baseline.
            if (i > 5) {
                numPoints[0] = numPoints[0] - rect.width();
            } else if (i == 5) {
                numPoints[0] = numPoints[0] - rect.width() / 2;
            }
            canvas.drawText(values[i], numPoints[0], numPoints[1] + rect.height(), paint);
        }

        paint.setTextSize(valueTextSize * TinyContext.ratio);
        paint.setColor(Color.parseColor(valueTextColor));
        String valueX = curValue + "%";
        Rect curValueRect = getTextRect(valueX, paint);
        // The value text is centered horizontally, with its baseline a third of its height above
        // the center. The title below sits just under the center.
        canvas.drawText(valueX, mCenterX - curValueRect.width() / 2, mCenterY - curValueRect.height() / 3, paint);

        paint.setTextSize(titleSize * TinyContext.ratio);
        paint.setColor(Color.parseColor(titleColor));
        Rect tileRect = getTextRect(title2, paint);
        canvas.drawText(title2, mCenterX - tileRect.width() / 2, mCenterY + tileRect.height(), paint);

        // The pointer sits just inside the outer ring, pulled in by half the bitmap width.
        float pointerRadius = (width - padding * 2 - bigStroke * 2) / 2f - pointer.getWidth() / 2;
        int degree = sweepDegree - 210;
        float[] pointerPoints = getCoordinatePoint((int) pointerRadius, degree);
        Matrix matrix = new Matrix();
        // Translating first puts the bitmap's vertically centered left edge on the point. Rotating
        // about that point by the same angle then lines its horizontal axis up with the radius.
        // For example, value 50 gives sweep 120 and degree -90, so the pointer is at the top.
        matrix.postTranslate(pointerPoints[0], pointerPoints[1] - pointer.getHeight() / 2);
        matrix.postRotate(degree, pointerPoints[0], pointerPoints[1]);
        canvas.drawBitmap(pointer, matrix, paint);
    }

    /**
     * 求圆圈上点的坐标,根据圆心坐标
     */
    public float[] getCoordinatePoint(int radius, float cirAngle) {
        float[] point = new float[2];

        double arcAngle = Math.toRadians(cirAngle); //将角度转换为弧度
        // Every branch gives the same point as (mCenterX + cos·radius, mCenterY + sin·radius),
        // with y growing downward. The dial's negative angles all take this first branch; for
        // example, -90 gives (mCenterX, mCenterY - radius).
        if (cirAngle < 90) {
            point[0] = (float) (mCenterX + Math.cos(arcAngle) * radius);
            point[1] = (float) (mCenterY + Math.sin(arcAngle) * radius);
        } else if (cirAngle == 90) {
            point[0] = mCenterX;
            point[1] = mCenterY + radius;
        } else if (cirAngle > 90 && cirAngle < 180) {
            arcAngle = Math.PI * (180 - cirAngle) / 180.0;
            point[0] = (float) (mCenterX - Math.cos(arcAngle) * radius);
            point[1] = (float) (mCenterY + Math.sin(arcAngle) * radius);
        } else if (cirAngle == 180) {
            point[0] = mCenterX - radius;
            point[1] = mCenterY;
        } else if (cirAngle > 180 && cirAngle < 270) {
            arcAngle = Math.PI * (cirAngle - 180) / 180.0;
            point[0] = (float) (mCenterX - Math.cos(arcAngle) * radius);
            point[1] = (float) (mCenterY - Math.sin(arcAngle) * radius);
        } else if (cirAngle == 270) {
            point[0] = mCenterX;
            point[1] = mCenterY - radius;
        } else {
            arcAngle = Math.PI * (360 - cirAngle) / 180.0;
            point[0] = (float) (mCenterX + Math.cos(arcAngle) * radius);
            point[1] = (float) (mCenterY - Math.sin(arcAngle) * radius);
        }
        return point;
    }

    public Rect getTextRect(String text, Paint paint) {
        Rect rect = new Rect();
        // getTextBounds measures the tight box of the text. Callers use its width for horizontal
        // centering and its height for baseline offsets.
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

}
