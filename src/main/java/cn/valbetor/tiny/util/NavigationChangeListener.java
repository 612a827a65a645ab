/*
 * Watches a device-specific global setting for the navigation bar and reports each change through
 * CallBack, with whether the bar is shown and its height. listenChange registers a ContentObserver
 * on the activity's content resolver, and cancel unregisters it and clears the reference, so a
 * second cancel does nothing. Nothing is registered below API 17 or when the activity is null or
 * finishing.
 */
package cn.valbetor.tiny.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

public class NavigationChangeListener {

    private ContentObserver mContentObserver;
    private Activity mActivity;
    public NavigationChangeListener(Activity act){
        mActivity = act;
    }

    @TargetApi(17)
    public void listenChange(Handler handler, final CallBack callBack){
        if(Build.VERSION.SDK_INT >= 17)
        {
            if(mActivity != null && !mActivity.isFinishing()){
                // Only Samsung and Huawei get a setting name; on other devices the observer is
                // registered for the Uri of an empty name.
                String mHideNavigationBar = "";
                if(AndroidUtils.isSamSung()) {
                    mHideNavigationBar = "navigationbar_hide_bar_enabled";
                }else if(AndroidUtils.isHuaWei()){
                    mHideNavigationBar = "navigationbar_is_min";
                }
                // The height is measured once at registration, so every callback reports that same
                // value.
                final int navHeight = AndroidUtils.getNavigationBarHeightWithoutActvity(mActivity);
                mContentObserver = new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        super.onChange(selfChange);
                        if(callBack != null){
                            callBack.onNavigationChange(AndroidUtils.isNavigationBarShow(mActivity), navHeight);
                        }
                    }
                };
                mActivity.getContentResolver().registerContentObserver(Settings.Global.getUriFor
                        (mHideNavigationBar), true, mContentObserver);
            }
        }
    }

    public interface CallBack{
        void onNavigationChange(boolean isShown, int navHeight);
    }

    public void cancel(){
        if(mContentObserver != null && mActivity != null){
            mActivity.getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }
}
