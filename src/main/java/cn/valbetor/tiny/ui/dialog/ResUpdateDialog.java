/*
 * Shows a permission rationale as a PermissionConfirmDialog whose entry list holds two empty
 * strings followed by the given message, and passes the executor on to that dialog.
 */
package cn.valbetor.tiny.ui.dialog;

import android.content.Context;

import java.util.Arrays;

import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

/**
 * 资源更新提示：确定后开始下载资源，取消则结束更新。
 */
public class ResUpdateDialog implements Rationale<String> {

    @Override
    public void showRationale(Context context, String message, final RequestExecutor executor) {
        new PermissionConfirmDialog().showDialog(context, Arrays.asList("", "", message), executor);
    }
}
