package cn.valbetor.tiny.css.render;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Computed background of a box: colour, image and its placement. repeat: 0 repeat, 1 none,
 * 2 repeat-x, 3 repeat-y. positionX: 0 left, 2 center, 3 right; positionY: 1 top, 2 center,
 * 4 bottom. sizeMode "fit" keeps the image's aspect ratio when no height is set.
 */
public class Background {
	public HexColor color;
	public URI image;
	public String fit;
	public String sizeMode;
	public int repeat = 1;
	public int positionX = 0;
	public int positionY = 1;
	public Bitmap bitmap;
	public AmBackground amBackground;
}
