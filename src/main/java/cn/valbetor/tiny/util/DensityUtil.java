/*
 * Converts between dp and pixels using the display density, and reports the status bar height and
 * the app's window size. Every method is a stateless static helper that takes a Context.
 */
package cn.valbetor.tiny.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.WindowManager;

/**
 * dp/px conversion and screen sizes.
 */
public class DensityUtil {

    /**
     * The value is multiplied by the density factor and not rounded. For example, 10 dp on a
     * screen with density 2.0 gives 20 px.
     */
    public static float dip2px(Context context, float dpValue) {
        return dpValue * context.getResources().getDisplayMetrics().density;
    }

    /**
     * This is the inverse of dip2px: 30 px at density 1.5 gives 20 dp.
     */
    public static float px2dip(Context context, float pxValue) {
        return pxValue / context.getResources().getDisplayMetrics().density;
    }

    public static int getStatusHeight(Context context) {
        return AndroidUtils.getStatusBarHeight(context);
    }

    /**
     * The size of the app's window (the display area without system decorations).
     */
    public static Rect getAppSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getSize writes the default display's usable width and height into size, so the Rect
        // always starts at the origin.
        wm.getDefaultDisplay().getSize(size);
        return new Rect(0, 0, size.x, size.y);
    }
}
