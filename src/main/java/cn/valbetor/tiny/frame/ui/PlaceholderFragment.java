/*
 * Hosts one Tiny page inside a support Fragment. It builds a Tiny for the page URL when the view
 * is first created. It fades the view in once the page scripts load, and plays the entry animation
 * chosen by the load options once the markup loads. Fragment lifecycle events (pause, resume,
 * hide, show, destroy) become Tiny didAppear and disAppear calls. The paused, hidden, mTinyReady
 * and needDidAppear flags make sure each appear or disappear runs once and never before the page
 * is ready. Activity results are forwarded both directly and through the frame's own Tiny.
 */
package cn.valbetor.tiny.frame.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import cn.valbetor.tiny.BackListener;
import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.ResultListener;
import cn.valbetor.tiny.StateListener;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.DensityUtil;
import cn.valbetor.tiny.util.SecurityUtil;
import cn.valbetor.tinyframe.R;

import com.eclipsesource.v8.V8Object;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The constructor with arguments is the working one. The empty constructor leaves context null, so
 * onCreateView only inflates the layout and never creates a Tiny.
 */
@SuppressLint("ValidFragment")
public class PlaceholderFragment extends Fragment implements ResultListener, StateListener {
    private static final String TAG = "TinyFrame PlaceholderFragment";

    private static final int FRAGMENT_CONTENT_RESOURCE = R.layout.tiny_frame_page_content;
    private static final int FRAGMENT_CONTENT_ID = R.id.frame_fragment;
    public Tiny tiny;
    private Context context;
    private StateListener stateListener;
    private URL url;
    private boolean destroy = true;
    public String tmlId = "";

    private View fragmentView = null;
    private TinyFrameContext tinyFrameContext;
    /**
     * Starts true so that the first onResume after the markup is ready triggers didAppear. onPause
     * and onResume flip it, so each visibility change calls didAppear or disAppear only once.
     */
    private boolean paused = true;
    /**
     * Mirrors the last onHiddenChanged value. onResume skips didAppear while the fragment is
     * hidden.
     */
    private boolean hidden;
    /**
     * With the default "none", startRootAnimation matches no branch, adds no animators, and the
     * view simply appears.
     */
    private String animate = "none";
    private int startX = 0;
    private int startY = 0;
    private V8Object opts;// 加载时的参数
    public boolean needDidAppear = false;// 加载后需要didAppear方法
    /**
     * Start delay in milliseconds applied to every entry animator. getDelay exposes it.
     */
    private int mDelay = 0;
    /**
     * Holds the animators of the current entry animation so they can be cancelled when the
     * animation restarts or the view is destroyed.
     */
    private final List<ObjectAnimator> animatorList = new ArrayList<>();

    private String errorPage;

    private boolean hideTabBar;

    private boolean mDisableGestureBack;


    /**
     * These two values are only copied into the TinyConfig built in onCreateView.
     */
    private int navigatorIndex;
    private int frameIndex;

    public PlaceholderFragment() {
        TinyLog.i("TinyFrame PlaceholderFragment", "PlaceholderFragment()  empty  ");
    }


    /**
     * Options are read only from a V8Object that is non-null and not released. Numeric options go
     * through toString and Double.parseDouble and are then cast to int, so a delay of 150.7
     * becomes 150. A non-numeric string throws NumberFormatException out of the constructor.
     */
    public PlaceholderFragment(Context context, URL url, TinyFrameContext tinyFrameContext, V8Object opts, boolean destroy, String errorPage, boolean hideTabBar, int navigatorId, int frameIndex) {
        TinyLog.i("TinyFrame PlaceholderFragment", "PlaceholderFragment(...)   " + url);
        this.context = context;
        this.url = url;
        this.tinyFrameContext = tinyFrameContext;
        this.destroy = destroy;
        this.errorPage = errorPage;
        this.hideTabBar = hideTabBar;
        this.opts = opts;

        this.navigatorIndex = navigatorId;
        this.frameIndex = frameIndex;
        if (opts != null && !opts.isReleased()) {
            if (opts.contains("animate")) {
                this.animate = opts.getString("animate");
                if ("default".equals(animate)) {
                    this.animate = "slideFromRight";
                }
            }
            if (opts.contains("delay")) {
                mDelay = (int) Double.parseDouble(opts.get("delay").toString());
            }
            if (opts.contains("startX")) {
                startX = (int) Double.parseDouble(opts.get("startX").toString());
            }
            if (opts.contains("startY")) {
                startY = (int) Double.parseDouble(opts.get("startY").toString());
            }
        }
    }

