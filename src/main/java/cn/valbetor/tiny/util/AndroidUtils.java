/*
 * Static helpers that query the device and the current Activity window. They cover screen, status
 * bar and navigation bar sizes, display-cutout detection through vendor classes reached by
 * reflection, soft-input mode changes, a snapshot of the content view, and device identifiers.
 * getNavigationBarHeight combines checkDeviceHasNavigationBar with isNavigationBarShow, and
 * isNotchInScreen chooses one vendor probe by the RomUtil ROM check. getAndroidDeviceID reads a
 * stored id from PerfSettings; only when that is empty does it build one from getDeviceID's
 * fallback chain or from a random value, and then store it. The one mutable static,
 * sHideNavigationBarEnabledKey, remembers which settings key first answered
 * isNavigationBarHideEnabled.
 */
package cn.valbetor.tiny.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.log.TinyLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

public class AndroidUtils {
    private static final String TAG = "AndroidUtils";
    private static final String ANDROID_ID = "androidId";
    public static final String KEY_HIDE_NAVI_SAMSUNG = "navigationbar_hide_bar_enabled";
    public static final String KEY_HIDE_NAVI_EMUI = "navigationbar_is_min";
    /**
     * Set by isNavigationBarHideEnabled to the first settings key that returned a value. Once it
     * is set, later calls read only that key.
     */
    private static String sHideNavigationBarEnabledKey;

    /**
     * getDeviceID treats a lookup result equal to one of these three values as unusable and moves
     * on to the next source.
     */
    private static String BUG_DEVICE_ID = "000000000000000";
    private static String DEFAULT_MAC = "02:00:00:00:00:00";
    private static String BUG_ANDROID_ID = "9774d56d682e549c";
    private static String SAMSUNG = "samsung";
    private static String SAMSUNG_J = "SM-J";
    private static String HUAWEI = "huawei";

    /**
     * Secure setting read by navigationGestureEnabled. When the setting is absent,
     * NAVIGATION_GESTURE_OFF is used as the default, so the method returns false.
     */
    private static final String NAVIGATION_GESTURE = "navigation_gesture_on";
    private static final int NAVIGATION_GESTURE_OFF = 0x0000;

    public static int getScreenHeight(Activity context) {
        int screenHeight = 0;
        // On MIUI the display metrics are not used. In landscape the content view's width is
        // returned, and in portrait the bottom of the visible window frame. The content view's
        // width is 0 until it has been laid out.
        if (RomUtil.isMiui()) {
            View view = context.getWindow().getDecorView();
            if (Configuration.ORIENTATION_LANDSCAPE == context.getResources().getConfiguration().orientation) {
                View contentView = view.findViewById(Window.ID_ANDROID_CONTENT);
                screenHeight = contentView.getWidth();
            } else {
                Rect frame = new Rect();
                view.getWindowVisibleDisplayFrame(frame);
                screenHeight = frame.bottom;
            }
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            screenHeight = metrics.heightPixels;
        }
        return screenHeight;
    }
    /**
     * Starts from the framework boolean resource config_showNavigationBar, which counts as false
     * when the id is not found. The qemu.hw.mainkeys property then overrides it: "1" forces false
     * and "0" forces true. Any other value, or a reflection failure, keeps the resource value.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            // SystemProperties is not public API, so it is reached by reflection. The Class object
            // passed as the receiver is ignored because get is static.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    public static boolean navigationGestureEnabled(Context context) {
        int val = Settings.Secure.getInt(context.getContentResolver(), NAVIGATION_GESTURE, NAVIGATION_GESTURE_OFF);
        return val != NAVIGATION_GESTURE_OFF;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isNavigationBarShow(Activity activity) {
        boolean show;
        // From API 17 the real display size is compared with the space the window actually
        // receives. Below 17 the presence of hardware keys is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point realSize = new Point();
            display.getRealSize(realSize);
            // the navigation bar is shown when the content does not reach the real screen size
            View decorView = activity.getWindow().getDecorView();
            // In landscape the content width is compared with the real width, and in portrait the
            // visible frame bottom with the real height. Any shortfall, whatever its cause, yields
            // true. Example: real height 2340 and visible bottom 2214 give true.
            if (Configuration.ORIENTATION_LANDSCAPE == activity.getResources().getConfiguration().orientation) {
                View contentView = decorView.findViewById(Window.ID_ANDROID_CONTENT);
                show = realSize.x != contentView.getWidth();
            } else {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                show = rect.bottom != realSize.y;
            }
        } else {
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (!hasMenuKey && !hasBackKey) {
                // no MenuKey and no BackKey,show naviBar
                show = true;
            } else {
                // has Back or Menu key. hidden
                show = false;
            }
        }
        return show;
    }

    /**
     * Returns the framework navigation_bar_height dimension whenever the device is configured to
     * have a bar, without checking whether the bar is visible right now. Otherwise it returns 0.
     */
    public static int getNavigationBarHeightWithoutActvity(Context context) {
        boolean showAndHide = checkDeviceHasNavigationBar(context);
        int result = 0;
        if (showAndHide) {
            Resources resources = context.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height",
                    "dimen", "android");
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }


