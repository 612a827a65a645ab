/*
 * Exposes a script-facing bridge object, bound to one TinyContext and one V8 runtime, whose public
 * methods let page scripts navigate, show dialogs, store values, run timers, use the camera,
 * gallery, audio, contacts and maps, and change status bar and full-screen state. Script functions
 * passed in are twinned and kept in maps so later Android events can call them back: capture and
 * contact results arrive through onResult under keys such as "photo" or "camera_c", and EventBus
 * messages arrive through onMessage by message name. Most callback paths first check that a
 * current document, its ScriptExecutor and a live runtime still exist before calling into V8.
 * Values taken from another runtime or from saved open parameters are deep-copied with
 * getArrayChildren and getObjectChildren, which turn leaf values into strings. Timer callbacks run
 * on java.util.Timer threads and pass through a shared thread pool and the document handler before
 * they touch V8.
 */
package cn.valbetor.tiny.script;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.valbetor.tiny.BaseActivity;
import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.LocalStorage;
import cn.valbetor.tiny.ResultListener;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.TinyPopWindow;
import cn.valbetor.tiny.CrashHandler;
import cn.valbetor.tiny.database.manager.LangDBManager;
import cn.valbetor.tiny.database.table.LangEntity;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.message.Message;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.util.AndroidUtils;
import cn.valbetor.tiny.util.DensityUtil;
import cn.valbetor.tiny.util.FileUtil;
import cn.valbetor.tiny.util.PerfSettings;
import cn.valbetor.tiny.util.PermissionUtil;
import cn.valbetor.tiny.util.TinyLanguageManger;
import cn.valbetor.tiny.util.audio.AudioPlayer;
import cn.valbetor.tiny.util.audio.AudioRecorder;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.V8ObjectUtils;
import com.yanzhenjie.permission.Action;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.ResourceSubscriber;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ResultListener so the capture, gallery, audio, video and contact methods can register
 * this instance with Tiny and receive the outcome later in onResult.
 */
public class Window implements ResultListener {

    /**
     * 窗体打开的activity
     */
    private TinyContext context;

    /**
     * v8引用
     */
    private V8 v8;
    //调用方回调函数
    private HashMap<String, V8Function> callbacks = new HashMap<>();
    //public variable and constant
    public static final String TAG = "window";
    /**
     * 使用ConcurrentHashMap保证添加和删除定时器线程安全
     */
    private ConcurrentHashMap<Integer, Timer> intervalTimers = new ConcurrentHashMap<>();
    /**消息回调*/
    private HashMap<String, V8Function> notificationCallbacks = new HashMap<>();

    /**
     * Unbounded work queue of the shared pool below; because it is static, every Window instance
     * feeds timer callbacks into the same queue.
     */
    private static LinkedBlockingQueue<Runnable> mLinkedBlockingQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Static pool with 4 core threads, up to 10 threads and a 10 second idle timeout, shared by
     * all windows; once the core threads are busy, extra timer tasks wait in the unbounded queue
     * above.
     */
    private static ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(4, 10, 10, TimeUnit.SECONDS, mLinkedBlockingQueue);
    /**
     * Created lazily by addSubscribe and disposed by unSubscribe; holds the background contact
     * read so it can be cancelled when the window goes away.
     */
    protected CompositeDisposable mCompositeDisposable;

    //RSA公钥
    public static String publicKey;

    /**
     * Registers with the default EventBus so onMessage receives broadcast messages; the
     * isRegistered check keeps a second registration from throwing, and deleteNotification is the
     * matching unregister.
     */
    public Window(TinyContext context, V8 v8) {
        this.context = context;
        this.v8 = v8;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Disposes every subscription added so far; a null container means nothing was ever
     * subscribed, so there is nothing to cancel.
     */
    public void unSubscribe() {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
        }
    }

    /**
     * The container is created on first use, so a window that never reads contacts never allocates
     * one.
     */
    public void addSubscribe(Disposable subscription) {
        if (mCompositeDisposable == null) {
            mCompositeDisposable = new CompositeDisposable();
        }
        mCompositeDisposable.add(subscription);
    }

    /**
     * 绑定事件处理
     *
     * @param event
     * @param fn
     */
    public void addEventListener(String event, V8Function fn) {
        // Only the two keyboard events are stored locally, as twins, for EventCall to fire later;
        // a later registration for the same event replaces the earlier entry in the map.
        if ("openKeyBoard".equals(event) || "closeKeyBoard".equals(event)) {
            callbacks.put(event, fn.twin());
        } else {
            // Any other event name goes to the pop-up window, which is also switched to draggable;
            // when no pop-up window exists the registration is silently dropped.
            if (context.getTiny().getPopWindowDialog() != null) {
                TinyPopWindow popWinDialog = context.getTiny().getPopWindowDialog();
                popWinDialog.draggable = true;
                popWinDialog.bindEventCall(event, fn);
            }

        }
    }

    /**
     * 触发回调事件
     *
     * @param event
     * @param defer
     */
    public void EventCall(String event, String defer) {
        // Calls whatever function is stored in callbacks under this name, which includes the
        // keyboard events and also the capture keys such as "camera"; defer is passed as the
        // single string argument.
        if (!TextUtils.isEmpty(event) && callbacks.containsKey(event)) {
            TmlDocument document = context.getCurDocument();
            if (document != null && document.getScriptExecutor() != null) {
                // The argument array is created in this window's runtime and released right after
                // the synchronous call, so the script must not keep a reference to it.
                V8Array value = new V8Array(v8);
                value.push(defer);
                document.getScriptExecutor().call(callbacks.get(event), value);
                value.release();
            }
        }
    }

