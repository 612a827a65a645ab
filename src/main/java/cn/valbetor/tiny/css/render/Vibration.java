/*
 * An immutable pair of a vibration text and a loop text, stored as given and exposed through
 * getters and toString.
 */
package cn.valbetor.tiny.css.render;

public class Vibration {

	private String vibration;
	private String loop;

	public Vibration(String vibration, String loop) {
		this.vibration = vibration;
		this.loop = loop;
	}

	public String getLoop() {
		return loop;
	}

	public String getVibration() {
		return vibration;
	}

	@Override
	public String toString() {
		return "Vibration{" +
				"vibration='" + vibration + '\'' +
				", loop='" + loop + '\'' +
				'}';
	}
}
