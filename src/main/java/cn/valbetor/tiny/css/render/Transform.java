/*
 * Parses a transform such as "rotate(45)" or "scale(1,2)" into a type code (1 rotate, 2 scale, 0
 * other) and up to two floats, keeping the trimmed text for toString.
 */
package cn.valbetor.tiny.css.render;

import java.util.StringTokenizer;

public class Transform {
	public final int type;
	public String text;
	public float[] values;

	public Transform() {
		type = 0;
	}

	public Transform(String trim) throws IndexOutOfBoundsException, NumberFormatException {
		this.text = trim.trim();
		int pos1 = trim.length();
		// A missing ")" makes substring throw before the type is checked; a missing "(" gives
		// index -1, so the text is taken from the start.
		pos1 = trim.indexOf("(");
		trim = trim.substring(pos1 + 1, trim.indexOf(")"));

		values = new float[2];

		if (text.startsWith("rotate")) {
			type = 1;
			values[0] = Float.parseFloat(trim);

		} else if (text.startsWith("scale")) {
			type = 2;
			StringTokenizer stringTokenizer = new StringTokenizer(trim, ",");
			String[] vString = new String[stringTokenizer.countTokens()];

			// At most two values are read; "scale(2)" leaves values[1] at 0.
			for (int i = 0; i < vString.length && i < values.length; i++) {
				values[i] = Float.parseFloat(stringTokenizer.nextToken());
			}

		} else {
			type = 0;
		}
	}

	@Override
	public String toString() {
		return text;
	}
}
