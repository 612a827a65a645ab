/*
 * A Box subclass with no behaviour of its own; the constructor only passes context and element on.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;

/**
 * 容器盒子：子盒子直接叠放在本盒子中，由 Box 的样式布局决定位置。
 */
public class CBox extends Box {

    public CBox(Context context, TmlElement element) {
        super(context, element);
    }
}
