/*
 * Holds the font family, style and size; setSize scales the given size by TinyFrameContext.ratio,
 * while the default size 11 from the constructor is stored unscaled.
 */
package cn.valbetor.tiny.frame.css.style;

import cn.valbetor.tiny.frame.TinyFrameContext;

/**
 * 字体对象
 * 
 */
public class FontInfo {

	public String fontFamily;
	public int fontStyle;
	private float size;

	public FontInfo() {
		this.fontStyle = 0;
		this.fontFamily = "\u5b8b\u4f53";
		size = 11;
	}

	public void setSize(float size) {
		this.size = size * TinyFrameContext.ratio;
	}
}
