// Stand-in for the outside anti-tamper SDK class cn.valbetor.security.AntiManager (not served).
// Only the members the project calls, each answered by a plain platform check.
package cn.valbetor.security;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

public class AntiManager {

    /** True when the hardware or build names a QEMU-based emulator. */
    public static boolean isQEmuEnvDetected(Context context) {
        String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE;
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        return hardware.contains("goldfish") || hardware.contains("ranchu")
                || fingerprint.startsWith("generic");
    }

    /** True while a debugger is attached. */
    public static boolean isDebugged() {
        return Debug.isDebuggerConnected();
    }

    /** True when the TaintDroid runtime class is present. */
    public static boolean isTaintTrackingDetected(Context context) {
        try {
            Class.forName("dalvik.system.Taint");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** True while the UI is driven by the monkey tool. */
    public static boolean isMonkeyDetected() {
        return ActivityManager.isUserAMonkey();
    }
}
