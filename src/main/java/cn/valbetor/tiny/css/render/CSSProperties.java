/*
 * Keeps property text by name in one map, guarded by this object's monitor. Values come in through
 * setPropertyValue, from parsed declarations, or as a whole layer merged in with addProperties.
 * Each named getter reads one fixed key through getPropertyValue, so it takes the same lock. Only
 * getBackgroundRepeat turns the text into a number, using the repeat codes of Background. The map
 * holds only Strings, so the layer can be serialized.
 */
package cn.valbetor.tiny.css.render;

import cn.valbetor.tiny.css.Declaration;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One layer of CSS property values, by property name. Each named getter returns the raw value
 * text, or null when the property is unset.
 */
public class CSSProperties implements Serializable {

	/**
	 * Keys are the names exactly as written, with no case folding, so "color" and "Color" would be
	 * separate entries.
	 */
	private final HashMap<String, String> properties = new HashMap<String, String>();

	public synchronized void setPropertyValue(String name, String value) {
		// Overwrites any earlier value. A null value stores null, and getters then return null
		// just as for an unset property.
		properties.put(name, value);
	}

	public synchronized String getPropertyValue(String name) {
		return properties.get(name);
	}

	/**
	 * stores the declaration's joined value; returns true when the stored value changed
	 */
	public synchronized boolean addStyleDeclaration(Declaration d) {
		// Needs a non-null value from the declaration, since value.equals is called on it below.
		String name = d.getPropertyName();
		String value = d.getProperty(name);
		// Example: with "red" stored, a declaration of "red" returns false and writes nothing, and
		// one of "blue" stores it and returns true.
		if (value.equals(properties.get(name))) {
			return false;
		}
		properties.put(name, value);
		return true;
	}

	/**
	 * copies every value of p into this layer; p's values win
	 */
	public void addProperties(CSSProperties p) {
		// Merging a layer into itself would change nothing, so it returns early.
		if (p == null || p == this) {
			return;
		}
		HashMap<String, String> copy;
		// Copies p under p's lock and then writes under this lock. The two locks are never held
		// together, so two layers merging into each other at the same time cannot deadlock.
		synchronized (p) {
			copy = new HashMap<String, String>(p.properties);
		}
		synchronized (this) {
			// Keys present in both take p's value; keys only in this layer stay.
			properties.putAll(copy);
		}
	}

	/**
	 * "repeat" gives 0, "repeat-x" 2, "repeat-y" 3, anything else (or none) 1
	 */
	public int getBackgroundRepeat() {
		// Matching is exact and case-sensitive, so "Repeat" or " repeat" gives 1.
		String repeat = getPropertyValue("background-repeat");
		if ("repeat".equals(repeat)) {
			return 0;
		} else if ("repeat-x".equals(repeat)) {
			return 2;
		} else if ("repeat-y".equals(repeat)) {
			return 3;
		}
		return 1;
	}

	public String getAlign() {
		return getPropertyValue("align");
	}

	public String getAnimation() {
		return getPropertyValue("animation");
	}

	public String getAudio() {
		return getPropertyValue("audio");
	}

	public String getAudioPlay() {
		return getPropertyValue("audio-play");
	}

	/**
	 * The key has a digit in it, "background9-image", with no dash before the 9.
	 */
	public String getBackground9Image() {
		return getPropertyValue("background9-image");
	}

	public String getBackgroundAm() {
		return getPropertyValue("background-am");
	}

	public String getBackgroundColor() {
		return getPropertyValue("background-color");
	}

	public String getBackgroundFit() {
		return getPropertyValue("background-fit");
	}

	public String getBackgroundImage() {
		return getPropertyValue("background-image");
	}

	public String getBackgroundPosition() {
		return getPropertyValue("background-position");
	}

	public String getBorderColor() {
		return getPropertyValue("border-color");
	}

	public String getBorderRadius() {
		return getPropertyValue("border-radius");
	}

