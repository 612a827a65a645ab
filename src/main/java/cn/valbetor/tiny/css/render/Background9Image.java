/*
 * Pairs a bitmap and its URI with a size scaled when set.
 */
package cn.valbetor.tiny.css.render;

import android.graphics.Bitmap;

import cn.valbetor.tiny.TinyContext;

import java.net.URI;

public class Background9Image {

	public Bitmap bitmap;
	public URI uri;
	private int size = 0;

	public void setSize(int size){
		// The value is truncated after scaling; for example, 10 with a ratio of 1.5 stores 15.
		this.size = (int) (size * TinyContext.ratio);
	}

	public int getSize(){
		return size;
	}
}
