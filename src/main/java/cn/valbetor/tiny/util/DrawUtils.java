/*
 * Paints CSS box decoration onto a Canvas: shadow, background colour, gradient, positioned or
 * tiled image, nine-patch image and border. It also holds bitmap brightness and blur filters. Each
 * box painter shrinks the view's rectangle with bounds() so the shadow fits inside, then builds a
 * corner outline with outline(). Fills are clipped to that outline between canvas.save() and
 * canvas.restore(). Borders go through strokeBorder, which picks a single rounded stroke or four
 * straight sides. The blur runs three rounds of separable box blurs over an int pixel buffer.
 */
package cn.valbetor.tiny.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.css.render.Background;
import cn.valbetor.tiny.css.render.Background9Image;
import cn.valbetor.tiny.css.render.Border;
import cn.valbetor.tiny.css.render.BoxShadow;
import cn.valbetor.tiny.css.render.Gradient;
import cn.valbetor.tiny.ui.Box;

/**
 * The CSS painter of a box: background colour, gradient and image, nine-patch background,
 * border and box shadow; plus blur/lightness filters for bitmaps. Corner radii come as
 * radii[corner][x,y], corners clockwise from top-left; null radii give square corners.
 */
public class DrawUtils {

    /**
     * This filter is shared by every painter, so anti-aliasing and bitmap filtering apply even to
     * draw calls whose own Paint lacks those flags.
     */
    private static final PaintFlagsDrawFilter SMOOTH =
            new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /** The outline of r with the corner radii; also the frame engine's painter's outline. */
    public static Path outline(RectF r, float[][] radii) {
        Path path = new Path();
        if (radii == null) {
            path.addRect(r, Path.Direction.CW);
        } else {
            // Path.addRoundRect wants eight floats as x,y pairs per corner, so the [corner][axis]
            // array is flattened in corner order.
            float[] rs = new float[8];
            for (int i = 0; i < 4; i++) {
                rs[i * 2] = radii[i][0];
                rs[i * 2 + 1] = radii[i][1];
            }
            path.addRoundRect(r, rs, Path.Direction.CW);
        }
        return path;
    }

    /**
     * The box's area, shrunk so a shadow fits inside the view. The shadow is built by
     * StyleSheetRenderState as BoxShadow(vertical offset, blur, horizontal offset, colour).
     */
    private static RectF bounds(View view, BoxShadow shadow) {
        RectF r = new RectF(0, 0, view.getWidth(), view.getHeight());
        if (shadow != null) {
            // The three getters are read here in the same roles fillShadow gives them: getDx() is
            // the blur radius, getDy() the x offset and getRadius() the y offset.
            float blur = shadow.getDx(), dx = shadow.getDy(), dy = shadow.getRadius();
            // Each side gives up the blur minus any offset pointing away from it, and never a
            // negative amount. With blur 6 and x offset 2, the left shrinks by 4 and the right by
            // 8.
            r.left += Math.max(0, blur - dx);
            r.right -= Math.max(0, blur + dx);
            r.top += Math.max(0, blur - dy);
            r.bottom -= Math.max(0, blur + dy);
        }
        return r;
    }

    private static void fillShadow(Canvas canvas, Path path, BoxShadow shadow) {
        if (shadow != null) {
            Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
            sp.setColor(shadow.getColor());
            // The shadow radius is kept at least 0.1 because setShadowLayer with radius 0 removes
            // the shadow layer. The path itself is filled in the shadow colour and later covered
            // by the clipped background.
            sp.setShadowLayer(Math.max(shadow.getDx(), 0.1f), shadow.getDy(), shadow.getRadius(), shadow.getColor());
            canvas.drawPath(path, sp);
        }
    }

