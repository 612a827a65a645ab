/*
 * Launcher activity built on the Tiny framework. It sets framework flags before the base onCreate
 * runs and installs the back-press hook after it. The start page, animation timing and debug mode
 * are supplied through the base class's override methods.
 */
package com.example.hellotiny;

import android.content.Intent;
import android.os.Bundle;

import cn.valbetor.tiny.LocalStorage;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.frame.BaseTinyActivity;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.util.AppInstallManager;

public class MainActivity extends BaseTinyActivity {

    /*** 是否运行模式 */
    private boolean runMode = false;
    private String homeURL = "file:///projectName/firstLogin.xml";
    private static final String animate = "default";

    private boolean isFirstRun = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // These statics are assigned before super.onCreate so they are already set when the base
        // activity's onCreate runs.
        TinyConfig.PAD_MODE = false;
        TinyConfig.CONTENT_VIEW_ID = com.valbetor.yht.R.layout.pad_frame_2;
        // 判断是否是首次安装apk
        isFirstRun = AppInstallManager.getInstance().isFirstInstall();

        super.onCreate(savedInstanceState);

        ActionExtend.init();
    }

    @Override
    public boolean isIDEMode() {
        // Side effect: debug logging follows runMode, false here, each time the base class asks
        // for IDE mode.
        TinyLog.DEBUG = runMode;
        return runMode;
    }

    @Override
    public long getAnimDuration() {
        return 200;
    }

    @Override
    public long getAnimDelay() {
        return 200;
    }

    @Override
    public boolean noBackAnim() {
        return true;
    }

    @Override
    public String homeUrl() {
        String firstLoadPage = LocalStorage.getInstance().loadString("firstLoadPage", true);

        if (firstLoadPage != null && !firstLoadPage.equals("")) {
            homeURL = "file:///tml/" + firstLoadPage;

        }
        return homeURL;
    }

    @Override
    public String animate() {
        return animate;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

}
