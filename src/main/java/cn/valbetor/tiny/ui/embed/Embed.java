/*
 * A CBox that stores named parameters in one map, whether they arrive as text or as objects, for
 * subclasses to read.
 */
package cn.valbetor.tiny.ui.embed;

import android.content.Context;

import java.util.HashMap;

import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.CBox;

/**
 * 嵌入组件基类：由 EmbedManager 按 classid 反射创建，参数由页面的 param 或脚本 setParam 传入。
 */
public class Embed extends CBox {

    /**
     * Both setParam overloads write here, so a later value for the same name replaces an earlier
     * one of either type.
     */
    protected HashMap<String, Object> params = new HashMap<String, Object>();

    public Embed(Context context, TmlElement element) {
        super(context, element);
    }

    public void setParam(String name, String value) {
        params.put(name, value);
    }

    public void setParam(String name, Object value) {
        params.put(name, value);
    }

    /**
     * Box 的清理；子类在自己的 onDestroy 中调用，所以这里不再回到 onDestroy。
     */
    public void destroy() {
        super.onDestroy();
    }
}
