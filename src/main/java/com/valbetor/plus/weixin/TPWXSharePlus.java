/*
 * Exposes WeChat sharing to the script runtime under the name "TPWXSharePlus". wxShareOrCollection
 * and wxMinniProgramShare read the share fields from the data object and store the script's
 * success and error functions. They then check that WeChat is installed, register this object with
 * WechatCallBackUtil and build and send the message through ShareUtil on a new thread. WeChat's
 * answer comes back later through wechatCallBack. appId and iwxapi are static and shared with
 * every instance.
 */
package com.valbetor.plus.weixin;

import android.content.Context;

import cn.valbetor.tiny.script.ScriptEmbedObject;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.valbetor.plus.IWXAPIUtil;
import com.valbetor.plus.util.ShareUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class TPWXSharePlus extends ScriptEmbedObject implements WechatCallBack{
    private static String appId;
    private static IWXAPI iwxapi;
    private  V8Function success;
    private V8Function error;
    @Override
    public String getClassName(){
        return "TPWXSharePlus";//调用类名
    }

    @Override
    public String init(V8Object worker, String... s) {
        WechatCallBackUtil.setCallBack(this);
        return null ;
    }

    /**
     * 微信分享接口调用
     */
    public void wxShareOrCollection(V8Object object) {
        //获取小程序传过来数据
        V8Object obj = (V8Object) object.get("data");
        // Here appId is read from the top-level object, not from data, unlike wxMinniProgramShare.
        appId = object.getString("appId");
        String url = obj.contains("url")?obj.getString("url"):null;
        String title = obj.contains("title")?obj.getString("title"):null;
        String desr = obj.contains("desr")?obj.getString("desr"):null;
        String imgUrl = obj.contains("imgUrl")?obj.getString("imgUrl"):null;
        // type and judge arrive as strings and go through Integer.parseInt, so a non-numeric value
        // throws before anything is sent. When absent they default to 1 (text) and 0.
        int type = obj.contains("type")?Integer.parseInt(obj.getString("type")):1;
        int judge = obj.contains("judge")?Integer.parseInt(obj.getString("judge")):0;
        //回调函数
        success = object.contains("success") ? (V8Function) object.getObject("success") : null;
        error = object.contains("error") ? (V8Function) object.get("error") : null;
        if (judgeCanGo(tiny.getContext())) {
            // Registering right before sending makes this object receive the share response, even
            // if the login object registered later.
            WechatCallBackUtil.setCallBack(this);
            // imgUrl is downloaded while the message is built, which Android forbids on the UI thread.
            new Thread(() -> ShareUtil.WXShare(iwxapi,tiny.getContext(),url,title,desr,imgUrl,type,judge)).start();
        }
    }


    /**
     * 微信分享小程序调用
     */
    public void wxMinniProgramShare(V8Object object) {
        //获取小程序传过来数据
        V8Object obj = (V8Object) object.get("data");
        // A missing appId becomes an empty string, which still goes to IWXAPIUtil.getWXAPI.
        appId = obj.contains("appId")?obj.getString("appId"):"";
        String url = obj.contains("url")?obj.getString("url"):null;
        String userName = obj.contains("userName")?obj.getString("userName"):null;
        String path = obj.contains("path")?obj.getString("path"):null;
        String title = obj.contains("title")?obj.getString("title"):null;
        String desr = obj.contains("desr")?obj.getString("desr"):null;
        String imgUrl = obj.contains("imgUrl")?obj.getString("imgUrl"):null;
        int type = obj.contains("type")?Integer.parseInt(obj.getString("type")):0;
        success = object.contains("success") ? (V8Function) object.getObject("success") : null;
        error = object.contains("error") ? (V8Function) object.get("error") : null;
        //调用微信分享接口
       if (judgeCanGo(tiny.getContext())) {
           WechatCallBackUtil.setCallBack(this);
           // The thread is needed for the same reason as in wxShareOrCollection: the optional
           // thumbnail is downloaded inside ShareUtil.
           new Thread(() -> ShareUtil.WXMinniProgramShare(iwxapi,tiny.getContext(),url,userName,path,title,desr,imgUrl,type)).start();
       }
    }


    /**
     * 微信回调函数
     */
    @Override
    public void wechatCallBack(BaseResp baseResp) {
        // Every non-auth response is treated as a share result. ERR_OK sends "分享成功" to success,
        // cancel and denial send fixed messages to error, and other codes produce no callback.
        if(baseResp.getType() != ConstantsAPI.COMMAND_SENDAUTH) {//类型 1 为登录授权，其余为分享回调
            System.out.println("------------分享回调------------");
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK :
                    tiny.callFunction(success,new Object[]{"分享成功"});
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    tiny.callFunction(error,new Object[]{"用户取消"});
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    tiny.callFunction(error,new Object[]{"用户拒绝"});

                    break;
                default:
                    break;
            }
        }

    }

    /**
     * 判断是不是安装微信
     */
    private boolean judgeCanGo(Context context) {
        boolean judge = false;
        // Replaces the static iwxapi before the install check. The share threads started
        // afterwards use this handle.
        iwxapi = IWXAPIUtil.getWXAPI(context,appId);
        if (!iwxapi.isWXAppInstalled()) {
            tiny.callFunction(error,new Object[]{"未安装微信客户端"});
        }else {
            judge = true;
        }

        return judge;
    }

}
