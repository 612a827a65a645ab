/*
 * Identifies vendor ROMs by whether a vendor-specific system property is set. Properties are read
 * through reflection because SystemProperties is not public SDK API.
 */
package cn.valbetor.tiny.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Detects the phone maker's ROM from system properties.
 */
public class RomUtil {

    public static boolean isMiui() {
        return !TextUtils.isEmpty(getProp("ro.miui.ui.version.name"));
    }

    public static boolean isEmui() {
        return !TextUtils.isEmpty(getProp("ro.build.version.emui"));
    }

    public static boolean isVivo() {
        return !TextUtils.isEmpty(getProp("ro.vivo.os.version"));
    }

    public static boolean isOppo() {
        // OPPO also matches on the manufacturer name, so this is true even when the ROM property
        // is absent.
        return !TextUtils.isEmpty(getProp("ro.build.version.opporom"))
                || "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The system property's value, "" when absent. */
    public static String getProp(String key) {
        try {
            // Any reflection failure, such as a missing class or method, yields "", so every is*
            // check reads false.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, "");
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }
}
