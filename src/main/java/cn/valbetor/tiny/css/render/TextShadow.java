package cn.valbetor.tiny.css.render;

/**
 * Shadow drawn under text (Paint.setShadowLayer arguments): the same four values as a box shadow.
 */
public class TextShadow extends BoxShadow {

	public TextShadow(float radius, float dx, float dy, int color) {
		super(radius, dx, dy, color);
	}
}
