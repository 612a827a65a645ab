/*
 * Sets or clears the light-status-bar flag on the window's decor view and keeps its other system
 * UI flags.
 */
package cn.valbetor.plus.tpstatediscolour;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class StatusBarUtil {

    /**
     * Dark (true) or light (false) status-bar text and icons; needs API 23.
     */
    public static void changeStatusBarTextColor(Activity activity, boolean dark) {
        // The light-status-bar flag exists from API 23 (M) on; older versions return with no
        // change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            // The "light status bar" flag draws dark icons, which is why dark == true sets it.
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
