/*
 * Scales each ViewPager page uniformly by its position. Pages more than one page away sit at
 * MIN_SCALE, and within [-1, 1] the scale falls linearly from 1 at the centre to MIN_SCALE at
 * either edge.
 */
package com.valbetor.tepagingwidget;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

public class MyTransformation1 implements ViewPager.PageTransformer
{
	private float MIN_SCALE; 
	
	public MyTransformation1(float minScale){
		this.MIN_SCALE = minScale;
	}
	@Override
	public void transformPage(View page, float position) {

		if(position< -1 || position >1) {
			page.setScaleX(MIN_SCALE);
			page.setScaleY(MIN_SCALE);
		}
		else if(position <=1) //a页滑动至b页 ； a页从 0.0 -1 ；b页从1 ~ 0.0
		{
			if (position < 0) //[-1,0]
			{
				// For example, with MIN_SCALE 0.8 at position -0.5, the scale is 1 + 0.2 × -0.5 =
				// 0.9.
				float scaleX = 1 + (1 - MIN_SCALE) * position;
				Log.d("PageTransform", "transformPage: scaleX:" + scaleX);
				page.setScaleX(scaleX);
				page.setScaleY(scaleX);
			}
			else //b页滑动[1,0] ,scale应该是 1-  ~1
			{
				float scaleX = 1 - (1 - MIN_SCALE) * position;
				page.setScaleX(scaleX);
				page.setScaleY(scaleX);
			}
		}

	}
}
