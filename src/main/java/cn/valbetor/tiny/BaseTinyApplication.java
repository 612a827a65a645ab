/*
 * Application base that does shared setup only in the main process and then hands control to the
 * subclass through onMainCreate. It counts started activities to detect when the app goes to the
 * foreground or background, ignoring stop and start pairs caused by configuration changes. Each
 * change goes to the subclass hooks and is posted as an EventMessage. It also reposts connectivity
 * changes, chooses between cleanup and exit under memory pressure, and fetches a key from the
 * server through initKey.
 */
package cn.valbetor.tiny;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Process;
import android.support.multidex.MultiDexApplication;

import cn.valbetor.tiny.database.DaoManager;
import cn.valbetor.tiny.encryption.AesCipher;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.message.EventMessage;
import cn.valbetor.tiny.message.NetChangeMessage;
import cn.valbetor.tiny.net.Request;
import cn.valbetor.tiny.net.RequestListenerAdapter;
import cn.valbetor.tiny.net.RequestManager3;
import cn.valbetor.tiny.util.AppActivityManager;
import cn.valbetor.tiny.util.AppInstallManager;
import cn.valbetor.tiny.util.KeyCallBack;
import cn.valbetor.tiny.util.NetworkUtils;
import cn.valbetor.tiny.util.SecurityUtil;
import cn.valbetor.tiny.util.TDownloadManager;
import cn.valbetor.tiny.util.TinyUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tiny基类
 */
public abstract class BaseTinyApplication extends MultiDexApplication {
    private final static String TAG = "BaseTinyApplication";
    /**
     * Set in onCreate only for the main process, so getInstance returns null in any other process.
     */
    private static BaseTinyApplication instance;
    public static final String NET_WIFI = "wifi";
    public static final String NET_MOBILE = "mobile";
    public static final String NET_NULL = "null";

    /**
     * APP_TYPE is static and shared by all readers. onCreate passes the value current at that
     * moment to AesCipher, while initKey reads it again on each call.
     */
    private static int TYPE_PHP = 0;
    private static int TYPE_BAY = 1;
    private static int TYPE_AFFIN = 2;
    private static int APP_TYPE = TYPE_BAY;

    /**
     * Number of activities between onActivityStarted and onActivityStopped; 0 means the app is in
     * the background.
     */
    private int foregroundActivities;
    /**
     * hasSeenFirstActivity stops the very first start from being reported as a return to the
     * foreground. isChangingConfiguration carries the last stopped activity's configuration-change
     * state, so the restart that follows it is not reported either.
     */
    private boolean hasSeenFirstActivity;
    private boolean isChangingConfiguration;

    private int ScreenHeight;

    private Bitmap PreBitmap;

    /**
     * Held as a weak reference so a destroyed activity can still be collected. It is replaced on
     * each resume.
     */
    private WeakReference<Activity> mCurrentActivity;
    private NetworkChangeReceiver networkChangeReceiver;

    //app内存阈值越界次数
    private int trimTimes;

    @Override
    public void onCreate() {
        super.onCreate();

        // Other processes of the app skip all of this setup, including onMainCreate and the
        // network receiver.
        if (isMainProcess()) {
            instance = BaseTinyApplication.this;
            AesCipher.setAppType(getAPPType());
            //标记启动应用
            AppInstallManager.getInstance().markOpenApp(this);
            TDownloadManager.getInstance().init();
            //数据库初始化
            DaoManager.INSTANCE.init(this);
            //本地存储初始化
            LocalStorage.getInstance().init(this);
            //全局异常捕获初始化
            CrashHandler.getInstance()
                    .setCrashLyticsListener(onCrashLysticListener())
                    .init(this);
            //注册Activity运行周期回调
            registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
            //注册网络状态改变监听
            registerNetReceiver();
            //调用框架Main方法
            onMainCreate();

            if (TinyLog.DEBUG) {
                TinyLog.e(TAG,String.format(TinyUtil.getSignature(this)));
            }
        }
    }

    public abstract void onMainCreate();

    @Override
    public void onTerminate() {
        // exit calls this method directly, because the system invokes onTerminate only in emulated
        // environments.
        AppActivityManager.getAppManager().AppExit();
        TDownloadManager.getInstance().destroy();
        unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        //取消网络状态监听
        unregisterNetReceiver();
        super.onTerminate();
    }

    /**
     * 判断是否为主进程
     */
    private boolean isMainProcess() {
        // Compares the name of the process running this code with the application's process name.
        // An empty name or a mismatch returns false.
        String currentProcessName = getProcessName(BaseTinyApplication.this, Process.myPid());
        String packageName = getApplicationInfo().processName;
        return currentProcessName != null && currentProcessName.equals(packageName);
    }

