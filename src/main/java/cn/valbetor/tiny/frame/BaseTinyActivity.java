/*
 * An abstract activity base that hosts a TinyFrame page container. onCreate sets the content view,
 * reads url, animation, gesture-back and start-point extras from the intent, and on the first
 * pre-draw builds the TinyFrame in the container. It then loads homeUrl() or the intent url, or
 * starts IDE debugging instead. The first load completion reveals the hidden root view with an
 * entrance animation after TinyConfig.PRESENT_DELAY, and the previous screen's snapshot, kept in
 * the application and drawn as background, is released when that animation ends. Back presses fall
 * through drawer closing, the navigator's page stack and the Tiny.frameThreadLocal frame stack,
 * and end in a double-press exit stream built on an RxJava subject. Pause and resume save the
 * snapshot, limit or allow screenshots and toggle a system-dialog broadcast receiver.
 */
package cn.valbetor.tiny.frame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import cn.valbetor.tiny.BackListener;
import cn.valbetor.tiny.BaseActivity;
import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.frame.debug.TinyDebug;
import cn.valbetor.tiny.frame.ui.Navigator;
import cn.valbetor.tiny.frame.ui.PlaceholderFragment;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.util.AndroidUtils;
import cn.valbetor.tiny.util.AppActivityManager;
import cn.valbetor.tiny.util.DensityUtil;
import cn.valbetor.tiny.util.TinyUtil;
import cn.valbetor.tiny.util.ToastUtil;
import cn.valbetor.tinyframe.R;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

public abstract class BaseTinyActivity extends BaseActivity implements BackListener {
    private final static String TAG = "TinyActivity";
    private static final int RECORD_REQUEST_CODE = 9527;


    /**
     * Subclasses return the start page; when non-empty it wins over the intent's "url" extra and
     * is also stored into url.
     */
    public abstract String homeUrl();

    /**
     * Created only in the first pre-draw callback of onCreate and nulled in onDestroy, so the
     * null-safe getters below return null before the first layout pass and after teardown.
     */
    private TinyFrame tinyFrame;

    private TinyFrameContext getTinyFrameContent() {
        return getTinyFrame() != null ? getTinyFrame().getTinyContext() : null;
    }

    private Navigator getNavigator() {
        return getTinyFrameContent() != null ? getTinyFrameContent().getNavigator() : null;
    }

    private TinyFrame getTinyFrame() {
        return tinyFrame;
    }

    /**
     * Follows the chain tinyFrame, its context, navigator, topFragment; any missing link yields
     * null rather than throwing.
     */
    private PlaceholderFragment getTopFragment() {
        return getNavigator() != null ? getNavigator().topFragment : null;
    }

    /**
     * Replaced in createAppExitFunc and disposed in onDestroy, which ends the exit-tap stream.
     */
    protected CompositeDisposable mCompositeDisposable;

    private final List<ObjectAnimator> animatorList = new ArrayList<>();

    /**
     * Set by overrideContentView: the pad container in PAD_MODE, otherwise the drawer layout. It
     * stays at alpha 0 from the first pre-draw until the entrance animation starts, and is nulled
     * in onDestroy.
     */
    protected View rootView;

    /**
     * Comes from the "url" extra, or from homeUrl() when that is non-empty.
     */
    private String url;

    /**
     * Entrance style name from the "animation" extra, replaced by animate() when empty or missing.
     */
    private String animate;

    /**
     * Only the exact string "true" matters: it makes back on a non-root frame count as an exit tap
     * instead of popping the frame.
     */
    private String disableGestureBack;

    /**
     * Scale pivot for slideFromIn/Out, read in dp from the extras; 0 means the centre of the view.
     * startRootAnimation converts it to px and writes it back here.
     */
    private int startX = 0;
    private int startY = 0;

