package cn.valbetor.tiny.css.render;

/**
 * Shadow drawn under text (Paint.setShadowLayer arguments).
 */
public class TextShadow {
	private final float radius;
	private final float dx;
	private final float dy;
	private final int color;

	public TextShadow(float radius, float dx, float dy, int color) {
		this.radius = radius;
		this.dx = dx;
		this.dy = dy;
		this.color = color;
	}

	public float getRadius() {
		return radius;
	}

	public float getDx() {
		return dx;
	}

	public float getDy() {
		return dy;
	}

	public int getColor() {
		return color;
	}
}
