package cn.valbetor.tiny.css.render;

import android.graphics.Bitmap;

import java.net.URI;
import java.util.List;

/**
 * Frame-animated background: the frames of a zip image set, shown frameDuration ms each.
 */
public class AmBackground {
	public URI uri;
	public int count;
	public List<Bitmap> bitmaps;
	public int frameDuration = 100;
}
