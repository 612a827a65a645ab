/*
 * Receives WeChat SDK responses forwarded by WechatCallBackUtil.doCallBace.
 */
package com.valbetor.plus.weixin;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface WechatCallBack {
    /**
     * 回调函数
     */
    public void wechatCallBack(BaseResp baseResp);
}
