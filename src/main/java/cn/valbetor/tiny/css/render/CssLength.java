package cn.valbetor.tiny.css.render;

import cn.valbetor.tiny.TinyContext;

/**
 * A CSS length. type (and unit, which always equals it): 1 pixels (the number times
 * TinyContext.ratio), 2 percent (the bare number), 3 "auto" (wrap content), -1 not readable.
 */
public class CssLength {
	public int type = -1;
	public int unit = -1;
	public float value;

	public CssLength(String text) {
		String s = text == null ? "" : text.trim();
		try {
			if ("auto".equals(s)) {
				type = 3;
			} else if (s.endsWith("%")) {
				value = Float.parseFloat(s.substring(0, s.length() - 1).trim());
				type = 2;
			} else {
				value = Float.parseFloat(s) * TinyContext.ratio;
				type = 1;
			}
		} catch (NumberFormatException e) {
			type = -1;
		}
		unit = type;
	}

	@Override
	public String toString() {
		return type == 2 ? value + "%" : "" + value;
	}
}
