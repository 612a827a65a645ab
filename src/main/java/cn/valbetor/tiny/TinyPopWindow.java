/*
 * Shows a TML page, loaded from a URL into its own Tiny instance, inside a dialog window that it
 * sizes, places, animates and can close on its own or by drag. The constructor reads options,
 * builds the host FrameLayout and the Tiny, and starts loading; show() then applies the size, dim
 * and gravity to the window. Closing goes through dismissPopWindow, which plays a matching exit
 * animation before dismissWithClearBg and dismiss run. dismiss unloads the popup's document and
 * wakes the caller's document, and the dismiss listener then destroys the Tiny. onTouchEvent and
 * GestureListener share the drag fields, while the animation name, mHiddenTime and mVisibleTime
 * drive both the entry and exit paths.
 */
package cn.valbetor.tiny;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.Box;
import cn.valbetor.tiny.ui.blur.BlurBackgroundManager;
import cn.valbetor.tiny.util.AndroidUtils;
import cn.valbetor.tiny.util.DensityUtil;
import cn.valbetor.tiny.util.NavigationChangeListener;
import cn.valbetor.tiny.util.ParseUtil;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A Dialog that hosts a second Tiny page. It also listens for navigation bar changes so that the
 * glass blur behind it can be resized.
 */
@SuppressLint("ResourceType")
public class TinyPopWindow extends Dialog implements NavigationChangeListener.CallBack {

    private static final String TAG = "TinyPopWindow";
    private TinyContext preTinyContext;
    private Tiny tiny;
    private FrameLayout contentView;//内容view
    private String animation;//动画类型
    private boolean closeable = false;//是否可关闭
    public String strWidth, srtHeight;//宽度,高度
    private String url;//弹窗显示的tml地址
    /**
     * -1 means the axis is not fixed. Other values are in design units and are multiplied by
     * TinyContext.ratio in show().
     */
    private int fixX = -1, fixY = -1;//弹窗显示位置坐标
    public boolean draggable = false;//是否可拖动
    private boolean openGlass = false;//是否开启毛玻璃
    private NavigationChangeListener navigationChangeListener;

    /**
     * Set while an exit animation is running, so that a second dismissPopWindow call cannot start
     * another one. dismiss() clears it.
     */
    private boolean mIsDismissing;
    private int mVisibleTime = 0;//窗口可见时间，在动画执行后计算
    /**
     * When positive, the duration of both the entry and the exit animation is rescaled to this
     * many milliseconds.
     */
    private int mHiddenTime = 0;//窗口消失时间，用于调整动画时间
    /**
     * Window dim behind the popup, read from the "dimming" option. show() ignores it when
     * openGlass is set and uses 0 instead.
     */
    private float mDimAmount = 0.6f;
    /**
     * When true, every drag step passes the new panel Y to BlurBackgroundManager.updateAlpha.
     */
    private boolean mChangeAlpha = false;

