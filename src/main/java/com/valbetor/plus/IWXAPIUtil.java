package com.valbetor.plus;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * One WeChat API instance per app id, shared by the script plug-ins and the WXEntryActivity that
 * receives WeChat's replies.
 */
public class IWXAPIUtil {
    private static IWXAPI api;
    private static String apiAppId;

    public static synchronized IWXAPI getWXAPI(Context context, String appId) {
        if (api == null || !TextUtils.equals(apiAppId, appId)) {
            api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
            apiAppId = appId;
        }
        return api;
    }

    /**
     * The instance made last, or null before any plug-in asked for one.
     */
    public static synchronized IWXAPI getWXAPI() {
        return api;
    }
}
