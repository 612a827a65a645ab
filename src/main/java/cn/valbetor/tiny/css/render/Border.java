/*
 * Parses CSS-style shorthand strings for border style, color and width into per-side fields on one
 * mutable object. createBorder handles the three strings independently. It splits each on
 * whitespace and maps one to four tokens onto top, right, bottom and left in CSS shorthand order.
 * Style keywords become the int constants, colors go through HexColor.decode, and widths go into a
 * new Insets whose setters apply TinyContext.ratio. A null color or width string leaves that part
 * as it was, and repeated calls overwrite fields on the same instance.
 */
package cn.valbetor.tiny.css.render;

import cn.valbetor.tiny.log.TinyLog;

import java.util.StringTokenizer;

/**
 * <p>Class to map CSS2 box edge properties like border, margin, padding</p>
 * 
 * 
 */
public class Border {

	public static final int NONE = -1;

	public static final int SOLID = 0;

	public static final int DOTTED = 1;

	public static final int DASHED = 2;

	/**
	 * Each side starts as NONE, and createBorder overwrites a side only when its token is a known
	 * keyword, so an unknown word keeps the side's earlier value.
	 */
	public int topStyle = NONE;

	public int leftStyle = NONE;

	public int bottomStyle = NONE;

	public int rightStyle = NONE;

	/**
	 * Colors start fully transparent (alpha 0) until a color string is decoded.
	 */
	public HexColor topColor = HexColor.TRANSPARENT;

	public HexColor leftColor = HexColor.TRANSPARENT;

	public HexColor bottomColor = HexColor.TRANSPARENT;

	public HexColor rightColor = HexColor.TRANSPARENT;

	/**
	 * The four-argument constructor multiplies by TinyContext.ratio, so these zeros stay zero; a
	 * non-null borderWidth replaces this object entirely.
	 */
	public Insets insets = new Insets(0.0f, 0.0f, 0.0f, 0.0f);

	/**
	 * <p>Constructor for Border.</p>
	 */
	public Border() {

	}

