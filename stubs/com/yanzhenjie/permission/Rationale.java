// Stand-in for AndPermission (com.yanzhenjie.permission), which no registry serves here:
// only the members this project calls, written on Android's own permission API.
package com.yanzhenjie.permission;

import android.content.Context;

/** Explains a request to the user, then goes on with executor.execute() or stops with cancel(). */
public interface Rationale<T> {
    void showRationale(Context context, T data, RequestExecutor executor);
}