    public static int getNavigationBarHeight(Activity activity) {
        // Unlike getNavigationBarHeightWithoutActvity, this also requires isNavigationBarShow, so
        // a bar that is currently hidden yields 0.
        boolean showAndHide = checkDeviceHasNavigationBar(activity) && isNavigationBarShow(activity);
        int result = 0;
        if (showAndHide) {
            Resources resources = activity.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height",
                    "dimen", "android");
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight1 = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        // Returns 0 when the framework has no status_bar_height dimension.
        if (resourceId > 0) {
            statusBarHeight1 = context.getResources().getDimensionPixelSize(
                    resourceId);
        }
        return statusBarHeight1;
    }

    public static final int NOTCH_IN_SCREEN_VOIO = 0x00000020;//是否有凹槽
    public static final int ROUNDED_IN_SCREEN_VOIO = 0x00000008;//是否有圆角
    /**
     * Read through RomUtil.getProp. hasNotchInScreenAtMiui counts only the exact string "1" as a
     * notch.
     */
    private static final String KEY_MIUI_NOTCH = "ro.miui.notch";
    /**
     * Passed to the vendor LayoutParamsEx.addHwFlags call in
     * setFullScreenWindowLayoutInDisplayCutout.
     */
    public static final int FLAG_NOTCH_SUPPORT = 0x00010000;

    /**
     * 是否有凹槽
     */
    public static boolean isNotchInScreen(Context cx) {
        // The ROM checks run in a fixed order and only the first match is probed. An unrecognized
        // ROM reports no notch without any probing.
        if (RomUtil.isEmui()) {
            return hasNotchInScreenAtEmui(cx);
        } else if (RomUtil.isMiui()) {
            return hasNotchInScreenAtMiui(cx);
        } else if (RomUtil.isVivo()) {
            return hasNotchInScreenAtVoio(cx);
        } else if (RomUtil.isOppo()) {
            return hasNotchInScreenAtOppo(cx);
        } else {
            return false;
        }
    }

