package cn.valbetor.tiny.frame.css.style;

/**
 * A box-shadow in pixels, in the argument order of Paint.setShadowLayer.
 */
public class BoxShadow {
	public final float radius;
	public final float dx;
	public final float dy;
	public final int color;

	public BoxShadow(float radius, float dx, float dy, int color) {
		this.radius = radius;
		this.dx = dx;
		this.dy = dy;
		this.color = color;
	}
}
