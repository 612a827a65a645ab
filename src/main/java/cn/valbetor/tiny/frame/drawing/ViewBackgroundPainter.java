/*
 * Static helpers that paint a box's layers onto a Canvas over the rectangle from (0,0) to the
 * view's width and height. Each shape comes from DrawUtils.outline with the given radii. The
 * background and nine-patch are drawn between save and restore around a clip to that outline, so
 * later drawing on the canvas is not clipped. The shadow is filled before the clip, so it can fall
 * outside the box.
 */
package cn.valbetor.tiny.frame.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import cn.valbetor.tiny.frame.css.style.BackgroundImage;
import cn.valbetor.tiny.frame.css.style.Border2;
import cn.valbetor.tiny.frame.css.style.BoxForeground;
import cn.valbetor.tiny.frame.css.style.BoxShadow;
import cn.valbetor.tiny.frame.css.style.CssStyle;
import cn.valbetor.tiny.util.DrawUtils;

/**
 * Paints a frame box's background, nine-patch foreground and border inside the view's bounds.
 * Corner radii come as radii[corner][x,y] with corners 0 top-left, 1 top-right, 2 bottom-right,
 * 3 bottom-left; null radii give square corners.
 */
public final class ViewBackgroundPainter {

	private ViewBackgroundPainter() {
	}

	private static RectF bounds(View view) {
		return new RectF(0, 0, view.getWidth(), view.getHeight());
	}

	/**
	 * The outline itself is filled in the shadow color too; the background then paints over it
	 * inside the clip.
	 */
	private static void fillShadow(Canvas canvas, Path path, BoxShadow shadow) {
		if (shadow != null) {
			Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
			sp.setColor(shadow.color);
			sp.setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.color);
			canvas.drawPath(path, sp);
		}
	}

	public static void drawBackground(View view, BackgroundImage bg, Canvas canvas, float[][] radii, BoxShadow shadow) {
		RectF r = bounds(view);
		Path path = DrawUtils.outline(r, radii);
		fillShadow(canvas, path, shadow);
		canvas.save();
		canvas.clipPath(path);
		if (bg.tint != null) {
			canvas.drawColor(bg.tint.getArgb());
		}
		Bitmap bm = bg.bitmap;
		if (bm != null && !bm.isRecycled()) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			if ("fit".equals(bg.name)) {
				// scaled to the box width, keeping the image's aspect ratio
				float h = r.width() * bm.getHeight() / bm.getWidth();
				// For example, a 200x100 bitmap in a 400-wide box is drawn 400x200 from the
				// top-left, and any height past the box is clipped.
				canvas.drawBitmap(bm, null, new RectF(0, 0, r.width(), h), p);
			} else if (bg.name != null) {
				canvas.drawBitmap(bm, null, r, p);
			} else if (bg.repeat != 1) {
				// Repeat 3 clamps x and repeat 2 clamps y; any other value except 1 tiles both
				// ways over the whole box.
				Shader.TileMode x = bg.repeat == 3 ? Shader.TileMode.CLAMP : Shader.TileMode.REPEAT;
				Shader.TileMode y = bg.repeat == 2 ? Shader.TileMode.CLAMP : Shader.TileMode.REPEAT;
				p.setShader(new BitmapShader(bm, x, y));
				RectF tiled = new RectF(r);
				// Repeat 2 cuts the drawn rectangle to one bitmap height, giving a single row, and
				// repeat 3 cuts it to one bitmap width, giving a single column.
				if (bg.repeat == 2) {
					tiled.bottom = Math.min(r.bottom, bm.getHeight());
				} else if (bg.repeat == 3) {
					tiled.right = Math.min(r.right, bm.getWidth());
				}
				canvas.drawRect(tiled, p);
			} else {
				// Repeat 1 draws the bitmap once at its own size. Width 2 centers it and width 3
				// right-aligns it; height 2 centers it and height 4 bottom-aligns it; other values
				// place it at 0. For example, a 100-wide image in a 300-wide box with width 2
				// starts at x = 100.
				float left = bg.width == 2 ? (r.width() - bm.getWidth()) / 2
						: (bg.width == 3 ? r.width() - bm.getWidth() : 0);
				float top = bg.height == 2 ? (r.height() - bm.getHeight()) / 2
						: (bg.height == 4 ? r.height() - bm.getHeight() : 0);
				canvas.drawBitmap(bm, left, top, p);
			}
		}
		canvas.restore();
	}

	public static void drawBackground(View view, BackgroundImage bg, Canvas canvas, float[][] radii, BoxShadow shadow, CssStyle style) {
		drawBackground(view, bg, canvas, radii, shadow);
	}

	public static void drawNinePatch(View view, BoxForeground fg, Canvas canvas, float[][] radii, BoxShadow shadow) {
		Bitmap bm = fg.bitmap;
		if (bm == null || bm.isRecycled()) {
			return;
		}
		RectF r = bounds(view);
		canvas.save();
		canvas.clipPath(DrawUtils.outline(r, radii));
		byte[] chunk = bm.getNinePatchChunk();
		// Bitmaps with a valid nine-patch chunk stretch by their patches; other bitmaps are scaled
		// to fill the box.
		if (chunk != null && android.graphics.NinePatch.isNinePatchChunk(chunk)) {
			new android.graphics.NinePatch(bm, chunk, null).draw(canvas, r);
		} else {
			canvas.drawBitmap(bm, null, r, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
		canvas.restore();
	}

	public static void drawBorder(View view, Border2 border, Canvas canvas, float[][] radii, BoxShadow shadow) {
		if (border == null) {
			return;
		}
		DrawUtils.strokeBorder(canvas, bounds(view),
				new float[]{border.widths.getTop(), border.widths.getRight(), border.widths.getBottom(), border.widths.getLeft()},
				new int[]{border.topStyle, border.rightStyle, border.bottomStyle, border.leftStyle},
				new int[]{border.topColor.getArgb(), border.rightColor.getArgb(), border.bottomColor.getArgb(), border.leftColor.getArgb()},
				radii);
	}
}
