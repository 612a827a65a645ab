// Stand-in for AndPermission (com.yanzhenjie.permission), which no registry serves here:
// only the members this project calls, written on Android's own permission API.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Invisible activity that asks for runtime permissions or opens a system screen for a result,
 * then runs the waiting callback and closes.
 */
public class PermissionActivity extends Activity {

    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_INTENT = "intent";
    private static Runnable pending;

    static void requestPermissions(Context context, String[] permissions, Runnable onResult) {
        launch(context, new Intent(context, PermissionActivity.class).putExtra(KEY_PERMISSIONS, permissions), onResult);
    }

    static void startForResult(Context context, Intent target, Runnable onResult) {
        launch(context, new Intent(context, PermissionActivity.class).putExtra(KEY_INTENT, target), onResult);
    }

    private static void launch(Context context, Intent intent, Runnable onResult) {
        pending = onResult;
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        String[] permissions = getIntent().getStringArrayExtra(KEY_PERMISSIONS);
        Intent target = getIntent().getParcelableExtra(KEY_INTENT);
        if (permissions != null && Build.VERSION.SDK_INT >= 23) {
            requestPermissions(permissions, 1);
        } else if (target != null) {
            try {
                startActivityForResult(target, 2);
            } catch (Exception e) {
                finishWithResult();
            }
        } else {
            finishWithResult();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finishWithResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finishWithResult();
    }

    private void finishWithResult() {
        Runnable callback = pending;
        pending = null;
        finish();
        if (callback != null) callback.run();
    }
}
