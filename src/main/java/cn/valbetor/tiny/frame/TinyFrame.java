/*
 * Hosts a Tiny page inside a given root view. The constructor publishes the screen density to the
 * network layer and checks the static Tiny.pass flag, recomputing it through TinyUtil.checkSecret
 * when Tiny.checkAuth is false. Only when the flag passes does it run init, which tints the status
 * bar, loads the saved skin, picks a network client and builds the main TinyFrameContext. load
 * then asks that context to navigate to a URL with target "self". The static helpers ignore any
 * instance and work from the context returned by peek on Tiny.frameThreadLocal, reaching its
 * navigator's top fragment, root view or activity. Activity results and back messages go to
 * caller-set listeners, and onDestroy clears pending callbacks and nulls the context, views and
 * listeners.
 */
package cn.valbetor.tiny.frame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import cn.valbetor.tiny.BackListener;
import cn.valbetor.tiny.LocalStorage;
import cn.valbetor.tiny.ResultListener;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.NetClient;
import cn.valbetor.tiny.net.NetClientConfig;
import cn.valbetor.tiny.util.TinyUtil;

import java.net.URL;

/**
 * Tiny 核心对象， 加载，执行
 * 
 */
public final  class TinyFrame {

    private static final String TAG = "TinyFrame";
    private Context context;
    private ViewGroup rootView;
    private LocalStorage localStorage;
    private Handler handler;
    private ResultListener resultListener;
    private BackListener backListener;
    private TinyConfig tinyConfig;
    private TinyFrameContext tinyContext;// 主页面的 tinyContext

    public static OnBackListener onBackListener; // 物理back 键
    public static BackPressedListener backPressedListener;

    public TinyFrame(Context context, ViewGroup view, TinyConfig tinyConfig) {
        // Sets a global flag on every construction; nothing in this class resets it.
        TinyConfig.USE_TINY_FRAME = true;
        this.context = context;
        this.rootView = view;
        this.tinyConfig = tinyConfig;
        // A null config falls back to a default TinyConfig, so tinyConfig is not null after
        // construction.
        if (this.tinyConfig == null) {
            this.tinyConfig = new TinyConfig();
        }
        // Publishes densityDpi to the shared NetClientConfig singleton before init creates or
        // fetches a client.
        NetClientConfig.getInstance().setDensityDpi(context.getResources().getDisplayMetrics().densityDpi);
        TinyLog.i(TAG, "densityDpi:" + context.getResources().getDisplayMetrics().densityDpi);
        TinyLog.i(TAG, "widthPixels:" + context.getResources().getDisplayMetrics().widthPixels);
        TinyLog.i(TAG, "density:" + context.getResources().getDisplayMetrics().density);

        // Binds the handler to the looper of the thread that constructs the frame.
        handler = new Handler(Looper.myLooper());
        // Tiny.pass is static and shared by every frame; when Tiny.checkAuth is true the existing
        // value is kept instead of being recomputed.
        if (!Tiny.checkAuth) {
            Tiny.pass = TinyUtil.checkSecret(context);
        }
        // Without a pass, init is skipped, so tinyContext stays null and didAppear and
        // setStateListener do nothing.
        if (Tiny.pass) {
            init();
        } else {
            System.err.println("授权未通过");
        }
    }