    public TinyPopWindow(TinyContext tinyContext, String url, String strWidth, String srtHeight,
                         Object... args) {
        super(tinyContext.context);
        this.srtHeight = srtHeight;
        this.strWidth = strWidth;
        this.url = url;
        preTinyContext = tinyContext;
        // Options come in one of two forms. One is a single V8Object with named string fields. The
        // other is positional: animation name, closeable, fixX, fixY. Positional numbers go
        // through Integer.parseInt, so text that is not a number throws here.
        if (args.length > 0) {
            if (args.length == 1 && args[0] instanceof V8Object) {
                V8Object object = (V8Object) args[0];
                if (!object.isUndefined()) {
                    mChangeAlpha = ParseUtil.getV8String(object,"changeAlpha").equalsIgnoreCase("true");
                    animation = ParseUtil.getV8String(object,"animationType");
                    closeable = ParseUtil.getV8String(object,"closeable").equalsIgnoreCase("true");
                    fixX = ParseUtil.ParseInt(ParseUtil.getV8String(object,"fixX"),-1);
                    fixY = ParseUtil.ParseInt(ParseUtil.getV8String(object,"fixY"),-1);
                    String strTab = ParseUtil.getV8String(object,"showTabBar");
                    if (!TextUtils.isEmpty(strTab)) {
                        // 49 is passed to ParseFloat as the default. Any non-empty showTabBar
                        // value makes mShowTabBar non-zero unless it parses to 0.
                        mShowTabBar = ParseUtil.ParseFloat(strTab,49);
                    }
                    mVisibleTime = ParseUtil.ParseInt(ParseUtil.getV8String(object,"visibleTime"),0);
                    mHiddenTime = ParseUtil.ParseInt(ParseUtil.getV8String(object,"hiddenTime"),0);
                    mDimAmount = ParseUtil.ParseFloat(ParseUtil.getV8String(object,"dimming"),0.6f);
                }
            }else {
                animation = args[0].toString();
                if (args.length > 1) {
                    closeable = Boolean.parseBoolean(args[1].toString());
                }
                if (args.length > 2) {
                    fixX = Integer.parseInt(args[2].toString());
                }
                if (args.length > 3) {
                    fixY = Integer.parseInt(args[3].toString());
                }
            }
            // The show listener is only installed when options were given, so a popup built with
            // no extra arguments shows without an entry animation or auto close.
            setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AnimatorSet animator = null;
                    AnimationSet animation = null;
                    Context context = BaseTinyApplication.getInstance().getApplicationContext();
                    if ("slideFromBottom".equalsIgnoreCase(TinyPopWindow.this.animation)) {
                        animation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
                    }else if ("slideFromTop".equalsIgnoreCase(TinyPopWindow.this.animation)) {
                        animation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.push_up_in);
                    }else if ("slideFromLeft".equalsIgnoreCase(TinyPopWindow.this.animation)) {
                        animation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.push_left_in);
                    }else if ("slideFromRight".equalsIgnoreCase(TinyPopWindow.this.animation)) {
                        animation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.push_right_in);
                    }else if ("flipHorizontal".equalsIgnoreCase(TinyPopWindow.this.animation)) {
                        animator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.anim.flip_horizontal_in);
                    }else if ("flipVertical".equalsIgnoreCase(TinyPopWindow.this.animation)){
                        animator = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.anim.flip_vertical_in);
                    }else if ("rotate".equalsIgnoreCase(TinyPopWindow.this.animation)) {
                        animation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.rotate_in);
                    }else if ("popShake".equalsIgnoreCase(TinyPopWindow.this.animation)) {
                        animation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.pop_shake_in);
                    }else if ("scaleFromTopRight".equalsIgnoreCase(TinyPopWindow.this.animation)) {
                        animation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.pop_enter_rt);
                    }else if ("scaleFromBottomRight".equalsIgnoreCase(TinyPopWindow.this.animation)) {
                        animation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.pop_enter_rb);
                    }else if ("scaleFade".equalsIgnoreCase(TinyPopWindow.this.animation)) {
                        animation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.scale_in);
                    }else if ("slideFromBottomSpring".equalsIgnoreCase(TinyPopWindow.this.animation)) {
                        animation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_spring);
                    }else if ("fadeAway".equalsIgnoreCase(TinyPopWindow.this.animation)) {
                        //开启消失线程
                        if (mVisibleTime > 0) {
                            tiny.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismissPopWindow();
                                }
                            }, mVisibleTime);
                        }
                    }

                    // Flip animations are property AnimatorSets, and the others are view
                    // AnimationSets. Only one of the two is non-null, so exactly one path runs.
                    if (animator != null) {
                        if (mHiddenTime > 0) {
                            // setDuration returns a new set whose children share mHiddenTime in
                            // proportion to their original lengths.
                            animator = (AnimatorSet) setDuration(animator, mHiddenTime);
                        }
                        animator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Entry end passes mVisibleTime, so animationEnd schedules the
                                // automatic close when that time is positive.
                                animationEnd(true, mVisibleTime);
                            }
                        });
                        // A large camera distance, scaled by density, keeps the 3D flip rotation
                        // from being clipped or heavily distorted.
                        contentView.setCameraDistance(context.getResources()
                                .getDisplayMetrics().density * 16000);
                        animator.setTarget(contentView);
                        animator.start();
                    }else if (animation != null) {
                        if (mHiddenTime > 0) {
                            // Scales the loaded duration to mHiddenTime. For example, a 300 ms set
                            // with mHiddenTime 150 gets factor 0.5 and runs for 150 ms.
                            animation.scaleCurrentDuration((float) mHiddenTime / animation.getDuration());
                        }
                        animation.setAnimationListener(new AnimationEndListener(true, mVisibleTime));
                        contentView.startAnimation(animation);
                    }
                }
            });
        }

        // The dismiss listener destroys the popup's Tiny once the dialog is gone.
        setOnDismissListener(onDismissListener);
        // requestFeature has to run before any content is set on the window. setContentView only
        // happens later, in show().
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        contentView = new FrameLayout(tinyContext.context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentView.setLayoutParams(params);
        // The popup's Tiny shows no progress indicator, takes no lock and uses external fonts.
        TinyConfig config = new TinyConfig();
        config.progressable = false;
        config.lockable = false;
        config.externalFonts = true;
        tiny = new Tiny(tinyContext.context, contentView, config);
        tiny.setStateListener(new StateListenerAdapter() {
            @Override
            public void loadJSSuccess() {
                // The page is told it has appeared only after its script has loaded.
                tiny.didAppear();
            }
        });
        tiny.setPopWindowDialog(this);
        try {
            // A bad URL or a load failure is only printed. The dialog can still be shown, with an
            // empty content view.
            tiny.load(new URL(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The caller's context must be an Activity, because it is cast here for the navigation bar
        // listener.
        navigationChangeListener = new NavigationChangeListener((Activity) tinyContext.context);
        navigationChangeListener.listenChange(tinyContext.getHandler(), this);
        mGesture = new GestureDetector(tinyContext.context, new GestureListener());
    }

    private TinyContext getTinyContext() {
        return tiny.getTinyContext();
    }

    private Window dialogWindow;

    @Override
    public void show() {
        try {
            //判空
            if (getTinyContext() == null || !(getTinyContext().context instanceof Activity) || !((Activity) getTinyContext().context).isFinishing()) {
                super.show();
                dialogWindow = getWindow();
                if (dialogWindow != null) {
                    // A transparent window background leaves only the page content and the dim or
                    // blur visible.
                    dialogWindow.setBackgroundDrawableResource(R.color.transparent);
                    WindowManager.LayoutParams attr = dialogWindow.getAttributes();
                    initSize(attr);
                    if (openGlass) {
                        // With the glass effect on, the blur replaces the dark dim.
                        attr.dimAmount = 0;
                    }else {
                        attr.dimAmount = mDimAmount;
                    }
                    if (fixX != -1) {
                        // Setting a coordinate ORs in LEFT or TOP gravity, so that x and y act as
                        // offsets from that edge. For example, fixX 20 with ratio 2 gives x 40 px.
                        attr.gravity |= Gravity.LEFT;
                        attr.x = (int) (fixX * TinyContext.ratio);
                    }
                    if (fixY != -1) {
                        attr.gravity |= Gravity.TOP;
                        attr.y = (int) (fixY * TinyContext.ratio);
                    }
                    if (mShowTabBar != 0) {
                        // A non-zero tab bar value anchors the window at bottom right and sets y
                        // to value times ratio. This overrides any y set from fixY.
                        attr.gravity = attr.gravity | Gravity.BOTTOM | Gravity.RIGHT;
                        attr.y = (int) (mShowTabBar * TinyContext.ratio);
                    }
                    dialogWindow.setAttributes(attr);
                    // Back-key cancel is allowed if either the global config or this popup permits
                    // it. An outside touch cancels only when closeable is set.
                    setCancelable(TinyConfig.windowCancelable || closeable);
                    setCanceledOnTouchOutside(closeable);
                    setContentView(contentView);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化宽高
     */
    private void initSize(WindowManager.LayoutParams attr) {
        Context context = BaseTinyApplication.getInstance().getApplicationContext();

        // Percent heights are taken from the usable height: the real screen height minus the
        // status bar and the navigation bar.
        int screenHeight = AndroidUtils.getRealScreenHeight((Activity) getTinyContext().context) - AndroidUtils.getStatusBarHeight(context)
                -  AndroidUtils.getNavigationBarHeight((Activity) getTinyContext().context);
        int screenWidth = AndroidUtils.getRealScreenWidth((Activity) getTinyContext().context);

        // A value containing "%" is a share of the screen, so "80%" on a 1080 px wide screen gives
        // 864. A failed parse leaves the window's current width. Any other value is a dp number
        // converted with DensityUtil.dip2px.
        if (strWidth.contains("%")) {
            try {
                attr.width = (int) (screenWidth * (Float.parseFloat(strWidth.substring(0, strWidth.length() - 1)) / 100));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            attr.width = (int) DensityUtil.dip2px(context, Float.parseFloat(strWidth));
        }
        // Same rule as width, against the usable height. For example, "50%" of 2000 px gives 1000.
        if (srtHeight.contains("%")) {
            try {
                attr.height = (int) ((Float.parseFloat(srtHeight.substring(0, srtHeight.length() - 1)) / 100) * screenHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            attr.height = (int) DensityUtil.dip2px(context, Float.parseFloat(srtHeight));
        }
    }

    @Override
    public void onNavigationChange(boolean show, int height) {
        // Only the glass effect needs this. The blur height is the real screen height minus the
        // navigation bar when it is shown, so 2340 - 126 = 2214.
        if (openGlass) {
            Activity activity = (Activity) getTinyContext().context;
            int y = AndroidUtils.getRealScreenHeight(activity) - (show ? height : 0);
            BlurBackgroundManager.getInstance().updateBlur(activity, y, null);
        }
    }

    protected GestureDetector mGesture;

    DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
            try {
                // Errors while destroying the Tiny are printed so they cannot interrupt the
                // dismissal.
                tiny.onDestroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void dismiss() {
        // The listener map is emptied and then set to null, so no JS callbacks run for this popup
        // after it closes.
        if (eventListeners != null) {
            eventListeners.clear();
            eventListeners = null;
        }
        if (navigationChangeListener != null)
            navigationChangeListener.cancel();
        TinyLog.e(TAG, String.format("BlurBackgroundManager dismiss"));
        // The Tiny is unlinked from this dialog before the pages are notified.
        tiny.setPopWindowDialog(null);
        TmlDocument doc = this.getTinyContext().getCurDocument();
        if (doc != null) {
            TmlElement ele = (TmlElement) doc.getDocumentElement();
            if (ele != null) {
                // The popup's root element gets onunload, and after that the caller's root element
                // gets onDidAppear, because the caller is visible again.
                ele.onunload();
            }
        }
        if (preTinyContext != null) {
            doc = this.preTinyContext.getCurDocument();
            if (doc != null) {
                TmlElement ele = (TmlElement) doc.getDocumentElement();
                if (ele != null) {
                    ele.onDidAppear();
                }
            }
        }
        // A drag snap-back still running is cancelled so it does not move the panel or change the
        // window after closing.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.dismiss();
        // Reset after super.dismiss, so the same dialog can go through dismissPopWindow again if
        // it is shown again.
        mIsDismissing = false;
    }

    /** 移除弹窗 */
    public void dismissPopWindow() {
        // Repeated close requests during an exit animation are ignored.
        if (mIsDismissing) return;
        mIsDismissing = true;
        AnimatorSet animatorSet = null;
        AnimationSet animationSet = null;
        Context context = BaseTinyApplication.getInstance().getApplicationContext();
        // Exit resources mirror the entry ones in the constructor. slideFromBottomSpring reuses
        // the plain push_bottom_out, and fadeAway gets fade_away here.
        if ("slideFromBottom".equalsIgnoreCase(animation)) {
            animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
        }else if ("slideFromTop".equalsIgnoreCase(animation)) {
            animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.push_up_out);
        }else if ("slideFromLeft".equalsIgnoreCase(animation)) {
            animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.push_left_out);
        }else if ("slideFromRight".equalsIgnoreCase(animation)) {
            animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.push_right_out);
        }else if ("flipHorizontal".equalsIgnoreCase(animation)) {
            animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.anim.flip_horizontal_out);
        }else if ("flipVertical".equalsIgnoreCase(animation)){
            animatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.anim.flip_vertical_out);
        }else if ("rotate".equalsIgnoreCase(animation)) {
            animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.rotate_out);
        }else if ("popShake".equalsIgnoreCase(animation)) {
            animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.pop_shake_out);
        }else if ("scaleFromTopRight".equalsIgnoreCase(animation)) {
            animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.pop_exit_rt);
        }else if ("scaleFromBottomRight".equalsIgnoreCase(animation)) {
            animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.pop_exit_rb);
        }else if ("scaleFade".equalsIgnoreCase(animation)) {
            animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.scale_out);
        }else if ("slideFromBottomSpring".equalsIgnoreCase(animation)) {
            animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.push_bottom_out);
        }else if ("fadeAway".equalsIgnoreCase(animation)) {
            animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.fade_away);
        }
        if (animatorSet != null) {
            if (mHiddenTime > 0) {
                animatorSet = (AnimatorSet) setDuration(animatorSet, mHiddenTime);
            }
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // (false, 0) makes animationEnd post the real dismiss.
                    animationEnd(false, 0);
                }
            });
            contentView.setCameraDistance(context.getResources().getDisplayMetrics().density * 16000);
            animatorSet.setTarget(contentView);
            animatorSet.start();
        }else if (animationSet != null) {
            if (mHiddenTime > 0) {
                animationSet.scaleCurrentDuration((float) mHiddenTime / animationSet.getDuration());
            }
            animationSet.setAnimationListener(new AnimationEndListener(false, 0));
            contentView.startAnimation(animationSet);
        }else {
            // With no known animation name, the popup closes at once without an exit animation.
            dismissWithClearBg();
        }
    }

    private void dismissWithClearBg() {
        // The dialog is dismissed first, and then any glass blur behind it is cleared.
        dismiss();
        BlurBackgroundManager.getInstance().clearBlur();
    }

    /**
     * 从新计算动画时间
     *
     * @param object animator 或者 animatorSet
     */
    private Object setDuration(Object object, int time) {
        // Only an AnimatorSet is rebuilt, and any other object is returned unchanged. Child
        // durations keep their ratio within the new total. For example, children of 300 and 100
        // with time 200 become 150 and 50. The children are played together in the new set.
        if (object instanceof AnimatorSet) {
            AnimatorSet set = new AnimatorSet();
            List<Animator> animatorList = ((AnimatorSet) object).getChildAnimations();
            long duration = 0;
            for (Animator animator : animatorList) duration += animator.getDuration();
            for (Animator animator : animatorList) {
                animator.setDuration(time * animator.getDuration() / duration);
                set.play(animator);
            }
            object = set;
        }
        return object;
    }

    /**
     * 过渡动画结束，如果是自动消失模式，则计时后消失
     *
     * @param autoDismiss 是不是自动
     * @param visibleTime 可见时间
     */
    private void animationEnd(boolean autoDismiss, int visibleTime) {
        // Runs before the null check, on every animation end.
        AndroidUtils.fixOnAnimationEnd(contentView);
        if (contentView != null) {
            // Entry end with a visible time schedules the auto close, which is skipped when the
            // popup was closed in the meantime. Exit end (false, 0) closes. Entry with no visible
            // time does nothing.
            if (autoDismiss && visibleTime > 0) {
                contentView.postDelayed(new Runnable() {
                    public void run() {
                        if (isShowing()) {
                            dismissWithClearBg();
                        }
                    }
                }, visibleTime);
            }else if (!autoDismiss && visibleTime == 0) {
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissWithClearBg();
                    }
                });
            }
        }
    }

    /**
     * Adapts view-animation callbacks to animationEnd, using the auto-close flag and visible time
     * fixed at creation. The start and repeat callbacks do nothing.
     */
    private class AnimationEndListener implements Animation.AnimationListener {

        private boolean autoDismiss;
        private int visibleTime;

        public AnimationEndListener(boolean autoDismiss, int visibleTime) {
            this.autoDismiss = autoDismiss;
            this.visibleTime = visibleTime;
        }

        public void onAnimationStart(Animation animation) {

        }

        public void onAnimationEnd(Animation animation) {
            animationEnd(autoDismiss, visibleTime);
        }

        public void onAnimationRepeat(Animation animation) {

        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean res = false;
        // When draggable, every touch goes to the gesture detector. On release or cancel, the drag
        // ends in one of two ways: a pull down past 30% of the app height closes the popup, and
        // anything shorter animates the panel back.
        if (draggable) {
            boolean up = event.getAction() == MotionEvent.ACTION_UP;
            boolean cancel = event.getAction() == MotionEvent.ACTION_CANCEL;
            res = mGesture.onTouchEvent(event);
            if (!res && (up || cancel)) {
                TinyLog.d(TAG, "onTouchEvent " + event);
                isDown = false;
                // The JS "dragEnd" handler is called with no data.
                onEmbedEvent("dragEnd", new Object[0]);
                Rect appSize = DensityUtil.getAppSize(BaseTinyApplication.getInstance().getApplicationContext());
                TinyLog.i(TAG, "appSize " + appSize);
                // For example, if appSize.bottom is 2000 the threshold is 600 px, so a drag of 700
                // px closes the popup and one of 400 px snaps back.
                if ((lastY - firstY) > appSize.bottom * 0.3f) {
                    dismissWithClearBg();
                }else {
                    if (animator != null)
                        animator.cancel();
                    // The value runs from 1 to 0 over 500 ms and decelerates. y = value*(lastY -
                    // firstY) + firstY, so the panel moves from lastY back to firstY.
                    animator = ValueAnimator.ofFloat(1, 0);
                    animator.setDuration(500);
                    animator.setInterpolator(new DecelerateInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            TinyLog.d(TAG, "onAnimationUpdate "
                                    + animation.getAnimatedValue());
                            float duration = lastY - firstY;
                            float value = (float) animation.getAnimatedValue()
                                    * duration + firstY;
                            if (getTinyContext().getRootPanel() != null) {
                                getTinyContext().getRootPanel().setY(value);
                            }
                            Window window = getWindow();
                            WindowManager.LayoutParams lp = window.getAttributes();
                            // The dim becomes 1 minus the animated value only while the current
                            // dim is at most 0.6. Each frame checks the value left by the previous
                            // frame.
                            if (lp.dimAmount <= 0.6) {
                                lp.dimAmount = 1 - (float) animation
                                        .getAnimatedValue();
                                TinyLog.d(TAG, "lp.2dimAmount "
                                        + lp.dimAmount);
                                window.setAttributes(lp);
                            }
                        }
                    });
                    animator.start();
                }
            }
        }else {
            // When the popup is not draggable, the normal Dialog handling applies, including
            // cancel on outside touch.
            res = super.onTouchEvent(event);
        }
        return res;
    }

    /**
     * Drag state shared by onTouchEvent and GestureListener. This animator is the snap-back
     * animation.
     */
    private ValueAnimator animator;
    private float lastY;
    /**
     * True until the first down records firstY and maxY. After that those two stay fixed for the
     * life of the popup.
     */
    private boolean firstDown = true;
    private int firstY;
    /**
     * Set on down and cleared on release. onScroll only moves the panel while it is set.
     */
    private boolean isDown = false;
    /**
     * Root panel Y at the start of the current gesture, so each drag continues from where the
     * panel is.
     */
    private int mY;
    private int maxY;

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            TinyLog.d(TAG, "onDown " + e);
            isDown = true;
            // The root panel is expected to hold Box views three levels deep. The innermost one's
            // element gives maxY, which is only logged in onScroll.
            mY = (int) getTinyContext().getRootPanel().getY();
            if (firstDown) {
                firstDown = false;
                View it = ((Box) ((Box) getTinyContext().getRootPanel().getChildAt(0)).getChildAt(0)).getChildAt(0);
                TmlElement ele = ((Box) it).getElement();
                maxY = ele.getYonScreen();
                firstY = (int) getTinyContext().getRootPanel().getY();
            }
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            try {
                if (isDown) {
                    TinyLog.i(TAG, e1.getY() + " " + e2.getY() + " "
                            + distanceY);
                    // The panel follows the finger's total vertical travel since the down event.
                    // For example, mY 100 and a finger moved from 500 to 620 give lastY 220.
                    lastY = (mY + (e2.getY() - e1.getY()));
                    View it = ((Box) ((Box) ((Box) getTinyContext()
                            .getRootPanel().getChildAt(0)).getChildAt(0)).getChildAt(0));
                    TmlElement ele = ((Box) it).getElement();
                    int y0 = ele.getYonScreen();
                    TinyLog.i(TAG, "y " + lastY + " ,yonScreen " + y0
                            + " ,maxY " + maxY);
                    // The drag position is sent to JS in design units, in pixels divided by ratio,
                    // after a leading 0.
                    onEmbedEvent("dragMove", new Object[]{0, lastY / TinyContext.ratio});
                    getTinyContext().getRootPanel().setY(lastY);
                    if (mChangeAlpha) {
                        BlurBackgroundManager.getInstance().updateAlpha(lastY);
                    }
                    Window window = getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    // Skipped when the dim is already 0, as in glass mode. Otherwise the dim fades
                    // by 0.1 per 20 px of drag, clamped to the range 0 to 0.6. For example, a 60
                    // px drag gives 0.6 - 0.3 = 0.3.
                    if (lp.dimAmount > 0) {
                        lp.dimAmount = 0.6f
                                - (lastY - (float) firstY) / 200;
                        if (lp.dimAmount < 0)
                            lp.dimAmount = 0;
                        else if (lp.dimAmount > 0.6f)
                            lp.dimAmount = 0.6f;
                        window.setAttributes(lp);
                        TinyLog.i(TAG, "lp.dimAmount " + lp.dimAmount);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always reports the scroll as handled. Any error during the drag step is printed and
            // dropped.
            return true;
        }

    }

    /**
     * Maps an event name to handlers. A handler is either a script String or a V8Function, and
     * onEmbedEvent runs each kind differently.
     */
    protected HashMap<String, List<Object>> eventListeners = new HashMap<>();

    public void bindEventCall(String event, V8Function v8Object) {
        List<Object> list = new ArrayList<>();
        // Each call replaces the whole list, so an event keeps only the most recently bound
        // function.
        eventListeners.put(event, list);
        // twin() creates a separate handle to the same JS function, so this dialog's copy does not
        // depend on the caller's handle.
        list.add(v8Object.twin());
    }

    public void onEmbedEvent(String event, Object[] data) {
        List<Object> eventHandlerList = this.eventListeners.get(event);
        if (eventHandlerList != null && !eventHandlerList.isEmpty()) {
            for (Object eventHandler : eventHandlerList) {
                if (eventHandler instanceof String) {
                    // A String handler is run as script text, and the event data is not passed to
                    // it.
                    this.getTinyContext().getCurDocument().getScriptExecutor().execute(null, (String) eventHandler);
                }else if (eventHandler instanceof V8Function) {
                    V8 js = this.getTinyContext().getCurDocument().getV8();
                    // A V8Function is called only while the document's runtime exists and has not
                    // been released.
                    if (js != null && !js.isReleased()) {
                        V8Array v8Data = new V8Array(js);

                        // V8Object and V8Array values are passed through as they are. Everything
                        // else is passed as its toString() text, so a null entry would throw here.
                        for (int i = 0; i < data.length; ++i) {
                            if (data[i] instanceof V8Object) {
                                v8Data.push((V8Object) data[i]);
                            }else if (data[i] instanceof V8Array) {
                                v8Data.push((V8Array) data[i]);
                            }else {
                                v8Data.push(data[i].toString());
                            }
                        }
                        this.getTinyContext().getCurDocument().getScriptExecutor().call((V8Function) eventHandler, v8Data);
                        // The argument array is released right after the call because it is owned
                        // here.
                        v8Data.release();
                    }
                }
            }
        }
    }

    /**
     * Must be set before show() to replace the dim with 0, and it also enables blur resizing in
     * onNavigationChange.
     */
    public void setOpenGlass(boolean openGlass) {
        this.openGlass = openGlass;
    }

    public Tiny getTiny() {
        return tiny;
    }

    /**
     * 0 means off. Any other value anchors the window to the bottom right, offset by this value
     * times ratio.
     */
    private float mShowTabBar = 0;//显示底部标签导航栏
}
