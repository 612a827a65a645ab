/*
 * Stores four box edges parsed from a CSS-style shorthand, scaling plain numbers by the frame
 * ratio and keeping percentages unscaled. A percent unit has to be recorded through the set...Unit
 * methods before the matching value setter runs, because each setter reads the unit at call time
 * to decide whether to scale. The edge getters raise any value in (0, 1] to 1.
 */
package cn.valbetor.tiny.frame.css.style;

import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.log.TinyLog;

import java.util.StringTokenizer;

/**
 * 边距块
 */
public class Spacing {

	/**
	 * Edges default to 3 when nothing is parsed, and these defaults are not scaled by the ratio.
	 */
	private float top=3, left=3, right=3, bottom=3;
	// unit 3 marks a percentage value, which is stored without scaling
	public int topUnit;
	public int bottomUnit;
	public int leftUnit;
	public int rightUnit;
	
	public Spacing() { }
	
	/**
	 * Scales every argument by the ratio, since all unit fields are still 0 here.
	 */
	public Spacing(float top, float right, float bottom, float left) {
		this.top = top*TinyFrameContext.ratio;
		this.right = right*TinyFrameContext.ratio;
		this.bottom = bottom*TinyFrameContext.ratio;
		this.left = left*TinyFrameContext.ratio;
	}

	/**
	 * Values above 0 up to 1 read as 1, so 0.5 gives 1, while 0 and negatives pass through
	 * unchanged; the other edge getters work the same way.
	 */
	public float getTop() {
		if(top > 0 && top <= 1) {
			return 1f;
		} else {
			return top;
		}
	}


	/**
	 * Splits on whitespace and assigns edges in top, right, bottom, left order, as in CSS
	 * shorthand. One token fills all four edges, two give vertical then horizontal, and three give
	 * top, horizontal, bottom. Null, or a token count of zero or above four, leaves the defaults.
	 * Returns this for chaining.
	 */
	public Spacing parseShorthand(String content) {
		if (content != null) {
			try {
				StringTokenizer t = new StringTokenizer(content);
				String[] values = new String[t.countTokens()];
				for (int i=0; i < values.length; i++) {
					values[i] = t.nextToken();
				}

				if (values.length == 1) {
					// The percent sign is stripped only after the units are set, so the setters
					// below store the number unscaled; for example, "20%" stores 20 on every edge.
					if(values[0].indexOf("%")>-1){
						setTopUnit(3);
						setRightUnit(3);
						setBottomUnit(3);
						setLeftUnit(3);
						values[0] = values[0].replace("%", "");
					}	
					setTop(Float.valueOf(values[0]));
					setBottom(Float.valueOf(values[0]));
					setLeft(Float.valueOf(values[0]));
					setRight(Float.valueOf(values[0]));

				} else if (values.length == 2) {
					if(values[0].indexOf("%")>-1){
						setTopUnit(3);
						setBottomUnit(3);
						values[0] = values[0].replace("%", "");
					}	
					setTop(Float.valueOf(values[0]));
					setBottom(Float.valueOf(values[0]));
					if(values[1].indexOf("%")>-1){
						setRightUnit(3);
						setLeftUnit(3);
						values[1] = values[1].replace("%", "");
					}	
					setLeft(Float.valueOf(values[1]));
					setRight(Float.valueOf(values[1]));

				} else if (values.length == 3) {
					if(values[0].indexOf("%")>-1){
						setTopUnit(3);
						values[0] = values[0].replace("%", "");
					}	
					setTop(Float.valueOf(values[0]));
					if(values[2].indexOf("%")>-1){
						setBottomUnit(3);
						values[2] = values[2].replace("%", "");
					}	
					setBottom(Float.valueOf(values[2]));
					if(values[1].indexOf("%")>-1){
						setRightUnit(3);
						setLeftUnit(3);
						values[1] = values[1].replace("%", "");
					}	
					setLeft(Float.valueOf(values[1]));
					setRight(Float.valueOf(values[1]));
					

				} else if (values.length == 4) {
					if(values[0].indexOf("%")>-1){
						setTopUnit(3);
						values[0] = values[0].replace("%", "");
					}	
					setTop(Float.valueOf(values[0]));
					if(values[2].indexOf("%")>-1){
						setBottomUnit(3);
						values[2] = values[2].replace("%", "");
					}	
					setBottom(Float.valueOf(values[2]));
					if(values[1].indexOf("%")>-1){
						setRightUnit(3);
						values[1] = values[1].replace("%", "");
					}	
					setRight(Float.valueOf(values[1]));
					if(values[3].indexOf("%")>-1){
						setLeftUnit(3);
						values[3] = values[3].replace("%", "");
					}	
					setLeft(Float.valueOf(values[3]));
				}
			} catch (NumberFormatException ex) {
				TinyLog.log(ex ,3);
			}
		}
		return this;
	}
	/**
	 * @param top the top to set
	 */
	public void setTop(float top) {
		// With unit 3 the value is stored as given; any other unit multiplies it by the ratio, so
		// 10 at ratio 1.5 becomes 15.
		if(this.topUnit==3){
			this.top = top;
		}else{
			this.top = top*TinyFrameContext.ratio;
		}
	}
	/**
	 * @param topUnit the unit of top to set
	 */
	public void setTopUnit(int topUnit) {
		this.topUnit = topUnit;
	}

	public float getBottom() {
		if(bottom > 0 && bottom <= 1) {
			return 1f;
		} else {
			return bottom;
		}
	}

	public void setBottom(float bottom) {
		if(this.bottomUnit==3){
			this.bottom = bottom;
		}else{
			this.bottom = bottom*TinyFrameContext.ratio;
		}
		
	}
	public void setBottomUnit(int bottomUnit) {
		this.bottomUnit = bottomUnit;
	}
	
	public float getLeft() {
		if(left > 0 && left <= 1) {
			return 1f;
		} else {
			return left;
		}
	}

	public void setLeft(float left) {
		if(this.leftUnit==3){
			this.left = left;
		}else{
			this.left = left*TinyFrameContext.ratio;
		}
	}
	public void setLeftUnit(int leftUnit) {
		this.leftUnit = leftUnit;
	}
	
	public float getRight() {
		if(right > 0 && right <= 1) {
			return 1f;
		} else {
			return right;
		}
	}

	public void setRight(float right) {
		if(this.rightUnit==3){
			this.right = right;
		}else{
			this.right = right*TinyFrameContext.ratio;
		}
	}
	public void setRightUnit(int rightUnit) {
		this.rightUnit = rightUnit;
	}
	

	
	
	/**
	 * @return the topUnit
	 */
	public int getTopUnit() {
		return topUnit;
	}
	/**
	 * @return the bottomUnit
	 */
	public int getBottomUnit() {
		return bottomUnit;
	}
	/**
	 * @return the leftUnit
	 */
	public int getLeftUnit() {
		return leftUnit;
	}
	/**
	 * @return the rightUnit
	 */
	public int getRightUnit() {
		return rightUnit;
	}
	/**
	 * Prints top, left, bottom, right from the raw fields, without the clamp the getters apply.
	 */
	public String toString() {
		return "["+top+","+left+","+bottom+","+right+"]";
	}
}
