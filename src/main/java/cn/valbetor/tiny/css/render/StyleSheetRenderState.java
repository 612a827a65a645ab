/*
 * Turns an element's CSS property strings into the typed values that rendering asks for through
 * RenderState, such as ints for display or alignment, lengths, colours, fonts, backgrounds,
 * shadows, gradients, animations and radii. Each getter reads the current string from the
 * element's CSSProperties on every call, parses it, and on a parse error mostly reports it through
 * ScriptExecutor.showError and falls back to a default. Font, text colour and tip colour inherit
 * from the previous state passed to the constructor. Background, animated-background and
 * nine-patch results are kept on the element, and an image load is started through RequestManager2
 * when the image URI differs from the kept one. On low-DPI devices most size values are multiplied
 * by 0.9.
 */
package cn.valbetor.tiny.css.render;

import android.graphics.Color;
import android.text.TextUtils;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.RequestManager2;
import cn.valbetor.tiny.script.ScriptExecutor;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.AndroidUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.StringTokenizer;

/*
 * 采用css 设置的一些状态.
 */
public class StyleSheetRenderState implements RenderState {

	/**
	 * Tag passed to TinyLog when a shadow or gradient string has the wrong number of tokens.
	 */
	private static final String TAG = "StyledSheetRenderState";

	/**
	 * State of the enclosing element, or null at the root; getFont, getColor and getTipColor walk
	 * this chain to inherit values.
	 */
	protected StyleSheetRenderState prevRenderState;

	/**
	 * Element whose CSSProperties supply every value here; it also holds the cached background,
	 * amBackground and background9 objects that the background getters reuse.
	 */
	protected TmlElement element;

	/**
	 * Set once in the constructor, so a later change in the device density is not seen by this
	 * instance.
	 */
	protected boolean isLowDPI = false;
	/**
	 * 低分辨率时对css设置的fontSize等进行缩放的比例
	 */
	public static final float scale = 0.9f;

	/**
	 * elem is dereferenced right away to compute isLowDPI, so it must not be null; prevRenderState
	 * may be null.
	 */
	public StyleSheetRenderState(StyleSheetRenderState prevRenderState, TmlElement elem) {
		this.prevRenderState = prevRenderState;
		this.element = elem;
		isLowDPI = AndroidUtils.isLowDPI(elem.getContext().context);
	}

	@Override
	public RenderState getPreviousRenderState() {
		return prevRenderState;
	}

	@Override
	public void release() {

	}

	public HexColor getColorValue(String attrName) {
		return null;
	}
	
	/**
	 * Null or empty input gives null. Only a CssLength whose type field is 1 is scaled on low-DPI
	 * devices, for example 100 becomes 90; lengths of other types keep their value.
	 */
	private CssLength getLengthValue (String value) {
		CssLength cssValue = null;
		if (TextUtils.isEmpty(value)) return null;
		
		cssValue = new CssLength(value);
		//低分辨率缩放
		if (cssValue.type == 1 && isLowDPI) {
			cssValue.value *= scale;
		}
		return cssValue;
	}

	/**
	 * Not cached: every getter goes back to the element, so a changed style is seen on the next
	 * call.
	 */
	private CSSProperties getCSSProperties() {
		return element.getCSSProperties();
	}

	@Override
	public HexColor getBackgroundColor() {
		// Only the exact lowercase word "transparent" maps to the shared TRANSPARENT constant;
		// anything else goes to HexColor.decode, and a decode error is reported and leaves the
		// result null.
		String backColor = getCSSProperties().getBackgroundColor();
		HexColor result = null;
 
		if (backColor != null) {
			if (backColor.equals("transparent")){
				result = HexColor.TRANSPARENT;
			} else {
				try {
					result = HexColor.decode(backColor);
				} catch (NumberFormatException e) {
					ScriptExecutor.showError(e, element.getContext().context);
				}
			}
		}

		return result;
	}

	public int getBackgroundRepeat() {
		return getCSSProperties().getBackgroundRepeat();
	}
	
	@Override
	public AmBackground getAmBackground () {
		// Expects "url(<uri>) <count>": the first token loses its first four and last characters
		// to give the URI, the second token is the frame count. A null property gives null, and
		// "none" gives an empty AmBackground that is not stored on the element.
		int count = 0;
		AmBackground backgroundAm = null;
		String backgroundAmString = getCSSProperties().getBackgroundAm();
		if (backgroundAmString == null) {
			return backgroundAm;
		}
		
		backgroundAm = new AmBackground();
		if(backgroundAmString.equals("none")) {
			return backgroundAm;
		}
		
		try {
			StringTokenizer stringTokenizer = new StringTokenizer(backgroundAmString);
			String[] strings = new String[stringTokenizer.countTokens()];
			for(int i = 0; i < strings.length; i++) {
				strings[i] = stringTokenizer.nextToken();
			}
			// -am-background: url(tiny_res://images/loading_banner.zip) 10
			backgroundAm.uri = new URI(strings[0].substring(4,strings[0].length() - 1));
			// When the URI matches the one already kept on the element, that object is returned as
			// it is, so the count is not re-read and no second load is started.
			if (element.amBackground != null && element.amBackground.uri != null && element.amBackground.uri.equals(backgroundAm.uri)) {
				return element.amBackground;
			}
			// With only one token this index is out of range; the exception is caught below and
			// reported, and the object is kept with its URI but no count.
			count = Integer.parseInt(strings[1]);
			backgroundAm.count = count;
			RequestManager2.loadZipBackgroundImages (element.getContext(), backgroundAm.uri, element);
		} catch (Exception e) {
			ScriptExecutor.showError(e, element.getContext().context);
		}
		// Also reached after a parse error, so a partly filled object is stored and returned.
		element.amBackground = backgroundAm;
		return backgroundAm;
	}

