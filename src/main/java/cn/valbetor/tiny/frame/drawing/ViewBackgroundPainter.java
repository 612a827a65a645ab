package cn.valbetor.tiny.frame.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import cn.valbetor.tiny.frame.css.style.BackgroundImage;
import cn.valbetor.tiny.frame.css.style.Border2;
import cn.valbetor.tiny.frame.css.style.BoxForeground;
import cn.valbetor.tiny.frame.css.style.BoxShadow;
import cn.valbetor.tiny.frame.css.style.Color2;
import cn.valbetor.tiny.frame.css.style.CssStyle;

/**
 * Paints a frame box's background, nine-patch foreground and border inside the view's bounds.
 * Corner radii come as radii[corner][x,y] with corners 0 top-left, 1 top-right, 2 bottom-right,
 * 3 bottom-left; null radii give square corners.
 */
public final class ViewBackgroundPainter {

	private ViewBackgroundPainter() {
	}

	private static Path outline(RectF r, float[][] radii) {
		Path path = new Path();
		if (radii == null) {
			path.addRect(r, Path.Direction.CW);
		} else {
			float[] rs = new float[8];
			for (int i = 0; i < 4; i++) {
				rs[i * 2] = radii[i][0];
				rs[i * 2 + 1] = radii[i][1];
			}
			path.addRoundRect(r, rs, Path.Direction.CW);
		}
		return path;
	}

	private static RectF bounds(View view) {
		return new RectF(0, 0, view.getWidth(), view.getHeight());
	}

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
		Path path = outline(r, radii);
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
				canvas.drawBitmap(bm, null, new RectF(0, 0, r.width(), h), p);
			} else if (bg.name != null) {
				canvas.drawBitmap(bm, null, r, p);
			} else if (bg.repeat != 1) {
				Shader.TileMode x = bg.repeat == 3 ? Shader.TileMode.CLAMP : Shader.TileMode.REPEAT;
				Shader.TileMode y = bg.repeat == 2 ? Shader.TileMode.CLAMP : Shader.TileMode.REPEAT;
				p.setShader(new BitmapShader(bm, x, y));
				RectF tiled = new RectF(r);
				if (bg.repeat == 2) {
					tiled.bottom = Math.min(r.bottom, bm.getHeight());
				} else if (bg.repeat == 3) {
					tiled.right = Math.min(r.right, bm.getWidth());
				}
				canvas.drawRect(tiled, p);
			} else {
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
		canvas.clipPath(outline(r, radii));
		byte[] chunk = bm.getNinePatchChunk();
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
		RectF r = bounds(view);
		float top = border.widths.getTop();
		float right = border.widths.getRight();
		float bottom = border.widths.getBottom();
		float left = border.widths.getLeft();
		boolean same = top == right && top == bottom && top == left
				&& border.topStyle == border.rightStyle && border.topStyle == border.bottomStyle
				&& border.topStyle == border.leftStyle
				&& border.topColor.getArgb() == border.rightColor.getArgb()
				&& border.topColor.getArgb() == border.bottomColor.getArgb()
				&& border.topColor.getArgb() == border.leftColor.getArgb();
		if (radii != null && same) {
			Paint p = strokePaint(border.topStyle, border.topColor, top);
			if (p != null) {
				RectF in = new RectF(r.left + top / 2, r.top + top / 2, r.right - top / 2, r.bottom - top / 2);
				canvas.drawPath(outline(in, radii), p);
			}
			return;
		}
		side(canvas, border.topStyle, border.topColor, top, r.left, r.top + top / 2, r.right, r.top + top / 2);
		side(canvas, border.rightStyle, border.rightColor, right, r.right - right / 2, r.top, r.right - right / 2, r.bottom);
		side(canvas, border.bottomStyle, border.bottomColor, bottom, r.left, r.bottom - bottom / 2, r.right, r.bottom - bottom / 2);
		side(canvas, border.leftStyle, border.leftColor, left, r.left + left / 2, r.top, r.left + left / 2, r.bottom);
	}

	private static void side(Canvas canvas, int style, Color2 color, float width, float x0, float y0, float x1, float y1) {
		Paint p = strokePaint(style, color, width);
		if (p != null) {
			canvas.drawLine(x0, y0, x1, y1, p);
		}
	}

	/** Style codes: -1 none, 0 solid, 1 dotted, 2 dashed. */
	private static Paint strokePaint(int style, Color2 color, float width) {
		if (style < 0 || width <= 0 || color == null) {
			return null;
		}
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(width);
		p.setColor(color.getArgb());
		if (style == 1) {
			p.setPathEffect(new DashPathEffect(new float[]{width, width}, 0));
		} else if (style == 2) {
			p.setPathEffect(new DashPathEffect(new float[]{width * 3, width * 2}, 0));
		}
		return p;
	}
}
