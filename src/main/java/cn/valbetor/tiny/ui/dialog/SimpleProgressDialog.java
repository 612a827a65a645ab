/*
 * Shows a non-cancelable horizontal progress dialog with no message for a download, updates it
 * from the listener callbacks, and closes it on completion or failure. The data and executor
 * arguments are ignored; the dialog lives in one field, so showRationale or showProgress must run
 * before the other callbacks.
 */
package cn.valbetor.tiny.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

import cn.valbetor.tiny.upgrade.PermissionRationaleListener;

import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

public class SimpleProgressDialog implements PermissionRationaleListener {

    private ProgressDialog progressDialog = null;

    @Override
    public void showRationale(Context context, List<String> data, RequestExecutor executor) {
        showProgress(context, data, executor);
    }

    public void showProgress(Context context, List<String> data, RequestExecutor executor) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    @Override
    public void onProgress(long total, long progress) {
        // Integer percentage with the multiply first, e.g. 3 of 4 gives 300 / 4 = 75; total must
        // be nonzero.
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
