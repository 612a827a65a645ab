package cn.valbetor.tiny.css.render;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.log.TinyLog;

import java.util.StringTokenizer;

/**
 * <p>Class Insets.</p>
 * <p>Length is scaled by the factor defined in {@link TinyContext}.</p>
 * <p>(It is similar to Java class Insets)</p>
 * 
 * 
 */
public class Insets {

	/**
	 * <p>Length given in pixels.</p>
	 */
	public static final int TYPE_PIXELS = 1;

	/**
	 * <p>Automatic length.</p>
	 */
	public static final int TYPE_AUTO = 2;

	/**
	 * <p>Length given as a percentage.</p>
	 */
	public static final int TYPE_PERCENT = 3;

	/**
	 * <p>Undefined length; the default value is used.</p>
	 */
	public static final int TYPE_UNDEFINED = 0;

	/**
	 * Values are stored already multiplied by TinyContext.ratio, except sides typed TYPE_PERCENT,
	 * which hold the bare percentage.
	 */
	private float top = 0.0f;

	private float left = 0.0f;

	private float right = 0.0f;

	private float bottom = 0.0f;
	
	/**
	 * <p>Constructor for Insets.</p>
	 */
	public Insets(){
		
	}
	
	/**
	 * <p>Constructor for Insets.</p>
	 *
	 * @param top a float.
	 * @param right a float.
	 * @param bottom a float.
	 * @param left a float.
	 */
	public Insets(float top, float right, float bottom, float left) {
		// Types stay TYPE_UNDEFINED here, so all four values are scaled by ratio.
		this.top = top * TinyContext.ratio;
		this.right = right * TinyContext.ratio;
		this.bottom = bottom * TinyContext.ratio;
		this.left = left * TinyContext.ratio;
	}

	/**
	 * <p>Getter for the field <code>top</code>.</p>
	 *
	 * @return a float.
	 */
	public float getTop() {
		// Any positive value up to 1 reads back as exactly 1.0 (0.3 gives 1.0), so a thin side
		// never goes below one unit. Zero and negative values pass through unchanged. The other
		// three getters follow the same rule.
		return (top > 0 && top <= 1) ? 1.0f : this.top;
	}

	/**
	 * <p>Setter for the field <code>top</code>.</p>
	 *
	 * @param top a float.
	 */
	public void setTop(float top) {
		// Set the type before the value. The type decides whether the value is scaled, and
		// changing the type later does not rescale what is stored. With ratio 2, setTop(10) stores
		// 10 under TYPE_PERCENT and 20 otherwise.
		if (this.topType == Insets.TYPE_PERCENT)
			this.top = top;
		else
			this.top = top * TinyContext.ratio;
	}

	/**
	 * <p>Getter for the field <code>bottom</code>.</p>
	 *
	 * @return a float.
	 */
	public float getBottom() {
		return (bottom > 0 && bottom <= 1) ? 1.0f : this.bottom;
	}

	/**
	 * <p>Setter for the field <code>bottom</code>.</p>
	 *
	 * @param bottom a float.
	 */
	public void setBottom(float bottom) {
		if (this.bottomType == Insets.TYPE_PERCENT)
			this.bottom = bottom;
		else
			this.bottom = bottom * TinyContext.ratio;
	}

	/**
	 * <p>Getter for the field <code>left</code>.</p>
	 *
	 * @return a float.
	 */
	public float getLeft() {
		return (left > 0 && left <= 1) ? 1.0f : this.left;
	}

	/**
	 * <p>Setter for the field <code>left</code>.</p>
	 *
	 * @param left a float.
	 */
	public void setLeft(float left) {
		if (this.leftType == Insets.TYPE_PERCENT)
			this.left = left;
		else
			this.left = left * TinyContext.ratio;
	}

	/**
	 * <p>Getter for the field <code>right</code>.</p>
	 *
	 * @return a float.
	 */
	public float getRight() {
		return (right > 0 && right <= 1) ? 1.0f : this.right;
	}

