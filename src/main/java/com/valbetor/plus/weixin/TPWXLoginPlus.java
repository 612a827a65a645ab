/*
 * Exposes WeChat login to the script runtime under the name "TPWXLoginPlus". A script calls
 * wechatInit to register the app id, then wechatLogin to send a SendAuth request. The result
 * arrives later in wechatCallBack, which WechatCallBackUtil invokes on whichever object last
 * called setCallBack. Each entry method overwrites the success and error fields, so results go to
 * the functions from the most recent call. getAccessToken refreshes a token over HTTP and hands
 * the JSON reply to success.
 */
package com.valbetor.plus.weixin;

import android.content.Context;

import cn.valbetor.tiny.script.ScriptEmbedObject;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.valbetor.plus.IWXAPIUtil;
import com.valbetor.plus.util.OkHttpUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class TPWXLoginPlus extends ScriptEmbedObject implements WechatCallBack {
    /**
     * Static, so a call on any instance replaces the app id and API handle for every instance.
     */
    private static String appId;
    private static IWXAPI iwxapi;
    private V8Function success;
    private V8Function error;
    private SendAuth.Resp  resp ;
    /**
     * The command type of auth responses, used to pick login results out of everything WeChat
     * returns.
     */
    private int WX_LOGIN = ConstantsAPI.COMMAND_SENDAUTH;
    private String appSerecet;
    @Override
    public String getClassName(){
        return "TPWXLoginPlus";//调用类名
    }

    @Override
    public String init(V8Object worker, String... s) {
        // TPWXSharePlus registers itself in the same way, so whichever object registered last
        // receives WeChat responses until another one registers.
        WechatCallBackUtil.setCallBack(this);
        return null;
    }

    /**
     * 注册到微信终端
     */
    public void wechatInit(V8Object object) {
        // Here appId is read from the top-level object, while wechatLogin and getAccessToken read
        // it from the data object.
        appId = object.getString("appId");
        //微信接口
        iwxapi = IWXAPIUtil.getWXAPI(tiny.getContext(), appId);
        //回调函数
        success = object.contains("success") ? (V8Function) object.getObject("success") : null;
        error = object.contains("error") ? (V8Function) object.get("error") : null;
        // The result of registerApp decides which function runs: success receives "success" and
        // error receives "error".
        boolean isSucc = iwxapi.registerApp(appId);
        if (isSucc) {
            tiny.callFunction(success,new Object[]{"success"});
        } else {
            //回调error函数
            tiny.callFunction(error,new Object[]{"error"});
        }
    }

    /**
     * 微信登陆
     */
    public void wechatLogin(V8Object object) {
        //获取小程序传过来数据
        V8Object obj = (V8Object) object.get("data");
        String scope = obj.getString("scope");
        String state = obj.getString("state");
        appId = obj.getString("appId");
        // appSerecet is optional and defaults to an empty string.
        appSerecet = obj.contains("appSerecet") ? obj.getString("appSerecet") : "";
        //回调函数
        success = object.contains("success") ? (V8Function) object.getObject("success") : null;
        error = object.contains("error") ? (V8Function) object.get("error") : null;
        // judgeCanGo rebuilds iwxapi for the new appId. If WeChat isn't installed, it reports
        // through error and no request is sent.
        if (judgeCanGo(tiny.getContext())) {
            //微信发送请求到微信第一步,获取 code
            SendAuth.Req req = new SendAuth.Req();
            req.scope = scope;
            req.state = state;
            // Registering again right before sendReq routes the auth response here, even if a
            // share object took over the callback slot after init.
            WechatCallBackUtil.setCallBack(this);
            iwxapi.sendReq(req);
        }
    }

    /**
     * 判断是不是安装微信
     */
    private boolean judgeCanGo(Context context) {
        // The static iwxapi is replaced with one for the current appId before the install check,
        // and callers then use that handle for sendReq.
        boolean judge = false;
        iwxapi = IWXAPIUtil.getWXAPI(context,appId);
        if (!iwxapi.isWXAppInstalled()) {
            tiny.callFunction(error,new Object[]{"未安装微信客户端"});
        }else {
            judge = true;
        }

        return judge;
    }

    /**
     * 微信回调
     */
    @Override
    public void wechatCallBack(BaseResp baseResp) {
       // Only auth responses are handled here, and the cast to SendAuth.Resp depends on this type
       // check.
       if (baseResp.getType()==WX_LOGIN) {
            resp = (SendAuth.Resp) baseResp;
            // ERR_OK passes the authorization code to success. A cancel or a denial passes a fixed
            // message to error. Any other code gets no callback.
            switch (resp.errCode) {
                case BaseResp.ErrCode.ERR_OK :
                    // String.valueOf turns a null code into the text "null".
                    String code = String.valueOf(resp.code);
                     tiny.callFunction(success, new Object[]{code});
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                     tiny.callFunction(error, new Object[]{"用户取消"});
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                     tiny.callFunction(error, new Object[]{"用户拒绝授权"});
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 刷新accesstoken 的方法
     */
    public void getAccessToken(V8Object object) {
        //获取小程序传过来数据
        V8Object obj = (V8Object) object.get("data");
        // refreshToken and appId come from the data object, and appId also updates the shared
        // static field.
        String refreshToken = obj.getString("refreshToken");
        appId = obj.getString("appId");
        success = object.contains("success") ? (V8Function) object.getObject("success") : null;
        error = object.contains("error") ? (V8Function) object.get("error") : null;
        // The refresh request is sent only when WeChat is installed. Otherwise error receives the
        // not-installed message.
        if (judgeCanGo(tiny.getContext())){
            refreshAccessToken(appId,refreshToken);
        }
    }

    /**
     * 刷新accesstoken 的方法具体实现
     */
    private void refreshAccessToken(String appId, String refreshToken) {
        // appId and refreshToken are inserted into the query string exactly as given.
        String http = "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=" + appId + "&grant_type=refresh_token&refresh_token=" + refreshToken;
        // On success, the JSON object from OkHttpUtils goes to success unchanged. On failure,
        // error receives a fixed message.
        OkHttpUtils.ResultCallback<JSONObject> callback = new OkHttpUtils.ResultCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                tiny.callFunction(success, new Object[]{response});
            }

            @Override
            public void onFailure(Exception e) {
                tiny.callFunction(error, new Object[]{"获取access_token失败"});
            }
        };
        // The callbacks read the success and error fields when the reply arrives. A later call
        // that reassigns them therefore redirects this result.
        OkHttpUtils.get(http, callback);
    }

    /**
     * 根据code获取accesstoken
     */
    private void getAccessToken(String code) {
        String http = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + appId + "&secret=" + appSerecet + "&code=" + code + "&grant_type=authorization_code";
        OkHttpUtils.ResultCallback<String> callback = new OkHttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                String access = null;
                String openId = null;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    access = jsonObject.getString("access_token");
                    openId = jsonObject.getString("openid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String getUserInfo = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access + "&openid=" + openId;
                final String finalAccess = access;
                final String finalOpenId = openId;
                OkHttpUtils.ResultCallback<JSONObject> callback = new OkHttpUtils.ResultCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            response.put("access_token", finalAccess);
                            response.put("openid", finalOpenId);
                            tiny.callFunction(success, new Object[]{response});
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("access_token", finalAccess);
                            object.put("openid", finalOpenId);
                            tiny.callFunction(success, new Object[]{object});
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                };
                OkHttpUtils.get(getUserInfo, callback);
            }

            @Override
            public void onFailure(Exception e) {
                tiny.callFunction(error, new Object[]{"获取access_token失败"});
            }
        };
        OkHttpUtils.get(http, callback);
    }

}