    public static String getProcessName(Context context, int pid) {
        // Returns "" when the process list is null or no entry matches the pid.
        String processName = "";
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    processName = process.processName;
                    break;
                }
            }
        }
        return processName;
    }


    Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application
            .ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // checkAnti is evaluated first. When it and the subclass's checkSecurity are both
            // true, the new activity is finished, the app exits, and the subclass hook is skipped.
            // checkSecurity returns false unless a subclass overrides it.
            if (SecurityUtil.checkAnti() && checkSecurity()) {
                activity.finish();
                exit();
            } else {
                BaseTinyApplication.this.onActivityCreated(activity, savedInstanceState);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            BaseTinyApplication.this.onActivityStarted(activity);

            // The foreground event fires only when the count goes from 0 to 1 after the first
            // activity and the start does not follow a configuration-change stop. For example,
            // rotating the only activity drops the count to 0 with the flag set, so no background
            // event fires; the restart brings it back to 1 and is skipped as well.
            foregroundActivities++;
            if (hasSeenFirstActivity && foregroundActivities == 1 && !isChangingConfiguration) {
                TinyLog.i(TAG, "进入前台...");
                // Coming back to the foreground resets the cleanup counter that onTrimMemory
                // checks.
                resetTrimTime();
                onAppForeground();
                EventMessage message = new EventMessage(false);
                EventBus.getDefault().post(message);
            }
            // Both flags are updated after the check so they describe this start when the next one
            // is evaluated.
            hasSeenFirstActivity = true;
            isChangingConfiguration = false;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            BaseTinyApplication.this.onActivityResumed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            BaseTinyApplication.this.onActivityPaused(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            BaseTinyApplication.this.onActivityStopped(activity);

            foregroundActivities--;
            // Background is reported only when the last started activity stops for a reason other
            // than a configuration change.
            if (foregroundActivities == 0 && !activity.isChangingConfigurations()) {
                TinyLog.i(TAG, "进入后台...");
                onAppBackground();
                EventMessage message = new EventMessage(true);
                EventBus.getDefault().post(message);
            }
            // Remembered for the next onActivityStarted.
            isChangingConfiguration = activity.isChangingConfigurations();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            BaseTinyApplication.this.onActivitySaveInstanceState(activity, outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            BaseTinyApplication.this.onActivityDestroyed(activity);
        }

    };

    protected void onActivityStarted(Activity activity) {

    }

    protected void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Subclasses that override this or onActivityPaused must call super, or getCurrentActivity and
     * the crash handler stop receiving updates.
     */
    protected void onActivityResumed(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
        CrashHandler.getInstance().onResume(activity);
    }

    protected void onActivityPaused(Activity activity) {
        CrashHandler.getInstance().onPause(activity);
    }

    protected void onActivityStopped(Activity activity) {

    }

    protected void onActivityDestroyed(Activity activity) {

    }

    /**
     * Policy hooks for subclasses; each of the three returns false here.
     */
    public boolean isKeepDeviceId() {
        return false;
    }

    /**
     * 是否在内存不足时退出应用
     */
    public boolean isKillInLowMemory() {
        return false;
    }

    /**
     * 是否启用安全检测，启用且检测到异常时退出应用
     */
    public boolean checkSecurity() {
        return false;
    }

    protected abstract TinyCrashLyticsListener onCrashLysticListener();

    protected abstract void onAppForeground();

    protected abstract void onAppBackground();

    public static BaseTinyApplication getInstance() {
        return instance;
    }

    /**
     * Index of the top entry in Tiny.frameThreadLocal, so an empty collection and a single-entry
     * collection both give 0.
     */
    public int getFrameIndex() {
        return Tiny.frameThreadLocal.size() > 0 ? Tiny.frameThreadLocal.size() - 1 : 0;
    }

    /**
     * 退出应用
     */
    public void exit() {
        // Runs teardown and clears local storage before the process is killed.
        CrashHandler.getInstance().onExit(getApplicationContext());
        onTerminate();
        LocalStorage.getInstance().clear();
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    public Bitmap getPreBitmap() {
        return PreBitmap;
    }

    /**
     * Only drops the reference; the bitmap itself is left as is.
     */
    public void releaseBitmap() {
        this.PreBitmap = null;
    }

    public void setPreBitmap(Bitmap bitmap) {
        this.PreBitmap = bitmap;
    }

    public int getScreenHeight() {
        return ScreenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.ScreenHeight = screenHeight;
    }

    /**
     * 网络状态变化
     */
    public void onNetworkChanged(String type) {

    }

    /**
     * 获取当前前台Activity
     */
    public Activity getCurrentActivity() {
        // Returns null when nothing has resumed yet, when the activity was collected, or when it
        // is finishing.
        if (mCurrentActivity != null) {
            Activity activity = mCurrentActivity.get();
            if (activity != null && !activity.isFinishing()) {
                return activity;
            }
        }
        return null;
    }

    //重置内存阈值越界次数
    private void resetTrimTime() {
        trimTimes = 0;
    }

    //增加内存阈值越界次数
    private void addTrimTime() {
        trimTimes++;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        TinyLog.e(TAG, String.format("onTrimMemory:%s", level));
        //内存极低，进程可能即将被回收
        if (level == TRIM_MEMORY_COMPLETE) {
            // At the critical level the app exits only if the subclass allows it, no activity is
            // started, and more than five cleanups have run since the last return to the
            // foreground. For example, in the background after six earlier cleanups, trimTimes is
            // 6 and the app exits; otherwise it cleans up.
            if (isKillInLowMemory() && foregroundActivities == 0 && trimTimes > 5) {
                exit();
            } else {
                TinyLog.e(TAG, String.format("BaseTinyApplication CleanMemory"));
                cleanMemory();
            }
        }
        //所有UI已经被隐藏，这里是释放UI资源的一个良好的时机
        else if (level == TRIM_MEMORY_UI_HIDDEN) {
            // This path also adds to trimTimes through cleanMemory.
            cleanMemory();
        }
    }

    public void cleanMemory() {
        // Every call, including calls from outside this class, raises the count checked in
        // onTrimMemory.
        addTrimTime();
        // 加快GC
        System.gc();
        System.runFinalization();
    }

    /**
     * 检测网络状态
     */
    private void registerNetReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        // Registered once from onCreate and unregistered from onTerminate.
        registerReceiver(networkChangeReceiver, mFilter);
    }

    /**
     * 取消网络检测
     */
    private void unregisterNetReceiver() {
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
        }
    }

    /**
     * 网络变化监听类
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posts the connected state as a NetChangeMessage, then maps it to NET_WIFI,
            // NET_MOBILE or NET_NULL for onNetworkChanged. Any connected network that is not wifi
            // counts as mobile.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetChangeMessage message = new NetChangeMessage();
                message.setConnected(NetworkUtils.isConnected(context));
                EventBus.getDefault().post(message);
                if (NetworkUtils.isConnected(context)) {
                    if (NetworkUtils.isWifi(context)) {
                        onNetworkChanged(BaseTinyApplication.NET_WIFI);
                    } else {
                        onNetworkChanged(BaseTinyApplication.NET_MOBILE);
                    }
                } else {
                    onNetworkChanged(BaseTinyApplication.NET_NULL);
                }
            }
        }
    }


    public int getAPPType() {
        return APP_TYPE;
    }

    public void setAPPType(int apptype) {
        APP_TYPE = apptype;
    }

    /**
     * addCertificate keeps duplicates, and getCertificates returns this list itself rather than a
     * copy.
     */
    private List<Integer> certificateIds = new ArrayList<>();

    public void addCertificate(int id) {
        certificateIds.add(id);
    }

    public List<Integer> getCertificates() {
        return certificateIds;
    }

    /**
     * Both auth checks delegate to JNICall with this application as context.
     */
    public boolean getPHPAuth() {
        boolean re;
        re = JNICall.getAuthPHP(this);
        return re;
    }

    public boolean getJINGuAuth() {
        boolean re;
        re = JNICall.getAuthJinGU(this);
        return re;
    }

    /**
     * Builds the key info from a new 16-character random string and POSTs it as a JSON data field
     * with a 60-second timeout. The response is later combined with that same random string in
     * resetKeyInfo, and the outcome goes to callBack, which may be null.
     */
    public void initKey(final KeyCallBack callBack) throws JSONException {
        Request request = new Request(TinyConfig.APP_BASE_URL + JNICall.getKeyUrlPath());
        TinyLog.e("initKey", String.format("initKey:%s", request.getURI().toString()));
        final String randomKey = TinyUtil.getRandomString(16);
        String tempKey = TinyUtil.getKeyInfo(randomKey, getAPPType());
        JSONObject object = new JSONObject();
        object.put("data", tempKey);
        HashMap<String, String> stringStringHashMap = new HashMap<>();
        stringStringHashMap.put("Content-Type", "application/json");
        request.setMethod(Request.POST).addHeaders(stringStringHashMap).setTimeout(60 * 1000).setParamsString(object.toString()).addRequestListener(new RequestListenerAdapter() {
            @Override
            public void onData(byte[] data, Header[] headers) {
                try {
                    for (Header header : headers) {
                        TinyLog.e("initKey", String.format("header:%s  %s", header.getName(), header.getValue()));
                    }
                    // Decodes the body with the platform default charset. Any exception here,
                    // including one from resetKeyInfo, is reported through callBack.error.
                    String result = new String(data);
                    TinyUtil.resetKeyInfo(randomKey, result);
                    if (callBack != null) {
                        callBack.success();
                    }
                } catch (Exception e) {
                    if (callBack != null) {
                        callBack.error();
                    }
                }
            }

            @Override
            public void onError(Object object, Object... args) {
                super.onError(object, args);
                TinyLog.e("initKey", String.format("onError:%s", object));
                if (callBack != null) {
                    callBack.error();
                }
            }
        });
        RequestManager3.getInstance().execute(request);
    }
}
