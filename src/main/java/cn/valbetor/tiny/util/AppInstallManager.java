/*
 * Classifies the current launch as a fresh install, a version update or a repeat launch by
 * comparing the versionName stored in PerfSettings with the installed one. markOpenApp must run
 * before the getters, which otherwise report MODE_AGAIN. It acts once per process because of
 * isOpenMarked, and the holder singleton keeps that state shared.
 */
package cn.valbetor.tiny.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.valbetor.tiny.log.TinyLog;

public class AppInstallManager {

    private int launchMode = MODE_AGAIN;

    public static final int MODE_NEW_INSTALL = 1;
    public static final int MODE_UPDATE = 2;
    public static final int MODE_AGAIN = 3;

    private boolean isOpenMarked = false;

    /**
     * The instance is created when getInstance first touches holder, and class initialization
     * guarantees it is built only once.
     */
    private static class holder {
        private static final AppInstallManager instance = new AppInstallManager();
    }

    public static final AppInstallManager getInstance() {
        return holder.instance;
    }

    public void markOpenApp(Context context) {
        if (isOpenMarked) {
            return;
        }
        isOpenMarked = true;
        String lastVersion = PerfSettings.getAPPVersion();
        String currentVersion = getVersion(context);
        // An empty stored version means no earlier record, so this is a new install. Both the
        // install and update cases store the current version, so the next process sees a repeat
        // launch.
        if (TextUtils.isEmpty(lastVersion)) {
            //新装载
            launchMode = MODE_NEW_INSTALL;
            PerfSettings.setAPPVersion(currentVersion);
            return;
        } else if (!lastVersion.equals(currentVersion)) {
            //新版本升级
            launchMode = MODE_UPDATE;
            PerfSettings.setAPPVersion(currentVersion);
            return;
        }
        //再启动
        launchMode = MODE_AGAIN;
    }

    public int getLaunchMode() {
        return this.launchMode;
    }

    public boolean isFirstOpen() {
        return launchMode != MODE_AGAIN;
    }

    private String getVersion(Context context) {
        // Returns empty when the package is not found, and that empty value is then stored and
        // compared like any other version.
        String version = "";
        try {

            PackageManager packageManager = context.getPackageManager();

            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);

            version = packageInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            TinyLog.log(e, 1);
        }

        return version;
    }

    public boolean isFirstInstall() {
        // Gives the same answer as isFirstOpen: true for both a new install and an update.
        switch (getLaunchMode()) {
            case MODE_NEW_INSTALL:
            case MODE_UPDATE:
                return true;
            default:
                return false;
        }
    }

}
