package com.valbetor.plus.tencentface;

import cn.valbetor.tiny.script.ScriptEmbedObject;

import com.eclipsesource.v8.V8Object;

/**
 * Script plug-in registered by the app as "TPTencentFaceVerify". Nothing in the tree defines its
 * methods, so it only provides the constructor.
 */
public class TPTencentFaceVerify extends ScriptEmbedObject {
    @Override
    public String getClassName() {
        return "TPTencentFaceVerify";
    }

    @Override
    public String init(V8Object receiver, String... params) {
        return null;
    }
}
