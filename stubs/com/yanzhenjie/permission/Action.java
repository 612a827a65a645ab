// Stand-in for AndPermission (com.yanzhenjie.permission), which no registry serves here:
// only the members this project calls, written on Android's own permission API.
package com.yanzhenjie.permission;

/** Called with the result of a permission request. */
public interface Action<T> {
    void onAction(T data);
}