	/**
	 * <p>Setter for the field <code>right</code>.</p>
	 *
	 * @param right a float.
	 */
	public void setRight(float right) {
		if (this.rightType == Insets.TYPE_PERCENT)
			this.right = right;
		else
			this.right = right * TinyContext.ratio;
	}

	/** The insets type. */
	public int topType;

	/** The insets type. */
	public int bottomType;

	/** The insets type. */
	public int leftType;

	/** The insets type. */
	public int rightType;

	/**
	 * <p>Getter for the field <code>topType</code>.</p>
	 *
	 * @return a int.
	 */
	public int getTopType() {
		return this.topType;
	}

	/**
	 * <p>Setter for the field <code>topType</code>.</p>
	 *
	 * @param i a int.
	 */
	public void setTopType(int i) {
		this.topType = i;
	}

	/**
	 * <p>Getter for the field <code>bottomType</code>.</p>
	 *
	 * @return a int.
	 */
	public int getBottomType() {
		return this.bottomType;
	}

	/**
	 * <p>Setter for the field <code>bottomType</code>.</p>
	 *
	 * @param i a int.
	 */
	public void setBottomType(int i) {
		this.bottomType = i;
	}

	/**
	 * <p>Getter for the field <code>leftType</code>.</p>
	 *
	 * @return a int.
	 */
	public int getLeftType() {
		return this.leftType;
	}

	/**
	 * <p>Setter for the field <code>leftType</code>.</p>
	 *
	 * @param i a int.
	 */
	public void setLeftType(int i) {
		this.leftType = i;
	}

	/**
	 * <p>Getter for the field <code>rightType</code>.</p>
	 *
	 * @return a int.
	 */
	public int getRightType() {
		return this.rightType;
	}

	/**
	 * <p>Setter for the field <code>rightType</code>.</p>
	 *
	 * @param i a int.
	 */
	public void setRightType(int i) {
		this.rightType = i;
	}

	/**
	 * <p>getInsetPixels.</p>
	 * 
	 * 
	 * 
	 * @param value
	 *            a int.
	 * @param type
	 *            a int.
	 * @param defaultValue
	 *            a int.
	 * @param availSize
	 *            a int.
	 * @param autoValue
	 *            a int.
	 * @return a int.
	 */
	public int getInsetPixels(int value, int type, int defaultValue,
			int availSize, int autoValue) {
		// Any type other than the TYPE_ constants throws IllegalStateException. Only the
		// arguments are used, not this object's fields.
		switch (type) {
		case Insets.TYPE_UNDEFINED:
			return defaultValue;
		case Insets.TYPE_PIXELS:
			return value;
		case Insets.TYPE_AUTO:
			return autoValue;
		case Insets.TYPE_PERCENT:
			// Integer arithmetic, multiply then divide: 25 percent of 333 is 8325/100 = 83,
			// truncated. The product can overflow for very large inputs.
			return availSize * value / 100;
		default:
			throw new IllegalStateException();
		}
	}

	@Override
	public String toString() {
		// Prints the stored fields in top, left, bottom, right order, without the getters' 1.0
		// rounding.
		return "[" + top + "," + left + "," + bottom + "," + right + "]";
	}
	
	/**
	 * <p>scaleWithLowDpi.</p>
	 *
	 * @return a {@link cn.valbetor.tiny.css.render.Insets} object.
	 */
	public Insets scaleWithLowDpi(float scale){
		
		// Scales in place, and only nonzero sides typed TYPE_PIXELS; calling it twice scales
		// twice. createInsets assigns only TYPE_PERCENT, so a side is affected only if the caller
		// has set it to TYPE_PIXELS.
		if (left != 0 && leftType == Insets.TYPE_PIXELS) {
			left = left * scale;
		}

		if (top != 0 && topType == Insets.TYPE_PIXELS) {
			top = top * scale;
		}

		if (right != 0 && rightType == Insets.TYPE_PIXELS) {
			right = right * scale;
		}

		if (bottom != 0 && bottomType == Insets.TYPE_PIXELS) {
			bottom = bottom * scale;
		}
		
		return this;
	}

