/*
 * Asks the user, in an alert that can't be cancelled, whether to continue a pending permission
 * request, and resumes or cancels that request through the given RequestExecutor. showRationale
 * casts its data to a list of strings and hands it to showDialog, which builds the alert.
 */
package cn.valbetor.tiny.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.valbetor.tiny.R;
import cn.valbetor.tiny.util.ObjectUtils;

import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

public class PermissionConfirmDialog implements Rationale {

    @Override
    public void showRationale(Context context, Object data, RequestExecutor executor) {
        // Unchecked cast: data must be a List, or this throws ClassCastException before any dialog
        // appears.
        showDialog(context, (List<String>) data, executor);
    }

    /**
     * @param context  上下文
     */
    public void showDialog(final Context context, List<String> data, final RequestExecutor executor) {
        String title = "";
        String message = "";
        // Only a three-element list supplies text: index 0 is the title and index 2 the message;
        // any other size leaves both blank.
        if (!ObjectUtils.isEmpty(data) && data.size() == 3) {
            title = data.get(0);
            String message1 = data.get(1);
            message = data.get(2);
        }
        // Because cancelling is disabled, the user has to press one of the two buttons, so the
        // pending request is always either executed or cancelled.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.permission_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 如果用户同意去允许权限：
                        executor.execute();
                    }
                })
                .setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 如果用户不允许权限：
                        executor.cancel();
                    }
                })
                .show();
    }
}
