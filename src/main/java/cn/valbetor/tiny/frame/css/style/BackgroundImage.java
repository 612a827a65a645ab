/*
 * Plain data holder for one background image: its name, bitmap, source URI, tint, size and repeat
 * code.
 */
package cn.valbetor.tiny.frame.css.style;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * 背景图片对象
 * 
 */
public class BackgroundImage {
	public String name;
	public Bitmap bitmap;
	public URI uri;
	public Color2 tint;
	public int width;
	public int height;
	public int repeat = 1;
}