    public static void drawBackground(Box view, Background bg, Canvas canvas, float[][] radii,
                                      BoxShadow shadow, Gradient gradient) {
        canvas.setDrawFilter(SMOOTH);
        RectF r = bounds(view, shadow);
        Path path = outline(r, radii);
        // The shadow is drawn before the clip is applied, because the clip would cut off
        // everything outside the outline.
        fillShadow(canvas, path, shadow);
        canvas.save();
        canvas.clipPath(path);
        if (bg != null && bg.color != null) {
            canvas.drawColor(bg.color.getRGB());
        }
        if (gradient != null) {
            Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Start and end points are measured from the rectangle's top-left corner as fractions
            // of half its width and height, using the Gradient values as given. CLAMP extends the
            // end colours beyond those points.
            LinearGradient shader = new LinearGradient(
                    r.left + r.width() * gradient.getStartX() / 2, r.top + r.height() * gradient.getStartY() / 2,
                    r.left + r.width() * gradient.getEndX() / 2, r.top + r.height() * gradient.getEndY() / 2,
                    gradient.getStartColor(), gradient.getEndColor(), Shader.TileMode.CLAMP);
            if (gradient.getAngle() != 0) {
                Matrix m = new Matrix();
                // The angle is treated as radians, converted to degrees, and rotated around the
                // box centre. Only the shader turns; the filled rectangle does not.
                m.setRotate((float) Math.toDegrees(gradient.getAngle()), r.centerX(), r.centerY());
                shader.setLocalMatrix(m);
            }
            gp.setShader(shader);
            canvas.drawRect(r, gp);
        }
        Bitmap bm = bg == null ? null : bg.bitmap;
        if (bm != null && !bm.isRecycled()) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            if ("fit".equals(bg.sizeMode)) {
                // the box height follows the image ratio (Box.onMeasure): scale to the box
                canvas.drawBitmap(bm, null, r, p);
            } else {
                // positionX 2 centres the image, 3 aligns it right, and any other value aligns it
                // left. For the vertical axis the bottom code is 4, not 3.
                float left = r.left + (bg.positionX == 2 ? (r.width() - bm.getWidth()) / 2
                        : bg.positionX == 3 ? r.width() - bm.getWidth() : 0);
                float top = r.top + (bg.positionY == 2 ? (r.height() - bm.getHeight()) / 2
                        : bg.positionY == 4 ? r.height() - bm.getHeight() : 0);
                // Mode 1 draws the bitmap exactly once at its offset. The clip trims whatever lies
                // outside the box.
                if (bg.repeat == 1) {
                    canvas.drawBitmap(bm, left, top, p);
                } else {
                    // 0 repeat, 2 repeat-x, 3 repeat-y
                    Shader.TileMode tx = bg.repeat == 3 ? Shader.TileMode.CLAMP : Shader.TileMode.REPEAT;
                    Shader.TileMode ty = bg.repeat == 2 ? Shader.TileMode.CLAMP : Shader.TileMode.REPEAT;
                    BitmapShader shader = new BitmapShader(bm, tx, ty);
                    Matrix m = new Matrix();
                    // The shader tiles from the position offset, so a centred image repeats
                    // outward from the centre rather than from the corner.
                    m.setTranslate(left, top);
                    shader.setLocalMatrix(m);
                    p.setShader(shader);
                    RectF tiled = new RectF(r);
                    // A repeat along one axis clamps the other axis, and clamping would smear the
                    // edge pixels. So the drawn rectangle is cut to a band one image tall
                    // (repeat-x) or one image wide (repeat-y), kept inside r.
                    if (bg.repeat == 2) {
                        tiled.top = Math.max(r.top, top);
                        tiled.bottom = Math.min(r.bottom, top + bm.getHeight());
                    } else if (bg.repeat == 3) {
                        tiled.left = Math.max(r.left, left);
                        tiled.right = Math.min(r.right, left + bm.getWidth());
                    }
                    canvas.drawRect(tiled, p);
                }
            }
        }
        canvas.restore();
    }

    /**
     * Nine-patch background: corners of getSize() pixels keep their size, edges and centre
     * stretch. Size 0 stretches the whole image.
     */
    public static void drawBackground9(Box view, Background9Image bg9, Canvas canvas, float[][] radii,
                                       BoxShadow shadow) {
        // bg9 must not be null. A missing or recycled bitmap draws nothing at all, including no
        // shadow.
        Bitmap bm = bg9.bitmap;
        if (bm == null || bm.isRecycled()) return;
        canvas.setDrawFilter(SMOOTH);
        RectF r = bounds(view, shadow);
        canvas.save();
        canvas.clipPath(outline(r, radii));
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        // d is the on-screen corner size, capped at half the box's shorter side so opposite
        // corners never overlap. s is the matching source size, which is getSize() divided by
        // TinyContext.ratio and capped at half the bitmap's shorter side. The ratio is floored at
        // 0.01 so the division cannot blow up. Example: size 20, ratio 2, a 30x30 bitmap and a
        // 100x40 box give s = 10 and d = 20.
        int d = (int) Math.min(bg9.getSize(), Math.min(r.width(), r.height()) / 2);
        int s = Math.min(Math.round(bg9.getSize() / Math.max(TinyContext.ratio, 0.01f)),
                Math.min(bm.getWidth(), bm.getHeight()) / 2);
        if (d <= 0 || s <= 0) {
            canvas.drawBitmap(bm, null, r, p);
        } else {
            // The four cut lines on each axis split the source and destination into a 3x3 grid.
            // Corner cells keep their size, while edge and centre cells stretch to fill the gap
            // between them.
            int[] sx = {0, s, bm.getWidth() - s, bm.getWidth()};
            int[] sy = {0, s, bm.getHeight() - s, bm.getHeight()};
            float[] dx = {r.left, r.left + d, r.right - d, r.right};
            float[] dy = {r.top, r.top + d, r.bottom - d, r.bottom};
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    canvas.drawBitmap(bm, new Rect(sx[i], sy[j], sx[i + 1], sy[j + 1]),
                            new RectF(dx[i], dy[j], dx[i + 1], dy[j + 1]), p);
                }
            }
        }
        canvas.restore();
    }

    public static void drawBorder(Box view, Border border, Canvas canvas, float[][] radii, BoxShadow shadow) {
        if (border == null) return;
        canvas.setDrawFilter(SMOOTH);
        // Widths, styles and colours are re-packed into top, right, bottom, left order for
        // strokeBorder. Every side's colour must be non-null because getRGB() is called on all
        // four.
        strokeBorder(canvas, bounds(view, shadow),
                new float[]{border.insets.getTop(), border.insets.getRight(), border.insets.getBottom(), border.insets.getLeft()},
                new int[]{border.topStyle, border.rightStyle, border.bottomStyle, border.leftStyle},
                new int[]{border.topColor.getRGB(), border.rightColor.getRGB(), border.bottomColor.getRGB(), border.leftColor.getRGB()},
                radii);
    }

    /**
     * Strokes a border inside r, for both engines' boxes: widths, styles (Border's codes) and ARGB
     * colours per side, top, right, bottom, left. A border even on all sides follows the rounded
     * outline; otherwise each side is a straight line.
     */
    public static void strokeBorder(Canvas canvas, RectF r, float[] widths, int[] styles, int[] colors, float[][] radii) {
        float top = widths[0], right = widths[1], bottom = widths[2], left = widths[3];
        // One rounded stroke is possible only when all four sides match in width, style and
        // colour. Otherwise a mixed border would need per-side arcs, so square lines are drawn
        // instead.
        boolean same = top == right && top == bottom && top == left
                && styles[0] == styles[1] && styles[0] == styles[2] && styles[0] == styles[3]
                && colors[0] == colors[1] && colors[0] == colors[2] && colors[0] == colors[3];
        if (radii != null && same) {
            Paint p = strokePaint(styles[0], colors[0], top);
            if (p != null) {
                // A stroke is centred on its path, so the outline is inset by half the width to
                // keep the stroke inside r. With width 4, the path runs 2 px inside each edge.
                RectF in = new RectF(r.left + top / 2, r.top + top / 2, r.right - top / 2, r.bottom - top / 2);
                canvas.drawPath(outline(in, radii), p);
            }
            return;
        }
        // Each side's line is inset by half its own width. Side lines run the full length of r, so
        // they overlap in the corners.
        side(canvas, styles[0], colors[0], top, r.left, r.top + top / 2, r.right, r.top + top / 2);
        side(canvas, styles[1], colors[1], right, r.right - right / 2, r.top, r.right - right / 2, r.bottom);
        side(canvas, styles[2], colors[2], bottom, r.left, r.bottom - bottom / 2, r.right, r.bottom - bottom / 2);
        side(canvas, styles[3], colors[3], left, r.left + left / 2, r.top, r.left + left / 2, r.bottom);
    }

    private static void side(Canvas canvas, int style, int color, float width, float x0, float y0, float x1, float y1) {
        Paint p = strokePaint(style, color, width);
        if (p != null) canvas.drawLine(x0, y0, x1, y1, p);
    }

    private static Paint strokePaint(int style, int color, float width) {
        // Returning null means nothing is drawn. This happens for style NONE or for a zero or
        // negative width.
        if (style == Border.NONE || width <= 0) return null;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        p.setColor(color);
        if (style == Border.DOTTED) {
            // Dots are dashes as long as the width, separated by equal gaps. Dashes are three
            // widths long with two-width gaps, so both patterns scale with border thickness.
            p.setPathEffect(new DashPathEffect(new float[]{width, width}, 0));
        } else if (style == Border.DASHED) {
            p.setPathEffect(new DashPathEffect(new float[]{width * 3, width * 2}, 0));
        }
        return p;
    }

    /** Draws the bitmap centred in the view, clipped to the rounded corners. */
    public static void drawImage(View view, Bitmap bitmap, Canvas canvas, float[][] radii) {
        canvas.setDrawFilter(SMOOTH);
        RectF r = new RectF(0, 0, view.getWidth(), view.getHeight());
        canvas.save();
        canvas.clipPath(outline(r, radii));
        // A bitmap larger than the view gets negative offsets, so it is centred and cropped by the
        // clip rather than scaled.
        canvas.drawBitmap(bitmap, (r.width() - bitmap.getWidth()) / 2, (r.height() - bitmap.getHeight()) / 2,
                new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
    }

    /** pressed and focused drawables over the normal one. */
    public static Drawable addStateDrawable(Context context, Drawable normal, Drawable pressed, Drawable focused) {
        StateListDrawable sd = new StateListDrawable();
        sd.addState(new int[]{android.R.attr.state_pressed}, pressed);
        sd.addState(new int[]{android.R.attr.state_focused}, focused);
        // StateListDrawable takes the first matching state set, so pressed wins over focused. The
        // empty set must come last because it matches every state.
        sd.addState(new int[]{}, normal);
        return sd;
    }

    /** Brightness: 127 keeps the image, lower darkens, higher lightens. */
    public static Bitmap Lightness(Bitmap bitmap, int lightness) {
        // The scale maps 127 to 1.0, 0 to 0.0 (black) and 254 to about 2.0. The alpha scale stays
        // 1, so transparency is unchanged. The result is a new ARGB_8888 bitmap the same size as
        // the input.
        float scale = (lightness - 127) / 127f + 1;
        ColorMatrix cm = new ColorMatrix();
        cm.setScale(scale, scale, scale, 1);
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(out).drawBitmap(bitmap, 0, 0, p);
        return out;
    }

    /**
     * A blurred copy (three box-blur passes each way, close to a Gaussian); radius < 1 returns the
     * bitmap itself.
     */
    public static Bitmap FastBlur(Bitmap bitmap, int radius) {
        if (bitmap == null || radius < 1) return bitmap;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pix = new int[w * h], tmp = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        // Each round blurs the rows from pix into tmp, then the columns from tmp back into pix.
        // After three rounds the final result is therefore in pix.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pix, tmp, w, h, radius, true);
            boxBlur(tmp, pix, w, h, radius, false);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pix, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * This is a running-sum box blur over each row, or each column when horizontal is false. Each
     * output pixel is the average of 2r+1 neighbours, taken per channel. Indices past either end
     * are clamped to the edge pixel, so edges repeat rather than fade.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w, len = horizontal ? w : h;
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, g = 0, b = 0;
            // The first window is centred on index 0, so the edge pixel is counted r+1 times. With
            // r = 2, pixel 0 fills window slots -2 to 0.
            for (int i = -r; i <= r; i++) {
                int c = in[index(line, Math.min(Math.max(i, 0), len - 1), w, horizontal)];
                // Alpha is read with an unsigned shift so a high alpha byte does not come out
                // negative.
                a += c >>> 24; red += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[index(line, i, w, horizontal)] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                // After writing pixel i, the window slides one step: the pixel at i-r leaves and
                // the pixel at i+r+1 enters. Both indices are clamped, so each step costs the same
                // no matter how big r is.
                int cOut = in[index(line, Math.max(i - r, 0), w, horizontal)];
                int cIn = in[index(line, Math.min(i + r + 1, len - 1), w, horizontal)];
                a += (cIn >>> 24) - (cOut >>> 24);
                red += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
                g += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
                b += (cIn & 0xff) - (cOut & 0xff);
            }
        }
    }

    /**
     * Horizontal lines are rows in row-major order. Vertical lines step by w down column number
     * line.
     */
    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }
}
