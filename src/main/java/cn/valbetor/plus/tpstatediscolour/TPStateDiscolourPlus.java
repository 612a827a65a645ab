/*
 * Lets script code switch the status bar text color of the hosting activity. changeColor passes
 * true to StatusBarUtil only when res.type reads "1" and false for any other value, and it casts
 * the context to Activity.
 */
package cn.valbetor.plus.tpstatediscolour;

import android.app.Activity;

import cn.valbetor.tiny.script.ScriptEmbedObject;

import com.eclipsesource.v8.V8Object;

public class TPStateDiscolourPlus extends ScriptEmbedObject {
    @Override
    public String init(V8Object v8Object, String... strings) {
        return null;
    }

    @Override
    public String getClassName() {
        return "TPStateDiscolourPlus";
    }

    public void  changeColor(V8Object options, V8Object res){
        String type = res.get("type").toString();
        if(type.equals("1")){
            StatusBarUtil.changeStatusBarTextColor((Activity)tiny.getContext(),true);
        }else{
            StatusBarUtil.changeStatusBarTextColor((Activity)tiny.getContext(),false);

        }
    }
}