    /**
     * 跳转页面
     *
     * @return 0成功 1失败
     */
    public String assign(String url) {
        // The result stays "0" for an empty or null url, and also for the settings branch, so "1"
        // only reports a failed app launch or an unparsable URI.
        String strFlag = "0";
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("app://")) {
                try {
                    String packageName = url.replace("app://", "");
                    PackageManager packageManager = context.context.getPackageManager();
                    Intent intent = packageManager.getLaunchIntentForPackage(packageName);
                    context.context.startActivity(intent);
                } catch (Exception e) {
                    strFlag = "1";
                    e.printStackTrace();
                    TinyLog.e(TAG, e.getClass().getName() + ":没有安装");
                }
            } else if (url.startsWith("setting://permission")) {
                PermissionUtil.setPermission(context.context, null);
            } else {
                try {
                    // Any other URL is parsed as a java.net.URI and handed to the context for
                    // in-app navigation; only a syntax error is caught here.
                    context.open(new URI(url));
                } catch (URISyntaxException e) {
                    strFlag = "1";
                    e.printStackTrace();
                    TinyLog.e(TAG, e.getClass().getName());
                }
            }
        }

        return strFlag;
    }

    /**
     * 退出app
     */
    public void exitApp() {
        BaseTinyApplication app = BaseTinyApplication.getInstance();
        app.exit();
    }

    /**
     * 获取国际化
     *
     * @param key
     * @return
     */
    public Object lang(Object key, Object... langType) {
        String systemLang;
        // An optional extra argument overrides the device language, so lang("title") uses the
        // stored system language while lang("title", "en") looks the key up for "en".
        if (langType == null || langType.length == 0) {
            systemLang = PerfSettings.getSystemLanguage();
        } else {
            systemLang = langType[0].toString();
        }
        // Reads the translation from the language database; a key with no entry for that language
        // yields null rather than the key itself.
        LangEntity langEntity = LangDBManager.INSTANCE.getLang(systemLang, key.toString());
        if (langEntity == null) {
            return null;
        } else {
            return langEntity.getValue();
        }
    }

    /**
     * 设置国际化
     */
    public void setLang(Object lang) {
        // Null and the V8 undefined singleton are both ignored, so calling setLang() with no
        // usable value keeps the current language.
        if (lang != null && lang != V8.getUndefined()) {
            // The raw value is first mapped through matchLang, and the change flag is set before
            // the language is stored so later reads know the user picked it.
            String langValue = TinyLanguageManger.getInstance().matchLang(lang.toString());
            PerfSettings.setChangeLang(true);
            PerfSettings.setSystemLanguage(langValue);
        }
    }

    /**
     * 读取国际化
     */
    public void readLang() {
        TinyLanguageManger.getInstance().readLanguage();
    }

    /**
     * 打开tml
     *
     * @param url
     * @param width
     * @param height
     */
    public void open(String url, Object width, Object height, Object... animation) {
        try {
            // width and height must be non-null because toString is called on them; only a
            // URISyntaxException is caught, so a null argument throws to the script.
            context.open(new URI(url), width.toString(), height.toString(), animation);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭当前tml
     */
    public void close() {
        if (context != null) {
            context.close();
        }
    }

    /**
     * 开启震动
     */
    public void startVibrate(final String loop) {
        // The vibration runs inside the action passed to requestPermission for VIBRATE, so nothing
        // happens until that permission path runs the action.
        context.requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                Vibrator vibrator = (Vibrator) context.getTiny().getContext().getSystemService(Service.
                        VIBRATOR_SERVICE);
                if (!TextUtils.isEmpty(loop)) {
                    // The pattern {0, 300} means no delay then 300 ms on; repeat index 0 loops the
                    // pattern until stopVibrate, while -1 plays it once. An empty loop plays once,
                    // but a non-empty value other than "true" or "false" does not vibrate at all.
                    if (loop.equals("true")) {

                        vibrator.vibrate(new long[]{0, 300}, 0);
                    } else if (loop.equals("false")) {

                        vibrator.vibrate(new long[]{0, 300}, -1);
                    }
                } else {
                    vibrator.vibrate(new long[]{0, 300}, -1);
                }
            }
        }, null, Manifest.permission.VIBRATE);

    }

    public void stopVibrate() {
        // Also routed through the VIBRATE permission action, so cancel runs on the same path as
        // startVibrate and stops both looping and one-shot patterns.
        context.requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                Vibrator vibrator = (Vibrator) context.getTiny().getContext().getSystemService(Service.
                        VIBRATOR_SERVICE);
                vibrator.cancel();
            }
        }, null, Manifest.permission.VIBRATE);
    }

    /**
     * JS注册消息
     */
    public void addNotification(String message, V8Function functionCallback) {
        TinyLog.i(TAG, "addNotification:" + message + " " + functionCallback);
        // The function is stored as a twin because the handle passed in belongs to this call;
        // registering the same message name again replaces the stored callback.
        notificationCallbacks.put(message, functionCallback.twin());
    }

    /**
     * JS发送消息
     */
    public void postNotification(String message, Object param) {
        TinyLog.i(TAG, "postNotification:" + message + " " + param);
        Message msg = new Message();
        msg.messageType = Message.BROADCAST;
        msg.messageName = message;
        // V8 payloads are twinned so the object stays usable after this call returns while the
        // message travels through EventBus; other values are posted as they are.
        if (param instanceof V8Object) {
            msg.message = ((V8Object) param).twin();
        } else {
            msg.message = param;
        }
        // Every Window registered on the bus, including this one, receives the message in
        // onMessage, but only windows holding a callback for the name act on it.
        EventBus.getDefault().post(msg);
    }

    /**
     * 删除粘性事件
     *
     * @param message
     * @param param
     */
    public void removeNotification(String message, Object param) {
        // Builds a message of the same type and name as postNotification would, and passes it to
        // EventBus removeStickyEvent.
        Message msg = new Message();
        msg.messageType = Message.BROADCAST;
        msg.messageName = message;
        if (param instanceof V8Object) {
            msg.message = ((V8Object) param).twin();
        } else {
            msg.message = param;
        }
        EventBus.getDefault().removeStickyEvent(msg);
    }

    public void deleteNotification() {
        // After unregistering, onMessage is no longer delivered to this window; the check keeps a
        // second call from throwing.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
            TinyLog.i(TAG, "deleteNotification:" + context.getBaseURL());
        }
    }


    /**
     * Runs on the main thread because of ThreadMode.MAIN, so the V8 calls below happen on the
     * thread the UI-side script code uses.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message event) {
        if (notificationCallbacks.containsKey(event.messageName)) {
            TmlDocument document = context.getCurDocument();
            // Bails out when the page has no executor or the runtime has been released, which can
            // happen when a window is closing while messages are still posted.
            if (document == null || document.getScriptExecutor() == null || v8 == null || v8.isReleased() || v8.isUndefined()) {
                return;
            }
            TinyLog.i(TAG, "onMessage:" + event.messageName + " ,thread:" + Thread.currentThread().getName() + " " + context.getBaseURL());

            // The payload was twinned in the posting window's runtime, so it is rebuilt as fresh
            // objects of this window's runtime before being passed in.
            V8Array value = new V8Array(v8);
            if (event.message instanceof V8Object) {
                if (!((V8Object) event.message).isReleased()) {
                    if (event.message instanceof V8Array) {
                        V8Array v8Array = (V8Array) event.message;
                        V8Array param = new V8Array(v8);
                        // Array elements are copied one by one: nested arrays and objects are
                        // deep-copied, other values become strings, and null elements are dropped,
                        // so [1, null, true] arrives as ["1", "true"].
                        for (int j = 0; j < v8Array.length(); j++) {
                            Object value2 = v8Array.get(j);
                            if (value2 instanceof V8Array) {
                                V8Array value3 = getArrayChildren(v8, (V8Array) value2);
                                param.push(value3);
                            } else if (value2 instanceof V8Object) {
                                V8Object value3 = getObjectChildren(v8, (V8Object) value2);
                                param.push(value3);
                            } else if (value2 != null) {
                                param.push(value2.toString());
                            }
                        }
                        value.push(param);
                    } else if (event.message instanceof V8Object) {
                        // Object payloads keep every key; nested values are deep-copied, leaf
                        // values become strings, and a null value is kept as null under its key,
                        // unlike the array branch above.
                        V8Object v8Object = (V8Object) event.message;
                        V8Object param = new V8Object(v8);
                        if (!v8Object.isReleased() && !v8Object.isUndefined()) {
                            String[] keys = v8Object.getKeys();
                            for (String key : keys) {
                                Object value2 = v8Object.get(key);
                                if (value2 instanceof V8Array) {
                                    V8Array value3 = getArrayChildren(v8, (V8Array) value2);
                                    param.add(key, value3);
                                } else if (value2 instanceof V8Object) {
                                    V8Object value3 = getObjectChildren(v8, (V8Object) value2);
                                    param.add(key, value3);
                                } else {
                                    param.add(key, value2 == null ? null : value2.toString());
                                }
                            }
                            value.push(param);
                        }
                    }
                }
            } else {
                // Plain payloads such as a number or string arrive as one string argument; a null
                // payload produces a call with no arguments.
                if (event.message != null) {
                    value.push(event.message.toString());
                }
            }

            // The callback receives the copied payload as its only argument, and the argument
            // array is released after the synchronous call.
            if (null != context && null != context.getCurDocument()) {
                ScriptExecutor executor = context.getCurDocument().getScriptExecutor();
                if (null != executor) {
                    executor.call(notificationCallbacks.get(event.messageName), value);
                    value.release();
                }
            }
        }
    }

    /**
     * 打开元生控件
     */
    public void alert(Object arg, V8Function... fn) {
        try {
            // Any exception while showing the native dialog is printed and swallowed, so the
            // script sees no error.
            context.alert(arg, fn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void info(Object info){
        // String.valueOf turns a null argument into the text "null" instead of failing.
        context.info(String.valueOf(info));
    }


    /**
     * 打开确认框
     */
    public void confirm(Object msg, V8Function callback) {
        try {
            context.confirm(msg, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 存储数据
     */
    public void saveValue(String key, Object value, Object local) {
        // local is parsed with Boolean.valueOf on its text, so only "true" in any letter case
        // selects local storage; value is stored as its toString, so a null value throws.
        LocalStorage.getInstance(context.context) .saveString(key, value.toString(), Boolean.valueOf(local.toString()));
    }

    /**
     * 取数据
     */
    public Object loadValue(String key, Object local) {
        // Uses the same Boolean parsing of local as saveValue, so a value saved with local "true"
        // must be loaded with local "true" as well.
        Object value = LocalStorage.getInstance(context.context).loadString(key, Boolean.valueOf(local.toString()));
        return value;

    }

    /**
     * 删除key
     */
    public void removeValue(String key, Object local) {
        // The local flag must match the one used when saving for the right entry to be removed.
        LocalStorage.getInstance(context.context).removeString(key, Boolean.valueOf(local.toString()));

    }

    /**
     * 关闭键盘
     */
    public void closeKeyBoard() {
        context.getTiny().closeKeyBoard();
    }

    /**
     * 打开键盘
     */
    public void openKeyBoard() {
        context.getTiny().openKeyBoard();
    }

    public void tel(final Object phoneNumber) {
        context.requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                String phone = "";
                // A null phone number is turned into an empty string before being handed to Tiny,
                // after the CALL_PHONE permission action runs.
                if (phoneNumber != null) {
                    phone = phoneNumber.toString();
                }
                context.getTiny().phone(phone);
            }
        }, null, Manifest.permission.CALL_PHONE);

    }

    public void back() {
        // Goes back with an empty target id, the same as back() with no arguments in the varargs
        // form below.
        context.getTiny().back("");
    }


    public void back(String... parms) {
        String tmlId = "";
        // Only the first argument is used as the target page id; extra arguments are ignored.
        if (parms.length > 0) {
            tmlId = parms[0];
        }
        context.getTiny().back(tmlId);
    }

    /**
     * 调用地图导航
     */
    public void mapNavigation(final String latitude, final String longtitude, final String name) {
        context.requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                // Checks three map apps by package name and uses the first one found in this fixed
                // order; if none is present it falls back to a generic geo: intent.
                boolean isInstallAmap = isInstallPackage("com.autonavi.minimap");
                boolean isInstallBaidu = isInstallPackage("com.baidu.BaiduMap");
                boolean isInstallGoogle = isInstallPackage("com.google.android.apps.maps");

                if (isInstallAmap) {
                    try {
                        // Builds the first app's view URI with this app's visible label as the
                        // source and the coordinates parsed as doubles, so non-numeric text throws
                        // NumberFormatException, which is caught and only printed.
                        String uri = "androidamap://viewMap?sourceApplication=";//应用名称
                        String packageName = context.context.getPackageName();
                        ApplicationInfo applicationInfo = null;
                        applicationInfo = context.context.getPackageManager().
                                getPackageInfo(packageName, 0).applicationInfo;
                        uri += (String) context.context.getPackageManager().
                                getApplicationLabel(applicationInfo);
                        uri += "&poiname=" + name + "&lat=" + Double.parseDouble(latitude) + "&lon="
                                + Double.parseDouble(longtitude) + "&dev=0";

                        //将功能Scheme以URI的方式传入data
                        Intent intent = Intent.getIntent(uri);

                        context.getTiny().startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (isInstallBaidu) {
                    try {
                        double bd_lat = Double.parseDouble(latitude);
                        double bd_lon = Double.parseDouble(longtitude);

                        // The coordinates are converted with gaoDeToBaidu, which takes longitude
                        // first and returns {longitude, latitude}; the URI therefore writes
                        // data[1], data[0] as latitude then longitude.
                        double data[] = gaoDeToBaidu(bd_lon, bd_lat);

                        Intent intent = null;

                        // The same converted point is used for both origin and destination, each
                        // with its own name label.
                        intent = Intent.getIntent("intent://map/direction?origin=latlng:"
                                + data[1] + "," + data[0]
                                + "|name:我的位置&destination=latlng:"
                                + data[1] + "," + data[0] + "|name:" + name + "&referer=Autohome|GasStation#Intent;" +
                                "scheme=bdapp;package=com.baidu.BaiduMap;end");
                        context.getTiny().startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (isInstallGoogle) {
                    //将功能Scheme以URI的方式传入data
                    try {
                        // The third app gets a navigation intent restricted to its package, with
                        // latitude and longitude passed as given without parsing.
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + "," + longtitude);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        context.getTiny().startActivity(mapIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Unlike the branches above this one has no try block, so a failure to start
                    // the geo: intent is not caught here.
                    Uri mUri = Uri.parse("geo:" + latitude + "," + longtitude + "?" + name);
                    Intent mIntent = new Intent(Intent.ACTION_VIEW, mUri);
                    context.getTiny().startActivity(mIntent);
                }
            }
        }, null, Manifest.permission.ACCESS_FINE_LOCATION);

    }

    // 检测地图应用是否安装
    private static boolean isInstallPackage(String packageName) {
        // Treats an app as installed when its data directory exists under /data/data.
        return new File("/data/data/" + packageName).exists();
    }

    // 由bd坐标系转GCJ-02坐标系
    private double[] bdToGaoDe(double bd_lat, double bd_lon) {
        // Subtracts the fixed offsets first, then adjusts the radius and angle with small sine and
        // cosine terms, the inverse of gaoDeToBaidu.
        double[] gd_lat_lon = new double[2];
        double PI = 3.14159265358979324 * 3000.0 / 180.0;
        double x = bd_lon - 0.0065, y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * PI);
        // Element 0 comes from the cosine term and carries longitude, element 1 latitude, matching
        // x being built from the longitude input.
        gd_lat_lon[0] = z * Math.cos(theta);
        gd_lat_lon[1] = z * Math.sin(theta);
        return gd_lat_lon;
    }

    // 由 GCJ-02 坐标系转bd坐标系
    private double[] gaoDeToBaidu(double gd_lon, double gd_lat) {
        // Arguments are longitude first, then latitude; the radius and angle of that point are
        // nudged, then fixed offsets are added.
        double[] bd_lat_lon = new double[2];
        double PI = 3.14159265358979324 * 3000.0 / 180.0;
        double z = Math.sqrt(gd_lon * gd_lon + gd_lat * gd_lat) + 0.00002 * Math.sin(gd_lat * PI);
        double theta = Math.atan2(gd_lat, gd_lon) + 0.000003 * Math.cos(gd_lon * PI);
        // For input (0, 0): z = 0, theta = 0.000003, so the result is {0.0065, 0.006}, that is
        // longitude then latitude.
        bd_lat_lon[0] = z * Math.cos(theta) + 0.0065;
        bd_lat_lon[1] = z * Math.sin(theta) + 0.006;
        return bd_lat_lon;
    }


    /**
     * 播放声音
     */
    private AudioPlayer player;
    /**
     * Set by beginRecording and read by stopRecording, so stopRecording relies on a recording
     * having been started first.
     */
    private AudioRecorder recorder;
    /**
     * Maps key 1 to the stream id of the sound started with loop "true", so stopAudio and the next
     * looping play can stop it.
     */
    HashMap<Integer, Integer> soundStreamMap = null;
    /**
     * Maps key 1 to the sound id returned by the latest SoundPool load; each load overwrites it.
     */
    SparseIntArray sparseArray = null;
    /**
     * Created once, on the first asset play, with room for two simultaneous streams on the music
     * stream.
     */
    SoundPool soundPool = null;
    /**
     * Sent to the callback right after an asset sound starts playing.
     */
    String resultData = "播放声音";

    public void playAudio(final V8Object options, final V8Function callback) {
        // Both options and callback are required; without them the call returns silently.
        if (options == null || callback == null) {
            return;
        }
        // Twins are taken because the action below runs after this method has returned, when the
        // original handles may no longer be usable.
        final V8Object twinOptions = options.twin();
        final V8Function twinCallback = callback.twin();
        context.requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                String loop = "";
                String audioURL = "";
                int mode = 0;//0：播放录音  1：载入提示声音

                Context context1 = context.getTiny().getContext();
                String packageName = context1.getPackageName();
                if (twinOptions == null) {
                    mode = 1;
                } else {
                    if (twinOptions.contains("loop")) {
                        //是否循环播放
                        loop = twinOptions.getString("loop");
                    }
                    audioURL = twinOptions.getString("url");
                    int startIndex = audioURL.indexOf("file:///");
                    if (startIndex > -1) {
                        audioURL = audioURL.substring(startIndex + 8);

                    }
                    // isRecord true selects playback of a recorded file through AudioPlayer;
                    // anything else loads the path as an asset of this package.
                    if (twinOptions != null && twinOptions.contains("isRecord") && twinOptions.getBoolean("isRecord")) {//播放录音
                        mode = 0;
                    } else {
                        mode = 1;
                    }

                }
                if (mode == 0) {
                    // A separate twin is kept for the end listener, which calls back with "播放结束"
                    // once playback finishes; twinCallback itself is not released on this path.
                    V8Function callbackTwin = twinCallback.twin();
                    player = new AudioPlayer(audioURL);
                    player.start();
                    player.setListener(new AudioPlayer.PlayEndListener() {
                        @Override
                        public void onPlayEnd() {
                            V8Array v8Array = new V8Array(v8);
                            v8Array.push("播放结束");
                            callbackTwin.call(v8, v8Array);
                            v8Array.release();
                        }
                    });
                } else {
                    try {
                        if (soundStreamMap == null)
                            soundStreamMap = new HashMap<Integer, Integer>();
                        if (sparseArray == null)
                            sparseArray = new SparseIntArray();
                        if (soundPool == null)
                            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
                        // The package context of this app is used to reach its AssetManager, so
                        // audioURL must be a path inside the app's assets.
                        Context someApplicationContext = context.getTiny().getContext().createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
                        // 创建一个AssetManager
                        AssetManager am = someApplicationContext.getAssets();
                        // 打开声音文件并获得一个AssetFileDescriptor
                        AssetFileDescriptor afd = am.openFd(audioURL);
                        int id1 = soundPool.load(afd, 1);
                        sparseArray.put(1, id1);
                        // SoundPool loads asynchronously, so the 200 ms pause gives the load time
                        // before play is called with the new id; an interrupt restores the
                        // thread's interrupt flag.
                        Thread.sleep(200);
                        // A looping request first stops the previous looping stream; play uses the
                        // value 20 for both volume arguments, priority 1, loop -1 for endless
                        // repeat and rate 1, and the new stream id is stored under key 1.
                        if (loop.equals("true")) {
                            if (soundStreamMap.size() > 0) {
                                soundPool.stop(soundStreamMap.get(1));
                                soundStreamMap.clear();
                            }
                            int soundid = soundPool.play(sparseArray.get(1), 20, 20, 1, -1, 1);
                            soundStreamMap.put(1, soundid);
                        } else {
                            // One-shot sounds use loop 0 and their stream id is not stored, so
                            // stopAudio cannot stop them.
                            soundPool.play(sparseArray.get(1), 20, 20, 1, 0, 1);
                        }

                        // The callback fires right after play starts, not when the sound ends, and
                        // twinCallback is released afterwards, so it is called at most once on
                        // this path.
                        V8Array value = new V8Array(v8);
                        value.push(resultData);
                        twinCallback.call(v8, value);
                        value.release();
                        twinCallback.release();
                    } catch (PackageManager.NameNotFoundException e1) {
                        e1.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }, null, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * 停止播放声音
     */
    public void stopAudio() {
        // Stops only the looping stream recorded under key 1 and clears the map; with nothing
        // looping it does nothing.
        if (soundStreamMap != null && soundStreamMap.size() > 0) {
            // 停止
            soundPool.stop(soundStreamMap.get(1));
            soundStreamMap.clear();
        }
    }

    /**
     * 拍照
     */
    public void camera(final V8Object options, V8Function f1, V8Function f2) {
        // All three arguments are required; the options and both functions are twinned because
        // they are used after the permission action runs.
        if (options == null || f1 == null || f2 == null) {
            return;
        }
        final V8Object twinOptions = options.twin();
        final V8Function result = f1.twin();
        final V8Function cancel = f2.twin();
        context.requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                // Registers this window as the result listener before launching the camera, so
                // onResult receives the REQUEST_CODE_CAMERA or REQUEST_CODE_CAMERA_CROP outcome.
                context.getTiny().setResultListener(Window.this);
                if (twinOptions != null) {
                    context.getTiny().camera(twinOptions);
                    // The options twin is released right after the launch call, which implies Tiny
                    // reads it during camera() itself.
                    twinOptions.release();
                } else {
                    context.getTiny().camera(null);
                }
                // The map gets its own twins under "camera" and "camera_c" so the local twins can
                // be released here; the cancel twin is also handed to requestPermission.
                callbacks.put("camera", result.twin());
                callbacks.put("camera_c", cancel.twin());
                result.release();
                cancel.release();
            }
        }, cancel, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission
                .READ_EXTERNAL_STORAGE);

    }

    /**
     * video
     */
    public void video(final V8Object options, V8Function resultF, V8Function cancelF) {
        // Same pattern as camera: stores "video" and "video_c" for onResult and needs only
        // RECORD_AUDIO permission.
        if (options == null || resultF == null || cancelF == null) {
            return;
        }
        final V8Object twinOptions = options.twin();
        final V8Function result = resultF.twin();
        final V8Function cancel = cancelF.twin();
        context.requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                context.getTiny().setResultListener(Window.this);
                if (twinOptions != null) {
                    context.getTiny().recordVideo(twinOptions);
                    twinOptions.release();
                } else {
                    context.getTiny().recordVideo(null);
                }
                callbacks.put("video", result.twin());
                callbacks.put("video_c", cancel.twin());
                result.release();
                cancel.release();
            }
        }, cancel, Manifest.permission.RECORD_AUDIO);

    }

    /**
     * 启动相册
     */
    public void photo(final V8Object options, V8Function f1, V8Function f2) {
        // Same pattern as camera with keys "photo" and "photo_c"; the cropped gallery result also
        // uses these keys in onResult.
        if (options == null || f1 == null || f2 == null) {
            return;
        }
        final V8Object twinOptions = options.twin();
        final V8Function result = f1.twin();
        final V8Function cancel = f2.twin();
        context.requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                context.getTiny().setResultListener(Window.this);
                if (twinOptions != null) {
                    context.getTiny().photo(twinOptions);
                    twinOptions.release();
                } else {
                    context.getTiny().photo(null);
                }
                callbacks.put("photo", result.twin());
                callbacks.put("photo_c", cancel.twin());
                result.release();
                cancel.release();
            }
        }, cancel, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    }

    /**
     * 采集音频
     */
    public void audio(final V8Object options, V8Function f1, V8Function f2) {
        // Same pattern as camera with keys "audio" and "audio_c", under WRITE_EXTERNAL_STORAGE
        // permission.
        if (options == null || f1 == null || f2 == null) {
            return;
        }
        final V8Object twinOpt = options.twin();
        final V8Function result = f1.twin();
        final V8Function cancel = f2.twin();
        context.requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                context.getTiny().setResultListener(Window.this);
                if (twinOpt != null && twinOpt instanceof V8Object) {
                    context.getTiny().recordAudio(twinOpt);
                    twinOpt.release();
                } else {
                    context.getTiny().recordAudio(null);
                }
                callbacks.put("audio", result.twin());
                callbacks.put("audio_c", cancel.twin());
                result.release();
                cancel.release();
            }
        }, cancel, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 录音开始
     */

    public void beginRecording(final V8Object option) {
        context.requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                // Recordings go to a "tiny" folder in the app's external cache directory, created
                // on demand.
                File outputDir = new File(context.context.getExternalCacheDir(), "tiny");
                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }
                String timeStamp = "" + java.lang.System.currentTimeMillis();
                // The current time in milliseconds makes each file name distinct, giving a path
                // such as <cache>/tiny/record<millis>.amr.
                String amrPath = outputDir.getAbsolutePath() + "/record" + timeStamp + ".amr";
                recorder = new AudioRecorder(amrPath);
                recorder.start();

            }
        }, null, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    }

    /**
     * 录音停止
     */
    public void stopRecording(V8Function callback) {
        // The recorder is stopped before the runtime check, so a released runtime still ends the
        // recording but the callback is skipped.
        recorder.stop();
        if (v8 == null || v8.isReleased())
            return;
        V8Array value = new V8Array(v8);
        // The callback gets the absolute path of the recorded file as its single argument.
        value.push(recorder.getPath());
        callback.call(v8, value);
        value.release();

    }

    @Override
    public void onResult(int requestCode, int resultCode, Object obj) {
        // The request-code blocks below are separate ifs, each choosing the success or the cancel
        // callback by resultCode; any result other than RESULT_OK counts as cancel.
        TinyLog.i(TAG, requestCode + " " + resultCode);
        //相册
        if (requestCode == Tiny.REQUEST_CODE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                if (callbacks.get("photo") != null) {
                    TmlDocument document = context.getCurDocument();
                    if (document != null && document.getScriptExecutor() != null) {
                        V8Array value = new V8Array(v8);
                        // A single gallery pick arrives as a String and a multi pick as a List of
                        // paths, which is converted into one V8 array argument.
                        if (obj instanceof String) {
                            value.push(obj.toString());
                        }
                        if (obj instanceof List) {
                            value.push(V8ObjectUtils.toV8Array(v8, (List<String>) obj));
                        }
                        document.getScriptExecutor().call(callbacks.get("photo"), value);
                        value.release();
                    }
                }
            } else {
                // Cancel callbacks are called with no arguments.
                if (callbacks.get("photo_c") != null) {
                    TmlDocument document = context.getCurDocument();
                    if (document != null && document.getScriptExecutor() != null) {
                        document.getScriptExecutor().call(callbacks.get("photo_c"), null);
                    }
                }
            }
        }
        //拍照
        if (requestCode == Tiny.REQUEST_CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                if (callbacks.get("camera") != null) {
                    TmlDocument document = context.getCurDocument();
                    if (document != null && document.getScriptExecutor() != null) {
                        V8Array value = new V8Array(v8);
                        value.push(obj.toString());
                        document.getScriptExecutor().call(callbacks.get("camera"), value);
                        value.release();
                    }
                }
            } else {
                if (callbacks.get("camera_c") != null) {
                    TmlDocument document = context.getCurDocument();
                    if (document != null && document.getScriptExecutor() != null) {
                        document.getScriptExecutor().call(callbacks.get("camera_c"), null);
                    }
                }
            }
        }
        // The cropped gallery result reuses the "photo" and "photo_c" callbacks, so the script
        // sees it the same way as an uncropped pick.
        if (requestCode == Tiny.REQUEST_CODE_PHOTO_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                if (callbacks.get("photo") != null) {
                    TmlDocument document = context.getCurDocument();
                    if (document != null && document.getScriptExecutor() != null) {
                        V8Array value = new V8Array(v8);
                        if (obj instanceof String) {
                            value.push(obj.toString());
                        }
                        if (obj instanceof List) {
                            value.push(V8ObjectUtils.toV8Array(v8, (List<String>) obj));
                        }
                        document.getScriptExecutor().call(callbacks.get("photo"), value);
                        value.release();
                    }
                }
            } else {
                if (callbacks.get("photo_c") != null) {
                    TmlDocument document = context.getCurDocument();
                    if (document != null && document.getScriptExecutor() != null) {
                        document.getScriptExecutor().call(callbacks.get("photo_c"), null);
                    }
                }
            }
        }
        // The cropped camera result reuses the "camera" and "camera_c" callbacks; obj must be
        // non-null since toString is called on it.
        if (requestCode == Tiny.REQUEST_CODE_CAMERA_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                if (callbacks.get("camera") != null) {
                    TmlDocument document = context.getCurDocument();
                    if (document != null && document.getScriptExecutor() != null) {
                        V8Array value = new V8Array(v8);
                        value.push(obj.toString());
                        document.getScriptExecutor().call(callbacks.get("camera"), value);
                        value.release();
                    }
                }
            } else {
                if (callbacks.get("camera_c") != null) {
                    TmlDocument document = context.getCurDocument();
                    if (document != null && document.getScriptExecutor() != null) {
                        document.getScriptExecutor().call(callbacks.get("camera_c"), null);
                    }
                }
            }
        }

        //视频接口
        if (requestCode == Tiny.REQUEST_CODE_RECORD_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                if (callbacks.get("video") != null) {
                    TmlDocument document = context.getCurDocument();
                    if (document != null && document.getScriptExecutor() != null) {
                        V8Array value = new V8Array(v8);
                        value.push(obj.toString());
                        document.getScriptExecutor().call(callbacks.get("video"), value);
                        value.release();
                    }
                }
            } else {
                if (callbacks.get("video_c") != null) {
                    TmlDocument document = context.getCurDocument();
                    if (document != null && document.getScriptExecutor() != null) {
                        document.getScriptExecutor().call(callbacks.get("video_c"), null);
                    }
                }
            }
        }
        //录音接口
        if (requestCode == Tiny.REQUEST_CODE_RECORD_AUDIO) {
            if (resultCode == Activity.RESULT_OK) {
                if (callbacks.get("audio") != null) {
                    TmlDocument document = context.getCurDocument();
                    if (document != null && document.getScriptExecutor() != null) {
                        V8Array value = new V8Array(v8);
                        value.push(obj.toString());
                        document.getScriptExecutor().call(callbacks.get("audio"), value);
                        value.release();
                    }
                }
            } else {
                if (callbacks.get("audio_c") != null) {
                    TmlDocument document = context.getCurDocument();
                    if (document != null && document.getScriptExecutor() != null) {
                        document.getScriptExecutor().call(callbacks.get("audio_c"), null);
                    }
                }
            }
        }
        //联系人
        if (requestCode == Tiny.REQUEST_CODE_PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                if (callbacks.get("pick_contact") != null) {
                    TmlDocument document = context.getCurDocument();
                    if (document != null && document.getScriptExecutor() != null) {
                        V8Object vobj = null;
                        // obj is the returned Intent; the contact URI in its data is queried and
                        // its first row gives the id, display name and phone numbers.
                        Uri uri = ((Intent) obj).getData();
                        try {
                            Cursor cursor = ((Activity) context.context).managedQuery(uri, null, null, null, null);
                            cursor.moveToFirst();
                            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts
                                    .DISPLAY_NAME));
                            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                            V8Array mobile = getContactPhone(cursor);
                            vobj = new V8Object(v8);
                            vobj.add("id", id);
                            vobj.add("name", contactName);
                            vobj.add("mobile", mobile);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            V8Array value = new V8Array(v8);
                            if (vobj == null) {
                                value.push("未知错误");
                                document.getScriptExecutor().call(callbacks.get("pick_contact_error"), value);
                            } else {
                                value.push(vobj);
                                document.getScriptExecutor().call(callbacks.get("pick_contact"), value);
                                vobj.release();
                            }

                            value.release();
                        }
                    }
                }
            } else {
                // A cancelled pick always calls the error callback with "取消", without first
                // checking that it was stored.
                TmlDocument document = context.getCurDocument();
                if (document != null && document.getScriptExecutor() != null) {
                    V8Array value = new V8Array(v8);
                    value.push("取消");
                    document.getScriptExecutor().call(callbacks.get("pick_contact_error"), value);
                    value.release();
                }
            }
        }
    }

    private V8Array getContactPhone(Cursor cursor) {
        // HAS_PHONE_NUMBER gates the phone query; a contact without numbers yields an empty array,
        // not null.
        int phoneCount = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
        V8Array telArray = new V8Array(v8);
        // 获取联系人的电话号码
        if (phoneCount > 0) {
            // 得到联系人ID
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // 得到联系人的电话号码
            Cursor phones = ((Activity) context.context).getContentResolver().query(ContactsContract.CommonDataKinds
                    .Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                    null, null);
            if (phones.moveToFirst()) {
                for (; !phones.isAfterLast(); phones.moveToNext()) {
                    int index = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER); // 取得电话号码(可能存在多个号码)
                    int typeindex = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    String phoneNumber = phones.getString(index);
                    // Phone rows whose TYPE is 0, the custom-label type, are left out of the
                    // result.
                    if (typeindex != 0) {
                        telArray.push(phoneNumber);
                    }

                }

                if (!phones.isClosed()) {
                    phones.close();
                }
            }
        }
        return telArray;
    }

    private void readAllContact(V8Function fn) {
        // A twin is taken so the function outlives the caller's handle while the read runs in the
        // background.
        V8Function function = fn.twin();
        // The contact read runs on the io scheduler and the result is delivered on the main
        // thread; the subscription is kept in the composite so unSubscribe can cancel it.
        addSubscribe(Flowable.just(1).map(new GetAllContact()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribeWith(new ResourceSubscriber<ArrayList<HashMap>>() {
                    @Override
                    public void onNext(ArrayList<HashMap> result) {
                        if (v8 == null || v8.isReleased()) {
                            return;
                        }
                        V8Array params = new V8Array(v8);
                        for (int i = 0; i < result.size(); i++) {
                            V8Object v8Object = new V8Object(v8);
                            HashMap map = result.get(i);
                            // Missing keys fall back to empty strings; the mobile list is read
                            // without a check, which relies on GetAllContact always putting a list
                            // there.
                            boolean isHasOwnKey = map.containsKey("id");
                            String id = isHasOwnKey ? map.get("id").toString() : "";
                            isHasOwnKey = map.containsKey("name");
                            String name = isHasOwnKey ? map.get("name").toString() : "";
                            isHasOwnKey = map.containsKey("VersionSign");
                            String VersionSign = isHasOwnKey ? map.get("VersionSign").toString() : "";
                            v8Object.add("id", id);
                            v8Object.add("name", name);
                            v8Object.add("VersionSign", VersionSign);
                            V8Array mobileData = new V8Array(v8);
                            ArrayList mobile = (ArrayList) map.get("mobile");
                            for (int j = 0; j < mobile.size(); j++) {
                                String tmpMobile = mobile.get(j) != null ? mobile.get(j).toString() : "";
                                mobileData.push(tmpMobile);
                            }
                            v8Object.add("mobile", mobileData);
                            params.push(v8Object);
                        }
                        // The callback receives one argument: an array of {id, name, VersionSign,
                        // mobile} objects.
                        V8Array value = new V8Array(v8);
                        value.push(params);
                        if (context != null && context.getCurDocument() != null && context.getCurDocument()
                                .getScriptExecutor() != null) {
                            context.getCurDocument().getScriptExecutor().call(function, value);
                        }
                        if (!function.isReleased() && !function.isUndefined()) {
                            function.release();
                        }
                        params.release();
                        value.release();
                    }

                    // Errors and completion are ignored, so a failed read produces no callback at
                    // all.
                    @Override
                    public void onError(Throwable t) {
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    /**
     * Runs on a background thread and returns plain Java maps, leaving V8 objects to be built on
     * the main thread in readAllContact.
     */
    private class GetAllContact implements Function<Integer, ArrayList<HashMap>> {

        @Override
        @SuppressWarnings("all")
        public ArrayList<HashMap> apply(Integer integer) throws Exception {
            ArrayList<HashMap> returnValue = new ArrayList<>();
            ContentResolver resolver = context.context.getContentResolver();
            Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            // A missing or empty contacts cursor returns an empty list, which still reaches the
            // script as an empty array.
            if (cursor == null || cursor.getCount() <= 0) {
                return returnValue;
            }

            while (cursor.moveToNext()) {
                //联系人id
                HashMap map1 = new HashMap();
                String contactID = "";
                StringBuffer forMd5 = new StringBuffer();
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                //联系人姓名
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                map1.put("id", id != null ? id : "");
                map1.put("name", name != null ? name : "");
                // The name is the first part of the hash input; a null name is appended as the
                // text "null".
                forMd5.append(name);
                // 取得电话号码的id
                Cursor _cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                // Only the first raw contact of each contact is used, so numbers stored under
                // other raw contacts of the same person are not read.
                if (_cursor != null) {
                    if (_cursor.moveToFirst()) {
                        contactID = _cursor.getString(_cursor.getColumnIndex(ContactsContract.RawContacts._ID));
                    }
                    _cursor.close();
                }

                // Phones are queried by raw contact id and each number is appended to the hash
                // input in cursor order.
                ArrayList mobile = new ArrayList();
                //如果有电话号码就取出来
                if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts
                        .HAS_PHONE_NUMBER))) > 0) {
                    //查询联系人电话
                    // 取得电话号码
                    Cursor cursor1 = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?", new String[]{contactID},
                            null);
                    if (cursor1 != null) {
                        while (cursor1.moveToNext()) {
                            //电话号码
                            String phone = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds
                                    .Phone.NUMBER));
                            mobile.add(phone);
                            forMd5.append(phone);
                            //有些手机有多个电话号码，所以while一下
                        }
                        cursor1.close();
                    }

                }
                map1.put("mobile", mobile != null ? mobile : "");
                // VersionSign is the MD5 of the name followed by all numbers, so it changes
                // whenever the name or any number changes, for example "A" plus "123" hashes
                // "A123".
                MessageDigest instance = null;
                try {
                    instance = MessageDigest.getInstance("MD5");
                    byte[] digest = instance.digest(forMd5.toString().getBytes());
                    String md5 = "";
                    for (byte b : digest) {
                        // Each byte is masked to 0 to 255 and padded to two hex digits: byte -1
                        // gives "ff" and byte 5 gives "05", so the result is always 32 characters.
                        String ttm = Integer.toHexString(b & 0xFF);
                        if (ttm.length() == 1) {
                            ttm = "0" + ttm;
                        }
                        md5 = md5 + ttm;
                    }
                    map1.put("VersionSign", md5 != null ? md5 : "");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                returnValue.add(map1);
            }
            cursor.close();
            return returnValue;
        }
    }

    /**
     * 锁定进度条
     */
    public void lock() {
        // Both calls go straight to the context; lock and unlock are expected to be called in
        // pairs by the script.
        context.lockProgress();
    }

    /**
     * 解除进度条
     */
    public void unlock() {
        context.unlockProgress();
    }

    /**
     * 该方式任务为重复任务，与setTimeout()不同，应由js在适当的时候调用clearInterval()方法清除定时器
     * 以免影响程序性能
     *
     * @param defer
     * @param time
     */
    public int setInterval(V8Function defer, long time) {
        // The first run comes after one period and then every period: with time 1000 the function
        // runs at about 1 s, 2 s, 3 s. Each interval gets its own Timer and thread.
        FunctionTask ft = new FunctionTask(defer.twin());
        Timer timer = new Timer();
        timer.schedule(ft, time, time);
        // The Timer's hash code is returned as the id the script passes to clearInterval.
        int timerId = timer.hashCode();
        intervalTimers.put(timerId, timer);
        return timerId;
    }

    /**
     * 清除定时器方法
     */
    public void clearIntervals() {
        // Cancels and purges every interval timer this window started, then empties the map;
        // timeouts are not tracked and are unaffected.
        for (ConcurrentHashMap.Entry<Integer, Timer> entry : intervalTimers.entrySet()) {
            Timer timer = entry.getValue();
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        }
        intervalTimers.clear();
    }

    /**
     * 清除定时任务
     *
     * @param timerId
     */
    public void clearInterval(int timerId) {
        TinyLog.i(TAG, "clearInterval:" + timerId + " " + intervalTimers.containsKey(timerId));
        // An unknown or already cleared id is logged and otherwise ignored.
        if (intervalTimers.containsKey(timerId)) {
            Timer timer = intervalTimers.get(timerId);
            timer.cancel();
            timer.purge();
            intervalTimers.remove(timerId);
        }

    }

    /**
     * 延时任务
     */
    public void setTimeout(V8Function defer, long time) {
        // Runs once after time milliseconds; no id is returned, so a timeout cannot be cancelled
        // from script.
        FunctionTask task = new FunctionTask(defer.twin());
        Timer timer = new Timer();
        timer.schedule(task, time);
    }

    /**
     * 获取open方法传递进来的参数
     *
     * @return Object
     */
    public Object param() {
        // Returns the open parameter rebuilt in this window's runtime; anything that is neither a
        // V8 array nor a V8 object is returned unchanged.
        Object value = context.getTinyConfig().param;
        Object paramsValue = value;
        // Array elements are deep-copied, leaf values become strings and null elements are
        // dropped, shifting later indices.
        if (value instanceof V8Array) {
            V8Array v8Array = (V8Array) context.getTinyConfig().param;
            V8Array params = new V8Array(v8);
            for (int i = 0; i < v8Array.length(); i++) {
                Object value2 = v8Array.get(i);
                if (value2 instanceof V8Array) {
                    V8Array value3 = getArrayChildren(v8, (V8Array) value2);
                    params.push(value3);
                } else if (value2 instanceof V8Object) {
                    V8Object value3 = getObjectChildren(v8, (V8Object) value2);
                    params.push(value3);
                } else if (value2 != null) {
                    params.push(value2.toString());
                }
            }
            paramsValue = params;
        } else if (value instanceof V8Object) {
            // Object keys are copied the same way; keys whose value is null are left out of the
            // copy.
            V8Object v8Object = (V8Object) context.getTinyConfig().param;
            V8Object params = new V8Object(v8);
            String[] keys = v8Object.getKeys();
            for (String key : keys) {
                Object value2 = v8Object.get(key);
                if (value2 instanceof V8Array) {
                    V8Array value3 = getArrayChildren(v8, (V8Array) value2);
                    params.add(key, value3);
                } else if (value2 instanceof V8Object) {
                    V8Object value3 = getObjectChildren(v8, (V8Object) value2);
                    params.add(key, value3);
                } else if (value2 != null) {
                    params.add(key, value2.toString());
                }
            }
            paramsValue = params;
        }
        return paramsValue;
    }

    /**
     * 获取子元素数组
     */
    public static V8Object getObjectChildren(V8 v8, V8Object value) {
        // Deep-copies an object into the given runtime: nested arrays and objects recurse, leaf
        // values become strings and null values are skipped. Null or undefined input gives an
        // empty object, and an exception midway returns the keys copied so far.
        V8Object params = new V8Object(v8);
        if (value != null && value != V8.getUndefined()) {
            try {
                String[] keys = value.getKeys();
                String key;
                for (int j = 0; j < keys.length; j++) {
                    key = keys[j];
                    Object value3 = value.get(key);
                    if (value3 instanceof V8Array) {
                        V8Array value4 = getArrayChildren(v8, (V8Array) value3);
                        params.add(key, value4);
                    } else if (value3 instanceof V8Object) {
                        V8Object value4 = getObjectChildren(v8, (V8Object) value3);
                        params.add(key, value4);
                    } else if (value3 != null) {
                        params.add(key, value3.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params;
        }
        return params;
    }

    /**
     * 获取子元素数组
     */
    public static V8Array getArrayChildren(V8 v8, V8Array value) {
        // Deep-copies an array in index order with the same rules; null elements are skipped, so
        // [null, 2] becomes ["2"]. The input must be non-null.
        V8Array params = new V8Array(v8);
        for (int k = 0; k < value.length(); k++) {
            Object value4 = value.get(k);
            if (value4 instanceof V8Array) {
                V8Array value5 = getArrayChildren(v8, (V8Array) value4);
                params.push(value5);
            } else if (value4 instanceof V8Object) {
                V8Object value5 = getObjectChildren(v8, (V8Object) value4);
                params.push(value5);
            } else if (value4 != null) {
                params.push(value4.toString());
            }
        }
        return params;
    }

    public void setRsaPublickKey(String key) {
        // Stored in a static field, so the key set by any window is the one all windows and other
        // classes read.
        publicKey = key;
    }

    public void copyToPasteboard(String text) {
        context.getTiny().copyToPasteboard(text);
    }

    public void contact(V8Function success, V8Function error) {
        // Both functions are required; they are stored as "pick_contact" and "pick_contact_error",
        // which onResult uses for the REQUEST_CODE_PICK_CONTACT outcome.
        if (success == null || error == null) {
            return;
        }
        final V8Function twinSuc = success.twin();
        final V8Function twinErr = error.twin();
        context.requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {

                context.getTiny().setResultListener(Window.this);
                context.getTiny().pickContact();
                // Fresh twins go into the map so the local twins can be released; the error twin
                // is also handed to requestPermission.
                callbacks.put("pick_contact", twinSuc.twin());
                callbacks.put("pick_contact_error", twinErr.twin());
                twinSuc.release();
                twinErr.release();

            }
        }, twinErr, Manifest.permission.READ_CONTACTS);

    }


    /**
     * 读取所有联系人
     */
    public void allContact(V8Function success) {
        // A null callback returns at once; the twin is needed because the read starts later, in
        // the permission action.
        if (success == null) {
            return;
        }
        final V8Function twinSuccess = success.twin();
        context.requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions) {
                // Without a current document the read is skipped and no callback is made;
                // readAllContact takes its own twin, so releasing this one is fine.
                if (context.getCurDocument() != null) {
                    readAllContact(twinSuccess);
                    twinSuccess.release();
                }
            }
        }, null, Manifest.permission.READ_CONTACTS);

    }

    /**
     * 设置状态栏颜色
     */
    public void setStatusBar(V8Object colorObj) {
        // Needs a backgroundColor entry; Color.parseColor accepts forms such as "#RRGGBB" or
        // "#AARRGGBB", and an invalid string throws IllegalArgumentException, which the catch
        // below swallows.
        if (colorObj == null || !colorObj.contains("backgroundColor")) {
            return;
        }
        try {
            Activity activity = (Activity) context.context;
            android.view.Window window = activity.getWindow();
            String argb = colorObj.getString("backgroundColor");
            // From API 21 the status bar color is set directly once the window draws system bar
            // backgrounds.
            if (Build.VERSION.SDK_INT >= 21) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(argb));
            } else {
                // Before API 21 the status bar is made translucent and a colored view is added at
                // the top of the decor view; each call adds another view.
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                ViewGroup decorView = (ViewGroup) window.getDecorView();
                // 创建View
                View statusBarView = new View(window.getContext());
                int actionBarHeight = (int) DensityUtil.px2dip(context.context, 20.0F);
                //把statusBarView的高度设为状态栏高度
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT, actionBarHeight);
                layoutParams.gravity = Gravity.TOP;
                statusBarView.setLayoutParams(layoutParams);
                //设置需要的背景色
                statusBarView.setBackgroundColor(Color.parseColor(argb));
                decorView.addView(statusBarView);

            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * 设置SoftInput方式
     * adjustResize adjustPan
     */

    public void setSoftInputMode(String mode) {
        // "adjustResize" selects resize mode; any other non-null text selects pan mode, and null
        // changes nothing.
        if (mode != null) {
            Activity activity = (Activity) context.context;
            android.view.Window window = activity.getWindow();
            if (mode.equals("adjustResize")) {
                AndroidUtils.setSoftInputAdjustResize(context.context);
                // Re-applies the current system UI visibility after switching to resize mode.
                window.getDecorView()
                        .setSystemUiVisibility(window.getDecorView().getSystemUiVisibility());
            } else {
                AndroidUtils.setSoftInputAdjustPan(context.context);
            }
        }
    }

    /**
     * 状态栏是否隐藏
     */
    public void invisibleStatusBar(String bool) {
        // Only "true" and "false" are acted on; "true" sets FLAG_FULLSCREEN and "false" clears it,
        // other text and null do nothing.
        if (bool != null) {
            if (bool.equals("true")) {
                WindowManager.LayoutParams atts = ((Activity) context.context).getWindow().getAttributes();
                atts.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                ((Activity) context.context).getWindow().setAttributes(atts);
            } else if (bool.equals("false")) {
                WindowManager.LayoutParams atts = ((Activity) context.context).getWindow().getAttributes();
                atts.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                ((Activity) context.context).getWindow().setAttributes(atts);
                ((Activity) context.context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            }
        }
    }

    /**
     * 系统全屏
     */
    public void fullScreen(String argbs) {
        // "true" turns on full screen; any other value, including null, switches back, so the
        // method doubles as an exit.
        android.view.Window window = ((Activity) context.context).getWindow();
        if (argbs != null && argbs.equals("true")) {
            if (Build.VERSION.SDK_INT >= 19) {
                // From API 19 layout flags and sticky immersive mode are ORed into the current
                // visibility, keeping bits set by other code.
                int flagAdd = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View
                        .SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                final int mDecorViewVisibility = window.getDecorView().getSystemUiVisibility() | flagAdd;
                window.getDecorView().setSystemUiVisibility(mDecorViewVisibility);
                //statusbar设置颜色为透明色
                if (Build.VERSION.SDK_INT >= 21) {
                    window.setStatusBarColor(Color.TRANSPARENT);
                } else {
                    WindowManager.LayoutParams attrs = window.getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                    window.setAttributes(attrs);
                }
            } else {
                window.setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager
                        .LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            }
        } else {//切换成非系统全屏需要使用反式
            // The exit path removes the same three visibility bits and restores an opaque black
            // status bar on API 21 and later, or clears the translucent flag on API 19 and 20.
            if (Build.VERSION.SDK_INT >= 19) {
                int flagRemove = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View
                        .SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                final int mDecorViewVisibility = window.getDecorView().getSystemUiVisibility() & ~flagRemove;
                window.getDecorView().setSystemUiVisibility(mDecorViewVisibility);
                //设置颜色为不透明黑色:
                if (Build.VERSION.SDK_INT >= 21) {
                    window.setStatusBarColor(Color.BLACK);
                } else {
                    WindowManager.LayoutParams attrs = window.getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                    window.setAttributes(attrs);
                }
            } else {
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /***********************************************
     * 线程处理相关
     ***********************************************/
    private class ThreadRunnable implements Runnable {
        private V8Function function = null;

        /**
         * Wraps a twinned function so a timer tick can reach the page's script thread.
         */
        public ThreadRunnable(V8Function function) {
            this.function = function;
        }

        /**
         * Runs on a pool thread; it only looks up the document and posts the real call to the
         * document's handler, since V8 calls must happen on that handler's thread.
         */
        public void run() {
            final TmlDocument document = context.getCurDocument();
            if (document == null || document.getScriptExecutor() == null) {
                return;
            }
            document.getContext().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the posted runnable because the runtime may have been
                    // released between posting and running.
                    if (document == null || document.getScriptExecutor() == null || document.getV8() == null ||
                            document.getV8().isReleased()) {
                        return;
                    }
                    document.getScriptExecutor().call(function, null);
                }
            });
        }
    }

    /**
     * TimerTask shared by setInterval and setTimeout; the twinned function it holds is not
     * released when the timer stops.
     */
    class FunctionTask extends TimerTask {
        private V8Function function;

        public FunctionTask(V8Function function) {
            this.function = function;
        }

        @Override
        public void run() {
            // On each tick a new ThreadRunnable is submitted to the shared pool, which hands the
            // call to the document handler.
            if (function != null) {
                ThreadRunnable runnable = new ThreadRunnable(function);
                if (!mLinkedBlockingQueue.contains(runnable)) {
                    mThreadPoolExecutor.submit(runnable);
                }
            }
        }
    }

    /**
     * 调试app crash
     */
    public void doCrash() {
        // Only triggers the test crash when TinyLog.DEBUG is set; otherwise the call does nothing.
        if (TinyLog.DEBUG) {
            CrashHandler.getInstance().triggerCrash();
        }
    }

    /**
     * 删除文件
     *
     * @return true删除成功 false删除失败
     */
    public boolean deleteFile(String filePath) {
        // The path is passed to FileUtil as given, without the URI parsing that fileIsExists and
        // deleteDir apply.
        return FileUtil.deleteFile(filePath);
    }

    /**
     * 判断文件是否存在
     *
     * @param filePath
     * @return ture存在 false不存在
     */
    public boolean fileIsExists(String filePath) {
        filePath = parsePath(filePath);
        File f = new File(filePath);
        if (!f.exists()) {
            return false;
        }
        return true;
    }

    private String parsePath(String filePath) {
        String value = filePath;
        try {
            URI uri = new URI(filePath);
            String path = uri.getAuthority() != null ? uri.getAuthority() + uri.getPath() : uri.getPath();
            value = path;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 删除目录
     *
     * @param pPath
     */
    public void deleteDir(String pPath) {
        // Uses the same path parsing as fileIsExists before deleting the directory tree.
        pPath = parsePath(pPath);
        File dir = new File(pPath);
        deleteDirWithFile(dir);
    }

    public void deleteDirWithFile(File dir) {
        // Missing paths and plain files are ignored; listFiles returns null when the directory
        // cannot be listed, and then nothing is deleted.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File file : children) {
            if (file.isFile())
                file.delete();
            else if (file.isDirectory())
                deleteDirWithFile(file); //递规的方式删除文件夹
        }
        // Files and subdirectories are removed first because File.delete only removes an empty
        // directory.
        dir.delete();//删除目录本身
    }

    /**
     * 判断图片文件是否有效
     */
    public boolean isImage(String filePath) {
        boolean value = false;
        // decodeFile returns null for a file it cannot decode, so getWidth throws and the catch
        // leaves the result false; a decodable file is recycled at once and reported as true.
        if (fileIsExists(filePath)) {
            Bitmap bitmap = BitmapFactory.decodeFile(parsePath(filePath));
            try {
                int r = bitmap.getWidth();//判断必要的判断条件，尽量不去回收异常的图片
                bitmap.recycle(); //释放bitmap
                bitmap = null;
                value = true;
            } catch (Exception e) {

            }
        }
        return value;
    }

    /**
     * 键盘弹起监听
     */
    public void addKeyBoardListener(Object callback) {
        // Registers only when the callback is a function and the current activity is a
        // BaseActivity; otherwise the call is ignored.
        Activity mCurrentActivity = BaseTinyApplication.getInstance().getCurrentActivity();
        if (callback instanceof V8Function && mCurrentActivity instanceof BaseActivity) {
            BaseActivity mBaseActivity = (BaseActivity) mCurrentActivity;
            final V8Function function = ((V8Function) callback).twin();
            mBaseActivity.addKeyboardChangedListener(new BaseActivity.KeyboardChangedListener() {
                @Override
                public void onChanged(boolean show) {
                    TinyLog.i("addKeyBoardListener", String.format("show:%s", show));
                    // On each keyboard change the callback receives one boolean, true when the
                    // keyboard is shown, unless the page or runtime is already gone.
                    if (context == null || context.getCurDocument() == null || v8 == null || v8.isReleased()) {
                        return;
                    }
                    ScriptExecutor executor = context.getCurDocument().getScriptExecutor();
                    if (null != executor) {
                        V8Array value = new V8Array(v8);
                        value.push(show);
                        executor.call(function, value);
                        value.release();
                    }
                }
            });
        }
    }

}
