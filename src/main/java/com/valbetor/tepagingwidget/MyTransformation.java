package com.valbetor.tepagingwidget;

import android.content.Context;

/**
 * The page transformer of the autofit pagers: pages shrink to the given scale one page away from
 * the centre, as in MyTransformation1. A scale of 1 leaves every page at full size.
 */
public class MyTransformation extends MyTransformation1 {

	public MyTransformation(float minScale, Context context) {
		super(minScale);
	}
}
