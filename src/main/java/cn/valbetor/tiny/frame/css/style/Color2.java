/*
 * Holds a color as one packed 32-bit ARGB int and parses color strings into it. Names are looked
 * up in a static table filled once when the class loads. Hex strings with 3, 4, 6 or 8 digits are
 * expanded into channels, and the getters unpack a channel by shifting and masking.
 */
package cn.valbetor.tiny.frame.css.style;

import java.util.HashMap;
import java.util.Locale;

/**
 * 颜色对象
 * 
 * 
 */
public class Color2 {

	public static final Color2 WHITE = new Color2(255, 255, 255);
	/**
	 * Each _COPY constant is the same object as its base constant, not a separate instance; the
	 * name table stores these.
	 */
	public static final Color2 WHITE_COPY = WHITE;

	public static final Color2 LIGHT_GRAY = new Color2(192, 192, 192);
	public static final Color2 LIGHT_GRAY_COPY = LIGHT_GRAY;

	public static final Color2 GRAY = new Color2(128, 128, 128);
	public static final Color2 GRAY_COPY = GRAY;

	public static final Color2 DARK_GRAY = new Color2(64, 64, 64);
	public static final Color2 DARK_GRAY_COPY = DARK_GRAY;

	public static final Color2 BLACK = new Color2(0, 0, 0);
	public static final Color2 BLACK_COPY = BLACK;

	public static final Color2 RED = new Color2(255, 0, 0);
	public static final Color2 RED_COPY = RED;

	public static final Color2 PINK = new Color2(255, 175, 175);
	public static final Color2 PINK_COPY = PINK;

	public static final Color2 ORANGE = new Color2(255, 200, 0);
	public static final Color2 ORANGE_COPY = ORANGE;

	public static final Color2 YELLOW = new Color2(255, 255, 0);
	public static final Color2 YELLOW_COPY = YELLOW;

	public static final Color2 GREEN = new Color2(0, 255, 0);
	public static final Color2 GREEN_COPY = GREEN;

	public static final Color2 MAGENTA = new Color2(255, 0, 255);
	public static final Color2 MAGENTA_COPY = MAGENTA;

	public static final Color2 CYAN = new Color2(0, 255, 255);
	public static final Color2 CYAN_COPY = CYAN;

	public static final Color2 BLUE = new Color2(0, 0, 255);
	public static final Color2 BLUE_COPY = BLUE;

	public static final Color2 TRANSPARENT = new Color2(0, 0, 0, 0);

	// The known colors.
	private static final HashMap<String, Color2> NAMED_COLORS = new HashMap<String, Color2>();

	private int argb;

	public Color2(int r, int g, int b) {
		this(r, g, b, 255);
	}

	/**
	 * Each channel is masked to 8 bits and alpha goes in the top byte: (255, 0, 0) packs to
	 * 0xFFFF0000, and 256 would wrap to 0.
	 */
	public Color2(int r, int g, int b, int a) {
		argb = ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8)
				| (b & 0xFF);
	}

	static {
		// Runs after the constants above because static initializers run in textual order; moved
		// above them, it would store nulls.
		Color2.NAMED_COLORS.put("black", BLACK_COPY);
		Color2.NAMED_COLORS.put("darkgray", DARK_GRAY_COPY);
		Color2.NAMED_COLORS.put("gray", GRAY_COPY);
		Color2.NAMED_COLORS.put("lightgray", LIGHT_GRAY_COPY);
		Color2.NAMED_COLORS.put("white", WHITE_COPY);

		Color2.NAMED_COLORS.put("red", RED_COPY);
		Color2.NAMED_COLORS.put("green", GREEN_COPY);
		Color2.NAMED_COLORS.put("blue", BLUE_COPY);
		Color2.NAMED_COLORS.put("yellow", YELLOW_COPY);
		Color2.NAMED_COLORS.put("cyan", CYAN_COPY);
		Color2.NAMED_COLORS.put("magenta", MAGENTA_COPY);

		Color2.NAMED_COLORS.put("orange", ORANGE_COPY);
		Color2.NAMED_COLORS.put("pink", PINK_COPY);

		Color2.NAMED_COLORS.put("transparent", TRANSPARENT);
	}

	/**
	 * The prefix decides the path: "#", "0x" in either case, or a bare leading "0" lead to numeric
	 * parsing with t holding the digits after the prefix, and anything else is a name lookup.
	 */
	public static Color2 parseColor(String s) throws NumberFormatException {
		String t = null;
		if (s.startsWith("#"))
			t = s.substring(1);
		else if (s.toLowerCase().startsWith("0x"))
			t = s.substring(2);
		else if (s.startsWith("0"))
			t = s.substring(1);
		else {
			Color2 color = NAMED_COLORS.get(s.toLowerCase(Locale.US));
			if (color != null) {
				return color;
			} else {
				throw new IllegalArgumentException("Unknown color");
			}
		}
		// Long.decode reads the whole string with its prefix: "#" and "0x" mean hex, while a bare
		// leading "0" means octal. Using a long keeps eight hex digits positive: "#80ff0000" gives
		// alpha 128, red 255, green 0 and blue 0.
		long argb = Long.decode(s);
		// Six digits give an opaque color: "#ff8000" is red 255, green 128, blue 0.
		if (t.length() == 6) {
			Integer color = (int) argb;
			return new Color2((color >> 16) & 0xFF, (color >> 8) & 0xFF,
					color & 0xFF);
		} else if (t.length() == 3) {
			// Each digit is doubled into a byte: "#f80" gives red 15+240=255, green 8+128=136 and
			// blue 0.
			Integer color = (int) argb;
			int r = (color >> 8) & 0x0F;
			int g = (color >> 4) & 0x0F;
			int b = color & 0x0F;

			return new Color2(r + (r << 4), g + (g << 4), b + (b << 4));

		} else if (t.length() == 4) {
			// Four digits are alpha, red, green and blue, each doubled the same way as the
			// three-digit form.
			Integer color = (int) argb;
			// 0xARGB
			int a = (color >> 12) & 0x0F;
			int r = (color >> 8) & 0x0F;
			int g = (color >> 4) & 0x0F;
			int b = color & 0x0F;

			return new Color2(r + (r << 4), g + (g << 4), b + (b << 4), a
					+ (a << 4));
		} else if (t.length() == 8) {
			// ARGB8888
			return new Color2((int) (argb >> (8 * 2)) & 0xFF, (int) (argb >> 8)
					& 0xFF, (int) argb & 0xFF, (int) (argb >> (8 * 3)) & 0xFF);
		} else {
			// Any other digit count, such as five, is rejected.
			throw new IllegalArgumentException("Unknown color");
		}
	}

	public int getArgb() {
		return argb;
	}

	public int getRed() {
		return (getArgb() >> 16) & 0xFF;
	}

	public int getGreen() {
		return (getArgb() >> 8) & 0xFF;
	}

	public int getBlue() {
		return getArgb() & 0xFF;
	}

	public int getAlpha() {
		return (getArgb() >> 24) & 0xFF;
	}
}
