package cn.valbetor.tiny.css.render;

/**
 * CSS filter. "blur(N)" gives type 1 with value N; anything else gives type 0.
 */
public class Filter {
	public int type;
	public int value;
	public String text;

	public Filter(String text) {
		this.text = text.trim();
		if (this.text.startsWith("blur(") && this.text.endsWith(")")) {
			try {
				value = (int) Float.parseFloat(this.text.substring(5, this.text.length() - 1).trim());
				type = 1;
			} catch (NumberFormatException e) {
				type = 0;
			}
		}
	}

	@Override
	public String toString() {
		return text;
	}
}
