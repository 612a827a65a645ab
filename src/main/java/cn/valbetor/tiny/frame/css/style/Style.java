/*
 * Stores CSS declarations as a name-to-string map and reads them back through getProperty, which
 * prefers a platform- or skin-prefixed version of each name. The typed getters are lookups by
 * fixed property names. merge and updateFrom copy values in from another Style or from a
 * Declaration2.
 */
package cn.valbetor.tiny.frame.css.style;

import android.text.TextUtils;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.frame.css.Declaration2;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 样式对象
 * 
 */
@SuppressWarnings("serial")
public class Style implements Serializable {

	/**
	 * Keys are property names as written, including any prefixed variants such as
	 * "-android-width".
	 */
	public HashMap<String, String> properties = new HashMap<String, String>();

	public Style() {

	}

	public String getAlign() {
		return getProperty("align");
	}

	public String getVerticalAlign() {
		return getProperty("vertical-align");
	}

	public String getOpacity() {
		return getProperty("opacity");
	}

	public String getPivot() {
		return getProperty("pivot");
	}

	public String getBackgroundAm() {
		return getProperty("background-am");
	}

	public String getBackgroundColor() {
		return getProperty("background-color");
	}
	
	/**
	 * With no skin set, "-android-width" wins over "width". With skin "x", "-x-width" wins over
	 * "width" and "-android-" keys are ignored. Returns null when neither key is present.
	 */
	public String getProperty(String property){
		if (TextUtils.isEmpty(Tiny.skin)) {
			return properties.containsKey("-android-" + property) ? properties
					.get("-android-" + property) : properties.get(property);
		} else {
			return properties.containsKey("-" + Tiny.skin + "-" + property) ? properties
					.get("-" + Tiny.skin + "-" + property) : properties
					.get(property);
		}
	}

	/**
	 * Entries from s overwrite entries with the same name here.
	 */
	public void merge(Style s) {
		properties.putAll(s.properties);
	}

	public void setProperty(String _name, String _value) {
		HashMap<String, String> props = properties;
		// Only this method takes the lock; the other readers and writers use the map without it.
		synchronized (this) {
			if (props == null) {
				props = new HashMap<String, String>(1);
				properties = props;
			}
			props.put(_name, _value);
		}
	}

	/**
	 * Stores the value under the unprefixed property name. Returns false for null or when an equal
	 * value is already stored, so true means the map changed.
	 */
	public boolean updateFrom(Declaration2 d) {
		if (d == null) {
			return false;
		} else {
			String p = d.getProperty();
			if (properties.containsKey(p)
					&& properties.get(p).equals(d.getJoinedValue(p))) {
				return false;
			}
			properties.put(p, d.getJoinedValue(p));
			return true;
		}
	}

	public String getBackgroundImage() {
		return getProperty("background-image");
	}

	public String getBackground9Image() {
		return getProperty("background9-image");
	}

	public String getBackgroundPosition() {
		return getProperty("background-position");
	}

	/**
	 * Maps "repeat" to 0, "repeat-x" to 2 and "repeat-y" to 3; an absent or other value gives 1,
	 * the same default as BackgroundImage.repeat.
	 */
	public int getBackgroundRepeat() {
		String repeat = getProperty("background-repeat");
		return "repeat".equals(repeat) ? 0
				: ("repeat-x".equals(repeat) ? 2
						: ("repeat-y"
								.equals(repeat)
								? 3
								: 1));
	}

	public String getBackgroundFit() {
		return getProperty("background-fit");
	}

	public String getBorderRadius() {
		return getProperty("border-radius");
	}

	public String getBorderColor() {
		return getProperty("border-color");
	}

	public String getBorderStyle() {
		return getProperty("border-style");
	}

	public String getBorderWidth() {
		return getProperty("border-width");
	}

	public String getBottom() {
		return getProperty("bottom");
	}

	public String getColor() {
		return getProperty("color");
	}

	public String getFontFamily() {
		return getProperty("font-family");
	}

	public String getFontSize() {
		return getProperty("font-size");
	}

	public String getFontStyle() {
		return getProperty("font-style");
	}

	public String getHeight() {
		return getProperty("height");
	}

	public String getLeft() {
		return getProperty("left");
	}

	public String getMargin() {
		return getProperty("margin");
	}

	public String getPadding() {
		return getProperty("padding");
	}

	public String getPosition() {
		return getProperty("position");
	}

	public String getRight() {
		return getProperty("right");
	}

	public String getTextAlign() {
		return getProperty("text-align");
	}

	public String getBoxShadow() {
		return getProperty("box-shadow");
	}

	public String getTop() {
		return getProperty("top");
	}

	public String getVisibility() {
		return getProperty("visibility");
	}

	public String getWidth() {
		return getProperty("width");
	}

}
