/*
 * Shared progress overlay: a dialog whose content is a Tiny page loaded from a local progress.tml
 * into a FrameLayout. show and dismiss are counted in scnt, so nested callers share one visible
 * dialog, and it hides only on the last dismiss. Every show restarts a 40-second timer that forces
 * it closed. getInstance reuses one instance until onDestroy clears it.
 */
package cn.valbetor.tiny;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.util.DensityUtil;

import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class TinyDialog extends Dialog {
    private static final String TAG = TinyDialog.class
            .getSimpleName();
    private static TinyDialog instance;
    public int width = 200;
    public int height = 100;
    private boolean onTiny;
    private FrameLayout contentView;
    private Tiny tiny;
    private Context context;
    private Timer mTimer;
    private String url = "file:///progress.tml";
    private int mTimeout = 40000;

    /**
     * Number of outstanding shows: 0 means hidden, 1 means visible for one caller, and each extra
     * show adds one.
     */
    private int scnt = 0;
    public void setScnt(int scnt) {
        this.scnt = scnt;
    }

    /**
     * The context and onTiny of the first call are kept; later calls get the same dialog until
     * onDestroy resets instance.
     */
    public static synchronized TinyDialog getInstance(Context context, boolean onTiny) {
        if (instance == null) {
            instance = new TinyDialog(context, onTiny);
        }
        return instance;
    }

    public TinyDialog(Context context, boolean onTiny) {
        super(context);
        this.context = context;
        this.onTiny = onTiny;
        Window window = getWindow();
        // Title removal has to be requested before any content is set, which happens in show.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        contentView = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(params);
        // The embedded page gets its own config, and its load starts at construction; a bad URL or
        // load failure is only printed.
        TinyConfig conf = new TinyConfig();
        conf.disableDialog = true;
        conf.singleNetClient = true;
        conf.externalFonts = true;
        conf.frameIndex = BaseTinyApplication.getInstance().getFrameIndex();
        tiny = new Tiny(getContext(), contentView, conf);
        try {
            tiny.load(new URL(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The window is sized to the app area from DensityUtil.getAppSize, dimmed by
     * TinyConfig.dimAmount, and made cancelable according to windowLockCancelable.
     */
    public void show(int width, int height) {
        super.show();
        Window window = getWindow();
        if (null != window) {
            window.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.color.transparent));
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.dimAmount = TinyConfig.dimAmount;
            Rect rect = DensityUtil.getAppSize(context);
            wl.width = rect.width();//宽度屏幕全屏
            wl.height = rect.height();//高度全屏
            TinyLog.i(TAG, "show width:" + wl.width + ",height:" + wl.height);
            window.setAttributes(wl);
            this.setCancelable(TinyConfig.windowLockCancelable);
            setContentView(contentView);
        }
    }

    /**
     * Each call cancels any running timer and starts a new one, so the timeout counts from the
     * latest show.
     */
    private void addInterval() {
        if (!TinyConfig.USE_LOCK_TIMEOUT) {
            return;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimer = new Timer();
        // Timer runs on its own thread, so the check and dismiss are posted to the main looper.
        // Forcing scnt to 1 first makes that dismiss hide the dialog however many shows are pending.
        mTimer.schedule(new TimerTask() {
            public void run() {
                // 超时后强制关闭弹出层
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (isShowing()) {
                            scnt = 1;
                            dismiss();
                        }
                    }
                });
            }
        }, mTimeout);
    }


    @Override
    public void show() {
        try {
            addInterval();
            // Example: three shows leave scnt at 3; the first two dismisses lower it to 2 and then
            // 1, and the third hides the dialog and resets it to 0.
            if (scnt >= 1) {
                scnt++;
                return;
            }
            show(360, 640);
            scnt = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void dismiss() {
        // At one or fewer outstanding shows this hides the dialog and stops the timer; above one
        // it only counts down.
        if (scnt <= 1) {
            super.dismiss();
            scnt = 0;
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        } else {
            scnt--;
        }
    }

    public void onDestroy(){
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if(tiny != null){
            tiny.onDestroy();
        }
        // Clearing the static instance lets getInstance build a fresh dialog next time instead of
        // returning this destroyed one.
        instance = null;
        context = null;
        contentView = null;
    }
}
