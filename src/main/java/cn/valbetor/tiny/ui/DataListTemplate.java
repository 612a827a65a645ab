/*
 * Identical in behaviour to CBox; the constructor forwards the context and the element unchanged.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;

/**
 * 列表行模板
 */
public class DataListTemplate extends CBox {

    public DataListTemplate(Context context, TmlElement element) {
        super(context, element);
    }
}
