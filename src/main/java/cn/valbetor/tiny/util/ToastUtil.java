/*
 * Shows system toasts. The String overload uses the application context from BaseTinyApplication,
 * so it needs no Activity but does need the application instance to exist.
 */
package cn.valbetor.tiny.util;

import android.content.Context;
import android.widget.Toast;

import cn.valbetor.tiny.BaseTinyApplication;

public class ToastUtil {

    public static void showToast(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showToast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void showToast(String text) {
        showToast(BaseTinyApplication.getInstance().getApplicationContext(), text, Toast.LENGTH_SHORT);
    }
}
