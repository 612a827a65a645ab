/*
 * Application entry point for a Tiny-framework app. onCreate records the singleton and starts
 * Umeng analytics and push. onMainCreate configures networking, languages and script embed
 * classes, then, after a 100 ms delay, fetches the script-side app object and starts listening for
 * connectivity changes. That V8 object is the bridge to scripts: its foreground, background and
 * onConnectivityChange functions are called as the app changes state. Push callbacks turn a
 * message's custom field into a "target_tml" broadcast through MessageManager. When isFront shows
 * the app is in the background, the task is brought to the front first.
 */
package com.example.hellotiny;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.widget.Toast;

import cn.valbetor.plus.tpfingerprint.TPFingerPrintPlus;
import cn.valbetor.plus.tpqrcode.TPQRCode;
import cn.valbetor.plus.tpstatediscolour.TPStateDiscolourPlus;
import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.LocalStorage;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.TinyCrashLyticsListener;
import cn.valbetor.tiny.TinyLanguage;
import cn.valbetor.tiny.frame.script.ScriptExecutor;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.message.Message;
import cn.valbetor.tiny.message.MessageManager;
import cn.valbetor.tiny.net.NetClientConfig;
import cn.valbetor.tiny.util.PerfSettings;
import cn.valbetor.tiny.util.TinyLanguageManger;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.valbetor.plus.signature.Signature;
import com.valbetor.plus.tencentface.TPTencentFaceVerify;
import com.valbetor.plus.weixin.TPWXLoginPlus;
import com.valbetor.plus.weixin.TPWXSharePlus;
import com.valbetor.tpamapplus.Location;
import com.valbetor.yht.R;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.List;

public class MyApplication extends BaseTinyApplication {

    private static final String TAG = MyApplication.class.getName();
    /***
     * 是否开启异常日志服务
     */
    private static final boolean CRASH_ENABLE = false;
    private static final String CRASH_SERVICE_URL = "";
    /***
     * 是否开启日志工具
     */
    private static final boolean TRACE_ENABLE = false;
    private static final String TRACE_SERVICE_URL = "";

    private static final String CHANNEL = "Android";
    /**
     * Set at the very start of onCreate; getInstance and getAppContext return null before that.
     */
    private static MyApplication instance;
    public static MyApplication getInstance(){
        return instance;
    }
    /** Read by NotificationChannelHelper (by reflection) to name the notification channel. */
    public static Context getAppContext(){
        return instance;
    }
    /**
     * Null until the delayed task in onMainCreate runs; a foreground or background hook that fires
     * earlier throws on it, and the exception is caught and logged.
     */
    private static V8Object v8App;
    // 联网状态 0-无网络 1-移动网 2-wifi
    private static final String NET_NULL = "0";
    private static final String NET_MOBILE = "1";
    private static final String NET_WIFI = "2";
    /**
     * Changed only after the foreground or background script call succeeds; dealWithCustomAction
     * reads it to decide whether the task must be brought forward first.
     */
    private boolean isFront; // 记录前后台
    /**
     * Last activity to start; the connectivity receiver runs its script call on this activity's UI
     * thread and reports nothing while it is null.
     */
    private Activity currentActivity;

    /**
     * 友盟推送
     */
    private Handler handler;
    /**
     * Broadcast after every push registration attempt, whether it succeeds or fails.
     */
    public static final String UPDATE_STATUS_ACTION = "com.umeng.message.example.action.UPDATE_STATUS";
    @Override
    public void onCreate() {
        // Assigned before super.onCreate so the static accessors already return this instance
        // while the base class and the Umeng setup run.
        instance = this;
        super.onCreate();
        // Analytics is configured with the manifest app key and secret first; the push agent is
        // then set up and registered.
        initUM();
        initUpush();
    }

