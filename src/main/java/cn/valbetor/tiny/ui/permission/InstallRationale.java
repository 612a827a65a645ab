/*
 * Explains the install permission with the permission_install string, shown as the last of three
 * dialog entries after two empty ones; the File argument is not used and the executor goes to the
 * dialog.
 */
package cn.valbetor.tiny.ui.permission;

import android.content.Context;

import java.util.Arrays;

import java.io.File;

import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import cn.valbetor.tiny.R;
import cn.valbetor.tiny.ui.dialog.PermissionConfirmDialog;

/**
 * 安装未知来源应用权限的说明弹窗：确定后继续申请，取消则放弃。
 */
public class InstallRationale implements Rationale<File> {

    @Override
    public void showRationale(Context context, File data, final RequestExecutor executor) {
        new PermissionConfirmDialog().showDialog(context, Arrays.asList("", "", context.getString(R.string.permission_install)), executor);
    }
}
