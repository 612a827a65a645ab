package com.valbetor.yht.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.valbetor.plus.IWXAPIUtil;
import com.valbetor.plus.weixin.WechatCallBackUtil;

/**
 * Started by WeChat (by its package-name convention) with the reply to a login or share request;
 * hands the reply to the plug-in waiting in WechatCallBackUtil.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        IWXAPI api = IWXAPIUtil.getWXAPI();
        if (api == null || !api.handleIntent(intent, this)) finish();
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (WechatCallBackUtil.getCallBack() != null) WechatCallBackUtil.doCallBace(resp);
        finish();
    }
}
