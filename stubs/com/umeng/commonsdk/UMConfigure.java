// Stand-in for Umeng's analytics configuration (com.umeng.commonsdk), not served. No server: it
// keeps the app key, channel and flags for the push stand-in. Only the members callers use.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    static String appKey;
    static String channel;
    static boolean logEnabled;
    static boolean encryptEnabled;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
        if (logEnabled) Log.i("UMConfigure", "init " + appKey + " channel " + channel);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setEncryptEnabled(boolean enabled) {
        encryptEnabled = enabled;
    }
}
