package cn.valbetor.tiny.css.render;

import cn.valbetor.tiny.TinyContext;

/**
 * <p>Class Font.</p>
 * 
 * 
 */
public class Font {

	public static final int NONE = -1;

	public static final int NORMAL = 0;

	public static final int BOLD = 1;

	public static final int ITALIC = 2;

	public static final int ZOOM_IN = 3;

	public static final int ZOOM_OUT = 4;

	public static final int DEFAULT_FONE_SIZE = 11;

	public String fontFamily = "宋体"; // logical font "宋体"

	/**
	 * Takes fontFamily's value when the object is built; later changes to fontFamily do not carry
	 * over.
	 */
	public String keyboardFontFamily = fontFamily; // logical font "宋体"

	public int fontStyle = NORMAL;
	
	public int fontFit = NONE;

	/**
	 * The default 11 is stored without TinyContext.ratio. Only values passed through setFontSize
	 * are scaled, e.g. ratio 2 and size 12 store 24.
	 */
	private float fontSize = DEFAULT_FONE_SIZE;

	/**
	 * <p>Setter for the field <code>fontSize</code>.</p>
	 *
	 * @param fontSize a float.
	 */
	public void setFontSize(float fontSize) {
		this.fontSize = TinyContext.ratio * fontSize;
	}

	/**
	 * <p>Getter for the field <code>fontSize</code>.</p>
	 *
	 * @return a float.
	 */
	public float getFontSize() {		
		return fontSize;
	}

}
