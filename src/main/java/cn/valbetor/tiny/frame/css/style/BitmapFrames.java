package cn.valbetor.tiny.frame.css.style;

import android.graphics.Bitmap;

import java.net.URI;
import java.util.List;

/**
 * The frames of an animated background loaded from a zip ("url(x.zip) count"), played in a loop.
 */
public class BitmapFrames {
	public URI uri;
	public int count;
	public List<Bitmap> bitmaps;
	/** Milliseconds each frame shows. */
	public int duration = 100;
}
