/*
 * Holds a single static WechatCallBack that each setCallBack replaces. doCallBace forwards a
 * WeChat response to it, so a receiver must be set first.
 */
package com.valbetor.plus.weixin;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WechatCallBackUtil {
    private static WechatCallBack callBack;

    public static WechatCallBack getCallBack() {
        return callBack;
    }

    public static void setCallBack(WechatCallBack mCallBack){
        callBack = mCallBack;
    }

    public static void doCallBace(BaseResp baseResp) {
        callBack.wechatCallBack(baseResp);
    }
}
