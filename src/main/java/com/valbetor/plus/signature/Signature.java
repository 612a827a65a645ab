package com.valbetor.plus.signature;

import cn.valbetor.tiny.script.ScriptEmbedObject;

import com.eclipsesource.v8.V8Object;

/**
 * Script plug-in registered by the app as "Signature". Nothing in the tree defines its methods, so
 * it only provides the constructor.
 */
public class Signature extends ScriptEmbedObject {
    @Override
    public String getClassName() {
        return "Signature";
    }

    @Override
    public String init(V8Object receiver, String... params) {
        return null;
    }
}
