/*
 * Opens the system messaging screen for a script once the SEND_SMS permission is granted through
 * TinyContext.requestPermission. Inside the permission action, send reads to, message and
 * imagePath from a twin of the receiver. With imagePath it builds an ACTION_SEND aimed at the
 * first share target whose package name looks like a messaging app, found by getSMSApp over
 * getShareTargets. Without it, send builds an ACTION_SENDTO with an smsto: URI. Nothing is
 * reported back to the script, and a missing app is only logged.
 */
package cn.valbetor.tiny.script;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import cn.valbetor.tiny.TinyContext;

import com.eclipsesource.v8.V8Object;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.List;

public class SMS {

    private TinyContext tinyContext;

    public SMS(TinyContext tinyContext) {
        this.tinyContext = tinyContext;
    }

    public void init(V8Object thiz, String... arguments) {
    }

    /**
     * Runs after the SEND_SMS permission request.
     */
    public void send(V8Object receiver) {
        // The receiver is released when send returns, so the action reads a twin of it.
        final V8Object worker = receiver.twin();
        tinyContext.requestPermission(new Action<List<String>>() {

            @Override
            public void onAction(List<String> data) {
                String mobile = worker.getString("to");
                Intent sendIntent = null;
                // When no app matches, the intent gets no class name, stream or address, and only
                // sms_body, if given, is added before it is started.
                if (worker.contains("imagePath")) {
                    sendIntent = new Intent(Intent.ACTION_SEND);
                    String[] app_info = getSMSApp();
                    if (!TextUtils.isEmpty(app_info[0]) && !TextUtils.isEmpty(app_info[1])) {
                        sendIntent.setClassName(app_info[0], app_info[1]);
                        String filePath = worker.getString("imagePath");
                        File file = new File(filePath.replace("local://", "").replace("file://", ""));
                        if (file.exists()) {
                            sendIntent.putExtra(Intent.EXTRA_STREAM,
                                    AndPermission.getFileUri(tinyContext.context, file));
                            sendIntent.setType("image/*");
                        }
                        sendIntent.putExtra("address", mobile);
                    }
                } else {
                    sendIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("smsto:" + mobile));
                }
                if (worker.contains("message")) {
                    sendIntent.putExtra("sms_body", worker.getString("message"));
                }
                try {
                    tinyContext.context.startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    // Released in finally so the twin is freed whether or not an app handled the
                    // intent.
                    worker.release();
                }
            }

        }, null, Manifest.permission.SEND_SMS);
    }

    /**
     * Returns {package, activity} of the first match in query order, matching the package name
     * case-insensitively.
     * Both entries are null when nothing matches.
     */
    private String[] getSMSApp() {
        // The cast requires tinyContext.context to be an Activity.
        List<ResolveInfo> appListQq = getShareTargets((Activity) tinyContext.context);
        String[] app_info = new String[2];
        for (ResolveInfo resolveInfo : appListQq) {
            ActivityInfo activity = resolveInfo.activityInfo;
            if (activity == null)
                continue;
            String appName = activity.name;
            // Lower-casing lets a package such as com.example.MMS match mms.
            String strPackageName = activity.packageName.toLowerCase();
            if (strPackageName != null) {
                if (strPackageName.contains("sms") || strPackageName.contains("mms")
                        || strPackageName.contains("message")
                        || strPackageName.contains("messaging")) {
                    // A match with an empty activity name is skipped and the search goes on.
                    if (!TextUtils.isEmpty(appName)) {
                        app_info[0] = activity.packageName;
                        app_info[1] = appName;
                        break;
                    }
                }
            }
        }
        return app_info;
    }

    private List<ResolveInfo> getShareTargets(Activity context) {
        Intent intent = new Intent(Intent.ACTION_SEND, null);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(intent, 0);
        return list;
    }
}
