/*
 * Shows the fixed permission_setting text as the third entry of a PermissionConfirmDialog with the
 * executor; the permission list passed in is not used, so the message is the same for every call.
 */
package cn.valbetor.tiny.ui.permission;

import android.content.Context;

import java.util.Arrays;

import java.util.List;

import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import cn.valbetor.tiny.R;
import cn.valbetor.tiny.ui.dialog.PermissionConfirmDialog;

/**
 * 权限被拒绝后的弹窗：确定后去系统设置，取消则放弃。
 */
public class SettingRationale implements Rationale<List<String>> {

    @Override
    public void showRationale(Context context, List<String> data, final RequestExecutor executor) {
        new PermissionConfirmDialog().showDialog(context, Arrays.asList("", "", context.getString(R.string.permission_setting)), executor);
    }
}
