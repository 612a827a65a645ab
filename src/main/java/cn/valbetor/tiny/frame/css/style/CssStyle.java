/*
 * Declares the resolved style values a frame element is drawn with. StyleResolver implements it by
 * parsing the element's style strings, and integer codes stand in for keyword values.
 */
package cn.valbetor.tiny.frame.css.style;

public interface CssStyle {
	
	public Spacing getOffset();
	public abstract int getPositionType();
	public abstract float getOpacity();
	public abstract Length getWidth();
	public abstract Length getHeight();
	public abstract Length getMinWidth();
	public abstract Length getMinHeight();
	/**
	 * Gets the visibility: 0 visible, 1 hidden, 2 invisible.
	 */
	public abstract int getVisibility();
	
	
	public abstract FontInfo getFont();
	public abstract Color2 getColor();
	public abstract Color2 getBackgroundColor();	
	public abstract BitmapFrames getBorderImage();
	public abstract BackgroundImage getBackground();
	public abstract BoxForeground getBackgroundImage();
	
	public abstract Length getTextIndent();
	public abstract Length getLetterSpacing();
	public abstract Spacing getPadding();
	public abstract Spacing getMargin();
	public abstract Border2 getBorder();
	/**
	 * StyleResolver returns four rows of two values each, or null when no radius is set.
	 */
	public abstract float [][] getBorderRadii();
	public abstract BoxShadow getBoxShadow();
	
	/**
	 * One of 0 (left), 1 (center), 2 (right), or -1 when unset
	 */
	public abstract int getTextAlign();
	
	
	
	public int getVerticalAlign();
	public int getFloat();
}
