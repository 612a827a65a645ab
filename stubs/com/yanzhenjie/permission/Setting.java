// Stand-in for AndPermission (com.yanzhenjie.permission), which no registry serves here:
// only the members this project calls, written on Android's own permission API.
package com.yanzhenjie.permission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** Opens the app's system settings page; onComeback runs when the user returns. */
public class Setting {

    public interface Action {
        void onAction();
    }

    private final Context context;
    private Action comeback;

    Setting(Context context) {
        this.context = context;
    }

    public Setting onComeback(Action comeback) {
        this.comeback = comeback;
        return this;
    }

    public void start() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        PermissionActivity.startForResult(context, intent, new Runnable() {
            @Override
            public void run() {
                if (comeback != null) comeback.onAction();
            }
        });
    }
}
