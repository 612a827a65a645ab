// Stand-in for AndPermission (com.yanzhenjie.permission), which no registry serves here:
// only the members this project calls, written on Android's own permission API.
package com.yanzhenjie.permission;

public interface RequestExecutor {
    /** Goes on with the request. */
    void execute();

    /** Stops the request; the denied action runs. */
    void cancel();
}