	public String getBorderStyle() {
		return getPropertyValue("border-style");
	}

	public String getBorderWidth() {
		return getPropertyValue("border-width");
	}

	public String getBottom() {
		return getPropertyValue("bottom");
	}

	public String getBoxGradient() {
		return getPropertyValue("box-gradient");
	}

	public String getBoxShadow() {
		return getPropertyValue("box-shadow");
	}

	public String getColor() {
		return getPropertyValue("color");
	}

	public String getCursorColor() {
		return getPropertyValue("cursor-color");
	}

	public String getDisplay() {
		return getPropertyValue("display");
	}

	public String getExtraHeight() {
		return getPropertyValue("extra-height");
	}

	public String getFilter() {
		return getPropertyValue("filter");
	}

	public String getFloat() {
		return getPropertyValue("float");
	}

	public String getFontFamily() {
		return getPropertyValue("font-family");
	}

	public String getFontFit() {
		return getPropertyValue("font-fit");
	}

	public String getFontSize() {
		return getPropertyValue("font-size");
	}

	public String getFontStyle() {
		return getPropertyValue("font-style");
	}

	public String getHeight() {
		return getPropertyValue("height");
	}

	public String getKeyboardFontFamily() {
		return getPropertyValue("keyboard-font-family");
	}

	public String getLeft() {
		return getPropertyValue("left");
	}

	public String getLineHeight() {
		return getPropertyValue("line-height");
	}

	public String getLineSpacing() {
		return getPropertyValue("line-spacing");
	}

	/**
	 * The key keeps its leading dash: "-android-line-spacing".
	 */
	public String getLineSpacingAndroid() {
		return getPropertyValue("-android-line-spacing");
	}

	public String getLinkKeyboard() {
		return getPropertyValue("link-keyboard");
	}

	public String getLoop() {
		return getPropertyValue("loop");
	}

	public String getMargin() {
		return getPropertyValue("margin");
	}

	public String getMaxHeight() {
		return getPropertyValue("max-height");
	}

	public String getMaxLines() {
		return getPropertyValue("max-lines");
	}

	public String getMaxWidth() {
		return getPropertyValue("max-width");
	}

	public String getMinHeight() {
		return getPropertyValue("min-height");
	}

	/**
	 * Returns the stored text as it is; nothing turns it into a boolean here.
	 */
	public String getNoEmoji() {
		return getPropertyValue("no-emoji");
	}

	public String getOpacity() {
		return getPropertyValue("opacity");
	}

	public String getPadding() {
		return getPropertyValue("padding");
	}

	public String getPivot() {
		return getPropertyValue("pivot");
	}

	public String getPosition() {
		return getPropertyValue("position");
	}

	public String getRight() {
		return getPropertyValue("right");
	}

	public String getTextAlign() {
		return getPropertyValue("text-align");
	}

	public String getTextDecoration() {
		return getPropertyValue("text-decoration");
	}

	public String getTextGradient() {
		return getPropertyValue("text-gradient");
	}

	public String getTextShadow() {
		return getPropertyValue("text-shadow");
	}

	public String getTipColor() {
		return getPropertyValue("tip-color");
	}

	public String getTop() {
		return getPropertyValue("top");
	}

	public String getTransform() {
		return getPropertyValue("transform");
	}

	/**
	 * The getter name differs from its key, "vertical-align".
	 */
	public String getVAlign() {
		return getPropertyValue("vertical-align");
	}

	public String getVibration() {
		return getPropertyValue("vibration");
	}

	public String getVisibility() {
		return getPropertyValue("visibility");
	}

	public String getWidth() {
		return getPropertyValue("width");
	}

	/**
	 * Returned as text; callers must parse the number themselves.
	 */
	public String getZIndex() {
		return getPropertyValue("z-index");
	}

	@Override
	public synchronized String toString() {
		// Synchronized, so the map is not changed while it is being printed.
		return properties.toString();
	}
}
