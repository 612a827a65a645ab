/*
 * Builds the style, color and width of each border side from three whitespace-separated strings.
 * Like the CSS shorthand, one value sets all sides, two set top/bottom and left/right, three set
 * top, left/right and bottom, and four go clockwise from the top. parse writes the public fields
 * in place and returns this, so a call can be chained onto the constructor. A new object has style
 * -1 and transparent color on every side, with zero widths.
 */
package cn.valbetor.tiny.frame.css.style;

import cn.valbetor.tiny.log.TinyLog;

import java.util.StringTokenizer;

/**
 * 解析边框对象
 * 
 */
public class Border2 {

	// -1: none, 0: solid, 1: dotted, 2: dashed
	public int topStyle = -1;
	public int leftStyle = -1;
	public int bottomStyle = -1;
	public int rightStyle = -1;

	/**
	 * All four sides start with the same shared TRANSPARENT instance.
	 */
	public Color2 topColor = Color2.TRANSPARENT;
	public Color2 leftColor = Color2.TRANSPARENT;
	public Color2 bottomColor = Color2.TRANSPARENT;
	public Color2 rightColor = Color2.TRANSPARENT;

	/**
	 * Replaced by a new Spacing whenever parse receives a width string.
	 */
	public Spacing widths = new Spacing(0f, 0f, 0f, 0f);

	public Border2() {

	}

