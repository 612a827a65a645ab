/*
 * No behaviour beyond CBox; its constructor only hands context and element to the parent.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;

/**
 * 列表分组头
 */
public class DataListSection extends CBox {

    public DataListSection(Context context, TmlElement element) {
        super(context, element);
    }
}
