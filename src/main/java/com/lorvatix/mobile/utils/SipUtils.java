/*
 * Reports whether the caller runs on the main thread by comparing Loopers; a thread without a
 * Looper gives false.
 */
package com.lorvatix.mobile.utils;

import android.os.Looper;

public final class SipUtils {
    private SipUtils() {
    }

    public static boolean onUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