	/**
	 * <p>createBorder.</p>
	 */
	public Border createBorder(String borderStyle, String borderColor, String borderWidth, boolean isLowDPI, float scale) {

		// A null style is treated as "solid", so a border given only a color or width is still
		// drawn on all four sides.
		if (borderStyle == null)
			borderStyle = "solid";

		/**
		 * Each of these properties may have between 1 and 4 values: '1' Sets
		 * all the sides: top, bottom, left, right 
		 * '2' The first value sets top and bottom. The
		 * second sets left and right 
		 * '3' The first sets top, the second sets
		 * left and right, the third sets bottom 
		 * '4' They are used in the following order: top, right, bottom, left 
		 */

		if (borderStyle != null) {

			// Counting tokens first sizes the array exactly. A blank string gives zero tokens and
			// more than four tokens matches no branch below, so in both cases all styles stay
			// unchanged.
			StringTokenizer tokenizer = new StringTokenizer(borderStyle);
			String[] as = new String[tokenizer.countTokens()];
			for (int i = 0; i < as.length; i++) {
				as[i] = tokenizer.nextToken();
			}

			// With one token, an unrecognized keyword such as "double" matches no branch and
			// leaves all four styles as they were.
			if (as.length == 1) {
				if ("none".equals(as[0])) {
					topStyle = NONE;
					leftStyle = NONE;
					bottomStyle = NONE;
					rightStyle = NONE;
				} else if ("solid".equals(as[0])) {
					topStyle = SOLID;
					leftStyle = SOLID;
					bottomStyle = SOLID;
					rightStyle = SOLID;
				} else if ("dotted".equals(as[0])) {
					topStyle = DOTTED;
					leftStyle = DOTTED;
					bottomStyle = DOTTED;
					rightStyle = DOTTED;
				} else if ("dashed".equals(as[0])) {
					topStyle = DASHED;
					leftStyle = DASHED;
					bottomStyle = DASHED;
					rightStyle = DASHED;
				}
			} else if (as.length == 2) {
				// With two tokens, the first sets top and bottom and the second sets left and
				// right; "solid dashed" gives SOLID top and bottom and DASHED left and right.
				if ("none".equals(as[0])) {
					topStyle = NONE;
					bottomStyle = NONE;
				} else if ("solid".equals(as[0])) {
					topStyle = SOLID;
					bottomStyle = SOLID;
				} else if ("dotted".equals(as[0])) {
					topStyle = DOTTED;
					bottomStyle = DOTTED;
				} else if ("dashed".equals(as[0])) {
					topStyle = DASHED;
					bottomStyle = DASHED;
				}
				if ("none".equals(as[1])) {
					leftStyle = NONE;
					rightStyle = NONE;
				} else if ("solid".equals(as[1])) {
					leftStyle = SOLID;
					rightStyle = SOLID;
				} else if ("dotted".equals(as[1])) {
					leftStyle = DOTTED;
					rightStyle = DOTTED;
				} else if ("dashed".equals(as[1])) {
					leftStyle = DASHED;
					rightStyle = DASHED;
				}
			} else if (as.length == 3) {
				// With three tokens, the first sets top, the second sets both left and right, and
				// the third sets bottom.
				if ("none".equals(as[0])) {
					topStyle = NONE;
				} else if ("solid".equals(as[0])) {
					topStyle = SOLID;
				} else if ("dotted".equals(as[0])) {
					topStyle = DOTTED;
				} else if ("dashed".equals(as[0])) {
					topStyle = DASHED;
				}
				if ("none".equals(as[1])) {
					rightStyle = NONE;
					leftStyle = NONE;
				} else if ("solid".equals(as[1])) {
					rightStyle = SOLID;
					leftStyle = SOLID;
				} else if ("dotted".equals(as[1])) {
					rightStyle = DOTTED;
					leftStyle = DOTTED;
				} else if ("dashed".equals(as[1])) {
					rightStyle = DASHED;
					leftStyle = DASHED;
				}
				if ("none".equals(as[2])) {
					bottomStyle = NONE;
				} else if ("solid".equals(as[2])) {
					bottomStyle = SOLID;
				} else if ("dotted".equals(as[2])) {
					bottomStyle = DOTTED;
				} else if ("dashed".equals(as[2])) {
					bottomStyle = DASHED;
				}
			} else if (as.length == 4) {
				// With four tokens the order runs clockwise from top: "solid none dotted dashed"
				// gives SOLID top, NONE right, DOTTED bottom and DASHED left.
				if ("none".equals(as[0])) {
					topStyle = NONE;
				} else if ("solid".equals(as[0])) {
					topStyle = SOLID;
				} else if ("dotted".equals(as[0])) {
					topStyle = DOTTED;
				} else if ("dashed".equals(as[0])) {
					topStyle = DASHED;
				}
				if ("none".equals(as[1])) {
					rightStyle = NONE;
				} else if ("solid".equals(as[1])) {
					rightStyle = SOLID;
				} else if ("dotted".equals(as[1])) {
					rightStyle = DOTTED;
				} else if ("dashed".equals(as[1])) {
					rightStyle = DASHED;
				}
				if ("none".equals(as[2])) {
					bottomStyle = NONE;
				} else if ("solid".equals(as[2])) {
					bottomStyle = SOLID;
				} else if ("dotted".equals(as[2])) {
					bottomStyle = DOTTED;
				} else if ("dashed".equals(as[2])) {
					bottomStyle = DASHED;
				}
				if ("none".equals(as[3])) {
					leftStyle = NONE;
				} else if ("solid".equals(as[3])) {
					leftStyle = SOLID;
				} else if ("dotted".equals(as[3])) {
					leftStyle = DOTTED;
				} else if ("dashed".equals(as[3])) {
					leftStyle = DASHED;
				}
			}

		}

		// Color tokens map to sides by the same count rules as styles; "red blue" gives red top
		// and bottom and blue left and right.
		if (borderColor != null) {
			StringTokenizer tokenizer = new StringTokenizer(borderColor);
			String[] as = new String[tokenizer.countTokens()];
			for (int i = 0; i < as.length; i++) {
				as[i] = tokenizer.nextToken();
			}
			// A NumberFormatException from decode stops the remaining assignments. Sides already
			// assigned keep their new color, the others keep earlier values, and the error is
			// logged at level 3.
			try {
				if (as.length == 1) {
					topColor = HexColor.decode(as[0]);
					bottomColor = HexColor.decode(as[0]);
					leftColor = HexColor.decode(as[0]);
					rightColor = HexColor.decode(as[0]);
				} else if (as.length == 2) {
					topColor = HexColor.decode(as[0]);
					bottomColor = HexColor.decode(as[0]);
					leftColor = HexColor.decode(as[1]);
					rightColor = HexColor.decode(as[1]);
				} else if (as.length == 3) {
					topColor = HexColor.decode(as[0]);
					bottomColor = HexColor.decode(as[2]);
					leftColor = HexColor.decode(as[1]);
					rightColor = HexColor.decode(as[1]);
				} else if (as.length == 4) {
					topColor = HexColor.decode(as[0]);
					rightColor = HexColor.decode(as[1]);
					bottomColor = HexColor.decode(as[2]);
					leftColor = HexColor.decode(as[3]);
				}
			} catch (NumberFormatException e) {
				TinyLog.log(e, 3);
			}
		}

		if (borderWidth != null) {
			// The new Insets replaces any earlier widths, and each setter multiplies by
			// TinyContext.ratio. With ratio 2, "1 2 3" gives top 2, left and right 4, and bottom
			// 6. Float.valueOf errors are not caught here and propagate to the caller.
			insets = new Insets();
			StringTokenizer tokenizer = new StringTokenizer(borderWidth);
			String[] as = new String[tokenizer.countTokens()];
			for (int i = 0; i < as.length; i++) {
				as[i] = tokenizer.nextToken();
			}
			if (as.length == 1) {
				insets.setTop(Float.valueOf(as[0]));
				insets.setBottom(Float.valueOf(as[0]));
				insets.setLeft(Float.valueOf(as[0]));
				insets.setRight(Float.valueOf(as[0]));
			} else if (as.length == 2) {
				insets.setTop(Float.valueOf(as[0]));
				insets.setBottom(Float.valueOf(as[0]));
				insets.setLeft(Float.valueOf(as[1]));
				insets.setRight(Float.valueOf(as[1]));
			} else if (as.length == 3) {
				insets.setTop(Float.valueOf(as[0]));
				insets.setBottom(Float.valueOf(as[2]));
				insets.setLeft(Float.valueOf(as[1]));
				insets.setRight(Float.valueOf(as[1]));
			} else if (as.length == 4) {
				insets.setTop(Float.valueOf(as[0]));
				insets.setRight(Float.valueOf(as[1]));
				insets.setBottom(Float.valueOf(as[2]));
				insets.setLeft(Float.valueOf(as[3]));
			}

			// scaleWithLowDpi multiplies only nonzero sides whose type is TYPE_PIXELS by scale.
			if (isLowDPI) {
				insets.scaleWithLowDpi(scale);
			}
		}
		
		// Returning the same instance lets callers chain the call or assign the result directly.
		return this;
	}
}
