/*
 * Shows the bitmap held by an ImageElement as a view. The constructor reads the "scaleType"
 * attribute into an integer mode. onMeasure sizes the view from the CSS width and height and the
 * bitmap's aspect ratio. dispatchDraw uses the mode to build a scaled or cropped copy and its
 * offset, then runs it through DrawUtils.FastBlur with the radius from the element's blur filter.
 * It draws the result either with rounded corners or at the offset, and recycles the drawn copy
 * afterwards when it is not the element's own bitmap.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.css.render.CssLength;
import cn.valbetor.tiny.css.render.Filter;
import cn.valbetor.tiny.tml.dom.impl.ImageElement;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.DrawUtils;

public class Image extends Box
{
	// 0 fitStart, 1 fitEnd, 2 fitCenter, 3 fitXY, 4 center, 5 centerCrop, 6 centerInside
	protected int scaleType = 3;
	private final String typeName = "Image";

	/**
	 * Set only while drawing, when the render state carries a filter of type 1, and kept between
	 * draws; it starts at 0, and a later draw with no blur filter reuses the last radius.
	 */
	private int blurRadius;
	

	public Image( Context ctx, TmlElement element )
	{
		super(ctx, element);
		if (this.element != null)
		{
			// With Appium support on, a non-empty id attribute becomes the content description.
			if(TinyConfig.Support_Appium){
				String id = element.getAttribute("id");
				if(id != null && !id.equals("")){
					setContentDescription(id);
				}
			}
			String scaleType_ = this.element.getAttribute("scaleType");
			if (scaleType_ != null)
			{
				// "scaleFill" maps to 5, the same as "centerCrop".
				// Unrecognised values keep the default 3 (fitXY).
				if (scaleType_.equals("fitCenter"))
					scaleType = 2;
				else if (scaleType_.equals("scaleFill"))
					scaleType = 5;
				else if (scaleType_.equals("fitStart"))
					scaleType = 0;
				else if (scaleType_.equals("fitEnd"))
					scaleType = 1;
				else if (scaleType_.equals("fitXY"))
					scaleType = 3;
				else if (scaleType_.equals("center"))
					scaleType = 4;
				else if (scaleType_.equals("centerCrop"))
					scaleType = 5;
				else if (scaleType_.equals("centerInside"))
					scaleType = 6;
			}
			
			// For type "affix", a click writes the current src value back onto the element, unless
			// it comes within 500 ms of the last accepted click of any Image.
			String type = this.element.getAttribute("type");
			if(type != null && "affix".equals(type)) {
				setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						boolean isDouble = isFastDoubleClick();
						if(!isDouble) {
							// Here `element` is the constructor parameter captured by the
							// listener, while the src value is read through the Image's own
							// element field.
							String src = Image.this.element.getAttribute("src");
							if(!TextUtils.isEmpty(src) && element != null) {
								element.setAttribute("src", src);
							}
						}
					}
				});
			}
			
		}
	}
	
	/**
	 * Static, so one timestamp is shared by every Image and every caller of isFastDoubleClick.
	 */
	private static long lastClickTime;
    /**
     * Only calls that return false move the timestamp. For example, calls at 1000, 1300 and 1600
     * ms return false, true and false, because the third is measured against 1000, not 1300; a
     * difference of 0 or less counts as not double.
     */
    public static synchronized boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if ( 0 < timeD && timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The base measure runs first, and its size is kept unless the element has a bitmap; a
		// GONE view measures 0 by 0.
		if (getVisibility() == View.GONE)
			setMeasuredDimension(0, 0);
		else
		{
			int width = 0, height = 0;
			int mode = MeasureSpec.getMode(widthMeasureSpec);
			ImageElement imageElement = (ImageElement)this.element;
			
			if (imageElement != null && imageElement.getBitmap() != null)
			{
				width = getMeasuredWidth();
				height = getMeasuredHeight();
				
				CssLength elementWidth = imageElement.getRenderState().getWidth();
				CssLength elementHeight = imageElement.getRenderState().getHeight();
				// Only a width is set, so the height follows the bitmap's aspect ratio: width 300
				// with a 600x400 bitmap gives height 200. An unspecified spec with a width over
				// 9999 is reset to 0, which makes the height 0 too.
				if (elementWidth != null && elementHeight == null)
				{
					if (mode == MeasureSpec.UNSPECIFIED && width > 9999)
						width = 0;
					height = (int)((float)width / imageElement.getBitmap().getWidth() * imageElement.getBitmap().getHeight());
				}
				// Only a height is set, so the width follows the aspect ratio: height 200 with a
				// 600x400 bitmap gives width 300.
				if ( elementHeight != null && elementWidth == null)
				{
					width = (int)((float)height / imageElement.getBitmap().getHeight() * imageElement.getBitmap().getWidth());
				}
				if ( elementWidth == null && elementHeight == null)
				{
					width = imageElement.getBitmap().getWidth();
					height = imageElement.getBitmap().getHeight();
				}
				
				// Clamped to the spec size in every mode, keeping the ratio: 800x400 with a spec
				// size of 400 becomes 400x200.
				int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
				if (width > maxWidth)
				{
					height = (int)((float)maxWidth / width * height);
					width = maxWidth;
				}
				setMeasuredDimension(width, height);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		if (this.element == null || getVisibility() == View.GONE)
			return;

		ImageElement imageElement = (ImageElement)this.element;
		
		Bitmap bitmap = imageElement.getBitmap();
		if(bitmap == null || bitmap.isRecycled()) return;

		Paint paintTemp = new Paint();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		// The content box excludes padding, and each ratio is content size divided by bitmap size.
		int selfWidth = getMeasuredWidth()-getPaddingLeft()-getPaddingRight();
		float widthRatio = selfWidth * 1.0f / bitmapWidth;

		int selfHeight = getMeasuredHeight()-getPaddingTop()-getPaddingBottom();
		float heightRatio = selfHeight * 1.0f / bitmapHeight;

		if (imageElement.getRenderState() != null)
		{
			//滤镜效果
			Filter filter = imageElement.getRenderState().getFilter();
			if (filter != null) {
				if (filter.type == 1) {//模糊
					blurRadius = filter.value;
				}else if (filter.type == 0) {
				}
			}
		}

		// The draw offset starts at the top-left padding corner and each mode shifts it.
		// bitmapDraw stays null when a size guard fails or scaleType is outside 0 to 6.
		Bitmap bitmapDraw = null;
		float x = getPaddingLeft();
		float y = getPaddingTop();
		if (scaleType == 3)
		{
			// fitXY
			if (bitmapWidth > 0 && bitmapHeight > 0 && widthRatio > 0 && heightRatio > 0)
			{
				Matrix matrix = new Matrix();
				// fitXY scales each axis on its own, so the aspect ratio can change.
				matrix.postScale(widthRatio, heightRatio);
				bitmapDraw = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
			}
		}
		else if (scaleType == 0)
		{
			// fitStart
			if (bitmapWidth > 0 && bitmapHeight > 0 && widthRatio > 0 && heightRatio > 0)
			{
				Matrix matrix = new Matrix();
				// fitStart scales both axes by the smaller ratio and keeps the copy at the
				// top-left corner.
				if (widthRatio < heightRatio)
				{
					int newHeight = (int)(bitmapHeight * widthRatio);
					matrix.postScale(widthRatio, widthRatio);
				}
				else
				{
					int newWidth = (int)(bitmapWidth * heightRatio);
					matrix.postScale(heightRatio, heightRatio);
				}
				bitmapDraw = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
			}
		}
		else if (scaleType == 1)
		{
			// fitEnd
			if (bitmapWidth > 0 && bitmapHeight > 0 && widthRatio > 0 && heightRatio > 0)
			{
				Matrix matrix = new Matrix();
				// fitEnd pushes the copy to the bottom or right edge. For content 200x100 and a
				// 100x100 bitmap, the ratios are 2 and 1, so the scale is 1, newWidth is 100 and x
				// moves by 100.
				if (widthRatio < heightRatio)
				{
					int newHeight = (int)(bitmapHeight * widthRatio);
					matrix.postScale(widthRatio, widthRatio);
					
					y += selfHeight - newHeight;
				}
				else
				{
					int newWidth = (int)(bitmapWidth * heightRatio);
					matrix.postScale(heightRatio, heightRatio);

					x += selfWidth - newWidth;
				}
				bitmapDraw = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
			}
		}
		else if (scaleType == 2)
		{
			// scale to fit, centered
			if (bitmapWidth > 0 && bitmapHeight > 0 && widthRatio > 0 && heightRatio > 0)
			{
				Matrix matrix = new Matrix();
				// Scales by the smaller ratio and splits the leftover space: content 200x100 with
				// a 100x100 bitmap gives scale 1 and x moves by 50.
				if (widthRatio < heightRatio)
				{
					int newHeight = (int)(bitmapHeight * widthRatio);
					matrix.postScale(widthRatio, widthRatio);

					y += (selfHeight - newHeight) / 2.0f;
				}
				else
				{
					int newWidth = (int)(bitmapWidth * heightRatio);
					matrix.postScale(heightRatio, heightRatio);

					x += (selfWidth - newWidth) / 2.0f;
				}
				bitmapDraw = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
			}
		}
		else if (scaleType == 4)
		{
			// center
			int startX, startY;
			if (bitmapWidth > 0 && bitmapHeight > 0 && widthRatio > 0 && heightRatio > 0)
			{
				int newWidth = 0, newHeight = 0;
				// center never scales. A side larger than the content is cut to the content size
				// from its middle, so a 300-wide bitmap in 200 gives startX 50. A smaller side is
				// offset by half the gap, using integer division.
				if (bitmapWidth > selfWidth)
				{
					newWidth = selfWidth;
					startX = (bitmapWidth - selfWidth) / 2;
				}
				else
				{
					newWidth = bitmapWidth;
					startX = 0;
					x += (selfWidth - newWidth) / 2;
				}
				if (bitmapHeight > selfHeight)
				{
					newHeight = selfHeight;
					startY = (bitmapHeight - selfHeight) / 2;
				}
				else
				{
					newHeight = bitmapHeight;
					startY = 0;
					y += (selfHeight - newHeight) / 2;
				}
				bitmapDraw = Bitmap.createBitmap(bitmap, startX, startY, newWidth, newHeight);
			}
		}
		else if (scaleType == 5)
		{
			// centerCrop
			if (bitmapWidth > 0 && bitmapHeight > 0 && widthRatio > 0 && heightRatio > 0)
			{
				Matrix matrix = new Matrix();
				// centerCrop scales by the larger ratio so the copy covers the content. The offset
				// goes negative and the excess falls outside: content 200x100 and a 100x100 bitmap
				// give scale 2, newHeight 200 and y moves by -50.
				if (widthRatio >= heightRatio)
				{
					int newHeight = (int)(bitmapHeight * widthRatio);
					matrix.postScale(widthRatio, widthRatio);

					y += (selfHeight - newHeight) / 2.0f;
				}
				else
				{
					int newWidth = (int)(bitmapWidth * heightRatio);
					matrix.postScale(heightRatio, heightRatio);

					x += (selfWidth - newWidth) / 2.0f;
				}
				bitmapDraw = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
			}
		}
		else if (scaleType == 6)
		{
			// centerInside
			if (bitmapWidth > 0 && bitmapHeight > 0 && widthRatio > 0 && heightRatio > 0)
			{
				// A bitmap that already fits is centred unscaled, using integer division.
				// Otherwise it is scaled down by the smaller ratio and centred like fitCenter.
				if (bitmapWidth <= selfWidth && bitmapHeight <= selfHeight)
				{
					x += (selfWidth - bitmapWidth) / 2;
					y += (selfHeight - bitmapHeight) / 2;
					bitmapDraw = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight);
				}
				else
				{
					Matrix matrix = new Matrix();

					if (widthRatio <= heightRatio)
					{
						int newHeight = (int)(bitmapHeight * widthRatio);
						matrix.postScale(widthRatio, widthRatio);

						y += (selfHeight - newHeight) / 2.0f;
					}
					else
					{
						int newWidth = (int)(bitmapWidth * heightRatio);
						matrix.postScale(heightRatio, heightRatio);

						x += (selfWidth - newWidth) / 2.0f;
					}
					bitmapDraw = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
				}
			}
		}

		//高斯模糊
		Bitmap blurbit = DrawUtils.FastBlur(bitmapDraw, blurRadius);
		if(blurbit != null && !blurbit.isRecycled()){
			// The rounded-corner path hands the blurred copy to DrawUtils.drawImage without the
			// computed x and y, then clears any draw filter left on the canvas.
			if (this.element != null && this.element.getRenderState().getBorderRadius() != null) {
				//实现圆角
				DrawUtils.drawImage(this, blurbit, canvas, this.element.getRenderState().getBorderRadius());
				canvas.setDrawFilter(null);
			}
			else {
				try {
					// Draw errors are printed rather than thrown, so one failed frame does not
					// stop the view.
					canvas.drawBitmap(blurbit, x, y, paintTemp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The equality check skips recycling when blurbit is the element's own bitmap object,
		// which later draws still read.
		if(blurbit != null && !blurbit.isRecycled() && !blurbit.equals(bitmap)){//高斯模糊生成的bitmap 别人用不了 回收掉
			blurbit.recycle();
		}
	}

}
