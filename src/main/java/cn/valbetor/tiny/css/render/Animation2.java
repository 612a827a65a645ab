/*
 * Holds one animation read from a space-separated attribute as a numeric type code, start and end
 * values, a duration and a delay.
 */
package cn.valbetor.tiny.css.render;

public class Animation2 {
	public int type = -1;
	public int duration = 1000;
	public int delay = -1;

	private float fromValue;
	private float toValue;

	public Animation2() {
	}

	/**
	 * Parses "name from to duration delay"; the name is mapped to a numeric animation type.
	 */
	public Animation2 parse(String animFromAtt) {
		// The split is on single whitespace characters, so a double space yields an empty token
		// that breaks the numeric parsing, and fewer than five tokens throws.
		String[] split = animFromAtt.split("\\s");
		// An unknown name keeps type at -1; for example, "alpha 0 1 500 0" gives type 30, values 0
		// to 1, a duration of 500 and a delay of 0.
		if (split[0].equals("alpha")) {
			type = 30;
		} if (split[0].equals("translationX")) {
			type = 10;
		} if (split[0].equals("translationY")) {
			type = 11;
		} if (split[0].equals("rotation")) {
			type = 20;
		} if (split[0].equals("rotationX")) {
			type = 21;
		} if (split[0].equals("rotationY")) {
			type = 22;
		} if (split[0].equals("scale")) {
			type = 40;
		} if (split[0].equals("scaleX")) {
			type = 41;
		} if (split[0].equals("scaleY")) {
			type = 42;
		}

		fromValue = Float.parseFloat(split[1]);
		toValue = Float.parseFloat(split[2]);
		duration = Integer.parseInt(split[3]);
		delay = Integer.parseInt(split[4]);
		return this;
	}
}