    @Override
    public void onMainCreate() {

        init();

        // The script app object and the connectivity receiver are set up 100 ms later on this
        // thread's looper. The receiver is registered only after v8App is assigned, so its
        // callbacks find it in place.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                v8App = ScriptExecutor.getV8App(MyApplication.this);
                registerReceiver();
            }
        }, 100);
    }

    @Override
    protected void onActivityStarted(Activity activity) {
        // Each started activity replaces the stored one; nothing here clears it when an activity
        // stops.
        this.currentActivity = activity;
    }

    @Override
    protected void onAppForeground() {
        try {
            // Runs once: after the current language is saved as the system language, the flag
            // makes later foregrounds skip this block.
            if (!PerfSettings.isChangeLang()) {
                String match = TinyLanguageManger.getInstance().getCurrentLang();

                PerfSettings.setChangeLang(true);
                PerfSettings.setSystemLanguage(match);
            }

            V8Function foreground = (V8Function) v8App.get("foreground");
            // The function handle is a native V8 object and is released even if the call throws.
            try { foreground.call(v8App, null); } finally { foreground.release(); }
            isFront = true;
        } catch (Exception e) {
            TinyLog.log(e, 1);
        }
    }

    @Override
    protected void onAppBackground() {

        try {
            V8Function background = (V8Function) v8App.get("background");
            try { background.call(v8App, null); } finally { background.release(); }
            isFront = false;
        } catch (Exception e) {
            TinyLog.log(e, 1);
        }
    }

    /**
     * Returning null supplies no crash listener to the base class.
     */
    @Override
    protected TinyCrashLyticsListener onCrashLysticListener() {
        return null;
    }

    private void init() {

        // Resources are requested for 320 dpi with the "@2x" suffix, and HTTPS connections are
        // verified against the bundled certificate R.raw.napas.
        NetClientConfig
                .getInstance()
                .setResDensityDpi(320)
                .setResStuff("@2x")
                // napas证书
                .addCertificate(R.raw.napas)
                .setHttpsVerifyCertificate(true);

        TinyConfig.hidesStatusBar = true;
        TinyConfig.multiLanguage = true;

        //国际化配置
        TinyLanguage.MatchedLanguage = new String[]{"en", "zh-Hans",};
        TinyLanguage.DefLanguage = "zh-Hans";
        // After the embed list resource is set, each plugin class below is registered with Tiny as
        // a script embed class, one call per class.
        TinyConfig.embedListId = R.raw.embeds;

        /* 可扩展 */
        //指纹识别 embed类
        Tiny.defineScriptEmbedClass(TPFingerPrintPlus.class);
        //定位
        Tiny.defineScriptEmbedClass(Location.class);
        //二维码
        Tiny.defineScriptEmbedClass(TPQRCode.class);
        //签名
        Tiny.defineScriptEmbedClass(Signature.class);
        //腾讯活体
        Tiny.defineScriptEmbedClass(TPTencentFaceVerify.class);
        //微信登录
        Tiny.defineScriptEmbedClass(TPWXLoginPlus.class);
        //微信分享
        Tiny.defineScriptEmbedClass(TPWXSharePlus.class);
        //状态泛灰
        Tiny.defineScriptEmbedClass(TPStateDiscolourPlus.class);

        TinyLog.i("TAG", "反射回调");

    }
    //////网络状态监听

    /**
     * 注册广播接收
     */
    private void registerReceiver() {
        // The filter matches only the system connectivity-change broadcast.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        ConnectivityReceiver myReceiver = new ConnectivityReceiver();
        registerReceiver(myReceiver, filter);
    }

    /***
     * 网络状态监听
     */
    public class ConnectivityReceiver extends BroadcastReceiver {

        private static final String TAG = "ConnectivityReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null ConnectivityManager leaves all three infos null, which reports status "0" to
            // the script.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            final NetworkInfo mobileInfo = cm != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;
            final NetworkInfo wifiInfo = cm != null ? cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
            final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            if (null != info) {
                String name = info.getTypeName();
            }

            // Script work is moved onto the UI thread of the current activity; with no activity
            // yet, the change is not reported.
            if (currentActivity != null) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TinyLog.i(TAG, Thread.currentThread().getName() + "网络变化...");

                            if (v8App != null) {
                                V8Function onConnectivityChange = (V8Function) v8App.get("onConnectivityChange");
                                String status = "";
                                // Status is chosen in order: no active network gives "0", a
                                // connected wifi gives "2", a connected mobile network gives "1",
                                // otherwise it stays empty. For example, wifi active alongside
                                // mobile data reports "2".
                                if (info == null) {
                                    status = NET_NULL;
                                } else if (wifiInfo.isConnected()) {
                                    status = NET_WIFI;
                                } else if (mobileInfo.isConnected()) {
                                    status = NET_MOBILE;
                                }
                                // The argument array and the function handle are native V8
                                // objects, released in the finally block whether or not the call
                                // throws.
                                V8Array args = new V8Array(v8App.getRuntime()).push(status);
                                try {
                                    onConnectivityChange.call(v8App, args);
                                } finally {
                                    args.release();
                                    onConnectivityChange.release();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception, including a failed script call, is logged, and that
                            // change is not reported.
                            TinyLog.log(e, 1);
                        }
                    }
                });
            }
        }
    }
    /*
     * 初始化umeng分析
     * 
     * */
    private void initUM() {

        // Reads the Umeng app key, channel and message secret from the manifest meta-data; only a
        // missing package is caught here.
        try {
            //把getPackageManager()->getApplicationInfo()->MATA_DATA->String写进去
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String Appkey=appInfo.metaData.getString("UMENG_APPKEY");
            String Channel = appInfo.metaData.getString("UMENG_CHANNEL");
            String UmengSecret = appInfo.metaData.getString("UMENG_MESSAGE_SECRET");
            //UMConfigure.init(); 参数：Context  Appkey  Channel  设备类型  push时填UmengMessageSecret

            UMConfigure.init(this, Appkey, Channel, UMConfigure.DEVICE_TYPE_PHONE, UmengSecret);
            //是否开启日志
            UMConfigure.setLogEnabled(true);
            //数据脱敏加密
            UMConfigure.setEncryptEnabled(false);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initUpush() {
        try {
            final PushAgent mPushAgent = PushAgent.getInstance(this);
            // Created before the handlers below are registered, because the custom-message and
            // custom-action callbacks post to it.
            handler = new Handler(getMainLooper());
            mPushAgent.setNotificationPlaySound(1);
            UmengMessageHandler messageHandler = new UmengMessageHandler() {
                /**
                 * 通知的回调方法（通知送达时会回调）
                 */
                @Override
                public void dealWithNotificationMessage(Context context, UMessage msg) {
                    // Notifications keep the default Umeng handling.
                    super.dealWithNotificationMessage(context, msg);

                }

                /**
                 * 自定义消息的回调方法
                 */
                @Override
                public void dealWithCustomMessage(final Context context, final UMessage msg) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 对自定义消息的处理方式，点击或者忽略
                            boolean isClickOrDismissed = true;
                            // The flag is fixed to true, so every custom message is counted as
                            // clicked and the dismissed branch never runs.
                            if (isClickOrDismissed) {
                                //自定义消息的点击统计
                                UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
                            } else {
                                //自定义消息的忽略统计
                                UTrack.getInstance(getApplicationContext()).trackMsgDismissed(msg);
                            }
                            // After the click is tracked, the message's custom text is shown as a
                            // long toast on the main thread.
                            Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                /**
                 * 通知栏样式的回调方法
                 */
                @Override
                public Notification getNotification(Context context, UMessage msg) {
                    int builderId = msg.builder_id;
                    // The default notification builder is used for every message.
                    return super.getNotification(context, msg);
                }
            };
            mPushAgent.setMessageHandler(messageHandler);

            UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {

                @Override
                public void launchApp(Context context, UMessage msg) {
                    // After the default launch, a non-empty custom field is broadcast as
                    // "target_tml" and also saved under the same key in LocalStorage.
                    super.launchApp(context, msg);
                    if (msg != null && msg.custom != null && !msg.custom.equals("")) {
                        postNotification("target_tml", msg.custom);
                        LocalStorage.getInstance().saveString("target_tml", msg.custom, false);
                    }
                }

                // Opening a URL or an activity from a notification does nothing in this app.
                @Override
                public void openUrl(Context context, UMessage msg) {
                }

                @Override
                public void openActivity(Context context, UMessage msg) {
                }

                @Override
                public void dealWithCustomAction(Context context, final UMessage msg) {
                    // Empty or missing custom data is ignored. In the foreground the broadcast
                    // goes out at once; otherwise the task is brought to the front and the
                    // broadcast follows 200 ms later on the main thread.
                    if (msg != null && msg.custom != null && !msg.custom.equals("")) {
                        if (isFront) {
                            postNotification("target_tml", msg.custom);
                        } else {
                            setTopApp(instance);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    postNotification("target_tml", msg.custom);
                                }
                            }, 200);
                        }
                    }
                }
            };
            mPushAgent.setNotificationClickHandler(notificationClickHandler);
            // Both success and failure send UPDATE_STATUS_ACTION; only success stores the device
            // token, in LocalStorage under "device_token".
            mPushAgent.register(new IUmengRegisterCallback() {
                @Override
                public void onSuccess(String deviceToken) {
                    //注册成功会返回device token
                    TinyLog.i(TAG, "device_token:"+deviceToken);
                    LocalStorage.getInstance().saveString("device_token", deviceToken, true);
                    sendBroadcast(new Intent(UPDATE_STATUS_ACTION));
                }

                @Override
                public void onFailure(String s, String s1) {
                    TinyLog.i(TAG, "register failed: "+s+" "+s1);
                    sendBroadcast(new Intent(UPDATE_STATUS_ACTION));
                }
            });
        } catch (Exception e) {
            TinyLog.log(e, 1);
        }
    }
    /**
     * 将应用设置到栈顶
     *
     * @param context
     */
    public void setTopApp(Context context) {
        /** 获取ActivityManager */
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        /** 获得当前运行的task */
        List<ActivityManager.RunningTaskInfo> taskList = activityManager
                .getRunningTasks(100);
        // setTopApp scans up to 100 running tasks and moves the first whose top activity belongs
        // to this package to the front; if none matches, nothing happens.
        for (ActivityManager.RunningTaskInfo rti : taskList) {
            /** 找到当前应用的task，并启动task的栈顶activity，达到程序切换到前台 */
            if (rti.topActivity.getPackageName().equals(context.getPackageName())) {
                activityManager.moveTaskToFront(rti.id, 0);
                break;
            }
        }
    }

    /**
     * 发送通知
     * @param messageName
     * @param messageContent
     */
    private void postNotification(String messageName, Object messageContent) {
        // Wraps name and content in a BROADCAST Message and hands it to MessageManager; every
        // caller here uses the name "target_tml" with the push message's custom string.
        Message message = new Message();
        message.messageType = Message.BROADCAST;
        message.messageName = messageName;
        message.message = messageContent;
        MessageManager.getInstance().sendMessage(message);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed right after the base context is attached, which is before onCreate
        // runs.
        MultiDex.install(this);
    }
}