	@Override
	public Background getBackground() {
		Background background = null;
		// A Background is built only if a colour or an image is present; otherwise null is
		// returned and element.background is left unchanged.
		if (getBackgroundColor() != null || getBackgroundImage() != null) {
			background = new Background();
			background.color = getBackgroundColor();
			background.image = getBackgroundImage();
			// Colour-only backgrounds skip fit, repeat and position and replace the element's
			// stored background directly.
			if (background.image == null) {
				element.background = background;
				return background;
			}
			background.fit = getBackgroundFit();
			background.sizeMode = background.fit;
			background.repeat = getBackgroundRepeat();
			getBackgroundPosition(background);

			// Same image as the stored background: the stored object is updated in place with
			// position, colour and repeat, and returned, so its loaded image is kept and no new
			// load is made; its fit and sizeMode are not updated here.
			if (element.background != null && background.image.equals(element.background.image)) {
				element.background.positionX = background.positionX;
				element.background.positionY = background.positionY;
				element.background.color = background.color;
				element.background.repeat = background.repeat;
				
				background = element.background;
			} else if (element.background != null && element.background.amBackground != null 
					&& background.image.equals(element.background.image)) {
				// 如果设置了am时, 不需要再去加载其他的背景图片
				background.amBackground = element.background.amBackground;
			} else {
				// The new object is stored before the load is requested, so a later call with the
				// same image takes the in-place update path above.
				element.background = background;
				RequestManager2.loadBackgroundImage(element.getContext(), background.image, element);
			}
		}
		return background;
	}

	public URI getBackgroundImage() {
		String backImage = getCSSProperties().getBackgroundImage();
		// The value must be longer than four characters; the first four and the last character are
		// dropped without checking what they are, for example "url(a/b.png)" gives "a/b.png". A
		// malformed URI is reported and null is returned.
		if (backImage != null && backImage.length() > 4) {
			int s = backImage.length();
			try {
				// 把"url(" 和")"去掉（封装）
				return new URI(backImage.substring(4, s - 1));
			} catch (URISyntaxException e) {
				ScriptExecutor.showError(e, element.getContext().context);
			}
		}
		return null;
	}

	@Override
	public String getBackgroundFit() {
		return getCSSProperties().getBackgroundFit();
	}

	@Override
	public int getBackgroundXPosition() {
		// Codes used for the horizontal part: left 0, center 2, right 3; a missing or unknown word
		// gives 0.
		int retValue = 0; // 默认

		String tmpPos = getCSSProperties().getBackgroundPosition();
		// Only the first whitespace-separated word is used, so "right bottom" gives 3; a single
		// word is used as a whole.
		if (tmpPos != null && tmpPos.indexOf(" ") != -1) {
			tmpPos = tmpPos.split("\\s+")[0];
		}
		if (tmpPos != null) {
			if ("left".equals(tmpPos)) {
				retValue = 0;
			} else if ("right".equals(tmpPos)) {
				retValue = 3;
			} else if ("center".equals(tmpPos)) {
				retValue = 2;
			}
		}

		return retValue;
	}

	@Override
	public int getBackgroundYPosition() {
		// Codes used for the vertical part: top 1, center 2, bottom 4; the default is 1.
		int retValue = 1; // 默认

		String tmpPos = getCSSProperties().getBackgroundPosition();
		if (tmpPos != null) {
			// A one-word position has no vertical part and always gives 1, so "center" alone gives
			// 1 here while getBackgroundXPosition gives 2.
			if (tmpPos.indexOf(" ") == -1) {
				return retValue;
			}
			// The second word decides, so "left bottom" gives 4.
			tmpPos = tmpPos.split("\\s+")[1];
		}
		if (tmpPos != null) {
			if ("center".equals(tmpPos)) {
				retValue = 2;
			} else if ("top".equals(tmpPos)) {
				retValue = 1;
			} else if ("bottom".equals(tmpPos)) {
				retValue = 4;
			}
		}

		return retValue;
	}

