/*
 * Holds one parsed length: pixels scaled by the frame ratio, an unscaled percentage, or an unset
 * sentinel.
 */
package cn.valbetor.tiny.frame.css.style;

import cn.valbetor.tiny.frame.TinyFrameContext;

public class Length {


	/**
	 * 1 for px, 2 for percent, -1 when unset
	 */
	public final int unitType;
	
	/**
	 * Value in PX or Percent
	 */
	public float value;


	public Length() {
		unitType = -1;
		value = -999999f;
	}


	/**
	 * A blank string throws from charAt(-1). Example: "50 %" gives unit 2 and value 50, while "10"
	 * at ratio 2 gives unit 1 and value 20.
	 */
	public Length(String lengthAsString) throws IndexOutOfBoundsException, NumberFormatException {
		lengthAsString = lengthAsString.trim();
		int strLen = lengthAsString.length();

		if(lengthAsString.charAt(strLen - 1) == '%') {
			unitType = 2;
			lengthAsString = lengthAsString.substring(0, strLen - 1).trim();
		} else {
			unitType = 1;
		}

		if(unitType==1){
			value = Float.parseFloat(lengthAsString)*TinyFrameContext.ratio;
		}else{
			value = Float.parseFloat(lengthAsString);
		}
		
	
	}


	public String toString() {
		return unitType == 2 ? value+"%" : ""+value;
	}

}