	/**
	 * <p>createInsets.</p>
	 * <p>first: top</p>
	 * <p>second: right</p>
	 * <p>third: bottom</p>
	 * <p>fourth: left</p>
	 *
	 * @param padding a {@link java.lang.String} object.
	 * @return a {@link cn.valbetor.tiny.css.render.Insets} object.
	 */
	public Insets createInsets(String padding, boolean isLowDPI, float scale){

		// A null padding returns this unchanged. Zero values or more than four set nothing, though
		// low-DPI scaling below still runs.
		if (padding != null) {
			try {
				StringTokenizer tokenizer = new StringTokenizer(padding);
			
				String[] as = new String[tokenizer.countTokens()];
				for (int i = 0; i < as.length; i++) {
					as[i] = tokenizer.nextToken();
				}
				if (as.length == 1) {
					// The type is switched before the setter runs so the percentage is stored
					// unscaled. Types are only ever set to percent here, never reset, so a side
					// that was percent stays percent on later calls.
					if(as[0].indexOf("%")>-1){
						setTopType(Insets.TYPE_PERCENT);
						setRightType(Insets.TYPE_PERCENT);
						setBottomType(Insets.TYPE_PERCENT);
						setLeftType(Insets.TYPE_PERCENT);
						as[0]=as[0].replace("%", "");						
					}
					setTop(Float.valueOf(as[0]));
					setBottom(Float.valueOf(as[0]));
					setLeft(Float.valueOf(as[0]));
					setRight(Float.valueOf(as[0]));

				} else if (as.length == 2) {
					if(as[0].indexOf("%")>-1){
						setTopType(Insets.TYPE_PERCENT);
						setBottomType(Insets.TYPE_PERCENT);
						as[0]=as[0].replace("%", "");								
					}
					setTop(Float.valueOf(as[0]));
					setBottom(Float.valueOf(as[0]));
					
					if(as[1].indexOf("%")>-1){
						setRightType(Insets.TYPE_PERCENT);
						setLeftType(Insets.TYPE_PERCENT);
						as[1]=as[1].replace("%", "");								
					}
					setLeft(Float.valueOf(as[1]));
					setRight(Float.valueOf(as[1]));
				} else if (as.length == 3) {
					if(as[0].indexOf("%")>-1){
						setTopType(Insets.TYPE_PERCENT);
						as[0]=as[0].replace("%", "");								
					}
					setTop(Float.valueOf(as[0]));
					if(as[2].indexOf("%")>-1){
						setBottomType(Insets.TYPE_PERCENT);
						as[2]=as[2].replace("%", "");								
					}
					setBottom(Float.valueOf(as[2]));
					if(as[1].indexOf("%")>-1){
						setRightType(Insets.TYPE_PERCENT);
						setLeftType(Insets.TYPE_PERCENT);
						as[1]=as[1].replace("%", "");								
					}
					setLeft(Float.valueOf(as[1]));
					setRight(Float.valueOf(as[1]));
				} else if (as.length == 4) {
					if(as[0].indexOf("%")>-1){
						setTopType(Insets.TYPE_PERCENT);
						as[0]=as[0].replace("%", "");								
					}
				
					setTop(Float.valueOf(as[0]));
					if(as[2].indexOf("%")>-1){
						setBottomType(Insets.TYPE_PERCENT);
						as[2]=as[2].replace("%", "");								
					}
					setBottom(Float.valueOf(as[2]));
					if(as[1].indexOf("%")>-1){
						setRightType(Insets.TYPE_PERCENT);
						as[1]=as[1].replace("%", "");								
					}
					setRight(Float.valueOf(as[1]));
					if(as[3].indexOf("%")>-1){
						setLeftType(Insets.TYPE_PERCENT);
						as[3]=as[3].replace("%", "");								
					}
					setLeft(Float.valueOf(as[3]));
				}

			} catch (NumberFormatException e) {

				// A value Float.valueOf rejects is logged. Sides set earlier in the same branch
				// keep their new values, and scaling still runs afterwards.
				TinyLog.log(e, 3);
			}
			
			if(isLowDPI){
				scaleWithLowDpi(scale);
			}
			
		}
		
		return this;
	}
}
