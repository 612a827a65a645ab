package cn.valbetor.tiny.css.render;

import java.util.HashMap;
import java.util.Locale;

/**
 * <p>HexColor class.</p>
 * <p>(Android such as Color)</p>
 */
public class HexColor {

	/**
	 * <p>Constructor for HexColor.</p>
	 */
	public HexColor(int r,int g,int b){
		this(r,g,b,255);
	}
	
	/**
	 * <p>Constructor for HexColor.</p>
	 *
	 * @param rgb a int.
	 */
	public HexColor(int rgb){
		// The top byte is forced to 0xff, so this constructor always gives an opaque colour,
		// whatever high bits rgb carries.
		value = 0xff << 24 | rgb;
	}
	
	/**
	 * <p>Constructor for HexColor.</p>
	 */
	public HexColor(int r,int g,int b,int alpha){
		
		// Packs ARGB into one int. Each channel is masked to 8 bits, so 256 becomes 0 and -1
		// becomes 255.
		value = ((alpha & 0xFF) << 24) |
                ((r & 0xFF) << 16) |
                ((g & 0xFF) << 8)  |
                ((b & 0xFF) << 0);
		
	}
	
	/**
	 * <p>getRGB.</p>
	 *
	 * @return a int.
	 */
	public int getRGB(){
		return value;
	}

	public int getRed(){
		return (getRGB() >> 16) & 0xFF;
	}

	public int getGreen(){
		return (getRGB() >> 8) & 0xFF;
	}

	public int getBlue(){
		return (getRGB() >> 0) & 0xFF;
	}

	public int getAlpha(){
		// The mask is needed because >> carries the sign bit, and alpha 0xff makes value negative.
		return (getRGB() >> 24) & 0xff;
	}


	/**
	 * The color white. In the default sRGB space.
	 */
	public static final HexColor white         = new HexColor(255, 255, 255);
	
	public static final HexColor WHITE         =white;
	
	
	/**
	 * The color light gray. In the default sRGB space.
	 */
	public static final HexColor lightGray     = new HexColor(192, 192, 192);
	
	
	public static final HexColor LIGHT_GRAY     =lightGray;
	
	
	/**
	 * The color gray. In the default sRGB space.
	 */
	public static final HexColor gray          = new HexColor(128, 128, 128);
	
	
	public static final HexColor GRAY          =gray;
	
	
	/**
	 * The color dark gray. In the default sRGB space.
	 */
	public static final HexColor darkGray      = new HexColor(64, 64, 64);
	
	
	public static final HexColor DARK_GRAY      =darkGray;
	
	
	/**
	 * The color black. In the default sRGB space.
	 */
	public static final HexColor black         = new HexColor(0, 0, 0);
	
	
	public static final HexColor BLACK         =black;
	
	
	/**
	 * The color red. In the default sRGB space.
	 */
	public static final HexColor red           = new HexColor(255, 0, 0);
	
	
	public static final HexColor RED           =red;
	
	
	/**
	 * The color pink. In the default sRGB space.
	 */
	public static final HexColor pink          = new HexColor(255, 175, 175);
	
	
	public static final HexColor PINK          =pink;
	
	
	/**
	 * The color orange. In the default sRGB space.
	 */
	public static final HexColor orange        = new HexColor(255, 200, 0);
	
	
	public static final HexColor ORANGE        =orange;
	
	
	/**
	 * The color yellow. In the default sRGB space.
	 */
	public static final HexColor yellow        = new HexColor(255, 255, 0);
	
	
	public static final HexColor YELLOW        =yellow;
	
	
	/**
	 * The color green. In the default sRGB space.
	 */
	public static final HexColor green         = new HexColor(0, 255, 0);
	
	
	public static final HexColor GREEN         =green;
	
	
	/**
	 * The color magenta. In the default sRGB space.
	 */
	public static final HexColor magenta       = new HexColor(255, 0, 255);
	
	
	public static final HexColor MAGENTA       =magenta;
	
	
	/**
	 * The color cyan. In the default sRGB space.
	 */
	public static final HexColor cyan          = new HexColor(0, 255, 255);
	
	
	public static final HexColor CYAN          =cyan;
	
	
	/**
	 * The color blue. In the default sRGB space.
	 */
	public static final HexColor blue          = new HexColor(0, 0, 255);
	
	
	public static final HexColor BLUE          =blue;
	
	/**
	 * The color transprent.
	 */
	public static final HexColor TRANSPARENT          = new HexColor(0,0,0,0);
	
	
	/**
	 * Packed ARGB, never changed after construction, which is what lets decode return the shared
	 * named instances.
	 */
	private int value;
	