    /**
     * Huawei
     * 判断是否有凹槽
     * 方法 1. 通过 HwNotchSizeUtil 类中的 hasNotchInScreen 方法判断
     *
     * @return true：有凹槽，false：无凹槽
     */
    public static boolean hasNotchInScreenAtEmui(Context context) {
        boolean ret = false;
        // The vendor class may be absent on the device, so it is loaded by name through the
        // context's class loader and its static hasNotchInScreen is invoked. Any failure is logged
        // and leaves the result false.
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            TinyLog.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            TinyLog.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            TinyLog.e("test", "hasNotchInScreen Exception");
        }
        return ret;
    }

    /**
     * 方法 2. 通过 HwNotchSizeUtil 类中的 getNotchSize 方法获取凹槽区域的大小
     *
     * @return 凹槽的尺寸，可以判断是否有凹槽，返回值是int数组.int[0]凹槽宽度;int[1]凹槽高度
     */
    public static int[] getNotchSize(Context context) {
        // Defaults to {0, 0}, so callers get a two-element array whenever the reflective call
        // fails. On success the vendor method's array is returned as is.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            TinyLog.e("test", "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            TinyLog.e("test", "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            TinyLog.e("test", "getNotchSize Exception");
        }
        return ret;
    }

    /**
     * Huawei
     * 刘海屏全屏显示FLAG
     */
    @TargetApi(19)
    public static void setFullScreenWindowLayoutInDisplayCutout(Window window) {

        if (window == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The vendor wrapper is built around the window's current LayoutParams, and
        // FLAG_NOTCH_SUPPORT is added through it. Each reflection failure is caught and only
        // logged, so where the class is missing nothing is changed.
        try {
            Class layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(layoutParams);
            Method method = layoutParamsExCls.getMethod("addHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
        } catch (ClassNotFoundException e) {
            TinyLog.e("test", "hw notch screen flag api error");
        } catch (NoSuchMethodException e) {
            TinyLog.e("test", "hw notch screen flag api error");
        } catch (IllegalAccessException e) {
            TinyLog.e("test", "hw notch screen flag api error");
        } catch (InstantiationException e) {
            TinyLog.e("test", "hw notch screen flag api error");
        } catch (InvocationTargetException e) {
            TinyLog.e("test", "hw notch screen flag api error");
        } catch (Exception e) {
            TinyLog.e("test", "other Exception");
        }
    }

    /**
     * OPPO是否有凹槽
     */
    public static boolean hasNotchInScreenAtOppo(Context cx) {
        // Relies only on a package manager system-feature flag, with no reflection.
        return cx.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * VIVO是否有凹槽
     */
    public static boolean hasNotchInScreenAtVoio(Context context) {
        boolean ret = false;
        // Uses the same reflective pattern as hasNotchInScreenAtEmui, calling the static
        // isFeatureSupport with NOTCH_IN_SCREEN_VOIO. Any failure leaves the result false.
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.util.FtFeature");
            Method get = HwNotchSizeUtil.getMethod("isFeatureSupport", int.class);
            ret = (boolean) get.invoke(HwNotchSizeUtil, NOTCH_IN_SCREEN_VOIO);
        } catch (ClassNotFoundException e) {
            TinyLog.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            TinyLog.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            TinyLog.e("test", "hasNotchInScreen Exception");
        }
        return ret;
    }

    /**
     * MIUI是否有凹槽
     */
    public static boolean hasNotchInScreenAtMiui(Context cx) {
        return "1".equals(RomUtil.getProp(KEY_MIUI_NOTCH));
    }

    public static int getScreenHeight(Context activity) {
        // Subtracts getNavigationBarHeight from the Activity overload's height, for example 2214 -
        // 126 = 2088. Because of the casts, a context that is not an Activity throws
        // ClassCastException.
        return (getScreenHeight((Activity) activity) - getNavigationBarHeight((Activity) activity));
    }

    //// 获取窗口, 通过窗口设置 softInputMode 的 flag 改变状态
    private static Window getWindow(Context activity) {
        // Because this returns null for any context that is not an Activity, the soft-input
        // helpers below do nothing for such a context, and getSoftInputMode returns null.
        if (activity instanceof Activity)
            return ((Activity) activity).getWindow();
        else
            return null;
    }

    public static void cleanSoftInput(Context context) {
        Window window = getWindow(context);
        if (window != null) {
            // The attributes field is written directly and is also passed through
            // setSoftInputMode, which is the call that dispatches the change to the window.
            window.getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        }
    }

    public static void setSoftInputAdjustPan(Context context) {
        Window window = getWindow(context);
        if (window != null) {
            // The call is skipped only when the mode equals ADJUST_PAN exactly. A mode that
            // combines ADJUST_PAN with a state flag differs, so it is replaced by plain
            // ADJUST_PAN.
            if (window.getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    public static void setSoftInputAdjustResize(Context context) {
        Window window = getWindow(context);
        if (window != null) {
            // Same exact-match rule as setSoftInputAdjustPan: ADJUST_RESIZE combined with a state
            // flag is replaced by plain ADJUST_RESIZE.
            if (window.getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public static String getSoftInputMode(Context context) {
        Window window = getWindow(context);
        if (window != null) {
            // Only the exact ADJUST_RESIZE and ADJUST_PAN values get names. Any other value is
            // reported as the raw integer, for example "window.getAttributes().softInputMode:0".
            return window.getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE ? "WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE" :
                    (window.getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN ? "WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN" :
                            "window.getAttributes().softInputMode:" + window.getAttributes().softInputMode);
        }
        return null;
    }

    public static boolean isLowDPI(Context context) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        int heightPiex = context.getResources().getDisplayMetrics().heightPixels;
        // Both limits must hold: a 240 dpi screen that is 854 pixels tall does not count as low.
        return (densityDpi <= 240) && (heightPiex <= 800);
    }

    //////////截屏的部分///////////////////////////////////
    // 获取 activity 根视图
    public static View getRootView(Activity context) {
        return context.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    //获取模糊前的图片(高斯图)
    public static Bitmap getPreBackground(Activity context) {
        // Returns null if the content view is missing, if the cache is null or recycled, or if any
        // step throws.
        Bitmap srcBitmap = null;
        View bgView = getRootView(context);
        if (null != bgView) {
            try {
                // Destroying the cache first makes buildDrawingCache render the current contents
                // instead of reusing an older cache.
                bgView.destroyDrawingCache();
                bgView.buildDrawingCache();
                Bitmap cacheBitmap = bgView.getDrawingCache();
                if (null != cacheBitmap && !cacheBitmap.isRecycled()) {
                    // The bitmap is copied because the cache is destroyed on the next line. The
                    // copy is mutable and keeps the cache's config, falling back to ARGB_8888 when
                    // getConfig returns null.
                    srcBitmap = cacheBitmap.copy(null != cacheBitmap.getConfig() ? cacheBitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
                    bgView.destroyDrawingCache();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return srcBitmap;
    }

    /**
     * 这里除了 SYSTEM_UI_FLAG_HIDE_NAVIGATION 和 SYSTEM_UI_FLAG_FULLSCREEN
     * 还加入了 SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION 和 SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
     */
    public static boolean setFullScreenUI(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // The flags are applied to the decor view and the method always returns true.
        // IMMERSIVE_STICKY lets swiped-in bars hide again, and LIGHT_STATUS_BAR asks for dark
        // status bar icons.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(option);
        return true;
    }

    public static String getMacAddress(Context context) {
        // 如果是6.0以下，直接通过wifimanager获取
        try {
            // Below API 23 the Wi-Fi manager's MAC is returned. From 23 on, the first network
            // interface in enumeration order that has a non-empty hardware address is formatted
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                String macAddress = getWifiMacAddress(context);
                return macAddress;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return "";
            }
            String macSerial = "";
            String str = "";
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface
                        .getNetworkInterfaces();
                byte[] address;
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces
                            .nextElement();
                    address = networkInterface.getHardwareAddress();
                    if (address == null || address.length == 0) {
                        continue;
                    }
                    // Each byte becomes two uppercase hex digits followed by a colon, and the
                    // trailing colon is then removed. For example, bytes 0x0A and 0x1B give
                    // "0A:1B".
                    StringBuilder builder = new StringBuilder();
                    for (byte b : address) {
                        builder.append(String.format("%02X:", b));
                    }

                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    macSerial = builder.toString();
                    break;
                }
            } catch (Exception e) {
                // If enumeration fails, the result is an empty string.
                macSerial = str;
            }
            return macSerial;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getWifiMacAddress(Context context) {
        String mac = "";
        try {
            // Returns the connection's MAC when it is non-empty, otherwise an empty string. A null
            // Wi-Fi service throws inside the try and is caught.
            WifiManager wm = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm.getConnectionInfo();
            if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getMacAddress())) {
                mac = wifiInfo.getMacAddress();
                return mac;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mac;
    }

    private static String getDeviceID() {
        // Tries the IMEI, then the MAC address, then the Android ID, using the application
        // context. It moves on whenever a value is empty or equals the matching constant, and
        // returns empty when all three fail.
        String ret = "";
        Context context = BaseTinyApplication.getInstance().getApplicationContext();
        ret = getPhoneIMEI(context);
        if (TextUtils.isEmpty(ret) || ret.equals(BUG_DEVICE_ID)) {
            ret = getMacAddress(context);
            if (TextUtils.isEmpty(ret) || ret.equals(DEFAULT_MAC)) {
                ret = getAndroidId(context);
                if (TextUtils.isEmpty(ret) || ret.equals(BUG_ANDROID_ID)) {
                    ret = "";
                }
            }
        }

        return ret;
    }

    // 先检查是否已授权android.permission.READ_PHONE_STATE
    public static String getPhoneIMEI(Context context) {

        // Without a granted READ_PHONE_STATE permission the lookup is skipped and empty is
        // returned. A null from getDeviceId is passed through unchanged.
        if (ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager) {
                return telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String value = "";
        try {
            // Any exception is caught and leaves the empty string.
            value = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }


    public static String getAndroidDeviceID(String key) {
        // The id is computed once and stored in PerfSettings, and later calls return the stored
        // value whatever key is passed. With isKeepDeviceId, a name-based UUID of the hardware id
        // gives the same result for the same hardware, and a random UUID is used when no hardware
        // id is found. Otherwise a random int joined with key is hashed, so each fresh computation
        // differs.
        String deviceId = PerfSettings.getDeviceID();
        if (TextUtils.isEmpty(deviceId)) {
            boolean enableKeepDid = BaseTinyApplication.getInstance()
                    .isKeepDeviceId();
            if (enableKeepDid) {
                String did = getDeviceID();
                if (TextUtils.isEmpty(did)) {
                    deviceId = UUID.randomUUID().toString();
                } else {
                    deviceId = UUID.nameUUIDFromBytes(did.getBytes()).toString();
                }
            } else {
                SecureRandom rd = new SecureRandom();
                deviceId = UUID.nameUUIDFromBytes(
                        (String.valueOf(rd.nextInt()) + key)
                                .getBytes()).toString();
            }
            PerfSettings.setDeviceID(deviceId);
        }

        return deviceId;
    }
    public static String getSerialNumber() {
        // From API 26 the serial comes from Build.getSerial, which needs READ_PHONE_STATE; without
        // that permission empty is returned. Earlier versions read the Build.SERIAL field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (ActivityCompat.checkSelfPermission(BaseTinyApplication.getInstance().getApplicationContext(),
                    android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                return Build.getSerial();
            }
            return "";
        }
        return Build.SERIAL;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static Pair<Integer, String> getPackageCodeAndName(Context cx) {
        // Returns null when the package manager cannot find this app's own package. Otherwise it
        // returns versionCode paired with versionName.
        PackageManager manager = cx.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(cx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        int code = info.versionCode;
        String name = info.versionName;
        return new Pair<Integer, String>(code, name);
    }

    public static boolean isSamSung() {
        String brand = getDeviceBrand();
        // The brand comparison ignores case.
        return brand.equalsIgnoreCase(SAMSUNG);
    }

    public static boolean isHuaWei() {
        String brand = getDeviceBrand();
        return brand.equalsIgnoreCase(HUAWEI);
    }

    public static boolean isSamSungJ() {
        // The model prefix match is case-sensitive, unlike the brand check.
        return isSamSung() && getDeviceModel().startsWith(SAMSUNG_J);
    }


    /**
     * 虚拟物理键盘是否有显示
     */

    public static boolean isSamSungKeyBoard() {
        boolean result = true;
        InputMethodManager imm = (InputMethodManager) BaseTinyApplication.getInstance().getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        return result;
    }

    public static int getRealScreenHeight(Activity context) {

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = context.getWindowManager().getDefaultDisplay();
        // Below API 17 only getMetrics exists, and it reports the app's area. From 17 on,
        // getRealMetrics gives the full physical display.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getMetrics(metrics);
        } else {
            display.getRealMetrics(metrics);
        }
        return metrics.heightPixels;
    }

    public static int getRealScreenWidth(Activity context) {

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = context.getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getMetrics(metrics);
        } else {
            display.getRealMetrics(metrics);
        }
        return metrics.widthPixels;
    }

    public static boolean isNavigationBarHideEnabled(Activity context) {
        //第一个判断是判断手机的安卓版本;第二个判断是否开启隐藏 navi 功能。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }
        if (!TextUtils.isEmpty(sHideNavigationBarEnabledKey)) {
            int optVal = getSettingIntValue(context.getContentResolver(),
                    sHideNavigationBarEnabledKey);
            return optVal == 1;
        }
        int optVal = getSettingIntValue(context.getContentResolver(),
                KEY_HIDE_NAVI_SAMSUNG);
        if (optVal != -1) {
            sHideNavigationBarEnabledKey = KEY_HIDE_NAVI_SAMSUNG;
            return optVal == 1;
        }
        optVal = getSettingIntValue(context.getContentResolver(),
                KEY_HIDE_NAVI_EMUI);
        if (optVal != -1) {
            sHideNavigationBarEnabledKey = KEY_HIDE_NAVI_EMUI;
            return optVal == 1;
        }
        // Neither key exists, so nothing is stored and both keys are read again on the next call.
        return false;
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static int getSettingIntValue(ContentResolver contentResolver,
                                          String key) {
        int optVal = -1;
        try {
            // getInt without a default throws SettingNotFoundException for a missing key. The
            // catch turns that into -1, which callers treat as absent.
            optVal = Settings.Global.getInt(contentResolver, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return optVal;
    }

    /**
     * 获取程序名称
     */

    public static String getAppName(Context context) {
        String str = "";
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // The label resource id is resolved through the app's own resources. A failure, such
            // as a label that has no resource id, is caught and yields an empty string.
            int labelRes = packageInfo.applicationInfo.labelRes;
            str = context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    public static void fixOnAnimationEnd(View v){
    }

    public static boolean checkScreenLock() {
        Context context = BaseTinyApplication.getInstance().getApplicationContext();
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // True only when the keyguard is secured, for example by PIN, pattern or password. A null
        // service gives false.
        return mKeyguardManager != null && mKeyguardManager.isKeyguardSecure();
    }
    public static String getCurrentDate(){
        Date d = new Date();
        // A new formatter is built on each call. Milliseconds follow the seconds after a colon,
        // not a dot.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.ENGLISH);
        String format1 = format.format(d);
        return format1;
    }
}
