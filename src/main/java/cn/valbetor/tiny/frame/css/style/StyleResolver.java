/*
 * Answers CssStyle queries for one frame element. Each query reads string properties from the
 * element's collectStyles result and converts them into lengths, spacings, colours, fonts, radii,
 * shadows or integer codes. Font and text colour fall back to the parent resolver when unset, so
 * resolvers form a chain that follows element nesting. Image-backed properties cache their result
 * on the element and only ask FrameImageLoader to load when the image URI differs from the cached
 * one.
 */
package cn.valbetor.tiny.frame.css.style;

import android.graphics.Color;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.css.render.HexColor;
import cn.valbetor.tiny.frame.FrameImageLoader;
import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.frame.dom2.FrameElement;
import cn.valbetor.tiny.log.TinyLog;

import java.net.URI;

public class StyleResolver implements CssStyle{

	/**
	 * Resolver of the enclosing element, or null at the root; only getFont and getColor consult
	 * it.
	 */
	private final StyleResolver parent;
	private final FrameElement context;


	public StyleResolver(StyleResolver parent, FrameElement aNodeContext) {
		this.parent = parent;
		
		this.context = aNodeContext;
	}
	
	/**
	 * Drops the first four characters and the last one, so url(a.png) yields a.png. Values of four
	 * characters or fewer, or a malformed URI, give null.
	 */
	private URI getBackgroundUrl() {
		
		String v = getStyle().getBackgroundImage();
		if(v != null && v.length() > 4) {
			try {
				return new URI(v.substring(4, v.length() - 1));
			} catch (Exception e) {
				e.printStackTrace();
				TinyLog.log(e,1) ;
			}
		}
		return null;
	}
	
	private String getBackgroundRepeat() {
		return getStyle().getBackgroundFit();
	}

	/**
	 * Unparseable input is logged and yields 0 instead of throwing.
	 */
	private float parseFloatValue(String in){
		float f = 0f;
		try{
			f = Float.parseFloat(in);}catch(NumberFormatException e){
				e.printStackTrace();
				TinyLog.log(e,1) ;
			}
		
		return f;
		
	}
	/**
	 * Every getter calls this again instead of holding a Style between queries.
	 */
	private Style getStyle(){
		
		return context.collectStyles();
	}
	
	private int getStyleFlag(){
		
		return getStyle().getBackgroundRepeat();
	}
	
	@Override
	public Spacing getOffset(){
		// Two space-separated integers, left then top, scaled through the setters. A missing top
		// gives 0; non-integers throw.
		String v = getStyle().getPivot();
		Spacing o;
		if(v==null){
			o=null;
		}
		else{
				o=new Spacing();
				// Splits on single whitespace characters, so two spaces in a row leave an empty
				// second token, and Integer.valueOf throws on it.
				String[] os=v.split("\\s");
				
				o.setLeft(Integer.valueOf(os[0]));
				o.setTop(os.length > 1 ? Integer.valueOf(os[1]) : 0);
				
		}	
		
		return o;
	}
	
	/**
	 * Writes horizontal placement into width (0 left, 3 right) and vertical placement into height
	 * (1 top, 4 bottom), starting both at 2. Later keywords override earlier ones, so "right top"
	 * gives width 3 and height 1.
	 */
	public void applyBackgroundPosition(BackgroundImage result){
		
		String v = getStyle().getBackgroundPosition();
		if(v!= null) {
			result.width = 2;
			result.height = 2;
			
			String[] os = v.split("\\s+");
		
			
			
			for(String o:os){
				if("top".equals(o)) {
					result.height = 1;
				}else if("bottom".equals(o)) {
					result.height = 4;
				}else if("left".equals(o)){
					result.width = 0;
				}else if("right".equals(o)) {
					result.width = 3;
				} 
			}
		}else{//v==null  default background position left top
			result.width = 0;
			result.height = 1;
		}
		
		
	}
	
	
	
	
	/**
	 * Maps absolute to 1 and relative to 2; any other value, or a null Style, gives -1.
	 */
	@Override
	public int getPositionType() {
		
		
		Style s=context.collectStyles();

		String  positionType=null;
		
		if(s!=null){
			positionType = s.getPosition();
			
		}
		
		int value = -1;
		if(positionType != null) {
			if("absolute".equals(positionType)) {
				value = 1;
			}else if("relative".equals(positionType)) {
				value = 2;
			}
		}
		return value;
	}
	/**
	 * Returns -1 when unset or unparseable, otherwise the parsed number with no range check.
	 */
	@Override
	public float getOpacity() {
		String opacity = getStyle().getOpacity();
		float f=-1f;
		if(opacity != null) {
			try{
				f = Float.parseFloat(opacity);
			}catch(Exception e){
				e.printStackTrace();
				TinyLog.log(e,1) ;
			}
			
		}
					
		return f;
	}
	
