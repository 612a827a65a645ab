/*
 * Wraps the AndPermission library for permission checks, runtime permission requests, the app
 * settings screen, overlay permission and package install. Each request method first picks a
 * rationale: the matching static field on TinyConfig when it is non-null, otherwise a default
 * rationale class from the ui.permission package. It then builds an AndPermission request with the
 * caller's grant and deny actions and starts it. showSettingDialog shows the setting rationale
 * and, when the user continues, calls setPermission to open the settings screen. All of its
 * outcomes end in the same denyAction call with null.
 */
package cn.valbetor.tiny.util;

import android.content.Context;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.ui.permission.InstallRationale;
import cn.valbetor.tiny.ui.permission.OverlayRationale;
import cn.valbetor.tiny.ui.permission.RuntimeRationale;
import cn.valbetor.tiny.ui.permission.SettingRationale;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;
import com.yanzhenjie.permission.Setting;

import java.io.File;
import java.util.List;

public class PermissionUtil {

    /**
     * 判断是否有某权限
     *
     * @param context
     * @param permissions
     * @return
     */
    public static boolean hasPermission(Context context, String... permissions) {
        // Pure passthrough; the varargs array goes straight to the library, so callers may pass
        // one or several permission names.
        return AndPermission.hasPermissions(context, permissions);
    }

    /**
     * 判断是是集中权限被用户点击“拒绝后不再提示”，比如相机权限被禁止
     *
     * @param source
     * @param permissions
     * @return
     */
    public static boolean hasAlwaysDeniedPermission(Context source, String... permissions) {
        return AndPermission.hasAlwaysDeniedPermission(source, permissions);
    }

    /**
     * 判断是是集中权限被用户点击“拒绝后不再提示”，比如相机权限被禁止
     *
     * @param source
     * @param deniedPermissions
     * @return
     */
    public static boolean hasAlwaysDeniedPermission(Context source, List<String> deniedPermissions) {
        // Overload for the list form, typically the denied list handed to a deny action from
        // requestPermission.
        return AndPermission.hasAlwaysDeniedPermission(source, deniedPermissions);
    }

    /**
     * 请求runtime权限
     *
     * @param context
     * @param grantAction
     * @param denyAction
     * @param permissions
     */
    public static void requestPermission(Context context, Action<List<String>> grantAction,
                                         Action<List<String>> denyAction, String... permissions) {
        // TinyConfig.permission lets the app replace the default RuntimeRationale globally; a new
        // default instance is built on each call when it is null.
        Rationale mRationale = TinyConfig.permission != null ? TinyConfig.permission : new RuntimeRationale();
        AndPermission.with(context).runtime().permission(permissions)
                .rationale(mRationale)
                .onGranted(grantAction)
                .onDenied(denyAction)
                .start();
    }

    /**
     * 显示权限设置弹窗
     *
     * @param context
     * @param deniedPermissions
     * @param denyAction
     */
    public static void showSettingDialog(final Context context, List<String> deniedPermissions, final Action<Void> denyAction) {
        (TinyConfig.setting != null ? TinyConfig.setting : new SettingRationale()).showRationale(context, deniedPermissions,
                new RequestExecutor() {
                    @Override
                    public void execute() {
                        // Continuing from the rationale opens the system settings screen through
                        // setPermission, using the same context.
                        setPermission(context, new Setting.Action() {
                            @Override
                            public void onAction() {
                                // Runs when the user returns from settings, whatever they changed
                                // there; callers must recheck with hasPermission, because
                                // denyAction gets no result, only null.
                                denyAction.onAction(null);
                            }
                        });
                    }

                    @Override
                    public void cancel() {
                        // Cancelling the rationale also ends in denyAction with null, so
                        // denyAction must be non-null and cannot tell cancel from a return from
                        // settings.
                        denyAction.onAction(null);
                    }
                });
    }

    /**
     * 去设置权限
     *
     * @param context
     */
    public static void setPermission(Context context, Setting.Action comeback) {
        // The comeback action is the only signal that the settings screen was left; nothing here
        // reports whether permissions were granted.
        AndPermission.with(context)
                .runtime()
                .setting()
                .onComeback(comeback)
                .start();
    }

    /**
     * 请求系统弹窗权限
     *
     * @param context
     * @param grantAction
     * @param denyAction
     */
    public static void requestOverlayPermission(Context context, Action<Void> grantAction, Action<Void> denyAction){
        // Same rationale selection as requestPermission, with TinyConfig.overlay overriding
        // OverlayRationale.
        Rationale mRationale = TinyConfig.overlay != null ? TinyConfig.overlay : new OverlayRationale();
        AndPermission.with(context).overlay()
                .rationale(mRationale)
                .onGranted(grantAction)
                .onDenied(denyAction)
                .start();
    }

    /**
     * 请求安装包权限
     *
     * @param context
     * @param apkFile
     * @param grantAction
     * @param denyAction
     */
    public static void requestInstallPackage(Context context, File apkFile, Action<File> grantAction, Action<File> denyAction){
        // The apk file is handed to the library with the request; TinyConfig.install overrides
        // InstallRationale in the same way.
        Rationale mRationale = TinyConfig.install != null ? TinyConfig.install : new InstallRationale();
        AndPermission.with(context).install()
                .file(apkFile)
                .rationale(mRationale)
                .onGranted(grantAction)
                .onDenied(denyAction)
                .start();
    }
}
