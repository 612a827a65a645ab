/*
 * A CBox that fills its parent and is labelled "DataListTop" for accessibility. clone delegates to
 * copy, which uses the superclass clone and returns null, after printing the error, if cloning is
 * refused.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.widget.FrameLayout;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;

public class DataListTop extends CBox implements Cloneable{

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
    public DataListTop(Context context, TmlElement element) {
        super(context, element);
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setContentDescription("DataListTop");
    }



	public DataListTop copy() {
		try {
			DataListTop copy = (DataListTop) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}
}