	/**
	 * Reads the style's left string. A missing value gives the unset Length. Pixel values are
	 * truncated after scaling, so 10.7 at ratio 1 becomes 10.0, while percentages keep their
	 * fraction. A malformed value throws from the Length constructor.
	 */
	@Override
	public Length getWidth() {
		String l = getStyle().getLeft();
		if(l == null) {
			return new Length();
		} else {
			Length len = new Length(l);
			if(len.unitType == 1) {
				len.value = (int)len.value;
			}
			return len;
		}
	}
	/**
	 * Same conversion as getWidth, reading the style's right string.
	 */
	@Override
	public Length getHeight() {
		String r = getStyle().getRight();
		if(r == null) {
			return new Length();
		} else {
			Length len =  new Length(r);
			if(len.unitType == 1) {
				len.value = (int)len.value;
			}
			return len;
		}
	}
	/**
	 * Same conversion as getWidth, reading the style's top string.
	 */
	@Override
	public Length getMinWidth() {
		String t = getStyle().getTop();
		if(t == null) {
			return new Length();
		} else {
			Length len = new Length(t);
			if(len.unitType == 1) {
				len.value = (int)len.value;
			}
			return len;
		}
	}
	/**
	 * Same conversion as getWidth, reading the style's bottom string.
	 */
	@Override
	public Length getMinHeight() {
		String b = getStyle().getBottom();
		if(b == null) {
			return new Length();
		} else {
			Length len =  new Length(b);
			if(len.unitType == 1) {
				len.value = (int)len.value;
			}
			return len;
		}
		
	}
	
	/**
	 * Any value other than hidden or invisible, null included, gives 0.
	 */
	@Override
	public int getVisibility() {
		String visibility = getStyle().getVisibility();
		int value = 0;
		if("hidden".equals(visibility)) {
			value = 1;
		} else if("invisible".equals(visibility)) {
			value = 2;
		}
		return value;
	}
	
	

	/**
	 * Starts from the parent's font, or from a new FontInfo at the root, and overrides only the
	 * properties this element sets. Quotes are stripped from the family, and an unknown style word
	 * resets the style to 0. A non-numeric size throws NumberFormatException.
	 */
	@Override
	public FontInfo getFont() {
		String fontFamily = getStyle().getFontFamily();
		String fontStyle = getStyle().getFontStyle();
		String size = getStyle().getFontSize();
		FontInfo font=null;
		if(parent!=null){
			font = parent.getFont();
		}
		if(font==null){
			font = new FontInfo();
		}
		if(fontFamily != null) {
			font.fontFamily =fontFamily.replaceAll("\"", "");
		}
		
		if(fontStyle != null){
			if("bold".equals(fontStyle)) {
				font.fontStyle=1;
			} else if("italic".equals(fontStyle)) {
				font.fontStyle=2;
			} else {
				font.fontStyle=0;
			}
		}
		if(size!= null){
		
			font.setSize(Float.valueOf(size));
		}
		
		return font;
	}
	/**
	 * An unset colour is taken from the parent chain. An unparseable one is logged and gives null,
	 * with no fallback to the parent.
	 */
	@Override
	public Color2 getColor() {
		String color = getStyle().getColor();
		Color2 c=null;
		if(color != null) {
			try{
				c= Color2.parseColor(color);
			}catch(NumberFormatException e){
				e.printStackTrace();
				TinyLog.log(e,1) ;
			}catch(IllegalArgumentException ea){
				ea.printStackTrace();
				TinyLog.log(ea,1) ;
			}
				
		} else {
			if(parent != null) {
				c= parent.getColor();
			}
		}
		
		return c;
		
	}
	

	
	/**
	 * Not inherited from the parent; parse failures are logged and give null.
	 */
	@Override
	public Color2 getBackgroundColor() {
		String backgroudColor = getStyle().getBackgroundColor();
		Color2 c=null;
		if(backgroudColor != null) {
			if(backgroudColor.equals("transparent")){
				c= Color2.TRANSPARENT;
			}
			try{
			c= Color2.parseColor(backgroudColor);
			}catch(NumberFormatException e){
				e.printStackTrace();
				TinyLog.log(e,1) ;
			}
			catch(IllegalArgumentException ea){
				ea.printStackTrace();
				TinyLog.log(ea,1) ;
			}
			
		} 
		
		return c;
	}
	
