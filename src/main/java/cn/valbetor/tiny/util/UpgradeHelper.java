/*
 * Asks the server for newer app and resource-package versions and drives the dialogs and downloads
 * that follow. checkUpdate sends the app and resource versions, parses the reply, and picks a path
 * by response code. The paths are a forced app update, a suggested app update that may lead on to
 * a resource update, or a resource update alone. Results go to onCallback on the UpgradeListener
 * kept in a field, though a few early exits report nothing. One shared instance holds the
 * listener, dialogs, downloaders and context; destroy clears them and the next checkUpdate takes
 * them again.
 */
package cn.valbetor.tiny.util;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.net.NetClient;
import cn.valbetor.tiny.net.Request;
import cn.valbetor.tiny.net.RequestListenerAdapter;
import cn.valbetor.tiny.ui.dialog.DownloadProgressDialog;
import cn.valbetor.tiny.ui.dialog.PermissionConfirmDialog;
import cn.valbetor.tiny.ui.dialog.PermissionRationaleDialog;
import cn.valbetor.tiny.ui.dialog.ResUpdateDialog;
import cn.valbetor.tiny.ui.dialog.SimpleProgressDialog;
import cn.valbetor.tiny.upgrade.OnStatusListener;
import cn.valbetor.tiny.upgrade.PermissionRationaleListener;
import cn.valbetor.tiny.upgrade.RationaleDelegate;
import cn.valbetor.tiny.upgrade.ResourceDownloader;
import cn.valbetor.tiny.upgrade.ResourceUpdater;
import cn.valbetor.tiny.upgrade.UpgradeListener;
import cn.valbetor.tiny.upgrade.UpgradeResponse;
import cn.valbetor.tiny.util.support.ResourceVersionUtils;

