/*
 * Explains runtime permissions by formatting permission_runtime with the requested names joined
 * one per line, so A and B become "A\nB", then shows it as the third entry of a
 * PermissionConfirmDialog that receives the executor.
 */
package cn.valbetor.tiny.ui.permission;

import android.content.Context;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import cn.valbetor.tiny.R;
import cn.valbetor.tiny.ui.dialog.PermissionConfirmDialog;

/**
 * 运行时权限的说明弹窗：列出要申请的权限，确定后继续申请，取消则放弃。
 */
public class RuntimeRationale implements Rationale<List<String>> {

    @Override
    public void showRationale(Context context, List<String> data, final RequestExecutor executor) {
        new PermissionConfirmDialog().showDialog(context, Arrays.asList("", "", context.getString(R.string.permission_runtime, TextUtils.join("\n", data))), executor);
    }
}