	@Override
	public void getBackgroundPosition(Background background) {
		String positionString = getCSSProperties().getBackgroundPosition();
		if (positionString != null) {
			// Both axes start at 2 when a position is given, and each keyword overrides only its
			// own axis, so "top" gives x 2, y 1 and "right bottom" gives x 3, y 4. Token order
			// does not matter and "center" or unknown words leave the default.
			int vaule[] = new int[2];
			vaule[0] = 2;
			vaule[1] = 2;
			StringTokenizer stringTokenizer = new StringTokenizer(positionString);
			String[] strings = new String[stringTokenizer.countTokens()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = stringTokenizer.nextToken();
			}
			for (String string : strings) {

				if ("top".equals(string)) {
					vaule[1] = 1;
				} else if ("bottom".equals(string)) {
					vaule[1] = 4;
				} else if ("left".equals(string)) {
					vaule[0] = 0;
				} else if ("right".equals(string)) {
					vaule[0] = 3;
				}
			}
			background.positionX = vaule[0];
			background.positionY = vaule[1];
		} else {
			// With no position property the result is x 0, y 1, matching the defaults of the two
			// single-axis getters.
			background.positionX = 0;
			background.positionY = 1; // 默认
		}
	}

	@Override
	public Background9Image getBackground9() {
		Background9Image background9 = null;
		String info = getCSSProperties().getBackground9Image();
		if (info == null) {
			return background9;
		}

		// Expects "url(<uri>) [size]"; the URI is cut out the same way as for the animated
		// background, and null comes back only when the property is absent.
		background9 = new Background9Image();
		try {
			StringTokenizer stringTokenizer = new StringTokenizer(info);
			String[] strings = new String[stringTokenizer.countTokens()];
			for(int i = 0; i < strings.length; i++) {
				strings[i] = stringTokenizer.nextToken();
			}
			
			// -avm2-background9-image: url(tiny_res://images/loading_banner.jpg) 0
			background9.uri = new URI(strings[0].substring(4,strings[0].length() - 1));
			// A matching URI returns the kept object without reading the size or starting another
			// load.
			if (element.background9 != null && element.background9.uri != null && element.background9.uri.equals(background9.uri)) {
				return element.background9;
			}
			
			// The size is optional; when the second token is absent setSize is never called.
			if(strings.length > 1) {
				//仅设置一个值
				int size = Integer.parseInt(strings[1]);
				background9.setSize(size);
			}
			element.background9 = background9;
			RequestManager2.loadBackground9Image(element.getContext(), background9.uri, element);
		} catch (Exception e) {
			ScriptExecutor.showError(e, element.getContext().context);
		}
		// Assigned again after the try so that even after a parse or load error the partly filled
		// object is kept on the element.
		element.background9 = background9;
		return background9;
	}

	@Override
	public int getDisplay() {
		// Missing or unknown values give DISPLAY_INLINE.
		int retValue = DISPLAY_INLINE;

		String tmp = getCSSProperties().getDisplay();
		if (tmp != null) {
			// Lowercasing makes display matching case-insensitive, unlike the other keyword
			// getters here, which compare exactly.
			tmp = tmp.toLowerCase();
			
			if ("block".equals(tmp)) {
				retValue = DISPLAY_BLOCK;
			} else if ("inline".equals(tmp)) {
				retValue = DISPLAY_INLINE;
			} else if ("none".equals(tmp)) {
				retValue = DISPLAY_NONE;
			} else if ("list-item".equals(tmp)) {
				retValue = DISPLAY_LIST_ITEM;
			} else if ("table".equals(tmp)) {
				retValue = DISPLAY_TABLE;
			} else if ("table-cell".equals(tmp)) {
				retValue = DISPLAY_TABLE_CELL;
			} else if ("table-row".equals(tmp)) {
				retValue = DISPLAY_TABLE_ROW;
			} 
		}

		return retValue;
	}

	@Override
	public int getTextAlign() {
		// Unknown or missing values fall back to TEXT_ALIGN_LEFT.
		int retValue = TEXT_ALIGN_LEFT; // 默认值
		String tmpAlign = getCSSProperties().getTextAlign();

		if (tmpAlign != null) {
			if ("left".equals(tmpAlign)) {
				retValue = TEXT_ALIGN_LEFT;
			} else if ("center".equals(tmpAlign)) {
				retValue = TEXT_ALIGN_CENTER;
			} else if ("right".equals(tmpAlign)) {
				retValue = TEXT_ALIGN_RIGHT;
			} 
		}

		return retValue;
	}

	@Override
	public int getPosition() {
		// -1 means no position was given or the word was not recognised.
		int retValue = -1; // 默认值
		String tmp = getCSSProperties().getPosition();

		if (tmp != null) {
			if ("absolute".equals(tmp)) {
				retValue = POSITION_ABSOLUTE;
			} else if ("relative".equals(tmp)) {
				retValue = POSITION_RELATIVE;
			}
		}

		return retValue;
	}

	@Override
	public int getFloat() {
		// -1 means no float was given or the word was not recognised, which is distinct from
		// FLOAT_NONE.
		int retValue = -1; // 默认值
		String tmp = getCSSProperties().getFloat();

		if (tmp != null) {
			if ("left".equals(tmp)) {
				retValue = FLOAT_LEFT;
			} else if ("right".equals(tmp)) {
				retValue = FLOAT_RIGHT;
			} else if ("none".equals(tmp)) {
				retValue = FLOAT_NONE;
			}
		}

		return retValue;
	}

