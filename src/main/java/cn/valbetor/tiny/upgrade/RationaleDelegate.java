/*
 * Forwards each permission-rationale, progress, completion and failure callback unchanged to the
 * wrapped listener. A subclass that overrides one of these methods replaces only that one forward,
 * and the others still reach the wrapped listener.
 */
package cn.valbetor.tiny.upgrade;

import android.content.Context;

import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

public class RationaleDelegate implements PermissionRationaleListener {

    /**
     * Set once in the constructor. A null here makes every forwarding call throw
     * NullPointerException.
     */
    private PermissionRationaleListener rationale;

    public RationaleDelegate(PermissionRationaleListener rationale) {
        this.rationale = rationale;
    }

    @Override
    public void showRationale(Context context, List<String> permissions, RequestExecutor executor) {
        rationale.showRationale(context, permissions, executor);
    }

    @Override
    public void onProgress(long progress, long total) {
        rationale.onProgress(progress, total);
    }

    @Override
    public void onComplete(String result) {
        rationale.onComplete(result);
    }

    @Override
    public void onFail(String result) {
        rationale.onFail(result);
    }
}
