/*
 * Behaves exactly like CBox; the only member is a constructor forwarding context and element.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;

/**
 * 刷新前显示的内容
 */
public class DataListLoadingStart extends CBox {

    public DataListLoadingStart(Context context, TmlElement element) {
        super(context, element);
    }
}