	@Override
	public int getVisibility() {
		// 0 is the default, "hidden" gives 1 and "invisible" gives 2; a null property is handled
		// because the literals are the receivers of equals.
		int retValue = 0; // 默认值
		String tmp = getCSSProperties().getVisibility();

		if ("hidden".equals(tmp)) {
			retValue = 1;
		} else if ("invisible".equals(tmp)) {
			retValue = 2;
		}

		return retValue;
	}

	/*
	 * 字体效果参数
	 */
	@Override
	public Font getFont() {
		// All five font properties are read before inheritance so that the values from this
		// element override those from the ancestors.
		String tmpFontFamily = getCSSProperties().getFontFamily();
		String tmpKeyboardFontFamily = getCSSProperties().getKeyboardFontFamily();
		String tmpFontStyle = getCSSProperties().getFontStyle();
		String tmpFontSize = getCSSProperties().getFontSize();
		String tmpFontFit = getCSSProperties().getFontFit();

		Font font = null;
		// 从"父"字段继承
		if (prevRenderState != null) {
			// As implemented in this class the root of the chain creates a fresh Font and each
			// level below mutates and returns that same object, so one Font per call passes from
			// root to this element.
			font = prevRenderState.getFont();
		}

		if (font == null) {
			font = new Font();
		}

		if (tmpFontFamily != null) {
			// font-family also sets the keyboard family, and a keyboard-specific family below then
			// overrides it; double quotes are stripped from both.
			font.fontFamily = tmpFontFamily.replaceAll("\"", "");
			font.keyboardFontFamily = tmpFontFamily.replaceAll("\"", "");
		}
		
		if (tmpKeyboardFontFamily != null) {
			font.keyboardFontFamily = tmpKeyboardFontFamily.replaceAll("\"", "");
		}

		if (tmpFontStyle != null) {
			if ("bold".equals(tmpFontStyle)) {
				font.fontStyle = Font.BOLD;
			} else if ("italic".equals(tmpFontStyle)) {
				font.fontStyle = Font.ITALIC;
			} else {
				// Any style other than bold or italic, including an empty string, resets the style
				// to NORMAL.
				font.fontStyle = Font.NORMAL;
			}
		}

		if (tmpFontSize != null) {
			try {
				float fontSize = Float.valueOf(tmpFontSize);
				// For example 20 becomes 18 on a low-DPI device; a non-numeric size is reported
				// and the inherited size stays.
				fontSize = isLowDPI ? fontSize * scale : fontSize; //低分辨率缩放
				font.setFontSize(fontSize);
			} catch (NumberFormatException e) {
				ScriptExecutor.showError(e, element.getContext().context);
			}
		}

		// Fit is never inherited: when absent it is reset to NONE, and any value other than "none"
		// gives ZOOM_OUT.
		if (tmpFontFit != null) {
			if ("none".equals(tmpFontFit)) {
				font.fontFit = Font.NONE;
			} else {
				font.fontFit = Font.ZOOM_OUT;
			}
		} else {
			font.fontFit = Font.NONE;
		}

		return font;
	}

	@Override
	public int getFontBase() {
		int retValue = 0; // 默认

		return retValue;
	}

	@Override
	public HexColor getColor() {
		HexColor hColor = null;

		// An own colour that fails to decode is reported and gives null rather than falling back
		// to the inherited colour.
		String styleColor = getCSSProperties().getColor();
		if (styleColor != null) {
			try {
				hColor = HexColor.decode(styleColor);
			} catch (Exception e) {
				ScriptExecutor.showError(e, element.getContext().context);
			}
		} else {
			// 从父字段继承颜色值
			if (prevRenderState != null) {
				// Asks the parent state for its colour, so the nearest ancestor with a colour
				// supplies it, and null comes back if none has one.
				hColor = prevRenderState.getColor();
			}

		}

		return hColor;
	}

	@Override
	public HexColor getTextBackgroundColor() {
		return null;
	}

	@Override
	public HexColor getOverlayColor() {
		return null;
	}

	@Override
	public int getTextTransform() {
		return 0;
	}

	@Override
	public int getTextDecorationMask() {
		return 0;
	}

	@Override
	public int getBlankWidth() {
		return 0;
	}

	@Override
	public boolean isHighlight() {
		return false;
	}

	@Override
	public int getAlignXPercent() {
		return 0;
	}

	@Override
	public int getAlignYPercent() {
		return 0;
	}

	@Override
	public int getTextIndent(int availWidth) {
		return 0;
	}

	@Override
	public String getTextIndentText() {
		return null;
	}

	@Override
	public int getWhiteSpace() {
		return 0;
	}

	@Override
	public Insets getMarginInsets() {
		// The margin string, the low-DPI flag and the scale factor are passed to
		// Insets.createInsets, which does the parsing.
		String margin = getCSSProperties().getMargin();
		Insets insets = new Insets();
		return insets.createInsets(margin, isLowDPI, scale);
	}

	@Override
	public Insets getPaddingInsets() {
		String padding = getCSSProperties().getPadding();
		Insets insets = new Insets();
		return insets.createInsets(padding, isLowDPI, scale);
	}