    /**
     * Plays every queued animator at the same moment with a decelerating curve, after the same
     * mDelay.
     */
    private void startAnim() {
        for (ObjectAnimator objectAnimator : animatorList) {
            // The scale animators set 400 ms themselves; every other animator gets 200 ms.
            if (!"slideFromIn".equalsIgnoreCase(animate) && !"slideFromOut".equalsIgnoreCase(animate)) {
                objectAnimator.setDuration(200L);
            }
            objectAnimator.setInterpolator(new DecelerateInterpolator());
            objectAnimator.setStartDelay(mDelay);
            objectAnimator.start();
        }
    }

    /**
     * If tiny.didAppear() returns false, needDidAppear is set so that loadJSSuccess retries once
     * the scripts are in. Registering on the frame's Tiny routes its results back through
     * onResult.
     */
    public void didAppear() {
        if (tiny != null) {
            if (!tiny.didAppear()) {
                needDidAppear = true;
            }
            TinyLog.i(TAG, " didAppear layout:" + url);
            tinyFrameContext.getTiny().setResultListener(this);
        }
    }

    /**
     * Clearing needDidAppear drops any pending retry, so a page that disappears before its scripts
     * load won't appear late.
     */
    public void disAppear() {
        if (tiny != null) {
            tiny.disAppear();
            needDidAppear = false;
            TinyLog.w(TAG, " disAppear layout:" + url);
            tinyFrameContext.getTiny().setResultListener(null);
        }
    }

    public long getDelay() {
        return mDelay;
    }

    public URL getURL() {
        return url;
    }

    public boolean isDisableGestureBack() {
        return mDisableGestureBack;
    }

    public boolean isHideTabBar() {
        return hideTabBar;
    }

    /**
     * Set only by loadTmlSuccess. onResume waits for it before calling didAppear.
     */
    private boolean mTinyReady;

    public boolean isTinyReady() {
        return mTinyReady;
    }

