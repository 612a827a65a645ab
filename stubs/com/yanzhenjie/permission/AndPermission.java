// Stand-in for AndPermission (com.yanzhenjie.permission), which no registry serves here:
// only the members this project calls, written on Android's own permission API.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entry point: checks and requests runtime, overlay and install-packages permissions.
 * Granted requests call onGranted, the others onDenied.
 */
public class AndPermission {

    /** Authority of the FileProvider declared in the manifest. */
    public static String fileAuthority(Context context) {
        return context.getPackageName() + ".file.path.share";
    }

    public static Options with(Context context) {
        return new Options(context);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        return denied(context, Arrays.asList(permissions)).isEmpty();
    }

    /** True when a permission is denied and the system will no longer ask for it. */
    public static boolean hasAlwaysDeniedPermission(Context context, List<String> permissions) {
        if (!(context instanceof Activity) || permissions == null) return false;
        for (String p : denied(context, permissions)) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, p)) return true;
        }
        return false;
    }

    public static boolean hasAlwaysDeniedPermission(Context context, String... permissions) {
        return hasAlwaysDeniedPermission(context, Arrays.asList(permissions));
    }

    /** A content: Uri other apps may read (Android 7+), else a file: Uri. */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, fileAuthority(context), file);
        }
        return Uri.fromFile(file);
    }

    static List<String> denied(Context context, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) denied.add(p);
        }
        return denied;
    }

    public static class Options {
        private final Context context;

        Options(Context context) {
            this.context = context;
        }

        public Runtime runtime() {
            return new Runtime(context);
        }

        public Overlay overlay() {
            return new Overlay(context);
        }

        public Install install() {
            return new Install(context);
        }
    }

    /** Common part of a request: rationale, actions and the flow around them. */
    abstract static class Request<T, R extends Request<T, R>> {
        final Context context;
        Rationale<T> rationale;
        Action<T> granted, denied;

        Request(Context context) {
            this.context = context;
        }

        @SuppressWarnings("unchecked")
        public R rationale(Rationale<T> rationale) {
            this.rationale = rationale;
            return (R) this;
        }

        @SuppressWarnings("unchecked")
        public R onGranted(Action<T> granted) {
            this.granted = granted;
            return (R) this;
        }

        @SuppressWarnings("unchecked")
        public R onDenied(Action<T> denied) {
            this.denied = denied;
            return (R) this;
        }

        void grant(T data) {
            if (granted != null) granted.onAction(data);
        }

        void deny(T data) {
            if (denied != null) denied.onAction(data);
        }

        /** Shows the rationale (if any) before asking; cancel there denies. */
        void ask(final T data, final Runnable request) {
            if (rationale == null) {
                request.run();
                return;
            }
            rationale.showRationale(context, data, new RequestExecutor() {
                @Override
                public void execute() {
                    request.run();
                }

                @Override
                public void cancel() {
                    deny(data);
                }
            });
        }
    }

    public static class Runtime extends Request<List<String>, Runtime> {
        private String[] permissions = new String[0];

        Runtime(Context context) {
            super(context);
        }

        /**
         * Takes a single list of names, while the library also has an overload that takes several
         * groups (String[]...).
         */
        public Runtime permission(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public Setting setting() {
            return new Setting(context);
        }

        public void start() {
            final List<String> all = Arrays.asList(permissions);
            List<String> missing = denied(context, all);
            if (missing.isEmpty()) {
                grant(all);
                return;
            }
            final Runnable request = new Runnable() {
                @Override
                public void run() {
                    PermissionActivity.requestPermissions(context, permissions, new Runnable() {
                        @Override
                        public void run() {
                            List<String> still = denied(context, all);
                            if (still.isEmpty()) grant(all);
                            else deny(still);
                        }
                    });
                }
            };
            boolean explain = false;
            if (context instanceof Activity) {
                for (String p : missing) {
                    explain |= ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, p);
                }
            }
            if (explain) ask(missing, request);
            else request.run();
        }
    }

    public static class Overlay extends Request<Void, Overlay> {
        Overlay(Context context) {
            super(context);
        }

        private boolean allowed() {
            return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
        }

        public void start() {
            if (allowed()) {
                grant(null);
                return;
            }
            ask(null, new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                    PermissionActivity.startForResult(context, intent, new Runnable() {
                        @Override
                        public void run() {
                            if (allowed()) grant(null);
                            else deny(null);
                        }
                    });
                }
            });
        }
    }

    /** Installs an apk: asks for "install unknown apps" when needed, then opens the installer. */
    public static class Install extends Request<File, Install> {
        private File file;

        Install(Context context) {
            super(context);
        }

        public Install file(File file) {
            this.file = file;
            return this;
        }

        private boolean allowed() {
            return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
        }

        private void install() {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(getFileUri(context, file), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            grant(file);
        }

        public void start() {
            if (allowed()) {
                install();
                return;
            }
            ask(file, new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + context.getPackageName()));
                    PermissionActivity.startForResult(context, intent, new Runnable() {
                        @Override
                        public void run() {
                            if (allowed()) install();
                            else deny(file);
                        }
                    });
                }
            });
        }
    }
}
