/*
 * Adds nothing to CBox; its constructor only forwards the context and the element.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;

/**
 * 列表头部
 */
public class DataListHeaderTemplate extends CBox {

    public DataListHeaderTemplate(Context context, TmlElement element) {
        super(context, element);
    }
}