import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeHelper {

    private static final String METHOD = "update/resource_version";

    /**
     * Both downloaders are taken in the constructor and again in every checkUpdate, because
     * destroy sets them to null; the steps that use them check for null first.
     */
    private ResourceDownloader downloadUpdate = null;
    private Rationale<List<String>> appForceUpdateListener = null, appUpdateListener = null;
    private ResourceUpdater resourceUpdate = null;
    private Rationale<String> resUpdateListener = null;
    private PermissionRationaleListener appProgressListener = null, resProgressListener = null;
    private UpgradeListener callback = null;
    private Context appContext = BaseTinyApplication.getInstance();

    public static final UpgradeHelper getInstance() {
        return UpgradeHelper.holder.instance;
    }

    private UpgradeHelper() {
        downloadUpdate = ResourceDownloader.getInstance();
        resourceUpdate = ResourceUpdater.getInstance();
    }

    /**
     * The listener goes into a field so dialog and download callbacks reached later can report to
     * it. Inside the request listener below, callback means this parameter, not the field, so
     * those calls still reach it after destroy clears the field.
     */
    public void checkUpdate(final UpgradeListener callback) {
        String url = TinyConfig.APP_BASE_URL + METHOD;
        this.callback = callback;
        // destroy() (script Resource.cancelUpdate) drops these; a new check takes them again
        appContext = BaseTinyApplication.getInstance();
        downloadUpdate = ResourceDownloader.getInstance();
        resourceUpdate = ResourceUpdater.getInstance();

        Pair pair = AndroidUtils.getPackageCodeAndName(appContext);
        String resVersion = ResourceVersionUtils.getResourceVersion(appContext);
        JSONObject params = new JSONObject();
        // If a put throws JSONException, only the stack trace is printed: no request is sent and
        // the listener is never called for this check.
        try {

            params.put("versionType", "android");
            params.put("appversion", pair.second);
            params.put("resversion", resVersion);

            Request request = buildRequest(url, params.toString()).addRequestListener(new RequestListenerAdapter(){

                @Override
                public void onData(byte[] datas, Header[] headers) {
                    try {

                        // Bytes are decoded with the platform default charset. A null parse result
                        // is turned into an exception so it follows the same catch path as any
                        // other parsing failure.
                        UpgradeResponse response = UpgradeResponse.parse(new String(datas));
                        if (response == null) throw new Exception("UpgradeBean is null");

                        UpgradeResponse.AppVersionInfo appInfo = response.getAppVersion();
                        UpgradeResponse.ResVersionInfo resInfo = response.getResVersion();

                        // Any exception in a branch is caught below and ends the check. For
                        // example, if a reply has respCode 900001 but getAppVersion returns null,
                        // getName throws NullPointerException and onCallback runs.
                        switch (response.getRespCode()) {

                            case "900001":
                                forceAppUpdate(appInfo.getName(), appInfo.getUrl(), appInfo.getRespMsg());
                                break;

                            // These codes pass the resource info along, so declining the app
                            // update goes on to the resource update instead of ending the check.
                            case "900002":
                            case "900004":
                                adviceAppUpdate(appInfo.getName(), appInfo.getUrl(), appInfo.getRespMsg(), resInfo);
                                break;

                            // With null passed, declining the app update ends the check.
                            case "900003":
                            case "900005":
                                adviceAppUpdate(appInfo.getName(), appInfo.getUrl(), appInfo.getRespMsg(), null);
                                break;

                            case "900006":
                                dispatchResUpdate(resInfo);
                                break;

                            default:
                                if(callback!=null)callback.onCallback();
                                break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if(callback!=null)callback.onCallback();
                    }
                }

                @Override
                public void onError(Object error, Object... extra) {
                    if(callback!=null)callback.onCallback();
                }
            });

            NetClient.getInstance().sendPacket(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls destroy2 on the app downloader and clears every stored reference. Pending work allows
     * for this: the completion handler in appUpdate returns when downloadUpdate is null, and every
     * report checks callback for null.
     */
    public void destroy() {
        if (downloadUpdate != null) {
            downloadUpdate.destroy2();
            downloadUpdate = null;
        }
        if (resourceUpdate != null) {
            resourceUpdate = null;
        }
        callback = null;
        appForceUpdateListener = null;
        appUpdateListener = null;
        resUpdateListener = null;

        appProgressListener = null;
        resProgressListener = null;
        appContext = null;
    }

    /**
     * app 更新
     */
    private void appUpdate(final String name, final String url, final String msg) {
        // Shows a progress dialog given name and url, then downloads through a RationaleDelegate
        // wrapping that dialog. The executor is empty, so the dialog itself starts nothing.
        appProgressListener = new DownloadProgressDialog();
        Activity cact = BaseTinyApplication.getInstance().getCurrentActivity();
        // With no current activity, or after destroy, this returns without reporting to the
        // listener.
        if (cact == null || downloadUpdate == null) return;
        appProgressListener.showRationale(cact, Arrays.asList(name, url), new RequestExecutor() {

            @Override
            public void execute() {

            }

            @Override
            public void cancel() {

            }
        });
        downloadUpdate.download2(name, url, msg, new RationaleDelegate(appProgressListener) {
            @Override
            public void onComplete(String file_path) {
                super.onComplete(file_path);
                // destroy may have run during the download; installation is then skipped.
                if (downloadUpdate == null) return;
                // Only a failed install check reports back; success makes no listener call here.
                downloadUpdate.checkInstall(file_path, new OnStatusListener() {
                    @Override
                    public void onFail(String msg) {
                        if (callback != null) callback.onCallback();
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                super.onFail(msg);
                if (callback != null) callback.onCallback();
            }
        });
    }

    /**
     * app 强制更新
     */
    private void forceAppUpdate(final String name, final String url, final String msg) {
        // Confirming starts the app download. Cancel is empty, so declining leaves the check
        // unreported, as does a missing activity.
        appForceUpdateListener = new PermissionRationaleDialog();
        Activity cact = BaseTinyApplication.getInstance().getCurrentActivity();
        if (cact == null) return;
        appForceUpdateListener.showRationale(cact, Arrays.asList(new String[]{name, url, msg}), new RequestExecutor() {

            @Override
            public void execute() {
                appUpdate(name, url, msg);
            }

            @Override
            public void cancel() {

            }
        });
    }

    /**
     * app 提示更新
     */
    private void adviceAppUpdate(final String name, final String url, final String msg, final UpgradeResponse.ResVersionInfo resBean) {
        appUpdateListener = new PermissionConfirmDialog();
        Activity cact = BaseTinyApplication.getInstance().getCurrentActivity();
        if (cact == null) {
            if (callback != null) callback.onCallback();
            return;
        }
        appUpdateListener.showRationale(cact, Arrays.asList(new String[]{name, url, msg}), new RequestExecutor() {

            @Override
            public void execute() {
                appUpdate(name, url, msg);
            }

            @Override
            public void cancel() {
                // Declining goes on to the resource update when resBean came with the reply;
                // otherwise the check ends.
                if (resBean != null) dispatchResUpdate(resBean);
                else if (callback != null) callback.onCallback();
            }
        });
    }

    /**
     * 资源包升级
     */
    private void dispatchResUpdate(UpgradeResponse.ResVersionInfo resBean) {
        // Only the exact string "1" forces the update. Because equals is called on the literal,
        // null or any other value leads to the prompt.
        String force_update = resBean.getForceUpdate();
        if ("1".equals(force_update)) {//强制升级
            resUpdate(resBean.getPath(), resBean.getNewVersion());
        } else {//提示升级
            adviceResUpdate(resBean.getPath(), resBean.getNewVersion(), resBean.getHint());
        }
    }

    /**
     * 资源包强制更新
     */
    private void resUpdate(final String url, final String version) {
        // Without an activity, or after destroy has cleared resourceUpdate, the check ends at
        // once.
        resProgressListener = new SimpleProgressDialog();
        Activity cact = BaseTinyApplication.getInstance().getCurrentActivity();
        if (cact == null || resourceUpdate == null) {
            if (callback != null) callback.onCallback();
            return;
        }
        resProgressListener.showRationale(cact, Arrays.asList(url), new RequestExecutor() {
            @Override
            public void execute() {

            }

            @Override
            public void cancel() {

            }
        });
        resourceUpdate.download(cact, url, new RationaleDelegate(resProgressListener) {
            @Override
            public void onComplete(String file_path) {
                super.onComplete(file_path);
                // Saving the new version makes the next checkUpdate send it as resversion. The
                // application instance is used instead of appContext, which destroy may have set
                // to null.
                ResourceVersionUtils.saveResourceVersion(BaseTinyApplication.getInstance(), version);
                if (callback != null) callback.onCallback();
            }

            @Override
            public void onFail(String msg) {
                super.onFail(msg);
                if (callback != null) callback.onCallback();
            }
        });
    }

    /**
     * 资源包提示升级
     */
    private void adviceResUpdate(final String url, final String version, String msg) {
        // Shows msg as the prompt text; confirming runs the forced download path, and cancelling
        // ends the check.
        resUpdateListener = new ResUpdateDialog();
        Activity cact = BaseTinyApplication.getInstance().getCurrentActivity();
        if (cact == null) {
            if (callback != null) callback.onCallback();
            return;
        }
        resUpdateListener.showRationale(cact, msg, new RequestExecutor() {

            @Override
            public void execute() {
                resUpdate(url, version);
            }

            @Override
            public void cancel() {
                if (callback != null) callback.onCallback();
            }
        });
    }

    private Request buildRequest(String reqUrl, String params) {
        return new Request(reqUrl).isGetMethod().setParams(params);
    }

    /**
     * The instance is built once, when this class is first loaded by the first getInstance call.
     */
    private static class holder {
        private static final UpgradeHelper instance = new UpgradeHelper();
    }
}
