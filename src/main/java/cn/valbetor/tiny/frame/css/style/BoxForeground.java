package cn.valbetor.tiny.frame.css.style;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * The nine-patch image of "background9-image: url(...) [z-index]", stretched over the box.
 */
public class BoxForeground {
	public URI uri;
	public Bitmap bitmap;
	private int zIndex = 0;

	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}
}
