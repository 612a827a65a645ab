/*
 * Shows a non-cancelable horizontal progress dialog when showRationale is called, then drives it
 * through download callbacks: onProgress turns byte counts into a percentage, and onComplete or
 * onFail close it. The dialog is held in one field, so showRationale or showProgress must run
 * before any other callback.
 */
package cn.valbetor.tiny.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import cn.valbetor.tiny.upgrade.PermissionRationaleListener;
import cn.valbetor.tiny.util.ObjectUtils;

import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

public class DownloadProgressDialog implements PermissionRationaleListener {

    private ProgressDialog progressDialog = null;

    @Override
    public void showRationale(Context context, List<String> data, RequestExecutor executor) {
        showProgress(context, data, executor);
    }

    public void showProgress(Context context, List<String> data, RequestExecutor executor) {
        String message = "";
        // The message text comes only from a two-element list, taken from its first entry; a list
        // of any other size leaves the message blank.
        if (!ObjectUtils.isEmpty(data) && data.size() == 2) {
            message = data.get(0);
            String errorMsg = data.get(1);
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    @Override
    public void onProgress(long total, long progress) {
        // Multiplies before dividing so integer math keeps whole percents, e.g. 512 of 2048 gives
        // 51200 / 2048 = 25; total must be nonzero.
        int fileProgress = (int) ((progress * 100) / total);
        progressDialog.setProgress(fileProgress);
    }

    @Override
    public void onComplete(String filePath) {
        progressDialog.dismiss();
    }

    @Override
    public void onFail(String error) {
        progressDialog.dismiss();
    }
}