	@Override
	public Audio getAudio() {
		// Expects exactly two space-separated parts, "url(<path>) <count>"; an empty value or any
		// other part count gives null.
		Audio audio = null;
		String auPlay = getCSSProperties().getAudioPlay();
		String data = getCSSProperties().getAudio();
		if (TextUtils.isEmpty(data))
			return audio;
		String[] list = data.split(" ");
		if (list.length != 2)
			return audio;
		audio = new Audio();
		String url = list[0].trim();
		// The path is taken from four characters past "url" up to the last character, dropping
		// "url(" and ")".
		String res = url.substring(url.indexOf("url") + 4, url.length() - 1);
		int index = res.indexOf("file:///");
		if (index > -1) {
			res = res.substring(index + 8);
		}
		// A non-numeric count throws NumberFormatException out of this method.
		int repeatCount = Integer.parseInt(list[1].trim());
		// Positive counts are reduced by one, so 3 becomes 2; zero and negative counts are kept as
		// they are.
		repeatCount = repeatCount > 0 ? repeatCount - 1 : repeatCount;

		audio.setIsPlay(auPlay);
		audio.setRepeatCount(repeatCount);
		audio.setSoundRes(res);
		return audio;
	}

	@Override
	public Vibration getVibration() {
		String vibration = getCSSProperties().getVibration();
		String loop = getCSSProperties().getLoop();
		// A Vibration is always returned, even when both strings are null; interpreting them is
		// left to its constructor.
		Vibration vibrat = new Vibration(vibration, loop);
		return vibrat;
	}
	
	@Override
	public void setWidth(int wid) {
	}

	public int getCount(String type, int depth) {
		return 0;
	}
	
	@Override
	public int getZIndex() {
		String zIndex = getCSSProperties().getZIndex();
		// Missing or non-numeric z-index gives 0; the error is reported in the second case.
		int retValue = 0;
		if (zIndex != null) {
			try {
				retValue = Integer.parseInt(zIndex);
			} catch (NumberFormatException e) {
				ScriptExecutor.showError(e, element.getContext().context);
			}
		}
		return retValue;
	}

	@Override
	public String getTextDecoration() {
		return getCSSProperties().getTextDecoration();
	}
	
	@Override
	public CssLength getMinHeight() {
		// Like the other length getters below, this passes the raw string to getLengthValue, so
		// empty gives null and low-DPI scaling applies.
		String minHeight = getCSSProperties().getMinHeight();
		
		return getLengthValue(minHeight);
	}
	
	@Override
	public Transform getTransform() {
		String value = getCSSProperties().getTransform();
		// The raw string is handed to the Transform constructor, and null is returned only when
		// the property is absent.
		Transform transform = null;
		if (value != null) {
			transform = new Transform(value);
		}
		return transform;
	}
	
	@Override
	public Filter getFilter() {
		String value = getCSSProperties().getFilter();
		// Same pattern as getTransform: parsing is done by Filter, and only an absent property
		// gives null.
		Filter filter = null;
		if (value != null) {
			filter = new Filter(value);
		}
		return filter;
	}

	@Override
	public CssLength getExtraHeight() {
		String extraHeight = getCSSProperties().getExtraHeight();
		
		return getLengthValue(extraHeight);
	}

	@Override
	public CssLength getWidth() {
		String width = getCSSProperties().getWidth();
		
		return getLengthValue(width);
	}

	@Override
	public CssLength getHeight() {
		String heightValue = getCSSProperties().getHeight();
		
		return getLengthValue(heightValue);
	}

	@Override
	public CssLength getMaxWidth() {
		String maxwidth = getCSSProperties().getMaxWidth();
		return getLengthValue(maxwidth);
	}

	@Override
	public CssLength getMaxHeight() {
		String maxheight = getCSSProperties().getMaxHeight();
		return getLengthValue(maxheight);
	}
	
	@Override
	public int getMaxLines() {
		// Null or empty gives 0; a non-numeric value throws NumberFormatException out of this
		// method.
		int max_lines = 0;
		String maxLines = getCSSProperties().getMaxLines();
		if (maxLines!=null && !maxLines.equals("")) {
			max_lines = Integer.parseInt(maxLines);
		}
		return max_lines;
	}
	
	@Override
	public int getOverflowX() {
		return 0;
	}

	@Override
	public int getOverflowY() {
		return 0;
	}

	@Override
	public int getAlign() {
		String align = getCSSProperties().getAlign();
		// -1 means no align was given or the word was not recognised.
		int textalign = -1;
		if (align != null) {
			if ("left".equals(align)) {
				textalign = ALIGN_LEFT;
			} else if ("center".equals(align)) {
				textalign = ALIGN_CENTER;
			} else if ("right".equals(align)) {
				textalign = ALIGN_RIGHT;
			}
		}

		return textalign;
	}

