package cn.valbetor.tiny.util;

import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

import cn.valbetor.tiny.BaseTinyApplication;

/**
 * Tells whether the device looks rooted: test-keys build, an su binary, or the named root
 * manager app installed.
 */
public class RootCheckManager {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/su/bin/su"};

    private static RootCheckManager instance;

    public static synchronized RootCheckManager getInstance() {
        if (instance == null) {
            instance = new RootCheckManager();
        }
        return instance;
    }

    /**
     * @param packageName a root manager app to look for; may be null
     */
    public boolean isDeviceRooted(String packageName) {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) return true;
        for (String path : SU_PATHS) {
            if (new File(path).exists()) return true;
        }
        if (packageName != null && packageName.length() > 0 && BaseTinyApplication.getInstance() != null) {
            try {
                BaseTinyApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }
}