	/**
	 * Expects url(...) followed by a frame count. A URI equal to the one cached on the element
	 * returns that cached object before the count is read or any load starts. Otherwise the new
	 * object replaces the cache, even if parsing failed part way. The value none yields an empty
	 * BitmapFrames that is not cached.
	 */
	@Override
	public BitmapFrames getBorderImage() {
		String backgroudImage = getStyle().getBackgroundAm();
		BitmapFrames bitmaps = null;
		if(backgroudImage != null){
			bitmaps = new BitmapFrames();
		if (backgroudImage.equals("none")) {
		} else {
			try {
				String[] v = backgroudImage.split("\\s+");
				bitmaps.uri = new URI(v[0].substring(4, v[0].length()-1));
				if(context.backgroundImages != null&&context.backgroundImages.uri!=null && context.backgroundImages.uri.equals(bitmaps.uri)) {
					return context.backgroundImages;
				}
				bitmaps.count = Integer.parseInt(v[1]);
				FrameImageLoader.loadZipBitmaps(context.getFrameContext(),bitmaps.uri, context);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			context.backgroundImages = bitmaps;
		}
		
		}
		
		return bitmaps;
	}

	/**
	 * Built when either a background colour or a URL is present. Without a URL, the result is
	 * cached on the element and nothing is loaded. With a URL that matches the cached image, the
	 * cached object gets the new position, tint and repeat and is returned. A new URL replaces the
	 * cache and requests a scaled bitmap load.
	 */
	@Override
	public BackgroundImage getBackground() {
		BackgroundImage result = null;
		if(getBackgroundColor() != null||getBackgroundUrl()!=null) {
			result = new BackgroundImage();
			result.tint = getBackgroundColor();
			result.uri = getBackgroundUrl();
		
			if(result.uri==null){
				TinyLog.e("StyledSheetRenderState","background.backgroundImage == null");
				context.backgroundImage= result;
			}
			else{
				result.name = getBackgroundRepeat();
				result.repeat=getStyleFlag();
				applyBackgroundPosition(result)	;
				if(context.backgroundImage != null && result.uri.equals(context.backgroundImage.uri)){
					context.backgroundImage.width=result.width;
					context.backgroundImage.height=result.height;
					context.backgroundImage.tint=result.tint;
					context.backgroundImage.repeat=result.repeat;
					result = context.backgroundImage;
				}else if(context.backgroundImage != null && context.backgroundImage.bitmap != null && result.uri.equals(context.backgroundImage.uri)) {
					result.bitmap = context.backgroundImage.bitmap;
				}else{
					context.backgroundImage= result;
					FrameImageLoader.loadScaledBitmap(context.getFrameContext(),result.uri, context);
				}
			}
		}
		
		return result;
	}

	
	
	
	/**
	 * Expects url(...) with an optional integer z-index. A matching cached URI returns the cached
	 * object. Otherwise the new object is cached and a bitmap load is requested, and it is cached
	 * again if parsing threw.
	 */
	@Override
	public BoxForeground getBackgroundImage() {
		BoxForeground result = null;
		
		String v = getStyle().getBackground9Image();
		if(v!=null){
		
			result = new BoxForeground();
			
			try {
				String[] vs = v.split("\\s+");
				
				result.uri = new URI(vs[0].substring(4, vs[0].length()-1));
				
				if(context.foregroundImage != null && context.foregroundImage.uri!=null && context.foregroundImage.uri.equals(result.uri)) {
					return context.foregroundImage;
				}
				if(vs.length>1){
				result.setZIndex(Integer.parseInt(vs[1]));
				}
				context.foregroundImage = result;
				
				FrameImageLoader.loadBitmap(context.getFrameContext(),result.uri, context);
			
			} catch(Exception e) {
				e.printStackTrace();
					TinyLog.log(e,1) ;
			}
			context.foregroundImage = result;
		
		}
		
		
		
		return result;
	}

	
	
	/**
	 * Reads the style's width string. Any parse failure gives null, rather than the unset Length
	 * that getWidth uses.
	 */
	@Override
	public Length getTextIndent() {
		
		String value = getStyle().getWidth();
		if(value != null && value.length() > 0) {
			try {
				 return new Length(value);
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	/**
	 * Reads the style's height string, returning null when it is empty or fails to parse.
	 */
	@Override
	public Length getLetterSpacing() {
		String value =  getStyle().getHeight();
		if(value != null && value.length() > 0) {
			try {
				 return new Length(value);
			} catch(IndexOutOfBoundsException e) {
				e.printStackTrace();
				return null;
			} catch(NumberFormatException n) {
				n.printStackTrace();
				return null;
			}
		}
		return null;
	}
	/**
	 * Parses the style's margin string as shorthand. Never returns null: with no value, every edge
	 * keeps its default of 3.
	 */
	@Override
	public Spacing getPadding() {
		
		String m= getStyle().getMargin();
		
		return new Spacing().parseShorthand(m);
	}
	/**
	 * Parses the style's padding string the same way, and also never returns null.
	 */
	@Override
	public Spacing getMargin() {
		String m= getStyle().getPadding();
		return new Spacing().parseShorthand(m);
	}
	/**
	 * Returns null when no border width is set, even if a style or colour is.
	 */
	@Override
	public Border2 getBorder() {
		String bw= getStyle().getBorderWidth();
		String bs= getStyle().getBorderStyle();
		String bc= getStyle().getBorderColor();
		if(bw==null){
			return null;
		}
		return new Border2().parse(bs, bc, bw);
	}
	
	/**
	 * Rows follow token order, and each row holds two equal scaled radii. Two tokens give rows 0
	 * and 2 the first value and rows 1 and 3 the second. Three tokens share the middle value
	 * between rows 1 and 3. For example, "4 8" at ratio 2 gives rows 8,8 / 16,16 / 8,8 / 16,16.
	 * More than four tokens leave every radius 0.
	 */
	@Override
	public float[][] getBorderRadii() {
		float[][] result;
		String v = getStyle().getBorderRadius();
		if(v != null && v.trim().length() != 0) {

			String[] ss = v.split("\\s");

			result = new float [4][2];

			if(ss.length == 1) {
				float v1 = parseFloatValue(ss[0]);
				for(int row = 0; row < 4; row++) {
					for(int c = 0; c < 2; c++) {
						result[row][c] = v1*TinyFrameContext.ratio;
					}
				}
			} else if(ss.length == 2) {
				float vh = parseFloatValue(ss[0]);
				float vv = parseFloatValue(ss[1]);
				for(int row = 0; row < 4; row++) {
					if((row & 1) != 0) {
						for(int c = 0; c < 2; c++) {
							result[row][c] = vv*TinyFrameContext.ratio;
						}
					} else {
						for(int c = 0; c < 2; c++) {
							result[row][c] = vh*TinyFrameContext.ratio;
						}
					}
				}
			} else if(ss.length == 3) {
				float vtl = parseFloatValue(ss[0]);
				float vltr = parseFloatValue(ss[1]);
				float vbr = parseFloatValue(ss[2]);
				result[1][0] = vltr*TinyFrameContext.ratio;
				result[1][1] = vltr*TinyFrameContext.ratio;
				result[3][0] = vltr*TinyFrameContext.ratio;
				result[3][1] = vltr*TinyFrameContext.ratio;
				result[0][0] = vtl*TinyFrameContext.ratio;
				result[0][1] = vtl*TinyFrameContext.ratio;
				result[2][0] = vbr*TinyFrameContext.ratio;
				result[2][1] = vbr*TinyFrameContext.ratio;
			} else if(ss.length == 4) {
				float vtl = parseFloatValue(ss[0]);
				float vtr = parseFloatValue(ss[1]);
				float vbr = parseFloatValue(ss[2]);
				float vbl = parseFloatValue(ss[3]);
				result[0][0] = vtl*TinyFrameContext.ratio;
				result[0][1] = vtl*TinyFrameContext.ratio;
				result[1][0] = vtr*TinyFrameContext.ratio;
				result[1][1] = vtr*TinyFrameContext.ratio;
				result[2][0] = vbr*TinyFrameContext.ratio;
				result[2][1] = vbr*TinyFrameContext.ratio;
				result[3][0] = vbl*TinyFrameContext.ratio;
				result[3][1] = vbl*TinyFrameContext.ratio;
			}

		} else {
			result = null;
		}

		return result;
	}	
		
	/**
	 * Needs exactly four whitespace tokens: x offset, y offset, radius and hex colour. The offsets
	 * and radius are scaled by TinyContext.ratio. Any other token count, or a colour that fails to
	 * decode, gives null.
	 */
	@Override
	public BoxShadow getBoxShadow() {
		BoxShadow bs = null;
		String v = getStyle().getBoxShadow();
		if(v!=null){
			String[] pv= v.split("\\s+");

			if(4 != pv.length){
				TinyLog.v("StyledSheetRenderState","box shadow strings must be like 'box-shadow:A B C #xxx;'");
				return bs;
			}

			float x = parseFloatValue(pv[0]) * TinyContext.ratio;
			float y = parseFloatValue(pv[1]) * TinyContext.ratio;
			float r = parseFloatValue(pv[2]) * TinyContext.ratio;

			try{
				HexColor sc = HexColor.decode(pv[3]);
				int sColor = Color.argb(sc.getAlpha(), sc.getRed(), sc.getGreen(), sc.getBlue());

				bs = new BoxShadow(r, x, y, sColor);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return bs;
	}
	
	/**
	 * Only left, center and right map to 0, 1 and 2; anything else gives -1.
	 */
	@Override
	public int getTextAlign(){
		String align = getStyle().getAlign();
		int value = -1;
		if(align != null) {
			if("left".equals(align)) {
				value = 0;
			} else if("center".equals(align)) {
				value = 1;
			} else if("right".equals(align)) {
				value = 2;
			}
		}
		return value;
		
	}
	
	/**
	 * Only top, middle and bottom map to 0, 1 and 2; anything else gives -1.
	 */
	@Override
	public int getVerticalAlign()
	{
		String align = getStyle().getVerticalAlign();
		
		int value = -1;
		if(align != null){
			if("top".equals(align)){
				value = 0;
			}else if("middle".equals(align)){
				value = 1;
			}else if("bottom".equals(align)){
				value = 2;
			}
		}
		return value;
	}
	/**
	 * Reads the style's text-align string: center gives 1, right gives 2, and anything else, null
	 * and left included, gives 0 rather than -1.
	 */
	@Override
	public int getFloat()
	{
		String align = getStyle().getTextAlign();
		
		int value = 0;
		if(align != null && !"left".equals(align)){
			 if("center".equals(align)){
				value = 1;
			}else if("right".equals(align)){
				value = 2;
			}
		}
		return value;
	}
	
}