    /**
     * Must run after init assigns localStorage; any exception from loadString is printed and null
     * is returned.
     */
    private String checkSkin() {
        String a = null;
        try {
            a = localStorage.loadString("TINY_SKIN_KEY@9527", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return a;
    }

    /**
     * Runs the script in the tiny of the top fragment of the top context's navigator; returns null
     * when the stack is empty or any link in that chain is null.
     */
    public static Object executeScriptToTop(String script) {
        if (Tiny.frameThreadLocal.size() > 0) {
            TinyFrameContext tinyContext = (TinyFrameContext) Tiny.frameThreadLocal.peek();
            if (tinyContext != null && tinyContext.getNavigator() != null
                    && tinyContext.getNavigator().topFragment != null
                    && tinyContext.getNavigator().topFragment.tiny != null) {
                return tinyContext.getNavigator().topFragment.tiny.executeScript(script);
            }
        }
        return null;
    }

    /**
     * Builds the top root view's drawing cache at high quality and passes it to
     * Bitmap.createBitmap, then disables and destroys the cache so it is not kept; returns null
     * when no context is on the stack.
     */
    public static Bitmap getScreenShot() {
        Bitmap bit = null;
        if (Tiny.frameThreadLocal.size() > 0) {
            ViewGroup view = ((TinyFrameContext) Tiny.frameThreadLocal.peek()).getRootView();
            view.setDrawingCacheEnabled(true);
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            view.buildDrawingCache();
            bit = Bitmap.createBitmap(view.getDrawingCache(true));
            view.setDrawingCacheEnabled(false);
            view.destroyDrawingCache();
        }
        return bit;
    }

    /**
     * Casts the top context's Context field to Activity.
     */
    public static Activity getTopActivity() {
        return (Activity) ((TinyFrameContext) Tiny.frameThreadLocal.peek()).context;
    }

    /**
     * Any exception along the navigator, top fragment or URL chain, such as a null link, is
     * printed and null is returned.
     */
    public static String getTopURL() {
        if (Tiny.frameThreadLocal.size() > 0) {
            TinyFrameContext tinyContext = (TinyFrameContext) Tiny.frameThreadLocal.peek();
            try {
                return tinyContext.getNavigator().topFragment.getURL().toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private void init() {
        try {
            // A STATUS_BAR_COLOR of 0 means no tint; on API 21+ the window must draw system bar
            // backgrounds for setStatusBarColor to apply, and a failed Activity cast is only
            // printed.
            if (TinyConfig.STATUS_BAR_COLOR != 0) {
                if (Build.VERSION.SDK_INT >= 21) {
                    Window window = ((Activity) context).getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(TinyConfig.STATUS_BAR_COLOR);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Local storage is obtained first because checkSkin reads the saved skin from it into the
        // static Tiny.skin.
        localStorage = LocalStorage.getInstance(context);
        Tiny.skin = checkSkin();
        new NetClientConfig();
        // With singleNetClient, frames share the NetClient singleton; otherwise each frame gets
        // its own client.
        NetClient client = tinyConfig.singleNetClient ? NetClient.getInstance() : new NetClient();
        // With no root view, no TinyFrameContext is built, so load, didAppear and setStateListener
        // do nothing.
        if (rootView != null) {
            try {
                ViewParent parent = rootView.getParent();
                // A DrawerLayout directly around the root view is locked closed, so user gestures
                // cannot open it.
                if (parent instanceof DrawerLayout) {
                    ((DrawerLayout) parent).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.tinyContext = new TinyFrameContext(rootView, client, context, this);
        }
    }

    /**
     * Without a back listener the message is dropped.
     */
    public void back(String message) {
        if (backListener != null) {
            backListener.onBack(message);
        }
    }

    public void didAppear() {
        if (tinyContext != null) {
            tinyContext.getNavigator().didAppear();
        }
    }

    public Context getContext() {
        return context;
    }

    public Handler getHandler() {
        return handler;
    }

    public TinyConfig getTinyConfig() {
        return tinyConfig;
    }

    public TinyFrameContext getTinyContext() {
        return tinyContext;
    }

    public View getView() {
        return rootView;
    }

    /**
     * Re-checks the static Tiny.pass, then navigates the main context to url in "self" with a null
     * first argument.
     */
    public void load(URL url) {
        TinyLog.i(TAG, "load:" + url);
        if (Tiny.pass) {
            if (rootView != null) {
                this.tinyContext.navigate(null, url, "self");
            }
        } else {
            System.err.println("授权未通过");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TinyLog.i(TAG, "onActivityResult:" + requestCode + " " + resultCode + " " + data);
        if (resultListener != null) {
            resultListener.onResult(requestCode, resultCode, data);
        }
    }

    /**
     * The context's queued messages are removed before it is destroyed so none run against it
     * afterwards; the frame's own handler is cleared last.
     */
    public void onDestroy() {
        if (tinyContext != null) {
            if (tinyContext.getHandler() != null) {
                tinyContext.getHandler().removeCallbacksAndMessages(null);
            }
            tinyContext.onDestroy();
            tinyContext = null;
        }
        context = null;
        rootView = null;
        backListener = null;
        resultListener = null;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void setBackListener(BackListener backListener) {
        this.backListener = backListener;
    }

    /**
     * Replaces the handler bound in the constructor; onDestroy clears whichever handler is set at
     * that time.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setResultListener(ResultListener resultListener) {
        // A null listener is ignored, so this cannot clear an existing listener; only onDestroy
        // does.
        if (resultListener != null) {
            this.resultListener = resultListener;
        }
    }

    public void setStateListener(LoadStateListener stateListener) {
        // Takes effect only once init has built a context; otherwise the listener is dropped.
        if (tinyContext != null) {
            tinyContext.setLoadStateListener(stateListener);
        }
    }

    public void startActivity(Intent intent) {
        context.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

}