	/**
	 * A null color or width leaves those fields as they were, and a null style is taken as
	 * "solid".
	 */
	public Border2 parse(String style, String color, String width) {

		// With this default, a call that gives only a color or width still sets style 0 on every
		// side.
		if (style == null)
			style = "solid";
		if (style != null) {
			StringTokenizer tokenizer = new StringTokenizer(style);
			// StringTokenizer splits on whitespace, so "solid  dashed" yields two entries. Zero
			// entries or more than four change no style.
			String[] _style = new String[tokenizer.countTokens()];
			for (int i = 0; i < _style.length; i++)
				_style[i] = tokenizer.nextToken();
			// An unknown keyword, such as "groove", leaves that side's style as it was.
			if (_style.length == 1) {
				if ("none".equals(_style[0])) {
					topStyle = -1;
					leftStyle = -1;
					bottomStyle = -1;
					rightStyle = -1;
				} else if ("solid"
						.equals(_style[0])) {
					topStyle = 0;
					leftStyle = 0;
					bottomStyle = 0;
					rightStyle = 0;
				} else if ("dotted"
						.equals(_style[0])) {
					topStyle = 1;
					leftStyle = 1;
					bottomStyle = 1;
					rightStyle = 1;
				} else if ("dashed"
						.equals(_style[0])) {
					topStyle = 2;
					leftStyle = 2;
					bottomStyle = 2;
					rightStyle = 2;
				}
			} else if (_style.length == 2) {
				// For example, "solid dashed" gives top and bottom 0 and left and right 2.
				if ("none".equals(_style[0])) {
					topStyle = -1;
					bottomStyle = -1;
				} else if ("solid"
						.equals(_style[0])) {
					topStyle = 0;
					bottomStyle = 0;
				} else if ("dotted"
						.equals(_style[0])) {
					topStyle = 1;
					bottomStyle = 1;
				} else if ("dashed"
						.equals(_style[0])) {
					topStyle = 2;
					bottomStyle = 2;
				}
				if ("none".equals(_style[1])) {
					leftStyle = -1;
					rightStyle = -1;
				} else if ("solid"
						.equals(_style[1])) {
					leftStyle = 0;
					rightStyle = 0;
				} else if ("dotted"
						.equals(_style[1])) {
					leftStyle = 1;
					rightStyle = 1;
				} else if ("dashed"
						.equals(_style[1])) {
					leftStyle = 2;
					rightStyle = 2;
				}

			} else if (_style.length == 3) {
				// For example, "none solid dotted" gives top -1, left and right 0, and bottom 1.
				if ("none".equals(_style[0])) {
					topStyle = -1;

				} else if ("solid"
						.equals(_style[0])) {
					topStyle = 0;

				} else if ("dotted"
						.equals(_style[0])) {
					topStyle = 1;

				} else if ("dashed"
						.equals(_style[0])) {
					topStyle = 2;

				}
				if ("none".equals(_style[1])) {
					rightStyle = -1;
					leftStyle = -1;

				} else if ("solid"
						.equals(_style[1])) {
					rightStyle = 0;
					leftStyle = 0;
				} else if ("dotted"
						.equals(_style[1])) {
					rightStyle = 1;
					leftStyle = 1;
				} else if ("dashed"
						.equals(_style[1])) {
					rightStyle = 2;
					leftStyle = 2;
				}
				if ("none".equals(_style[2])) {
					bottomStyle = -1;

				} else if ("solid"
						.equals(_style[2])) {
					bottomStyle = 0;

				} else if ("dotted"
						.equals(_style[2])) {
					bottomStyle = 1;

				} else if ("dashed"
						.equals(_style[2])) {
					bottomStyle = 2;

				}
			} else if (_style.length == 4) {
				// For example, "solid none dashed dotted" gives top 0, right -1, bottom 2 and left
				// 1.
				if ("none".equals(_style[0])) {
					topStyle = -1;

				} else if ("solid"
						.equals(_style[0])) {
					topStyle = 0;

				} else if ("dotted"
						.equals(_style[0])) {
					topStyle = 1;

				} else if ("dashed"
						.equals(_style[0])) {
					topStyle = 2;

				}
				if ("none".equals(_style[1])) {
					rightStyle = -1;
				} else if ("solid"
						.equals(_style[1])) {
					rightStyle = 0;

				} else if ("dotted"
						.equals(_style[1])) {
					rightStyle = 1;

				} else if ("dashed"
						.equals(_style[1])) {
					rightStyle = 2;

				}
				if ("none".equals(_style[2])) {
					bottomStyle = -1;

				} else if ("solid"
						.equals(_style[2])) {
					bottomStyle = 0;

				} else if ("dotted"
						.equals(_style[2])) {
					bottomStyle = 1;

				} else if ("dashed"
						.equals(_style[2])) {
					bottomStyle = 2;

				}
				if ("none".equals(_style[3])) {
					leftStyle = -1;
				} else if ("solid"
						.equals(_style[3])) {
					leftStyle = 0;

				} else if ("dotted"
						.equals(_style[3])) {
					leftStyle = 1;

				} else if ("dashed"
						.equals(_style[3])) {
					leftStyle = 2;

				}
			}

		}
		// Colors use the same one-to-four value layout as the styles, with each entry parsed by
		// Color2.parseColor.
		if (color != null) {
			StringTokenizer tokenizer = new StringTokenizer(color);
			String[] _style = new String[tokenizer.countTokens()];
			for (int i = 0; i < _style.length; i++)
				_style[i] = tokenizer.nextToken();
			// Only NumberFormatException, e.g. from a malformed hex digit, is logged here. The
			// IllegalArgumentException that parseColor throws for an unknown name or digit count
			// is not caught and leaves parse. Sides assigned before a failure keep their new
			// color: with "red #zz0", top and bottom become red and left and right keep their old
			// color.
			try {
				if (_style.length == 1) {
					topColor = Color2.parseColor(_style[0]);
					bottomColor = Color2.parseColor(_style[0]);
					leftColor = Color2.parseColor(_style[0]);
					rightColor = Color2.parseColor(_style[0]);
				} else if (_style.length == 2) {
					topColor = Color2.parseColor(_style[0]);
					bottomColor = Color2.parseColor(_style[0]);
					leftColor = Color2.parseColor(_style[1]);
					rightColor = Color2.parseColor(_style[1]);
				} else if (_style.length == 3) {
					topColor = Color2.parseColor(_style[0]);
					bottomColor = Color2.parseColor(_style[2]);
					leftColor = Color2.parseColor(_style[1]);
					rightColor = Color2.parseColor(_style[1]);
				} else if (_style.length == 4) {
					topColor = Color2.parseColor(_style[0]);
					rightColor = Color2.parseColor(_style[1]);
					bottomColor = Color2.parseColor(_style[2]);
					leftColor = Color2.parseColor(_style[3]);
				}
			} catch (NumberFormatException e) {
				TinyLog.log(e, 3);
			}
		}
		// Each width must be a plain number for Float.valueOf. "2px" throws NumberFormatException,
		// which is not caught here.
		if (width != null) {
			// Replaced before parsing, so when parsing fails widths holds a new, partly filled
			// Spacing.
			widths = new Spacing();
			StringTokenizer tokenizer = new StringTokenizer(width);
			String[] _style = new String[tokenizer.countTokens()];
			for (int i = 0; i < _style.length; i++)
				_style[i] = tokenizer.nextToken();
			if (_style.length == 1) {
				widths.setTop(Float.valueOf(_style[0]));
				widths.setBottom(Float.valueOf(_style[0]));
				widths.setLeft(Float.valueOf(_style[0]));
				widths.setRight(Float.valueOf(_style[0]));
			} else if (_style.length == 2) {
				widths.setTop(Float.valueOf(_style[0]));
				widths.setBottom(Float.valueOf(_style[0]));
				widths.setLeft(Float.valueOf(_style[1]));
				widths.setRight(Float.valueOf(_style[1]));
			} else if (_style.length == 3) {
				widths.setTop(Float.valueOf(_style[0]));
				widths.setBottom(Float.valueOf(_style[2]));
				widths.setLeft(Float.valueOf(_style[1]));
				widths.setRight(Float.valueOf(_style[1]));
			} else if (_style.length == 4) {
				widths.setTop(Float.valueOf(_style[0]));
				widths.setRight(Float.valueOf(_style[1]));
				widths.setBottom(Float.valueOf(_style[2]));
				widths.setLeft(Float.valueOf(_style[3]));
			}
		}

		// Returns the same object so a call can be chained.
		return this;

	}
}