    /**
     * 释放背景图片
     */
    private void releaseBackground() {
        // The background is set to white before the bitmap is recycled, so the view never draws a
        // recycled bitmap.
        AndroidUtils.getRootView(this).setBackgroundColor(Color.WHITE);
        TinyLog.e(TAG, String.format("%s releaseBackground", getComponentName()));
        try {
            // The snapshot is held by the application, not this activity; it is recycled and
            // released only when present and not already recycled, and any failure is just logged.
            if (BaseTinyApplication.getInstance().getPreBitmap() != null && !BaseTinyApplication.getInstance().getPreBitmap().isRecycled()) {
                BaseTinyApplication.getInstance().getPreBitmap().recycle();
                BaseTinyApplication.getInstance().releaseBitmap();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 是否退出App
    private void createAppExitFunc() {
        // 两秒后seed 0
        Observable<Integer> timeout2Zero = mBackPressed.debounce(2000, TimeUnit.MILLISECONDS).map(new Function<Integer, Integer>() {
            @Override
            public Integer apply(@NonNull Integer o) throws Exception {
                return 0;
            }
        });
        // Each back tap emits 1, and 2 seconds of quiet after the last tap emits 0; scan counts
        // taps and resets on 0. Example: tap gives 1 (toast), a second tap within 2 s gives 2
        // (appExit). Tap, wait 2 s, tap again: the 0 resets the count, so the new tap gives 1 once
        // more.
        Disposable subscription = mBackPressed.mergeWith(timeout2Zero).scan(new BiFunction<Integer, Integer, Integer>() {
            @Override
            public Integer apply(@NonNull Integer accumulateCount, @NonNull Integer currentCount) throws Exception {
                TinyLog.w(TAG, String.format("scan integer:%s integer2:%s", accumulateCount, currentCount));
                if (currentCount == 0) {
                    return 0;
                }
                return accumulateCount + 1;
            }
        }).filter(new Predicate<Integer>() {
            @Override
            public boolean test(@NonNull Integer accumulateCount) throws Exception {
                TinyLog.e(TAG, String.format("filter integer:%s ", accumulateCount));
                // Drops the reset zeros so only tap counts reach the subscriber; a count of 3 or
                // more matches no case and does nothing.
                return accumulateCount > 0;
            }
        }).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(@NonNull Integer accumulateCount) throws Exception {
                TinyLog.i(TAG, String.format("accept integer:%s ", accumulateCount));
                switch (accumulateCount) {
                    case 1:
                        ToastUtil.showToast(BaseTinyActivity.this, R.string.exitTip, Toast.LENGTH_SHORT);
                        break;
                    case 2:
                        appExit();
                        break;
                }
            }
        });

        // The field is replaced here, so this runs in onCreate before anything else uses
        // mCompositeDisposable.
        mCompositeDisposable = new CompositeDisposable();
        mCompositeDisposable.add(subscription);
    }

    /**
     * Created at field initialisation so it exists before createAppExitFunc subscribes;
     * onAppExitClick feeds it one tap at a time.
     */
    private Subject<Integer> mBackPressed = PublishSubject.create();

    private void onAppExitClick() {
        mBackPressed.onNext(1);
    }

    /**
     * 退出应用
     */
    private void appExit() {
        // Pops every frame context from Tiny.frameThreadLocal, top first, finishing the activity
        // each one holds, until the stack is empty; then the application exits.
        while (Tiny.frameThreadLocal.size() > 0) {
            TinyFrameContext context = (TinyFrameContext) Tiny.frameThreadLocal.pop();
            if (context.context != null) {
                ((Activity) context.context).finish();
            }
        }
        BaseTinyApplication.getInstance().exit();
    }

    @Override
    public void onBack(String animate) {
        // Used as TinyFrame's back listener. It finishes with RESULT_OK, then picks the exit
        // animation for the given style; an unknown or null style gets push_left_out, the same as
        // slideFromRight. Enter animation 0 leaves the screen underneath still.
        finishActivity();
        if (!noBackAnim()) {
            if ("slideFromTop".equalsIgnoreCase(animate)) {
                overridePendingTransition(0, R.anim.push_bottom_out);
            } else if ("slideFromBottom".equalsIgnoreCase(animate)) {
                overridePendingTransition(0, R.anim.push_up_out);
            } else if ("slideFromRight".equalsIgnoreCase(animate)) {
                overridePendingTransition(0, R.anim.push_left_out);
            } else if ("slideFromLeft".equalsIgnoreCase(animate)) {
                overridePendingTransition(0, R.anim.push_right_out);
            } else if ("slideFromIn".equalsIgnoreCase(animate)) {
                overridePendingTransition(0, R.anim.push_in_out);
            } else if ("slideFromOut".equalsIgnoreCase(animate)) {
                overridePendingTransition(0, R.anim.push_out_in);
            } else {
                overridePendingTransition(0, R.anim.push_left_out);
            }
        }
    }

    public String animate() {
        return "slideFromRight";
    }

    /**
     * Start delay in ms applied to every entrance animator by startAnim.
     */
    public long getAnimDelay() {
        return 0;
    }

    /**
     * Duration in ms for the slide styles; slideFromIn and slideFromOut keep their own 400 ms.
     */
    public long getAnimDuration() {
        return 200;
    }

    // IDE调试输入模式
    public boolean isIDEMode() {
        // Returning true makes onCreate attach TinyDebug and set TinyConfig.DEBUG_WITH_IDE instead
        // of loading any URL.
        return false;
    }

    private boolean isDisableGestureBack(PlaceholderFragment fragment) {
        return fragment != null && fragment.isDisableGestureBack();
    }

    private boolean isDrawerLayout(ViewParent parent) {
        return parent != null && parent instanceof DrawerLayout;
    }

    /**
     * True only when there is a top page, a frame exists, and the navigator reports more than one
     * entry, meaning a page can be popped inside this frame.
     */
    private boolean isMorePage(PlaceholderFragment fragment, Navigator navigator) {
        return fragment != null && getTinyFrame() != null && navigator != null && navigator.getSize() > 1;
    }

    /**
     * A global listener on TinyFrame may take over a back press; true means it handled it, and the
     * caller then skips its own pop or exit tap.
     */
    private boolean onBeforeBackPressed(URL url) {
        if (TinyFrame.backPressedListener != null) {
            return TinyFrame.backPressedListener.onBeforeBackPressed(url);
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Order of checks: close an open drawer; if the top page disables gesture back, finish
        // this activity when at least two are tracked, else count an exit tap; otherwise pop a
        // page within the frame, then pop a whole frame, and count an exit tap only at the last
        // page of the last frame.
        PlaceholderFragment topFragment = null;
        ViewParent parent = null;

        Navigator navigator = getNavigator();
        topFragment = getTopFragment();

        // When the frame's view exists, its parent is checked for a drawer, and the top page is
        // taken again from the fragment stack of the selected tab, replacing the navigator's
        // topFragment.
        if (navigator != null && getTinyFrameContent() != null && getTinyFrameContent().getTiny() != null) {
            parent = getTinyFrameContent().getTiny().getView().getParent();

            Stack<Fragment> _fragmentStack = navigator.fragmentStackList.get(navigator.seletedIndex);
            topFragment = (PlaceholderFragment) _fragmentStack.get(_fragmentStack.size() - 1);

        }

        //当DrawerLayout打开时
        if (isDrawerLayout(parent)) {
            DrawerLayout drawer_layout = (DrawerLayout) parent;
            // With a drawer open on either side, back only closes it.
            if (drawer_layout.isDrawerOpen(Gravity.START) || drawer_layout.isDrawerOpen(Gravity.END)) {
                drawer_layout.closeDrawers();
                return;
            }
        }

        if (isDisableGestureBack(topFragment)) {
            TinyLog.e(TAG, String.format("Activity Size %s ", AppActivityManager.getAppManager().getActivityStack().size()));
            // This class adds itself to AppActivityManager in onCreate and removes itself in
            // onDestroy; with two or more tracked, this one is finished, otherwise the press
            // counts as an exit tap.
            if (AppActivityManager.getAppManager().getActivityStack().size() >= 2) {
                finishActivity();
            } else {
                onAppExitClick();
            }
        } else {
            //当Stack中大于1个Fragment时 执行序列回退
            if (isMorePage(topFragment, navigator)) {
                if (!onBeforeBackPressed(topFragment.getURL())) {
                    navigator.pop(null);
                }
            } else if (topFragment != null && getTinyFrame() != null) {
                //当栈中大于1个程序
                if (Tiny.frameThreadLocal.size() > 1) {
                    // With gesture back disabled for the whole frame, the frame is kept and the
                    // press counts toward exit; otherwise its context is popped so
                    // Tiny.frameThreadLocal matches the activity being finished.
                    if (disableGestureBack != null && disableGestureBack.equals("true")) {
                        onAppExitClick();
                    } else {
                        Tiny.frameThreadLocal.pop();
                        finishActivity();
                    }
                } else if (!onBeforeBackPressed(topFragment.getURL())) {
                    onAppExitClick();
                }
            } else {
                // No top page or no frame yet, as before the first pre-draw, also counts as an
                // exit tap.
                onAppExitClick();
            }

        }


    }


    private void finishActivity() {
        // RESULT_OK is set on both the back-key path and the frame-requested path, so the caller's
        // onActivityResult sees the same code either way.
        setResult(RESULT_OK);
        finish();
    }

    public boolean noBackAnim() {
        return false;
    }

    /**
     * Keeps the entrance animation from replaying on later load completions of the same frame.
     */
    private boolean isFrist = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requesting FEATURE_NO_TITLE must precede setContentView, so the full-screen setup runs
        // first.
        if (TinyConfig.hidesStatusBar) {
            FullScreen(BaseTinyActivity.this);
        }
        // Screen height is cached in the application by the first activity that finds it unset
        // (zero or less).
        if (BaseTinyApplication.getInstance().getScreenHeight() <= 0) {
            BaseTinyApplication.getInstance().setScreenHeight(AndroidUtils.getScreenHeight(this));
        }
        // The previous screen's snapshot, saved in the prior activity's onPause, is drawn behind
        // this one so the old screen shows while the new view slides in; startAnim releases it.
        if (BaseTinyApplication.getInstance().getPreBitmap() != null && !BaseTinyApplication.getInstance().getPreBitmap().isRecycled()) {
            AndroidUtils.getRootView(this).setBackground(
                    new BitmapDrawable(this.getResources(), BaseTinyApplication.getInstance().getPreBitmap()));
        }
        super.onCreate(savedInstanceState);
        // 修改一下界面的Soft模式
        AndroidUtils.setSoftInputAdjustPan(this);

        AppActivityManager.getAppManager().addActivity(this);

        createAppExitFunc();


        FragmentTransaction fragmentTransaction = null;
        // Removes any fragments already attached to the manager, such as ones restored from
        // savedInstanceState, so the frame builds its pages from scratch; failures are only
        // logged.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager != null ? fragmentManager
                    .beginTransaction() : null;
            if (fragmentTransaction != null) {
                for (Fragment fragment : fragmentManager
                        .getFragments()) {
                    if (fragment != null) {
                        fragmentTransaction.remove(fragment);
                    }
                }
                fragmentManager.getFragments().clear();
            }
            if (fragmentTransaction != null) {
                fragmentTransaction.commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Must run before rootView is used below; an override that leaves rootView null makes the
        // pre-draw registration throw.
        overrideContentView();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            url = bundle.getString("url");
            animate = bundle.getString("animation");
            disableGestureBack = bundle.getString("disableGestureBack");
            startX = bundle.getInt("startX");
            startY = bundle.getInt("startY");
        }

        if (TextUtils.isEmpty(animate)) {
            animate = animate();
        }
        // Frame creation waits for the first pre-draw, when the container is laid out. The
        // listener removes itself so this runs once, and hides rootView until the entrance
        // animation sets alpha back to 1.
        rootView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (rootView != null) {
                            rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                            rootView.setAlpha(0);
                            try {
                                // In PAD_MODE the frame fills rootView itself; otherwise it goes
                                // into the R.id.container view.
                                ViewGroup viewV = TinyConfig.PAD_MODE ? (ViewGroup) rootView : (ViewGroup) findViewById(R.id.container);

                                TinyConfig tinyConfig = new TinyConfig();
                                tinyFrame = new TinyFrame(BaseTinyActivity.this, viewV, tinyConfig);
                                tinyFrame.setBackListener(BaseTinyActivity.this);
                                if (isIDEMode()) {
                                    TinyConfig.DEBUG_WITH_IDE = true;
                                    TinyDebug tinyDebug = new TinyDebug(BaseTinyActivity.this, tinyFrame);
                                    tinyDebug.broadcast();
                                } else {
                                    try {
                                        // A malformed URL, including a null intent url when
                                        // homeUrl() is empty, is caught and logged, and nothing is
                                        // loaded.
                                        if (!TextUtils.isEmpty(homeUrl())) {
                                            url = homeUrl();
                                            tinyFrame.load(new URL(homeUrl()));
                                        } else {
                                            tinyFrame.load(new URL(url));
                                        }
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    }
                                }


                                tinyFrame.setStateListener(new LoadStateListenerAdapter() {
                                    @Override
                                    public void onLoadComplete() {
                                        if (!isFrist) {
                                            isFrist = true;
                                            startRootAnimationForDelay();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }
                }
        );

    }

    private static final long DELAY_FOR_RELEASE = 3000;

    @Override
    protected void onPause() {
        // The current screen is stored in the application as the snapshot that the next
        // BaseTinyActivity's onCreate draws behind itself; screenshots stay limited until
        // onResume.
        TinyUtil.limitScreenShot(BaseTinyActivity.this);
        TinyLog.e(TAG, String.format("onPause"));
        savePerBitmap();
        super.onPause();
        // Paired with registration in every onResume; an unregister failure, such as for a
        // receiver not registered, is only logged.
        if (mInnerReceiver != null)
            try {
                unregisterReceiver(mInnerReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * 获取之前的截屏
     */
    private void savePerBitmap() {
        TinyLog.i(TAG, String.format("%s savePerBitmap", getComponentName()));
        BaseTinyApplication.getInstance().setPreBitmap(AndroidUtils.getPreBackground(this));
    }

    @Override
    public void onDestroy() {
        AppActivityManager.getAppManager().removeActivity(this);
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
        }

        // Listeners are removed before cancel, so the cancel callback does not run
        // releaseBackground during teardown.
        if (!animatorList.isEmpty()) {
            for (ObjectAnimator animator : animatorList) {
                animator.removeAllListeners();
                animator.cancel();
            }
            animatorList.clear();
        }

        // frame removed
        if (tinyFrame != null) {

            // Nulling the frame makes the back and result paths see no frame from here on.
            tinyFrame.onDestroy();
            tinyFrame = null;
        }

        if (rootView != null) {
            if (rootView instanceof ViewGroup) {
                ((ViewGroup) rootView).removeAllViews();
            }
            rootView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TinyLog.i(TAG, "onActivityResult " + this);
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the frame only once it exists, after the first pre-draw.
        if (tinyFrame != null) {
            tinyFrame.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TinyUtil.allowScreenShot(BaseTinyActivity.this);
        if (mInnerReceiver == null) {
            mInnerReceiver = new SystemDialogReceiver();
        }
        // Registered on each resume and unregistered in onPause, so broadcasts are handled only
        // while this activity is in the foreground.
        registerReceiver(mInnerReceiver, mIntentFilter);
        TinyLog.i(TAG, "onResume:" + this);
    }

    /**
     * On ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey" or "recentapps", applies the same
     * screenshot limit that onPause applies.
     */
    private final class SystemDialogReceiver extends BroadcastReceiver {
        final String reasonKey = "reason";
        final String recentAppsReason = "recentapps";
        final String homeKeyReason = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra(reasonKey);
                // A missing reason or any other reason is ignored.
                if (reason != null)
                    if (reason.equals(homeKeyReason)) {
                        TinyUtil.limitScreenShot(BaseTinyActivity.this);
                    } else if (reason.equals(recentAppsReason)) {
                        TinyUtil.limitScreenShot(BaseTinyActivity.this);
                    }
            }

        }
    }

    // 注册动态广播，检测系统正在关闭的广播
    SystemDialogReceiver mInnerReceiver = new SystemDialogReceiver();
    IntentFilter mIntentFilter = new IntentFilter(
            Intent.ACTION_CLOSE_SYSTEM_DIALOGS);

    public String getUrl() {
        return url;
    }

    /**
     * A subclass override must call setContentView and set rootView, since onCreate and the
     * entrance animation both rely on it.
     */
    protected void overrideContentView() {
        if (TinyConfig.PAD_MODE) {
            setContentView(TinyConfig.CONTENT_VIEW_ID);
            rootView = findViewById(R.id.pad_container);
        } else {
            setContentView(R.layout.activity_main);
            rootView = findViewById(R.id.drawer_layout);
        }
    }

    private void startRootAnimationForDelay() {
        // Runs after TinyConfig.PRESENT_DELAY and does nothing if the activity is finishing or
        // onDestroy has cleared rootView; the size measured at that moment is used as the slide
        // distance.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    if (rootView != null) {
                        TinyLog.e(TAG, "stateChanged:startRootAnimationForDelay");
                        rootView.setAlpha(1);
                        int width = rootView.getMeasuredWidth();
                        int height = rootView.getMeasuredHeight();
                        startRootAnimation(rootView, width, height);
                    }
                }
            }
        }, TinyConfig.PRESENT_DELAY);
    }

    /**
     * On API 21 and up the layout extends under a transparent status bar; on 19 and 20 the
     * translucent-status flag is OR'd into the existing window flags; below 19 only the title bar
     * is removed.
     */
    public void FullScreen(Activity act) {//定义全屏方法
        act.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4系统才起作用
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = act.getWindow();
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                WindowManager.LayoutParams localLayoutParams = act.getWindow()
                        .getAttributes();
                localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
                act.getWindow().setAttributes(localLayoutParams);
            }
        }
    }

    /**
     * For the slide styles rootView starts one full width or height off-screen on the named side
     * and translates back to 0; for example slideFromRight on a 1080 px wide view starts at
     * translationX 1080. slideFromIn and slideFromOut scale from 0 to 1 about the start point.
     */
    public void startRootAnimation(View rootView, int width, int height) {
        if ("slideFromBottom".equalsIgnoreCase(animate)) {
            rootView.setY(height);
            ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "translationY", height, 0);
            animatorList.add(animator);
        } else if ("slideFromTop".equalsIgnoreCase(animate)) {
            rootView.setY(-height);
            ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "translationY", -height, 0);
            animatorList.add(animator);
        } else if ("slideFromLeft".equalsIgnoreCase(animate)) {
            rootView.setX(-width);
            ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "translationX", -width, 0);
            animatorList.add(animator);
        } else if ("slideFromRight".equalsIgnoreCase(animate)) {
            rootView.setX(width);
            ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "translationX", width, 0);
            animatorList.add(animator);
        } else if ("slideFromIn".equalsIgnoreCase(animate)) {
            // A start point of 0 means the centre of the view; any other value is a dp offset from
            // the intent, converted to px here.
            if (startX == 0)
                startX = width / 2;
            else
                startX = (int) DensityUtil.dip2px(this, startX);

            if (startY == 0)
                startY = height / 2;
            else
                startY = (int) DensityUtil.dip2px(this, startY);

            rootView.setPivotX(startX);
            rootView.setPivotY(startY);
            rootView.setScaleX(0);
            rootView.setScaleY(0);
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(rootView, "scaleX", 0, 1);
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(rootView, "scaleY", 0, 1);
            // These scale animators keep a fixed 400 ms, because startAnim applies getAnimDuration
            // only to the other styles.
            animatorX.setDuration(400);
            animatorY.setDuration(400);
            animatorList.add(animatorX);
            animatorList.add(animatorY);
        } else if ("slideFromOut".equalsIgnoreCase(animate)) {
            if (startX == 0)
                startX = width / 2;
            else
                startX = (int) DensityUtil.dip2px(this, startX);

            if (startY == 0)
                startY = height / 2;
            else
                startY = (int) DensityUtil.dip2px(this, startY);

            rootView.setPivotX(startX);
            rootView.setPivotY(startY);

            ObjectAnimator animatorX = ObjectAnimator.ofFloat(rootView, "scaleX", 0, 1);
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(rootView, "scaleY", 0, 1);
            animatorX.setDuration(400);
            animatorY.setDuration(400);
            animatorList.add(animatorX);
            animatorList.add(animatorY);
        } else {
            rootView.setX(width);
            ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, "translationX", width, 0);
            animatorList.add(animator);
        }
        startAnim();
    }


    /**
     * Animators other than slideFromIn and slideFromOut take the default. The value "null" makes every
     * animator instant; it takes the slide-from-right branch above. The background is released
     * when any animator ends or is cancelled, or at once if there are no animators.
     */
    private void startAnim() {
        for (ObjectAnimator animator : animatorList) {
            if (!"slideFromIn".equalsIgnoreCase(animate) && !"slideFromOut".equalsIgnoreCase(animate)) {
                animator.setDuration(getAnimDuration());
            }
            if ("null".equalsIgnoreCase(animate)) {
                animator.setDuration(0);
            }
            // Each animator gets the same decelerate curve and getAnimDelay start delay.
            animator.setInterpolator(new DecelerateInterpolator());
            animator.setStartDelay(getAnimDelay());
            // With two scale animators releaseBackground runs once per animator; the second call
            // finds the bitmap already recycled or released and only sets white again.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    AndroidUtils.fixOnAnimationEnd(rootView);
                    releaseBackground();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    releaseBackground();
                }
            });
            animator.start();
        }
        if (animatorList.isEmpty()) {
            releaseBackground();
        }
    }
}
