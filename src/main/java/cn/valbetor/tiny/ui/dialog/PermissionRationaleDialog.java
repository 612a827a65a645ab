/*
 * Explains a permission request in an alert that can't be cancelled and has a single confirm
 * button, which resumes the pending request through its RequestExecutor. showRationale casts its
 * data to a list of strings and passes it to showDialog.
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

public class PermissionRationaleDialog implements Rationale {

    @Override
    public void showRationale(Context context, Object data, RequestExecutor executor) {
        showDialog(context, (List<String>) data, executor);
    }

    /**
     * @param context  上下文
     */
    public void showDialog(final Context context, List<String> data, final RequestExecutor executor) {
        String title = "";
        String message = "";
        // A three-element list gives the title from index 0 and the message from index 2; any
        // other size leaves both blank.
        if (!ObjectUtils.isEmpty(data) && data.size() == 3) {
            title = data.get(0);
            String message1 = data.get(1);
            message = data.get(2);
        }
        // With no negative button and cancelling disabled, confirming is the only way to close
        // this alert, so it never calls executor.cancel.
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.permission_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 用户确认后继续执行请求：
                        executor.execute();
                    }
                })
                .show();
    }
}