    /**
     * On a load failure the fragment removes itself from its fragment manager.
     */
    @Override
    public void loadFail() {
        TinyLog.e(TAG, "TML_LOADED_ERROR:" + url + " 加载失败");
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    /**
     * Undoes the alpha 0 set in onCreateView, then runs a didAppear that was deferred because Tiny
     * refused it earlier.
     */
    @Override
    public void loadJSSuccess() {
        fragmentView.setAlpha(1.0f);
        TinyLog.i(TAG, "TML_SCRIPTS_LOADED:" + url + ",needDidAppear:" + needDidAppear);
        if (needDidAppear) {
            needDidAppear = false;
            didAppear();
        }
    }

    /**
     * Copies the Tiny's tmlId, tells any outside listener, and sizes the entry animation from the
     * view's measured width and height. Only then does it mark the page ready, and it logs the
     * time since onCreateView began the load.
     */
    @Override
    public void loadTmlSuccess() {
        tmlId = tiny.tmlId;
        if (stateListener != null) {
            stateListener.loadTmlSuccess();
        }

        View v = getView();
        if (v != null) {
            int w;
            try {
                w = v.getMeasuredWidth();
            } catch (Exception e) {
                TinyLog.w(TAG, e.getMessage());
                Rect frame = new Rect();
                ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
                w = frame.width();
            }
            startRootAnimation(v, w, v.getMeasuredHeight());
        }

        mTinyReady = true;

        long costTime = System.currentTimeMillis() - mCreateCostTime;
        TinyLog.w(TAG, String.format("costTime:-----%sMS------,tml:%s", costTime, url));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (tiny != null) {
            tiny.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application has security checking turned on and SecurityUtil.checkAnti returns
        // true, the host activity is finished and the application exits.
        if (BaseTinyApplication.getInstance().checkSecurity()) {
            if (SecurityUtil.checkAnti()) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
                BaseTinyApplication.getInstance().exit();
            }
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (fragmentView == null) {
            // Inflated once per view lifecycle. onDestroyView clears it, so a re-created view
            // inflates again and loads a new Tiny.
            fragmentView = inflater.inflate(FRAGMENT_CONTENT_RESOURCE, null, false);
            // Without a context there is no Tiny, so every callback guarded by tiny != null does
            // nothing for this fragment.
            if (context == null) {
                return fragmentView;
            }

            // Start time for the cost logged in loadTmlSuccess.
            mCreateCostTime = System.currentTimeMillis();

            ViewGroup parent = (ViewGroup) fragmentView.findViewById(FRAGMENT_CONTENT_ID);
            // Kept invisible until loadJSSuccess, so half-built markup is not shown.
            fragmentView.setAlpha(0f);
            TinyConfig config = new TinyConfig();

            config.navigatorIndex = navigatorIndex;
            config.frameIndex = frameIndex;

            if (errorPage != null) {
                config.errorPage = errorPage;
            }

            // Any exception while reading the V8Object is logged, and the page still loads, just
            // without a param.
            try {
                if (opts != null && !opts.isReleased() && opts.contains("param")) {
                    config.param = opts.get("param");
                }
            } catch (Exception e) {
                TinyLog.i(TAG, "some mistake accure: placeholder opts shoudl not in no ui thread create" + url);
            }
            TinyLog.i(TAG, "onCreateView:" + url);
            // Tiny renders into the frame_fragment container of the inflated layout. This fragment
            // receives its load callbacks.
            tiny = new Tiny(context, parent, config);
            tiny.setStateListener(this);
            // window.back goes the frame's way back, as FramePage.dismiss does.
            tiny.setBackListener(new BackListener() {
                @Override
                public void onBack(String state) {
                    tinyFrameContext.getTiny().back(state);
                }
            });
            tiny.load(url);
            // Reset for each new load so that onDestroyView fires onunload for this document.
            bOnUnload = false;
        }


        return fragmentView;
    }

    @Override
    public void onDestroy() {
        // Drops the references kept from the constructor. tinyFrameContext and url are kept.
        context = null;
        opts = null;
        stateListener = null;
        super.onDestroy();
    }

    private long mCreateCostTime;
    private boolean bOnUnload = false;

    /**
     * The order matters. disAppear runs first while tiny is still set. Animators lose their
     * listeners before being cancelled. The document's onunload fires at most once per load,
     * guarded by bOnUnload, before tiny.onDestroy. Clearing fragmentView makes the next
     * onCreateView build everything again.
     */
    @Override
    public void onDestroyView() {
        disAppear();

        if (!animatorList.isEmpty()) {
            for (ObjectAnimator objectAnimator : animatorList) {
                objectAnimator.removeAllListeners();
                objectAnimator.cancel();
            }
            animatorList.clear();
        }

        if (tinyFrameContext != null && tinyFrameContext.getTiny() != null) {
            tinyFrameContext.getTiny().setResultListener(null);
        }

        if (tiny != null) {
            tiny.setStateListener(null);

            if (!bOnUnload && tiny.getTinyContext() != null && tiny.getTinyContext().getCurDocument() != null) {
                TmlElement documentElement = (TmlElement) tiny.getTinyContext().getCurDocument().getDocumentElement();
                if (documentElement != null) {
                    documentElement.onunload();
                    bOnUnload = true;
                }
            }

            tiny.onDestroy();

            tiny = null;
        }

        fragmentView = null;

        super.onDestroyView();
    }


    /**
     * The hidden flag is stored before calling onResume, so that onResume's check sees the new
     * value and a hidden fragment is not reported as appearing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;

        TinyLog.i(TAG, "onHiddenChanged:" + url + " " + hidden);
        if (hidden) {
            onPause();
        } else {
            onResume();
        }

    }

    /**
     * The paused guard keeps disAppear from running twice when lifecycle and onHiddenChanged both
     * call onPause. The WebView pause runs on every call.
     */
    @Override
    public void onPause() {
        super.onPause();
        TinyLog.i(TAG, "onPause:" + url);
        if (tiny != null && !paused) {
            paused = true;
            disAppear();
        }
        if (tiny != null) {
            // Pauses through the Tiny reached from this Tiny's own context.
            tiny.getTinyContext().getTiny().webViewPause();
        }
    }


    /**
     * Data arriving through the frame's Tiny is cast to Intent, so any other type throws
     * ClassCastException.
     */
    @Override
    public void onResult(int requestCode, int resultCode, Object data) {
        if (tiny != null) {
            tiny.onActivityResult(requestCode, resultCode, (Intent) data);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        TinyLog.i(TAG, "onResume:" + tiny + " " + url + ",paused:" + paused + ",hidden:" + hidden);

        // All four conditions must hold. For example, a resume that arrives before loadTmlSuccess
        // leaves paused true, and no didAppear happens until a later resume.
        if (tiny != null && paused && !hidden && mTinyReady) {
            paused = false;
            didAppear();
        }

        if (tiny != null) {
            tiny.getTinyContext().getTiny().webViewResume();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Loads the same URL again into the existing Tiny. Any exception, including one from a null
     * tiny after the view is destroyed, is printed and swallowed.
     */
    public void reload() {
        try {
            tiny.load(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeStateListener() {
        this.stateListener = null;
    }

    public void setDestroy(boolean destroy) {
        this.destroy = destroy;
    }

    public void setDisableGestureBack(boolean disableGestureBack) {
        mDisableGestureBack = disableGestureBack;
    }

    /**
     * The listener receives each loadTmlSuccess after this fragment has handled it.
     */
    public void setStateListener(StateListener tiny) {
        this.stateListener = tiny;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    /**
     * 初始化layer的入场动画 animate打开新page的动画类型
     *
     * @param view
     * @param width
     * @param height
     */
    public void startRootAnimation(View view, int width, int height) {
        // Stops the animators of any earlier call so that two entry animations never run on the
        // same view at once.
        for (ObjectAnimator objectAnimator : animatorList) {
            objectAnimator.cancel();
        }
        animatorList.clear();
        int pivotX;
        int pivotY;
        // Slides move the view one full height or width off screen and animate the translation
        // back to 0. For example, slideFromBottom with height 1920 places the view at Y 1920 and
        // animates translationY from 1920 to 0.
        if ("slideFromBottom".equalsIgnoreCase(animate)) {
            view.setY(height);
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY", height, 0);
            animatorList.add(anim);
        } else if ("slideFromTop".equalsIgnoreCase(animate)) {
            view.setY(-height);
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationY", -height, 0);
            animatorList.add(anim);
        } else if ("slideFromLeft".equalsIgnoreCase(animate)) {
            view.setX(-width);
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationX", -width, 0);
            animatorList.add(anim);
        } else if ("slideFromRight".equalsIgnoreCase(animate)) {
            view.setX(width);
            ObjectAnimator anim = ObjectAnimator.ofFloat(view, "translationX", width, 0);
            animatorList.add(anim);
        } else if ("slideFromIn".equalsIgnoreCase(animate)) {
            // A start of 0 means the centre, e.g. width 1080 gives pivot 540. Any other value is
            // taken as dp, e.g. 20 at density 3 gives 60 px. startX itself keeps the dp value.
            if (startX == 0) {
                pivotX = width / 2;
            } else {
                pivotX = (int) DensityUtil.dip2px(getContext(), startX);
            }
            if (startY == 0) {
                pivotY = height / 2;
            } else {
                pivotY = (int) DensityUtil.dip2px(getContext(), startY);
            }

            view.setPivotX(pivotX);
            view.setPivotY(pivotY);
            // Shrinking the view to zero first keeps it from showing at full size during mDelay.
            view.setScaleX(0);
            view.setScaleY(0);
            ObjectAnimator animx = ObjectAnimator.ofFloat(view, "scaleX", 0, 1);
            ObjectAnimator animy = ObjectAnimator.ofFloat(view, "scaleY", 0, 1);
            animx.setDuration(400L);
            animy.setDuration(400L);
            animatorList.add(animx);
            animatorList.add(animy);
        } else if ("slideFromOut".equalsIgnoreCase(animate)) {
            if (startX == 0) {
                pivotX = width / 2;
            } else {
                pivotX = (int) DensityUtil.dip2px(getContext(), startX);
            }

            if (startY == 0) {
                pivotY = height / 2;
            } else {
                pivotY = (int) DensityUtil.dip2px(getContext(), startY);
            }

            // Unlike slideFromIn, this branch does not set the scale to zero beforehand, so the
            // view keeps its current scale until the animators take over.
            view.setPivotX(pivotX);
            view.setPivotY(pivotY);
            ObjectAnimator animx = ObjectAnimator.ofFloat(view, "scaleX", 0, 1);
            ObjectAnimator animy = ObjectAnimator.ofFloat(view, "scaleY", 0, 1);
            animx.setDuration(400L);
            animy.setDuration(400L);
            animatorList.add(animx);
            animatorList.add(animy);
        }
        // For an unrecognised animate value the list is empty and startAnim does nothing.
        startAnim();
    }
}
