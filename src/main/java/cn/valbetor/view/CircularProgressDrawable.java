/*
 * Draws an animated indeterminate progress arc whose whole state comes from the time elapsed since
 * start(). Each draw derives rotation, sweep, colour and start angle from that time and, while
 * running, invalidates itself to request the next frame. So the animation needs no timer, only a
 * host that keeps redrawing the Drawable. Instances are created only through Builder, which
 * supplies density-based stroke defaults.
 */
package cn.valbetor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Indeterminate spinner: an arc that turns round while its sweep grows from minSweepAngle to
 * maxSweepAngle and shrinks back, taking the next colour at each cycle.
 */
public class CircularProgressDrawable extends Drawable implements Animatable {
    /** Milliseconds per full turn and per grow-and-shrink cycle at speed 1. */
    private static final float ROTATION_MS = 2000f, SWEEP_MS = 1200f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final float sweepSpeed, rotationSpeed, strokeWidth;
    private final int minSweepAngle, maxSweepAngle;
    private final int[] colors;
    /**
     * Uptime at the last start(). It is read only while running is true.
     */
    private long startTime;
    private boolean running;

    private CircularProgressDrawable(Builder b) {
        sweepSpeed = b.sweepSpeed;
        rotationSpeed = b.rotationSpeed;
        strokeWidth = b.strokeWidth;
        minSweepAngle = b.minSweepAngle;
        maxSweepAngle = b.maxSweepAngle;
        colors = b.colors;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void draw(Canvas canvas) {
        // A stopped drawable draws frame zero: no rotation, the minimum sweep, and the first
        // colour.
        long elapsed = running ? SystemClock.uptimeMillis() - startTime : 0;
        // rotationSpeed multiplies the turn rate. With speed 1, 600 ms is 0.3 of a 2000 ms turn,
        // which is 108 degrees.
        float rotation = (elapsed * rotationSpeed / ROTATION_MS * 360f) % 360f;
        // The whole part counts completed grow-and-shrink cycles and t is the fraction of the
        // current one. At speed 1, 1800 ms gives cycle 1 with t = 0.5.
        float cycles = elapsed * sweepSpeed / SWEEP_MS;
        int cycle = (int) cycles;
        float t = cycles - cycle;
        // Grows in the first half of a cycle, shrinks in the second.
        float f = t < 0.5f ? t * 2 : (1 - t) * 2;
        // With the defaults 20 and 300, t = 0.25 gives f = 0.5 and a 160-degree sweep; t = 0.5
        // gives the full 300 degrees.
        float sweep = minSweepAngle + (maxSweepAngle - minSweepAngle) * f;
        // colors must hold at least one entry, because its length is the modulus. Each new cycle
        // takes the next colour, wrapping around.
        paint.setColor(colors[cycle % colors.length]);
        arc.set(getBounds());
        // Half the stroke width, plus half a pixel, keeps the round-capped stroke inside the
        // bounds. The arc uses a centred square, so a wide bounds rectangle still draws a circle.
        float inset = strokeWidth / 2f + 0.5f;
        float side = Math.min(arc.width(), arc.height());
        arc.set(arc.centerX() - side / 2 + inset, arc.centerY() - side / 2 + inset,
                arc.centerX() + side / 2 - inset, arc.centerY() + side / 2 - inset);
        // A cycle shrinks by letting its tail catch up by max minus min degrees. Shifting each new
        // cycle forward by that amount starts it where the previous one ended, so there is no
        // jump. The cycle count is cast to long so the product cannot overflow an int on long
        // runs.
        float cycleOffset = (long) cycle * (maxSweepAngle - minSweepAngle) % 360;
        // While growing, the tail stays put and the head advances. While shrinking, the start
        // moves forward by the lost sweep, so the head stays at rotation plus offset plus
        // maxSweepAngle.
        canvas.drawArc(arc, rotation + cycleOffset + (t < 0.5f ? 0 : (maxSweepAngle - sweep)), sweep, false, paint);
        // Invalidating during draw is the only thing that keeps frames coming. After stop() the
        // last call draws the still frame and the loop ends.
        if (running) invalidateSelf();
    }

    @Override
    public void start() {
        // Calling start() while already running does not restart the animation. stop() keeps
        // startTime, but the next start() overwrites it, so the animation begins again from frame
        // zero.
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        running = false;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private float sweepSpeed = 1f, rotationSpeed = 1f, strokeWidth;
        private int minSweepAngle = 20, maxSweepAngle = 300;
        private int[] colors = {0xff33b5e5};

        public Builder(Context context) {
            // The default stroke is 4 dp converted to pixels with the context's density.
            strokeWidth = 4 * context.getResources().getDisplayMetrics().density;
        }

        public Builder sweepSpeed(float speed) { sweepSpeed = speed; return this; }
        public Builder rotationSpeed(float speed) { rotationSpeed = speed; return this; }
        public Builder strokeWidth(float width) { strokeWidth = width; return this; }
        public Builder minSweepAngle(int angle) { minSweepAngle = angle; return this; }
        public Builder maxSweepAngle(int angle) { maxSweepAngle = angle; return this; }
        /**
         * The array is kept as passed, not copied.
         */
        public Builder colors(int[] colors) { this.colors = colors; return this; }

        public CircularProgressDrawable build() {
            return new CircularProgressDrawable(this);
        }
    }
}
