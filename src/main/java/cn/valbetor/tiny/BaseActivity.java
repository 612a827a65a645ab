/*
 * Base activity that applies the configured app language and keeps the font scale at its default
 * unless the config follows the system font. It also reports soft keyboard show and hide to
 * registered listeners. Tracking starts when the first listener is added: a global layout listener
 * compares the visible frame bottom with the first bottom it measured. onDestroy detaches that
 * listener and clears all registrations. When the activity is created with saved state, it
 * relaunches the app from its launch intent and exits instead of restoring.
 */
package cn.valbetor.tiny;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.util.AndroidUtils;
import cn.valbetor.tiny.util.AppActivityManager;
import cn.valbetor.tiny.util.PerfSettings;
import cn.valbetor.tiny.util.TinyLanguageManger;

import java.util.ArrayList;

public class BaseActivity extends FragmentActivity {
    private final static String TAG = "BaseActivity";
    /**
     * Duplicates are skipped when a listener is added, and the whole list is cleared when layout
     * tracking stops.
     */
    private ArrayList<KeyboardChangedListener> list = new ArrayList<>();
    private View rootView;

    /**
     * Bottom of the visible frame at the first layout pass, with MIN_VALUE meaning not yet
     * measured. It is not reset when tracking stops.
     */
    private int rootBottom = Integer.MIN_VALUE;

    /**
     * firstShow keeps a hide from being reported before any show has been seen. preShow holds the
     * last reported state so each change is delivered only once.
     */
    private boolean firstShow = false;
    private boolean preShow = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        if (TinyConfig.multiLanguage) {
            String language = PerfSettings.getSystemLanguage();
            super.attachBaseContext(TinyLanguageManger.getInstance().setAppLanguage(newBase, language));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Each configuration change sets portrait orientation again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // getResources is called here for its side effect of resetting the font scale, and its
        // return value is not used.
        if (!TinyConfig.FollowSystemFont && newConfig.fontScale != 1)//非默认值
            getResources();
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // A non-default font scale is replaced by a fresh default Configuration, whose fontScale
        // is 1, applied to the current display metrics.
        if (!TinyConfig.FollowSystemFont && res.getConfiguration().fontScale != 1) {//非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults();//设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    /**
     * Attaches at most one layout listener, since it only acts while rootView is null; if no root
     * view is found, a later add tries again.
     */
    private void addOnGlobalLayoutListener() {
        if (rootView == null) {
            rootView = AndroidUtils.getRootView(this);
            if (rootView != null) {
                rootView.getViewTreeObserver()
                        .addOnGlobalLayoutListener(mOnGlobalLayoutListener);
            }
        }
    }

    /**
     * Besides detaching the layout listener, this drops every keyboard listener and the seen-show
     * flag.
     */
    private void removeOnGlobalLayoutListener() {
        if (rootView != null) {
            firstShow = false;
            list.clear();
            rootView.getViewTreeObserver()
                    .removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
            rootView = null;
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver
            .OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (rootView != null) {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                // 初始化容器高度
                if (rootBottom == Integer.MIN_VALUE) {
                    rootBottom = r.bottom;
                    return;
                }
                // A change of more than a quarter of the first bottom counts as a show. With
                // rootBottom 2000, a bottom of 1200 differs by 800, which is over 500, so it is a
                // show; a bottom of 1800 differs by 200 and counts as hidden.
                if (Math.abs(rootBottom - r.bottom) > rootBottom / 4) {// 软键盘显示
                    if (!list.isEmpty()) {
                        firstShow = true;
                        // Listeners are called only on the change from hidden to shown, not on
                        // every layout pass while the keyboard stays up.
                        if (!preShow) {
                            preShow = true;
                            for (KeyboardChangedListener kl : list) {
                                kl.onChanged(preShow);
                            }
                        }
                    }
                } else {
                    // A hide is reported only after a show has been seen and while the last
                    // reported state is shown.
                    if (!list.isEmpty() && firstShow && preShow) {
                        preShow = false;
                        for (KeyboardChangedListener kl : list) {
                            kl.onChanged(preShow);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        removeOnGlobalLayoutListener();
        super.onDestroy();
    }

    public interface KeyboardChangedListener {
        public void onChanged(boolean isShow);
    }

    /**
     * Adding a listener is what starts layout tracking, and repeated calls still leave a single
     * layout listener.
     */
    public void addKeyboardChangedListener(KeyboardChangedListener kl) {
        if (!list.contains(kl)) {
            list.add(kl);
        }
        addOnGlobalLayoutListener();
    }

    /**
     * Removing the last listener does not detach the layout listener; later passes find an empty
     * list and report nothing.
     */
    public void removeKeyboardChangedListener(KeyboardChangedListener kl) {
        if (list.contains(kl)) {
            list.remove(kl);
        }
    }
    @Override
    protected void onCreate(@Nullable  Bundle savedInstanceState) {
        super.onCreate(savedInstanceState ) ;
        TinyLog.e(TAG,String.format("%s savedInstanceState:%s",getClass().getCanonicalName(),savedInstanceState));
        // With saved state present, the app is started again from its launch intent in a new task,
        // and the app's activities are closed through AppActivityManager before this one finishes.
        if(savedInstanceState != null){
            Intent intent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            AppActivityManager.getAppManager().AppExit();
            finish();
        }
    }
}
