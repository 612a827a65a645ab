/*
 * Turns named start and end points into coordinates on a 0–2 grid and keeps them with two colours
 * and an angle, all read back through getters.
 */
package cn.valbetor.tiny.css.render;

/**
 * 渐变
 */
public class Gradient {

	private float startX;
	private float startY;

	private float endX;
	private float endY;

	private int startColor;
	private int endColor;
	private double angle;

	public Gradient(String startPoint, String endPoint, int startColor, int endColor, double angle){
		// An unmatched or null start name falls to (2,0); for example, "left" gives (0,1).
		if ("left".equals(startPoint)) {
			startX = 0;
			startY = 1;
		} else if ("left_top".equals(startPoint)) {
			startX = 0;
			startY = 0;
		} else if ("top".equals(startPoint)) {
			startX = 1;
			startY = 0;
		} else {
			startX = 2;
			startY = 0;
		}

		// An unmatched or null end name falls to (0,2); "right" gives (2,1), so "left" to "right"
		// runs along the middle row of the grid.
		if ("right".equals(endPoint)) {
			endX = 2;
			endY = 1;
		} else if ("right_bottom".equals(endPoint)) {
			endX = 2;
			endY = 2;
		} else if ("bottom".equals(endPoint)) {
			endX = 1;
			endY = 2;
		} else {
			endX = 0;
			endY = 2;
		}

		this.startColor = startColor;
		this.endColor = endColor;

		this.angle = angle;
	}

	public float getStartX() {
		return startX;
	}

	public float getStartY() {
		return startY;
	}

	public float getEndX() {
		return endX;
	}

	public float getEndY() {
		return endY;
	}

	public int getStartColor() {
		return startColor;
	}

	public int getEndColor() {
		return endColor;
	}

	public double getAngle() {
		return angle;
	}

}
