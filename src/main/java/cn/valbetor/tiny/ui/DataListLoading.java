/*
 * A CBox subclass with no extra behaviour; the constructor just forwards context and element.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;

/**
 * 刷新中显示的内容
 */
public class DataListLoading extends CBox {

    public DataListLoading(Context context, TmlElement element) {
        super(context, element);
    }
}
