/*
 * Describes the computed style of one rendered element: lengths, insets, colours, the font, layout
 * modes and render objects from this package such as Gradient, Transform, Animation2 and Audio.
 * Several int properties, such as display, position, overflow and alignment, line up with the
 * constant groups declared at the bottom. getPreviousRenderState returns another RenderState, so
 * states can be chained.
 */
package cn.valbetor.tiny.css.render;

public interface RenderState {
	
	public CssLength getWidth();

	public CssLength getLeft();

	public CssLength getTop();

	public CssLength getRight();

	public CssLength getBottom();

	public CssLength getHeight();

	public CssLength getMinHeight();

	public CssLength getMaxHeight();

	public CssLength getMaxWidth();

	public CssLength getLineHeight();

	public CssLength getLineSpacing();

	public CssLength getLineSpacingAndroid();

	public CssLength getExtraHeight();

	public int getMaxLines();

	public Insets getMarginInsets();

	public Insets getPaddingInsets();

	public Background getBackground();

	public Border getBorder();

	public float[][] getBorderRadius();

	public HexColor getColor();

	public HexColor getOverlayColor();

	public HexColor getTipColor();

	public HexColor getTextBackgroundColor();

	public Font getFont();

	public int getFontBase();

	public int getTextIndent(int percent);

	public String getTextIndentText();

	public int getTextTransform();

	public int getTextAlign();

	public int getDisplay();

	public int getVisibility();

	public int getOverflowX();

	public int getOverflowY();

	public int getZIndex();

	public int getPosition();

	public int getFloat();

	public int getWhiteSpace();

	public int getAlign();

	public int getVAlign();

	public int getAlignXPercent();

	public int getAlignYPercent();

	public boolean isHighlight();

	public HexColor getBackgroundColor();

	public Background9Image getBackground9();

	public AmBackground getAmBackground();

	public String getBackgroundFit();

	/**
	 * This method returns nothing, so an implementation can only deliver the position by writing
	 * into the Background that is passed in.
	 */
	public void getBackgroundPosition(Background background);

	public int getBackgroundXPosition();

	public int getBackgroundYPosition();

	public String getTextDecoration();

	public int getTextDecorationMask();

	public TextShadow getTextShadow();

	public BoxShadow getBoxShadow();

	public Transform getTransform();

	public Filter getFilter();

	public Animation2 getAnimation();

	public Vibration getVibration();

	public float getOpacity();

	public Gradient getBoxGradient();

	public Gradient getTextGradient();

	public int getBlankWidth();

	/**
	 * This and release are the only methods here that return nothing; setWidth is the only setter.
	 */
	public void setWidth(int width);

	public RenderState getPreviousRenderState();

	public Insets getPivot();

	public boolean getNoEmoji();

	public boolean getLinkKeyboard();

	public Audio getAudio();

	/**
	 * Interface fields are implicitly public static final, so these are constants shared by every
	 * implementation.
	 */
	public int VISIBILITY_VISIBLE = 0;
	public int VISIBILITY_HIDDEN = 1;
	public int VISIBILITY_COLLAPSE = 2;
	/**
	 * Each group restarts at 0, so codes from different groups overlap; compare a value only with
	 * its own group, since for example 2 is DISPLAY_BLOCK, OVERFLOW_AUTO and FLOAT_RIGHT.
	 */
	public int DISPLAY_NONE = 0;
	public int DISPLAY_INLINE = 1;
	public int DISPLAY_BLOCK = 2;
	public int DISPLAY_LIST_ITEM = 3;
	public int DISPLAY_TABLE_ROW = 4;
	public int DISPLAY_TABLE_CELL = 5;
	public int DISPLAY_TABLE = 6;
	public int OVERFLOW_NONE = 0;
	public int OVERFLOW_SCROLL = 1;
	public int OVERFLOW_AUTO = 2;
	public int OVERFLOW_HIDDEN = 3;
	public int OVERFLOW_VISIBLE = 4;
	public int TEXTTRANSFORM_NONE = 0;
	public int TEXTTRANSFORM_CAPITALIZE = 1;
	public int TEXTTRANSFORM_UPPERCASE = 2;
	public int TEXTTRANSFORM_LOWERCASE = 4;
	public int WS_NORMAL = 0;
	public int WS_PRE = 1;
	public int WS_NOWRAP = 2;
	public int FLOAT_NONE = 0;
	public int FLOAT_LEFT = 1;
	public int FLOAT_RIGHT = 2;
	public int POSITION_STATIC = 0;
	public int POSITION_ABSOLUTE = 1;
	public int POSITION_RELATIVE = 2;
	public int POSITION_FIXED = 3;
	public int TEXT_ALIGN_LEFT = 0;
	public int TEXT_ALIGN_CENTER = 1;
	public int TEXT_ALIGN_RIGHT = 2;
	public int ALIGN_LEFT = 0;
	public int ALIGN_CENTER = 1;
	public int ALIGN_RIGHT = 2;
	public int VALIGN_TOP = 0;
	public int VALIGN_MIDDLE = 1;
	public int VALIGN_BOTTOM = 2;
	/**
	 * The decoration masks are distinct powers of two, so several fit in one int; for example,
	 * underline plus line-through is 1|4 = 5.
	 */
	public int MASK_TEXTDECORATION_UNDERLINE = 1;
	public int MASK_TEXTDECORATION_OVERLINE = 2;
	public int MASK_TEXTDECORATION_LINE_THROUGH = 4;
	public int MASK_TEXTDECORATION_BLINK = 8;

	/**
	 * Interface methods are abstract anyway; each implementation must supply release.
	 */
	public abstract void release();
}