	@Override
	public int getVAlign() {
		String valign = getCSSProperties().getVAlign();
		// -1 means no vertical align was given or the word was not recognised.
		int valigns = -1;

		if (valign != null) {
			if ("top".equals(valign)) {
				valigns = VALIGN_TOP;
			} else if ("middle".equals(valign)) {
				valigns = VALIGN_MIDDLE;
			} else if ("bottom".equals(valign)) {
				valigns = VALIGN_BOTTOM;
			}
		}

		return valigns;
	}

	@Override
	public Border getBorder() {
		String width = getCSSProperties().getBorderWidth();
		String lineStyle = getCSSProperties().getBorderStyle();
		String lineColor = getCSSProperties().getBorderColor();
		// Only the border width decides whether a border exists: without it null is returned even
		// if style or colour are set.
		if (width == null) return null;
		Border border = new Border();
		
		return border.createBorder(lineStyle, lineColor, width, isLowDPI, scale);
	}
	
	@Override
	public float[][] getBorderRadius() {
		String width = getCSSProperties().getBorderRadius();
		// Null or blank gives null. Every radius is scaled by 0.9 on low-DPI devices in
		// getRadioFloat and then multiplied by TinyContext.ratio, and both entries of a corner get
		// the same value.
		if (width == null || width.trim().length() ==0) return null;
		
		StringTokenizer stringTokenizer = new StringTokenizer(width);
		String[] widthList = new String[stringTokenizer.countTokens()];
		for (int i = 0; i < widthList.length; i++) {
			widthList[i] = stringTokenizer.nextToken();
		}
		// Corners are indexed 0 to 3 clockwise; with more than four tokens none of the branches
		// runs and all radii stay 0.
		float[][] border = new float[4][2];
		
		// 如果仅设置一个值，表示4个角都为该值,如果设置两个值，开始值依次为 左上角和右下角的值，第二个值为右上角和左下角的值
		if (widthList.length == 1) {
			// One value applies to all four corners: "10" with low DPI and a ratio of 2 gives 18
			// for every entry.
			float value = getRadioFloat(widthList[0]);
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 2; j++) {
					border[i][j] = (value * TinyContext.ratio);
				}
			}
		} else if (widthList.length == 2) {
			// Two values: the first goes to corners 0 and 2, the second to the odd corners 1 and
			// 3, picked by the low bit of the index.
			float value = getRadioFloat(widthList[0]);
			float value2 = getRadioFloat(widthList[1]);
			for (int i = 0; i < 4; i++) {
				if ((i & 1) != 0) {
					for (int j = 0; j < 2; j++) {
						border[i][j] = (value2 * TinyContext.ratio);
					}
				} else {
					for (int j = 0; j < 2; j++) {
						border[i][j] = (value * TinyContext.ratio);
					}
				}
			}
		} else if (widthList.length == 3) {
			// Three values: the first goes to corner 0, the second to corners 1 and 3, the third
			// to corner 2.
			float value = getRadioFloat(widthList[0]);
			float value2 = getRadioFloat(widthList[1]);
			float value3 = getRadioFloat(widthList[2]);
			// 按照顺时针分别是0,1两个值
			
			border[1][0] = (value2 * TinyContext.ratio);
			border[1][1] = (value2 * TinyContext.ratio);
			
			border[3][0] = (value2 * TinyContext.ratio);
			border[3][1] = (value2 * TinyContext.ratio);
			
			border[0][0] = (value * TinyContext.ratio);
			border[0][1] = (value *TinyContext.ratio);
			
			border[2][0] = (value3 * TinyContext.ratio);
			border[2][1] = (value3 * TinyContext.ratio);
			
		} else if (widthList.length == 4) {
			// Four values are assigned to corners 0 to 3 in the order given.
			float top = getRadioFloat(widthList[0]);
			float right = getRadioFloat(widthList[1]);
			float bottom = getRadioFloat(widthList[2]);
			float left = getRadioFloat(widthList[3]);
			// 按照顺时针分别是0,1,2,3
			
			border[0][0] = (top * TinyContext.ratio);
			border[0][1] = (top *TinyContext.ratio);
			
			border[1][0] = (right * TinyContext.ratio);
			border[1][1] = (right * TinyContext.ratio);
			
			border[2][0] = (bottom * TinyContext.ratio);
			border[2][1] = (bottom * TinyContext.ratio);
			
			border[3][0] = (left * TinyContext.ratio);
			border[3][1] = (left * TinyContext.ratio);
		}

		return border;
	}

	private float getRadioFloat(String value) { 
		// A non-numeric value is reported and gives 0, so a bad token becomes a zero radius or
		// offset instead of stopping the parse.
		float retVal = 0;
		try {
			retVal = Float.parseFloat(value);
			retVal = isLowDPI ? retVal * scale : retVal;
		} catch (NumberFormatException e) {
			ScriptExecutor.showError(e, element.getContext().context);
		}
		
		return retVal;
	}

	private int getInt(String value, boolean isLength) {
		int retVal = -1;
		try {
			retVal = Integer.parseInt(value);
			retVal = isLowDPI ? (int)(retVal * scale) : retVal;
		} catch (Exception e) {
			ScriptExecutor.showError(e, element.getContext().context);
		}
		return retVal;
	}

	@Override
	public CssLength getLeft() {
		String value = getCSSProperties().getLeft();
		
		return getLengthValue(value);
	}

	@Override
	public CssLength getRight() {
		String value = getCSSProperties().getRight();
		
		return getLengthValue(value);
	}

	@Override
	public CssLength getTop() {
		String value = getCSSProperties().getTop();
		
		return getLengthValue(value);
	}

	@Override
	public CssLength getBottom() {
		String value = getCSSProperties().getBottom();
		
		return getLengthValue(value);
	}

	@Override
	public float getOpacity() {
		String value = getCSSProperties().getOpacity();
		// -1 marks a missing or unparsable opacity; a parsed value is returned without range
		// checking.
		float retValue = -1;

		if (value != null) {
			try {
				retValue = Float.parseFloat(value);
			} catch (Exception e) {
				ScriptExecutor.showError(e, element.getContext().context);
			}
		}
		return retValue;
	}

	@Override
	public CssLength getLineHeight() {
		String value = getCSSProperties().getLineHeight();
		
		return getLengthValue(value);
	}

	@Override
	public CssLength getLineSpacing() {
		String value = getCSSProperties().getLineSpacing();
		
		return getLengthValue(value);
	}
	
	@Override
	public CssLength getLineSpacingAndroid() {
		String value = getCSSProperties().getLineSpacingAndroid();
		
		return getLengthValue(value);
	}

	@Override
	public BoxShadow getBoxShadow() {
		BoxShadow par = null;
		String value = getCSSProperties().getBoxShadow();
		if (value == null) return par;
		// Expects exactly "blur horizontal vertical #colour"; any other token count is logged and
		// gives null.
		String[] box = value.split("\\s+");
		if (4 != box.length) {
			TinyLog.v(TAG, "box shadow strings must be like 'box-shadow:A B C #xxx;'");
		} else {
			float blurRadius = getFloat(box[0]);// A
			float horizontalOffset = getFloat(box[1]);// B
			float verticalOffset = getFloat(box[2]);// C
			
			// Each value is first multiplied by 1.4 in getFloat and then by TinyContext.ratio, for
			// example a blur of 2 with a ratio of 1 gives 2.8; low-DPI scaling is not applied
			// here.
			blurRadius *= TinyContext.ratio;
			horizontalOffset *= TinyContext.ratio;
			verticalOffset *= TinyContext.ratio;
			try {
				HexColor color = HexColor.decode(box[3]);// #xxx
				
				int _color = Color.argb(color.getAlpha(), color.getRed(),
						color.getGreen(), color.getBlue());
				
				// The constructor takes the vertical offset first and the blur second, an order
				// that differs from the CSS string, so the arguments must stay in this order.
				par = new BoxShadow(verticalOffset, blurRadius, horizontalOffset, _color);
			} catch (Exception e) {
				ScriptExecutor.showError(e, element.getContext().context);
			}
		}
		
		return par;
	}
	
	/**
	 * Multiplies the parsed number by 1.4, so "5" gives 7; a non-numeric value is reported and
	 * gives 0.
	 */
	private float getFloat(String value) {
		float retVal = 0;
		try {
			retVal = Float.parseFloat(value) * 1.4f;
		} catch (NumberFormatException e) {
			ScriptExecutor.showError(e, element.getContext().context);
		}
		return retVal;
	}
	
	@Override
	public TextShadow getTextShadow() {
		TextShadow par = null;
		String value = getCSSProperties().getTextShadow();
		if (value == null) return par;
		// Text shadows list dx, dy and radius first, then the colour, and they are scaled for low
		// DPI rather than by TinyContext.ratio.
		String[] shadow = value.split("\\s+");
		if (4 != shadow.length) {
			TinyLog.v(TAG, "text shadow strings must be like 'box-shadow:A B C #xxx;'");
		} else {
			float radius = getRadioFloat(shadow[2]); // radius
			float dx = getRadioFloat(shadow[0]); // dx
			float dy = getRadioFloat(shadow[1]); // dy
			
			// A colour that fails to decode here is not caught, so the exception leaves this
			// method.
			HexColor color = HexColor.decode(shadow [3]);
			int _color = Color.argb(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue());
			
			par = new TextShadow(radius, dx, dy, _color);
		}
		
		return par;
	}
	
	@Override
	public Gradient getTextGradient() {
		Gradient par = null;
		String value = getCSSProperties().getTextGradient();
		if (value == null) return par;
		// Expects "horizontal vertical #colour1 #colour2" with an optional fifth angle in degrees;
		// other token counts are logged and give null.
		String[] gradient = value.split("\\s+");
		if (4 != gradient.length && 5 != gradient.length) {
			TinyLog.v(TAG, "text shadow strings must be like 'text-gradient:top bottom #xxx #xxx;'");
		} else {
			String horizontal = gradient[0];
			String vertical = gradient[1];
			
			HexColor color1 = HexColor.decode(gradient[2]);
			HexColor color2 = HexColor.decode(gradient[3]);
			
			double mAngle = 0;
			if (gradient.length == 5) {
				// The angle is converted as PI times degrees over 360, which is half the radian
				// value, so 180 gives PI/2 and 90 gives PI/4.
				mAngle = Math.PI * Float.parseFloat(gradient[4]) / (180 * 2);
			}
			int _color1 = Color.argb(color1.getAlpha(), color1.getRed(), color1.getGreen(), color1.getBlue());
			int _color2 = Color.argb(color2.getAlpha(), color2.getRed(), color2.getGreen(), color2.getBlue());
			
			par = new Gradient(horizontal, vertical, _color1, _color2, mAngle);
		}
		
		return par;
	}
	
	@Override
	public Gradient getBoxGradient() {
		Gradient par = null;
		String value = getCSSProperties().getBoxGradient();
		if (value == null) return par;
		// Same format and angle conversion as getTextGradient, applied to the box instead of the
		// text.
		String[] gradient = value.split("\\s+");
		if (4 != gradient.length && 5 != gradient.length) {
			TinyLog.v(TAG, "box shadow strings must be like 'box-gradient:top bottom #xxx #xxx;'");
		} else {
			String horizontal = gradient[0];
			String vertical = gradient[1];
			
			HexColor color1 = HexColor.decode(gradient[2]);
			HexColor color2 = HexColor.decode(gradient[3]);
			
			double mAngle = 0;
			if (gradient.length == 5) {
				mAngle = Math.PI * Float.parseFloat(gradient[4]) / (180 * 2);
			}
			
			int _color1 = Color.argb(color1.getAlpha(), color1.getRed(), color1.getGreen(), color1.getBlue());
			int _color2 = Color.argb(color2.getAlpha(), color2.getRed(), color2.getGreen(), color2.getBlue());
			
			par = new Gradient(horizontal, vertical, _color1, _color2, mAngle);
		}
		
		return par;
	}
	
	@Override
	public Animation2 getAnimation() {
		Animation2 par = null;
		String value = getCSSProperties().getAnimation();
		if (value == null) return par;
		else if (value.equals("none")) {
			// "none" yields an Animation2 with type -1 rather than null, so callers can tell an
			// explicit "none" from an absent property.
			par = new Animation2();
			par.type = -1;
		} else {
			par = new Animation2();
			// The object returned by parse replaces the one just created, so the result is
			// whatever parse returns.
			par = par.parse(value);
		}
		
		return par;
	}

	@Override
	public Insets getPivot() {
		Insets par = null;
		String value = getCSSProperties().getPivot();
		if (value == null) return par;
		par = new Insets();
		// Splits on single whitespace characters: the first part is x, the optional second is y,
		// and a "%" anywhere in a part marks it as a percentage, so "50% 20" gives left 50 as a
		// percentage and top 20 with the default type.
		String[] strings = value.split("\\s");
		String xValue = strings[0];
		if(xValue.contains("%")) {
			par.setLeftType(Insets.TYPE_PERCENT);
			xValue = xValue.replace("%", "");
		}
		try {
			par.setLeft(Float.valueOf(xValue));
		} catch (Exception e) {
			ScriptExecutor.showError(e, element.getContext().context);
		}
		// Without a second part the top value and its type are left as a new Insets has them.
		if (strings.length > 1) {
			String yValue = strings[1];
			if(yValue.contains("%")) {
				par.setTopType(Insets.TYPE_PERCENT);
				yValue = yValue.replace("%", "");
			}
			try {
				par.setTop(Float.valueOf(yValue));
			} catch (Exception e) {
				ScriptExecutor.showError(e, element.getContext().context);
			}
		}
		
		return par;
	}

	@Override
	public HexColor getTipColor() {
		// Resolved like getColor: an own value is decoded, otherwise the value is inherited from
		// the chain of previous states.
		HexColor hColor = null;

		String styleColor = getCSSProperties().getTipColor();
		if (styleColor != null) {
			try {
				hColor = HexColor.decode(styleColor);
			} catch (Exception e) {
				ScriptExecutor.showError(e, element.getContext().context);
			}
		} else {
			// 从父字段继承颜色值
			if (prevRenderState != null) {
				hColor = prevRenderState.getTipColor();
			}
		}
		return hColor;
	}

	@Override
	public boolean getLinkKeyboard() {
		// Only the exact string "true" enables this flag; any other non-empty value, such as
		// "TRUE", leaves it false.
		boolean isLinkKBStyle = false;
		String linkKBStyle = getCSSProperties().getLinkKeyboard();
		
		if (!TextUtils.isEmpty(linkKBStyle)) {
			if(linkKBStyle.equals("true"))
				isLinkKBStyle = true;
		}
		
		return	isLinkKBStyle;
	}

	@Override
	public boolean getNoEmoji() {
		// Same rule as getLinkKeyboard: only the exact lowercase "true" turns this flag on.
		boolean isNoEmoji = false;
		String noEmojiStyle = getCSSProperties().getNoEmoji();
		
		if (!TextUtils.isEmpty(noEmojiStyle)) {
			if(noEmojiStyle.equals("true"))
				isNoEmoji = true;
		}
		
		return	isNoEmoji;
	}
}