	/**
	 * <p>decode.</p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @return a {@link HexColor} object.
	 */
	public static HexColor decode(String name){
		
		
		String hex = null;
		// The prefix is stripped only to count digits; the parse below runs Long.decode on the
		// full name. Names are looked up only when there is no prefix, lower-cased with Locale.US
		// so the result does not depend on the default locale. A null name throws
		// NullPointerException.
		if (name.startsWith("#")) {
			hex = name.substring(1);
		} else if (name.toLowerCase().startsWith("0x")) {
			hex = name.substring(2);
		} else if (name.startsWith("0")) {
			hex = name.substring(1);
		} else {
			HexColor cm = sColorNameMap.get(name.toLowerCase(Locale.US));
			if (cm != null) {
				return cm;
			}
			hex = name;
		}
		
		HexColor hc = null;
		
		// Long is used because eight digits such as #ff000000 exceed Integer's positive range. A
		// string Long.decode rejects, such as an unknown colour name, throws NumberFormatException
		// to the caller.
		final Long rgb = Long.decode(name);
		Integer val = 0;

		if (hex.length() == 6) {
			val = (int) (rgb.longValue());
			hc = new HexColor((val >> 16) & 0xff,(val >> 8) & 0xff,(val >> 0) & 0xff);
		}

		else if (hex.length() == 3) {
			val = (int) (rgb.longValue());
			// The short form doubles each digit: "#f80" gives r 0xf to 0xff, g 0x8 to 0x88, b 0x0
			// to 0x00.
			int r = (val >> 8) & 0xf;
			int g = (val >> 4) & 0xf;
			int b = (val >> 0) & 0xf;
			hc =  new HexColor(r + (r << 4), g + (g << 4), b + (b << 4));
		}

		else if (hex.length() == 4) {
			val = (int) (rgb.longValue());
			// Four digits are read as ARGB with alpha first, e.g. "#8f00" gives alpha 0x88 and red
			// 0xff.
			int a = (val >> 12) & 0xf;
			int r = (val >> 8) & 0xf;
			int g = (val >> 4) & 0xf;
			int b = (val >> 0) & 0xf;
			hc =  new HexColor(r + (r << 4), g + (g << 4), b + (b << 4), a + (a << 4));
		}

		else if (hex.length() == 8) {
			// Eight digits are AARRGGBB, with alpha taken from the top byte.
			hc =  new HexColor((int) (rgb >> 16) & 0xff, (int) (rgb >> 8) & 0xff,
					(int) (rgb >> 0) & 0xff, (int) (rgb >> 24) & 0xff);
		}
		
		else{
			
			//return transparent rather than null
			hc = TRANSPARENT;
			
		}

		return hc;
	}

	
	/**
	 * <p>getColor.</p>
	 *
	 * @param nm a {@link java.lang.String} object.
	 * @return a {@link HexColor} object.
	 */
	public static HexColor getColor(String nm) {
	   
		return getColor(nm, null);
		
	}
	
	
	/**
	 * <p>getColor.</p>
	 *
	 * @param nm a {@link java.lang.String} object.
	 * @param v a {@link HexColor} object.
	 * @return a {@link HexColor} object.
	 */
	public static HexColor getColor(String nm, HexColor v) {
        
		
		// Integer.getInteger reads the system property named nm, not nm itself. A missing or
		// non-integer property returns v, which is null from the one-argument form. A found colour
		// always has alpha 255.
		Integer integer = Integer.getInteger(nm);
		
		if(integer!=null){
			
			int intValue = integer.intValue();
			
			return new HexColor((intValue >> 16) & 0xff,(intValue >> 8) & 0xff,(intValue >> 0) & 0xff);
		}
		
		return v;
		
	}
	
	
	/**
	 * This map and the static block must stay below the colour constants. Static initialisers run
	 * in text order, so moved above, the map would store nulls.
	 */
	private  static final HashMap<String,HexColor>sColorNameMap = new HashMap<String, HexColor>();
    
    static{
  
    
		sColorNameMap.put("black",BLACK);
    
    	sColorNameMap.put("darkgray",DARK_GRAY);

		sColorNameMap.put("gray",GRAY);
    
    	sColorNameMap.put("lightgray",LIGHT_GRAY);
    
		sColorNameMap.put("white",WHITE);
    
		sColorNameMap.put("red",RED);
    
		sColorNameMap.put("green",GREEN);
    
		sColorNameMap.put("blue",BLUE);
    
		sColorNameMap.put("yellow",YELLOW);
    
		sColorNameMap.put("cyan",CYAN);
    
		sColorNameMap.put("magenta",MAGENTA);
    
		sColorNameMap.put("orange",ORANGE);
    
		sColorNameMap.put("pink",PINK);
    
		sColorNameMap.put("transparent",TRANSPARENT);

		
	}
	
	
	
}
