/*
 * Downloads an APK, either through the system DownloadManager into the app's external Downloads
 * folder or by opening the URL in a browser, depending on the download type. A download starts
 * from download() or from an EventBus "download" message, and both paths request storage
 * permission before startDownload runs. With type 1 the request is enqueued and a ContentObserver
 * on the downloads provider re-queries the last download id on every change. Each query broadcasts
 * progress through MessageManager and forwards status to the OnProgressListener, or starts the
 * install-permission flow. init() must run first to register for EventBus and set the default file
 * name, message and type; destroy() undoes the registrations.
 */
package cn.valbetor.tiny.util;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.R;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.message.Message;
import cn.valbetor.tiny.message.MessageManager;
import cn.valbetor.tiny.upgrade.OnProgressListener;
import cn.valbetor.tiny.upgrade.OnStatusListener;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TDownloadManager {
    private static final String TAG = "TDownloadManager";
    private String mAPPName;
    private String mTitle;
    private String mMessage;
    private String mFileName;
    /**
     * 1 selects the DownloadManager path and any other value opens the URL in a browser; init sets
     * 1, and before init the field is 0, so the browser path would be taken.
     */
    private int mDownloadType;

    private DownloadManager mDownloadManager;
    private DownloadChangeObserver mDownloadObserver;
    private int mRegisterFlag = 0;
    /**
     * Id returned by enqueue; the observer queries only this id, so starting another download
     * switches tracking to the newer one.
     */
    private long mLastDownloadId = 0;
    /**
     * 0 while a download is unresolved; set to 1 once success or failure is handled, because the
     * observer keeps firing after completion and would otherwise repeat the callbacks. Reset to 0
     * before each new download.
     */
    private int mCompleteFlag = 0;
    /**
     * Root of the downloads provider; it is registered with descendants enabled, so a change to
     * any download row triggers onChange.
     */
    private final Uri CONTENT_URI = Uri.parse("content://downloads/");
    private Context mContext;
    /**
     * When set, it receives progress, the finished file path and failures; when null, a finished
     * download goes to requestCheckInstall instead.
     */
    private OnProgressListener mListener = null;

    /**
     * The nested holder class creates the instance on first access, and class loading makes that
     * creation thread-safe.
     */
    public static final TDownloadManager getInstance() {
        return TDownloadManager.holder.instance;
    }

    private static class holder {
        private static final TDownloadManager instance = new TDownloadManager();
    }

    /**
     * Keeps only the application context so the singleton never holds an Activity;
     * BaseTinyApplication must already exist when getInstance is first called.
     */
    private TDownloadManager() {
        mContext = BaseTinyApplication.getInstance().getApplicationContext();
    }

    /**
     * The isRegistered check makes repeated calls harmless for EventBus, but each call resets the
     * file name to the app name plus ".apk", restores the default message and sets type 1.
     */
    public void init() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mAPPName = AndroidUtils.getAppName(mContext);
        mFileName = mAPPName + ".apk";
        mMessage = mContext.getResources().getString(R.string.message_install_description);
        mDownloadType = 1;
    }

    /**
     * The observer field is kept, so a later startDownload reuses and re-registers the same
     * observer.
     */
    public void destroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mDownloadObserver != null) {
            try {
                mContext.getContentResolver().unregisterContentObserver(mDownloadObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The setters return this for chaining; mAPPName is read when onMessage builds the file name.
     */
    public TDownloadManager setAppName(String name) {
        mAPPName = name;
        return this;
    }

    /**
     * When the title is empty, the notification falls back to the file name as its title.
     */
    public TDownloadManager setTitle(String title) {
        mTitle = title;
        return this;
    }

    public TDownloadManager setMessage(String message) {
        mMessage = message;
        return this;
    }

    public TDownloadManager setDownloadType(int type) {
        mDownloadType = type;
        return this;
    }

    public TDownloadManager setListener(OnProgressListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Runs on the main thread. The payload is split on ";": with "v2;URL" and app name "App" the
     * file becomes "Appv2.apk" and the URL is the second part, and any further parts are ignored.
     * Without a semicolon the whole payload is the URL and the file is "App.apk".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(final Message message) {
        if (message.messageName.equalsIgnoreCase("download")) {
            String tmpUrl;
            TinyLog.i(TAG, String.format("message : %s", message.message));
            String[] mDownloadMessage = message.message.toString().split(";");
            if (mDownloadMessage.length >= 2) {
                mFileName = mAPPName + mDownloadMessage[0] + ".apk";
                tmpUrl = mDownloadMessage[1];
            } else {
                mFileName = mAPPName + ".apk";
                tmpUrl = message.message.toString();
            }
            mCompleteFlag = 0;
            requestExternalPermission(tmpUrl);
        }
    }

    /**
     * Returns as soon as permission is requested; the download itself starts later, in the grant
     * callback.
     */
    public TDownloadManager download(String title, String url, String message, OnProgressListener listener) {
        mCompleteFlag = 0;
        setAppName(title).setMessage(message).setListener(listener).requestExternalPermission(url);
        return this;
    }

    /**
     * 获取权限
     */
    private void requestExternalPermission(final String url) {
        // On grant, any exception from startDownload, such as a URL scheme the Request rejects,
        // leads to a delayed downloadFail broadcast. A denial does nothing.
        PermissionUtil.requestPermission(mContext,
                new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        try {
                            startDownload(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showDownloadError();
                        }
                    }
                },
                new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {

                    }
                },
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        );
    }

    /**
     * 启动下载
     */
    private void startDownload(String url) {
        if (mDownloadType == 1) {
            // The progress UI is told to open before the request is enqueued.
            postEvent("openDownLoadProgress", "1");
            mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request down = new DownloadManager.Request(Uri.parse(url));
            down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            down.allowScanningByMediaScanner();
            down.setMimeType("application/vnd.android.package-archive");
            down.setVisibleInDownloadsUi(true);
            down.setAllowedOverRoaming(false);
            if (!TextUtils.isEmpty(mTitle)) {
                down.setTitle(mTitle);
            } else {
                down.setTitle(mFileName);
            }
            down.setDescription(mMessage);
            // queryDownload rebuilds the same path from the Downloads folder and mFileName, so
            // mFileName must stay unchanged while the download runs.
            down.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, mFileName);
            mLastDownloadId = mDownloadManager.enqueue(down);
            if (mDownloadObserver == null) {
                mDownloadObserver = new DownloadChangeObserver();
            }
            // Registered after every enqueue; the observer object itself is created only once.
            mContext.getContentResolver().registerContentObserver(CONTENT_URI, true, mDownloadObserver);
            mRegisterFlag = mDownloadType;
        } else {
            // If the named browser component doesn't resolve, clearing the component lets the
            // system choose any app that handles VIEW for the URL. NEW_TASK is needed because the
            // activity starts from the application context.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            if (intent.resolveActivity(mContext.getPackageManager()) == null) {
                intent.setComponent(null);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * 查询下载进度
     */
    private void queryDownload(long mLastDownloadId) {
        // Reads the single row for the given id. The progress ratio is computed in floating point:
        // 512 of 2048 bytes posts "0.25", and a size of 0 gives Infinity or NaN instead of
        // throwing.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mLastDownloadId);
        Cursor cursor = mDownloadManager.query(query);
        if ((cursor != null) && cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
            int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int downIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            String title = cursor.getString(titleIndex);
            int size = cursor.getInt(sizeIndex);
            int down = cursor.getInt(downIndex);
            StringBuilder sb = new StringBuilder();
            sb.append(title).append("\n");
            sb.append("Downloaded ").append(down).append(" / ").append(size);
            postEvent("downloadProgress", "" + Double.parseDouble("" + down) / size);
            TinyLog.v(TAG, sb.toString());
            // Paused, pending and running all report raw byte counts to the listener.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    if (mListener != null) {
                        mListener.onProgress(size, down);
                    }
                    break;
                // The path is rebuilt from the external Downloads folder; if that folder is
                // missing, the flag is still set and nothing else happens.
                case DownloadManager.STATUS_SUCCESSFUL:
                    if (mCompleteFlag != 1) {
                        mCompleteFlag = 1;
                        TinyLog.v(TAG, "下载完成");
                        File file = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        if (null != file && file.exists()) {
                            String filepath = file.getPath() + File.separator + mFileName;
                            if (mListener != null) {
                                mListener.onComplete(filepath);
                            } else {
                                requestCheckInstall(filepath, null);
                            }
                        }
                    }
                    break;
                // Removing the entry discards the failed download before the delayed error
                // broadcast.
                case DownloadManager.STATUS_FAILED:
                    if (mCompleteFlag != 1) {
                        mCompleteFlag = 1;
                        TinyLog.v(TAG, "STATUS_FAILED");
                        if (mListener != null) {
                            mListener.onFail("STATUS_FAILED");
                        }
                        mDownloadManager.remove(mLastDownloadId);
                        showDownloadError();
                    }
                    break;
            }
        }
        // The cursor is closed even when it holds no row.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * 显示更新失败提示
     */
    private void showDownloadError() {
        // Broadcasts downloadFail on the main looper after a 3000 ms delay.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                postEvent("downloadFail", "1");
            }
        };
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(runnable, 3000);
    }

    /**
     * 请求检测安装程序权限
     */
    public void requestCheckInstall(final String filepath, final OnStatusListener listener) {
        // Does nothing without a current activity. The request is posted to the main thread; the
        // grant callback is empty, and a denial shows the settings dialog.
        Activity activity = BaseTinyApplication.getInstance().getCurrentActivity();
        if (activity != null) {
            Handler mainHandler = new Handler(activity.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    PermissionUtil.requestInstallPackage(activity, new File(filepath),
                            new Action<File>() {
                                @Override
                                public void onAction(File data) {
                                }
                            },
                            new Action<File>() {
                                @Override
                                public void onAction(File data) {
                                    showSettingDialog(Manifest.permission.READ_EXTERNAL_STORAGE, listener);
                                }
                            });
                }
            });
        }
    }

    /**
     * 显示跳转设置的对话框
     */
    private void showSettingDialog(String permission, final OnStatusListener listener) {
        // The dialog's callback reports "User cancelled" to the listener when one is given, or
        // shows a toast otherwise.
        List<String> permissions = new ArrayList<>();
        permissions.add(permission);
        Activity currentActivity = BaseTinyApplication.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            PermissionUtil.showSettingDialog(currentActivity, permissions, new Action<Void>() {
                @Override
                public void onAction(Void data) {
                    if (listener != null) {
                        listener.onFail("User cancelled");
                    } else {
                        ToastUtil.showToast(mContext, "User cancelled", Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    /**
     * 安装下载好的apk
     */
    private void installApk(File fileName) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        TinyLog.i(TAG, "fileName:" + fileName.getPath());
        Uri path = AndPermission.getFileUri(mContext, fileName);
        install.setDataAndType(path, "application/vnd.android.package-archive");
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(install);
    }

    /**
     * 监听下载内容变化
     */
    class DownloadChangeObserver extends ContentObserver {
        /**
         * With no Handler, onChange runs on the thread that delivers the notification, so
         * queryDownload and the listener callbacks run off the main thread.
         */
        public DownloadChangeObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            TinyLog.e(TAG, "onChange");
            queryDownload(mLastDownloadId);
        }
    }

    /**
     * 发送事件
     */
    public void postEvent(String name, Object message) {
        // Wraps the name and payload in a BROADCAST Message; the names used here are
        // openDownLoadProgress, downloadProgress and downloadFail.
        Message msg = new Message();
        msg.messageType = Message.BROADCAST;
        msg.messageName = name;
        msg.message = message;
        MessageManager.getInstance().sendMessage(msg);
    }
}
