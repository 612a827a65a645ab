/*
 * Loads a TML page and shows it, and gives page scripts access to dialogs, popups and permission
 * requests. navigate fetches the page bytes through the NetClient, and preNavigate swaps in a new
 * TmlDocument. initDocument decrypts, expands includes, substitutes language keys and parses the
 * page on an RxJava io thread. Back on the main thread, initCSS downloads the style sheets, then
 * initJS loads the scripts into a fresh V8 runtime, and initViews builds the TmlPanel inside
 * rootView; each step reads the document that getCurDocument() holds after the step before it. V8
 * handles passed in by scripts are twinned and released when their dialog or permission flow ends.
 */
package cn.valbetor.tiny;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import cn.valbetor.tiny.css.StyleSheet;
import cn.valbetor.tiny.css.lexer.CssLexer;
import cn.valbetor.tiny.css.parser.DefaultParserHandler;
import cn.valbetor.tiny.css.parser.Parser;
import cn.valbetor.tiny.database.manager.LangDBManager;
import cn.valbetor.tiny.database.table.LangEntity;
import cn.valbetor.tiny.encryption.ThreeDes;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.NetClient;
import cn.valbetor.tiny.net.Request;
import cn.valbetor.tiny.net.RequestData;
import cn.valbetor.tiny.net.RequestListener;
import cn.valbetor.tiny.net.RequestListenerAdapter;
import cn.valbetor.tiny.net.RequestManager2;
import cn.valbetor.tiny.net.RequestsListener;
import cn.valbetor.tiny.script.RequestEntity;
import cn.valbetor.tiny.script.ScriptExecutor;
import cn.valbetor.tiny.tml.dom.Element;
import cn.valbetor.tiny.tml.dom.Node;
import cn.valbetor.tiny.tml.dom.impl.ContentElement;
import cn.valbetor.tiny.tml.dom.impl.FillElement;
import cn.valbetor.tiny.tml.dom.impl.ScriptElement;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlDomBuilder;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.tml.lexer.Lexer;
import cn.valbetor.tiny.tml.parser.IncludeReplacer;
import cn.valbetor.tiny.tml.parser.TmlParser;
import cn.valbetor.tiny.ui.RcText;
import cn.valbetor.tiny.ui.TmlPanel;
import cn.valbetor.tiny.ui.blur.BlurBackgroundManager;
import cn.valbetor.tiny.ui.blur.BlurCallback;
import cn.valbetor.tiny.ui.embed.EmbedManager;
import cn.valbetor.tiny.util.AndroidUtils;
import cn.valbetor.tiny.util.DensityUtil;
import cn.valbetor.tiny.util.ParseUtil;
import cn.valbetor.tiny.util.PerfSettings;
import cn.valbetor.tiny.util.PermissionUtil;
import cn.valbetor.tiny.util.ResUtils;
import cn.valbetor.tiny.util.ToastUtil;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * Holds the state of the page now shown: curDocument, rootPanel and baseURL are replaced on each
 * navigation, while the dialogs, listeners and the NetClient last for the life of the instance.
 */
public class TinyContext {
    public static final String TAG = TinyContext.class.getSimpleName();

    private Tiny tiny;
    public Context context;
    private NetClient netClient; //网络请求管理器
    private ViewGroup rootView; //内容布局容器
    private TmlPanel rootPanel = null; //tml渲染面板
    private TmlDocument curDocument = null; //文档对象
    private EmbedManager embedManager; //内置资源管理器
    private TinyConfig tinyConfig;
    /**
     * When set, its onNavigate is asked first by navigate and turboCreateNavigate; returning true
     * means the request is never sent.
     */
    private RequestInterceptor requestInterceptor;
    /**
     * alertDialog and confirmDialog are kept so alert and confirm show at most one dialog of each
     * kind; their button handlers reset them to null.
     */
    private AlertDialog alertDialog;
    private AlertDialog confirmDialog;
    /**
     * Created only when dialogs are enabled, frame mode is off and the config is lockable; in any
     * other case it stays null, and lockProgress then shows nothing.
     */
    private TinyDialog lockDialog;
    /**
     * True from lockProgress until unlockProgress; onDestroy reads it to release a lock that is
     * still on.
     */
    private boolean locking = false;

    /**
     * Static, so every instance shares it, and each full constructor overwrites it. It holds
     * pixels per dp, for example 3.0 on a screen with three times the base density.
     */
    public static float ratio = 1f; //屏幕密度比例

    /**
     * 只传context，其他参数没有
     *
     * @param context
     */
    public TinyContext(Context context) {
        // Only context is set; tiny, netClient, rootView and tinyConfig stay null, so only methods
        // that need nothing but context can be used on such an instance.
        this.context = context;
    }

    public TinyContext(ViewGroup rootView, NetClient netClient, Context context, final Tiny tiny) {
        this.rootView = rootView;
        this.netClient = netClient;
        this.context = context;
        this.tiny = tiny;
        // Must be read before initDialog, which reads tinyConfig.
        tinyConfig = tiny.getTinyConfig();
        // dip2px of 1 dp gives the pixel size of one dp, which becomes the static ratio.
        ratio = DensityUtil.dip2px(context, 1);
        TinyLog.i(TAG, "ratio:" + ratio);
        embedManager = new EmbedManager(context, TinyConfig.embedListId, Tiny.getEmbedList());

        // initDialog may build the lock dialog, so it has to run after context and tinyConfig are
        // set.
        initDialog();
        ResUtils.initCssSuffix(context);
    }

    /**
     * Created lazily by addSubscribe and collects the parse subscriptions that initDocument
     * starts.
     */
    protected CompositeDisposable mCompositeDisposable;

    /**
     * Cancels any pending parse work. The container is kept, and a disposed CompositeDisposable
     * disposes anything added to it afterwards right away.
     */
    protected void unSubscribe() {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
        }
    }

    protected void addSubscribe(Disposable subscription) {
        if (mCompositeDisposable == null) {
            mCompositeDisposable = new CompositeDisposable();
        }
        mCompositeDisposable.add(subscription);
    }

    public TinyConfig getTinyConfig() {
        return tinyConfig;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public StateListener getStateListener() {
        return stateListener;
    }

    public Tiny getTiny() {
        return tiny;
    }

    /**
     * Told loadFail when a download or parse fails, and loadJSSuccess after the first layout of a
     * loaded page.
     */
    private StateListener stateListener;

    public TmlDocument getCurDocument() {
        return curDocument;
    }

    public void setCurDocument(TmlDocument curDocument) {
        this.curDocument = curDocument;
    }

    private void clearCurDocument() {
        this.curDocument = null;
    }

    public void setProgressDialog(final Dialog dialog) {
    }

    /**
     * Builds the lock dialog at most once; the outer checks leave it null in frame mode or when
     * dialogs are disabled.
     */
    private void initDialog() {
        if (!tinyConfig.disableDialog && !TinyConfig.USE_TINY_FRAME) {
            if (tinyConfig != null && tinyConfig.lockable) {
                if (lockDialog == null) {
                    lockDialog = TinyDialog.getInstance(context, true);
                }
            }
        }
    }

    public Handler getHandler() {
        return tiny.getHandler();
    }

    public void showProgress() {
    }

    public void hideProgress() {
    }

    public void warn(String alertMessage) {
    }

    /**
     * 锁屏，显示锁定对话框
     */
    public void lockProgress() {
        // In frame mode the lock is handed, through reflection, to the frame object on top of
        // Tiny.frameThreadLocal. That object must be a TinyFrameContext with a no-argument
        // lockProgress, and any failure is only printed.
        if (TinyConfig.USE_TINY_FRAME) {
            try {
                // peek, not pop, is used so the frame stays on the stack for the matching unlock.
                if (!Tiny.frameThreadLocal.isEmpty()) {
                    Object frame = Tiny.frameThreadLocal.peek();
                    Class<?> clz = Class.forName("cn.valbetor.tiny.frame.TinyFrameContext");
                    Method method = clz.getDeclaredMethod("lockProgress");
                    method.invoke(frame);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (lockDialog != null) {
                lockDialog.show();
            }
        }

        // Set even when nothing was shown, such as an empty frame stack or no lock dialog, so
        // onDestroy still attempts the unlock.
        locking = true;
    }

    /**
     * 解锁
     */
    public void unlockProgress() {
        // Cleared before any dismissal, so the flag is false even if the dismiss below throws.
        locking = false;

        if (TinyConfig.USE_TINY_FRAME) {
            try {
                if (!Tiny.frameThreadLocal.isEmpty()) {
                    Object frame = Tiny.frameThreadLocal.peek();
                    Class<?> clz = Class.forName("cn.valbetor.tiny.frame.TinyFrameContext");
                    Method method = clz.getDeclaredMethod("unlockProgress");
                    method.invoke(frame);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (lockDialog != null) {
                try {
                    lockDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 提示信息
     *
     * @param infoMessage
     */
    public void info(final String infoMessage) {
        // Posted to Tiny's handler so the toast runs on the handler's thread. context is checked
        // inside run because onDestroy may null it between post and run.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    ToastUtil.showToast(context, infoMessage, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * 弹出对话框
     *
     * @param alertMessage 弹出框文字
     */
    public void alert(Object alertMessage, final V8Function... v8Functions) {
        // When an alert is already showing, the call is dropped and its callback is never run; no
        // twins were made at that point, so nothing needs releasing.
        if (alertDialog == null || !alertDialog.isShowing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            if (alertMessage instanceof V8Object) {
                // Script handles are twinned so they stay valid after the calling script returns.
                // They are released only in the button handler.
                final V8Object data = ((V8Object) alertMessage).twin();
                // Only the first function argument is used as the callback; any others are
                // ignored.
                final V8Function callbackTwin = v8Functions.length > 0 ? v8Functions[0].twin() : null;
                // The V8Object supplies the keys title, msg and button.
                alertDialogBuilder.setTitle(data.getString("title"));
                alertDialogBuilder.setMessage(data.getString("msg"));
                alertDialogBuilder.setPositiveButton(data.getString("button"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                                alertDialog = null;
                                // The callback runs with no arguments after the dialog is gone,
                                // and the data and callback twins are released only after it
                                // returns.
                                curDocument.getScriptExecutor().call(callbackTwin, null);
                                data.release();
                                if (callbackTwin != null) callbackTwin.release();
                            }
                        });

                // Not cancelable, so the single button is the only way out, and that is where the
                // twins get released.
                alertDialogBuilder.setCancelable(false);
                alertDialog = alertDialogBuilder.create();
                // 显示对话框
                alertDialog.show();
            } else {
                // Any non-V8Object message is shown through toString with a fixed title and
                // button; a null message throws here.
                alertDialogBuilder.setTitle("提示");
                alertDialogBuilder.setMessage(alertMessage.toString());
                alertDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                });

                alertDialogBuilder.setCancelable(false);
                alertDialog = alertDialogBuilder.create();
                // 显示对话框
                alertDialog.show();
            }

        }
    }

    /**
     * 弹出确认对话框
     *
     * @param alertMessage 提示消息
     * @param callback     回调函数
     */
    public void confirm(Object alertMessage, final V8Function callback) {
        // The callback is twinned at once, so a null callback throws before any dialog is built.
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            final V8Function callbackTwin = callback.twin();
            String title, message, buttom1, buttom2;
            if (alertMessage instanceof V8Object) {
                // The data twin is released right after reading, because title, message and button
                // labels are copied into Java strings.
                final V8Object data = ((V8Object) alertMessage).twin();
                title = data.getString("title");
                message = data.getString("msg");
                // buttons must have at least two entries: index 0 labels the positive button and
                // index 1 the negative one.
                V8Array buttons = data.getArray("buttons");
                buttom1 = buttons.get(0).toString();
                buttom2 = buttons.get(1).toString();
                buttons.release();
                data.release();
            } else {
                title = "提示";
                message = alertMessage.toString();
                buttom1 = "确认";
                buttom2 = "取消";
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(message);
            // The positive button passes the string "0" to the callback and the negative button
            // passes "1"; the argument array is built in the current document's runtime and
            // released after the call.
            alertDialogBuilder.setPositiveButton(buttom1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            V8 v8 = getCurDocument().getV8();
                            V8Array parms = new V8Array(v8);
                            parms.push("0");
                            curDocument.getScriptExecutor().call(callbackTwin, parms);
                            confirmDialog.dismiss();
                            confirmDialog = null;
                            callbackTwin.release();
                            parms.release();
                        }
                    });
            alertDialogBuilder.setNegativeButton(buttom2,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            V8 v8 = getCurDocument().getV8();
                            V8Array parms = new V8Array(v8);
                            parms.push("1");
                            curDocument.getScriptExecutor().call(callbackTwin, parms);
                            confirmDialog.dismiss();
                            confirmDialog = null;
                            callbackTwin.release();
                            parms.release();
                        }
                    });
            confirmDialog = alertDialogBuilder.create();
            confirmDialog.show();
        }
    }

    public void setRequestInterceptor(RequestInterceptor requestInterceptor) {
        this.requestInterceptor = requestInterceptor;
    }

    public NetClient getNetClient() {
        return netClient;
    }

    /**
     * 获取内置资源管理器
     *
     * @return
     */
    public EmbedManager getEmbedManager() {
        return embedManager;
    }

    public TmlPanel getRootPanel() {
        return rootPanel;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * Set by navigate and turboCreateNavigate before their requests go out. open, showErrorPage
     * and replaceInclude resolve relative paths against it.
     */
    private URL baseURL;

    public URL getBaseURL() {
        return baseURL;
    }

    /**
     * 打开指定地址，browser协议交给系统浏览器
     *
     * @param url
     */
    public void open(URI url) {
        // Resolves url against the current page. Before any navigation getBaseURL() is null, and
        // the exception that follows is caught and printed.
        try {
            final URI resourceUrl = getResourceUrl(getBaseURL().toURI(), url);
            // A URI with no scheme makes toLowerCase throw, and the outer catch handles it.
            if (resourceUrl.getScheme().toLowerCase().equals("browser")) {
                final String browserUrl = resourceUrl.toString().substring(10);
                TinyLog.i(TAG, "Scheme:" + resourceUrl.getScheme() + " " + url);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setData(Uri.parse(browserUrl));
                tiny.startActivity(intent);
            } else {
                // Navigation is posted to the handler rather than run inline, so the caller
                // returns before loading starts.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            navigate(null, resourceUrl.toURL(), null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示指定tml内容
     *
     * @param url         完整tml地址(http://url)
     * @param width       宽度
     * @param height      高度
     * @param args        参数
     */
    public void open(URI url, String width, String height, Object... args) {
        // Shows a TML page in a TinyPopWindow, optionally behind a blurred or dimmed copy of the
        // screen. Options come from a single V8Object argument.
        TinyLog.i(TAG, "open=================" + url);
        try {
            // resolveURI is used here, not getResourceUrl, so the popup address is a plain
            // resolution against baseURL.
            URI uri = resolveURI(getBaseURL().toURI(), url);
            // context must be an Activity; any other type makes the cast throw, and the catch
            // below shows the exception as a toast.
            if (!((Activity) context).isFinishing()) {
                V8Object twin = null;
                final boolean changeAlpha;
                final boolean openGlass;
                int lightness = 127;
                int blur = 0;
                // Options are read only when there is exactly one argument and it is a V8Object;
                // the twin keeps it valid during this method.
                if (args.length == 1 && args[0] instanceof V8Object) {
                    twin = ((V8Object) args[0]).twin();
                }

                // A new popup is refused while Tiny's pop window dialog is showing, and the twin
                // is released at once.
                if (getTiny().getPopWindowDialog() != null && getTiny().getPopWindowDialog().isShowing()) {
                    ToastUtil.showToast("PopWindowDialog is showing ");
                    if (twin != null) {
                        twin.release();
                    }
                } else {
                    changeAlpha = ParseUtil.getV8String(twin, "changeAlpha").equalsIgnoreCase("true");
                    lightness = ParseUtil.ParseInt(ParseUtil.getV8String(twin, "lightness"), 127);
                    String blurString = ParseUtil.getV8String(twin, "blur");
                    // blur "true" maps to 30, a number string is parsed with 0 as fallback, and an
                    // empty string leaves 0: "12" gives 12 and "abc" gives 0.
                    if (blurString.equals("true")) {
                        blur = 30;
                    } else if (!TextUtils.isEmpty(blurString)) {
                        blur = ParseUtil.ParseInt(blurString, 0);
                    }
                    // The glass layer is used when blur is nonzero, changeAlpha is true or any
                    // lightness is given; for example lightness "80" alone gives blur 0 and
                    // openGlass true, with lightness 80.
                    openGlass = (blur != 0 || changeAlpha || !TextUtils.isEmpty(ParseUtil.getV8String(twin, "lightness")));
                    Object[] param;
                    // When the twin is still live it replaces the original arguments. It is
                    // released as soon as the TinyPopWindow constructor returns, so the popup
                    // holds a live handle only during construction.
                    if (null != twin && !twin.isReleased()) {
                        param = new Object[]{twin};
                    } else {
                        param = args;
                    }
                    final TinyPopWindow popWindow = new TinyPopWindow(this, uri.toString(), width, height, param);
                    if (null != twin && !twin.isReleased()) {
                        twin.release();
                    }
                    popWindow.setOpenGlass(openGlass);
                    if (openGlass) {
                        Activity activity = (Activity) context;
                        // The blurred area covers the real screen height minus the navigation bar.
                        final int blurHeight = AndroidUtils.getRealScreenHeight(activity)
                                - AndroidUtils.getNavigationBarHeight(activity);
                        // With glass, the popup is shown only once the blur finishes, in
                        // onFinished; without it, it is shown at once.
                        BlurBackgroundManager.getInstance()
                                .startBlur(activity, blurHeight, blur, lightness, new BlurCallback() {
                                    @Override
                                    public void onFinished() {
                                        popWindow.show();
                                    }
                                });

                    } else {
                        popWindow.show();
                    }
                }
            } else {
                ToastUtil.showToast("the activity is finishing ");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(e.toString());
        }


    }

    public void close() {
        if (tiny != null)
            tiny.close();
    }

    /**
     * Loads a page: sets baseURL, maps the address through getResourceUrl, logs it and sends a GET
     * whose data starts preNavigate.
     */
    public void navigate(Element element, final URL url, final String target) {
        showProgress();

        // Set before the request, so include resolution and the error page use the new address
        // even if the download fails.
        baseURL = url;


        String packageUrl = url.toString();
        try {
            // The address is mapped through getResourceUrl with no base; if that fails, the raw
            // url string is used instead.
            packageUrl = getResourceUrl(null, url.toURI()).toURL().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        CrashHandler.getInstance().log(0, TAG, packageUrl);
        Request request = new Request(packageUrl).isResPriority().
                isGetMethod().addRequestListener(new RequestListenerAdapter() {
            @Override
            public void onData(byte[] data, Header[] headers) {
                // Runs on whatever thread the NetClient delivers data on; preNavigate then starts
                // the parse chain.
                preNavigate(url, data);
            }

            @Override
            public void onError(Object s, Object... objects) {
                hideProgress();
                if (stateListener != null)
                    stateListener.loadFail();

                // The error page is used only when target is "error" and one is configured; open
                // passes a null target, so its failures never reach it.
                if ("error".equals(target)
                        && !TextUtils.isEmpty(tinyConfig.errorPage)) {
                    showErrorPage();
                }

                ScriptExecutor.showError(new Exception("tml:" + url.toString() + ",not found"), context);
            }
        });

        // If the interceptor takes the request, it is not sent and no listener fires.
        if (requestInterceptor != null &&
                requestInterceptor.onNavigate(element, request)) {
            hideProgress();
        } else {
            netClient.sendPacket(request);
        }
    }

    /**
     * 文档加载，用preNavigate方法处理返回数据
     * @param element
     * @param url
     * @param target
     */
    public void turboCreateNavigate(Element element, final URL url, String target){
        // Like navigate, but the raw url is requested without getResourceUrl mapping or crash
        // logging, and a failure only reports loadFail.
        baseURL = url;


        Request request = new Request(url.toString()).isGetMethod().isResPriority().
                addRequestListener(new RequestListenerAdapter() {
                    @Override
                    public void onData(byte[] data, Header[] headers) {
                        preNavigate(url, data);
                    }

                    @Override
                    public void onError(Object s, Object... objects) {
                        hideProgress();
                        if (stateListener != null)
                            stateListener.loadFail();
                    }
                });

        if (requestInterceptor != null &&
                requestInterceptor.onNavigate(element, request)) {
            hideProgress();
        } else {
            netClient.sendPacket(request);
        }
    }


    /**
     * Resolves tinyConfig.errorPage against the failed page's address: for base /app/index.tml and
     * errorPage "error.tml" the result is /app/error.tml, loaded with target "error".
     */
    private void showErrorPage() {
        try {
            navigate(null, baseURL.toURI().resolve(tinyConfig.errorPage).toURL(), "error");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * The old document is destroyed before a blank one is set, because initMultiLanguage builds
     * into whatever getCurDocument() returns.
     */
    private void preNavigate(URL url, byte[] data) {
        if (getCurDocument() != null) {
            getCurDocument().onDestroy();
            clearCurDocument();
        }
        setCurDocument(new TmlDocument(this));
        initDocument(url, data);

    }

    /**
     * Parses on an io thread and continues on the main thread. In RxJava, an exception thrown from
     * the success consumer is passed to the error consumer, so a false result and any failure in
     * initCSS both end in loadFail.
     */
    private void initDocument(final URL url, final byte[] data) {
        addSubscribe(Observable.just(data).map
                (new Function<byte[], Boolean>() {
                    @Override
                    public Boolean apply(byte[] data) throws Exception {
                        return initTmlDocument(url, data);
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (!aBoolean) {
                            throw new Exception("TML解析出错");
                        }
                        initCSS();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        TinyLog.e(TAG, String.format("error:%s",
                                throwable.toString()));
                        hideProgress();
                        if (stateListener != null)
                            stateListener.loadFail();
                    }
                }));
    }

    /**
     * Returns true only if the parsed document has a FillElement among its direct children.
     * Otherwise the blank document from preNavigate stays current and the caller reports failure.
     */
    private boolean initTmlDocument(final URL url, byte[] data) throws Exception {
        boolean isNone = false;
        //parse tml
        //解析网络返回结果。
        TmlDocument tmlDocument = initMultiLanguage(data);
        //校验返回是否tml文档。
        if (tmlDocument != null) {
            //校验返回是否包含fill元素。
            boolean hasFill = false;
            for (Node n : tmlDocument.getChildNodes()) {
                if (n instanceof FillElement) {
                    hasFill = true;
                }
            }
            if (hasFill) {
                // The base URI is set before CSS and scripts load, because their relative href and
                // src values are resolved against it.
                tmlDocument.setBaseURI(url.toURI());//解析tml中相对路径url，所需baseURI。
                // Tiny's tmlId is taken from the id attribute of the document element.
                tiny.tmlId = tmlDocument.getDocumentElement().getAttribute("id");
                //将解析结果设为当前文档。
                setCurDocument(tmlDocument);
                isNone = true;
            }
        }
        return isNone;
    }

    /**
     * Turns raw bytes into a parsed TmlDocument: optional decryption, include expansion, ${key}
     * language substitution, then lexing and parsing.
     */
    private TmlDocument initMultiLanguage(byte[] data) throws Exception{
        String tmlText;

        // When resources are encrypted, the bytes are decrypted with the key from JNICall.get3DES;
        // otherwise they are decoded with the platform charset.
        if (TinyConfig.ResourceEncrypted) {
            String code = JNICall.get3DES();
            tmlText = new String(ThreeDes.decryptMode(code.getBytes(), data));
        } else {
            tmlText = new String(data);
        }
        TinyLog.i(TAG, "tml data:" + tmlText);
        //替换include。
        tmlText = replaceInclude(tmlText);
        //处理多语言
        if(TinyConfig.multiLanguage) {
            //１．匹配所有${}
            Pattern p = Pattern.compile("\\$\\{\\w+\\}");
            Matcher m = p.matcher(tmlText);
            String lang = "";
            // With no system language set, a warning is logged and every placeholder is left as it
            // is.
            if (TextUtils.isEmpty(lang = PerfSettings.getSystemLanguage())) {
                String info = String.format("%s is not found",lang);
                TinyLog.logToSD("multiLanguage",info);
                TinyLog.w("multiLanguage",info);
            } else {
                // The matcher scans the text as it was before any replacement, and each replaceAll
                // swaps every occurrence of that key at once; a repeated key is looked up again
                // but finds nothing left to replace.
                while (m.find()) {
                    String all = m.group();
                    String key = all.substring(2, all.length() - 1);
                    LangDBManager instance = LangDBManager.INSTANCE;
                    LangEntity languages = instance.getLang(lang, key);

                    if (languages != null) {
                        String value = languages.getValue();
                        if (value != null) {
                            // The key holds only word characters, so it is safe inside the
                            // pattern, and quoteReplacement keeps any $ or \ in the value literal.
                            tmlText = tmlText.replaceAll("\\$\\{" + key + "\\}", Matcher.quoteReplacement(value));
                        }
                    }else{
                        // A missing translation leaves the placeholder in the text and is logged
                        // to both the log and the SD log.
                        String info = String.format("%s the key is %s",lang,key);
                        TinyLog.logToSD("multiLanguage",info);
                        TinyLog.w("multiLanguage",info);
                    }
                }
            }
        }
        //tml词法分析。
        Lexer lexer = new Lexer(tmlText);
        lexer.tokenize();
        //tmlDom生成器，
        TmlDomBuilder builder = new TmlDomBuilder(this, getCurDocument());
        //tml语法树分析。
        TmlParser tmlParser = new TmlParser(lexer.getTokens(), builder);
        tmlParser.parse();
        TmlDocument tmlDocument = (TmlDocument) builder.getDocument();
        return tmlDocument;
    }

    /**
     * 生成加载文件的请求
     */
    private Request getLoadFile(String path, RequestListener requestAdapter) {
        return new Request(path).isGetMethod().isResPriority().addRequestListener(requestAdapter);
    }

    /**
     * Resolves the sheet against the document's base URI. Addresses on device storage are used as
     * they are, and any other address is passed through ResUtils.getHackCSS.
     */
    private Request getLoadStyleSheet(URI path, Element tmlElement) throws MalformedURLException {
        URI url = getResourceUrl(tmlElement.getOwnerDocument().getBaseURI(), path);
        String finalUrl = url.toURL().toString();
        if (!finalUrl.startsWith("file:/storage") && !finalUrl.contains("mnt/sdcard")) {
            finalUrl = ResUtils.getHackCSS(context, finalUrl);
        }
        Request request = new Request(finalUrl).isGetMethod().isResPriority();
        return request;
    }

    private Request getLoadScript(URI path, ScriptElement scriptElement) throws MalformedURLException {
        URI url = getResourceUrl(scriptElement.getOwnerDocument().getBaseURI(), path);
        Request request = new Request(url.toURL().toString()).isGetMethod().isResPriority();
        return request;
    }


    /**
     * Downloads every style sheet linked by a ContentElement. When all have arrived, they are
     * parsed in result order, applied, laid out, and only then does script loading start.
     */
    private void initCSS() throws Exception {
        final TmlDocument document = getCurDocument();
        List<Request> loadPackets = new ArrayList<>();
        //解析CSS.
        for (Element sse : document.getStyleElement()) {
            if (sse instanceof ContentElement) {
                String cssLink = sse.getAttribute("href");
                //下载css文件
                URI uri = new URI(cssLink);
                loadPackets.add(getLoadStyleSheet(uri, sse));
            }
        }
        //清除解析CSS的报文记录。
        document.getStyleElement().clear();

        netClient.sendPackets(loadPackets, new RequestsListener() {

            @Override
            public void onComplete(List<RequestData> infos) {
                int i = 0;
                for (RequestData info : infos) {
                    // The index of each result becomes the sheet's order, so the first result gets
                    // 0, the next 1, and so on.
                    doCssStyle(i, info.getKey(), info.getData()); // 初始化css
                    i++;
                }
                document.applyStyleSheet();
                FillElement documentElement = (FillElement) document.getDocumentElement();
                // The document element must be a FillElement here; initTmlDocument accepted the
                // page only because it had one.
                documentElement.getRenderable().preLayoutChildren();
                try {
                    initJS();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
    }


    /**
     * load url
     *
     * @throws Exception error
     */
    private void initJS() throws Exception {
        TmlDocument document = getCurDocument();

        List<Request> loadPackets = new ArrayList<>();
        //解析JS.
        for (Element sse : document.getScriptElements()) {
            if (sse instanceof ScriptElement) {
                String cssLink = sse.getAttribute("src");
                //下载js文件
                URI uri = new URI(cssLink);
                loadPackets.add(getLoadScript(uri, (ScriptElement) sse));
            }
        }
        //清除解析JS的报文记录。
        document.getScriptElements().clear();

        netClient.sendPackets(loadPackets, new RequestsListener() {
            @Override
            public void onComplete(List<RequestData> infos) {
                // The runtime starts only after every download finishes and only if a document is
                // still current, for example if onDestroy has not run meanwhile.
                if (getCurDocument() != null) {
                    getCurDocument().initV8();
                    for (RequestData info : infos) {
                        doJS(info.getData());
                    }
                }
                // Called even when the document is gone; initViews checks for that itself.
                initViews();
            }
        });
    }

    /**
     * Parses one style sheet; key names its source for DefaultParserHandler. Any exception is
     * printed and only this sheet is skipped.
     */
    private void doCssStyle(int order, String key, byte[] data) {
        try {
            String cssText = new String(data);
            if (TinyConfig.ResourceEncrypted) {
                String code = JNICall.get3DES();
                cssText = new String(ThreeDes.decryptMode(code.getBytes(), data));
            }
            CssLexer lexer = new CssLexer(cssText);
            lexer.tokenize();
            DefaultParserHandler defaultParserHandler = new DefaultParserHandler(key);
            Parser parser = new Parser(lexer.getTokens(), defaultParserHandler);
            parser.parse();
            StyleSheet styleSheet = defaultParserHandler.getStyleSheet();

            styleSheet.setOrder(order);
            getCurDocument().addStyleSheet(styleSheet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts if needed; if decryption fails, the undecrypted text is loaded instead.
     */
    private void doJS(byte[] data) {
        String str = new String(data);
        if (TinyConfig.ResourceEncrypted) {
            String code = null;
            try {
                code = JNICall.get3DES();
                str = new String(ThreeDes.decryptMode(code.getBytes(), data));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (getCurDocument() != null)
            getCurDocument().loadScript(str);
    }

    /**
     * Builds the TmlPanel for the current document and sizes it from rootView's measured width and
     * height, which are 0 if rootView has not been measured yet.
     */
    private void initViews() {
        if (getCurDocument() != null) {
            rootPanel = new TmlPanel(context,
                    (TmlElement) getCurDocument().getDocumentElement());

            // Checked again because building the panel may have cleared the current document.
            if (getCurDocument() == null)
                return;

            rootPanel.attachDocument(getCurDocument(),
                    rootView.getMeasuredWidth(),
                    rootView.getMeasuredHeight());

            hideProgress();

            // The listener removes itself on its first call, so onload and loadJSSuccess fire once
            // per load. It is added before addView so the layout pass caused by addView triggers
            // it.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (getCurDocument() != null &&
                            getCurDocument().getDocumentElement() != null) {
                        ((TmlElement) getCurDocument().getDocumentElement()).onload();
                    }

                    if (stateListener != null)
                        stateListener.loadJSSuccess();
                }
            });

            // Views of the previous page are removed before the new panel is added.
            rootView.removeAllViews();
            rootView.addView(rootPanel);
        }
    }

    public void asyncRequest(TmlDocument document, HashMap<String, String> headers, RequestEntity e) {
        RequestManager2.asyncRequest(this, document, headers, e);
    }

    /**
     * Dialogs and the lock are cleaned up only when a document exists; the listeners, context and
     * views are cleared in every case.
     */
    public void onDestroy() {
        if (curDocument != null) {
            curDocument.onDestroy();
            curDocument = null;

            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }

            if (confirmDialog != null) {
                confirmDialog.dismiss();
                confirmDialog = null;
            }

            // A lock left on is released so no lock dialog outlives this instance.
            if (locking) {
                TinyDialog.getInstance(context, false).setScnt(1);
                unlockProgress();
            }
        }
        stateListener = null;
        requestInterceptor = null;

        // Once context is null, a pending info post does nothing, because its run method checks
        // context.
        context = null;

        if (rootView != null) {
            rootView.removeAllViews();
        }

        if (rootPanel != null) {
            rootPanel.removeAllViews();
            rootPanel.onDestroy();
            rootPanel = null;
        }
    }

    /**
     * A null base returns the location unchanged; otherwise, for base /a/b.tml and location c.tml,
     * the result is /a/c.tml.
     */
    private URI resolveURI(URI baseURI, URI locationURI) {
        return baseURI != null ? baseURI.resolve(locationURI) : locationURI;
    }

    private String replaceInclude(String tmlText) {
        try {
            IncludeReplacer replacer;
            if (baseURL.getProtocol().startsWith("http")) {
                replacer = new IncludeReplacer(
                        tmlText,
                        context,
                        baseURL.getProtocol() + "://" + baseURL.getAuthority().toString());
            } else {
                String filePath = baseURL.getFile();
                filePath = filePath.substring(0, filePath.lastIndexOf("/"));
                replacer = new IncludeReplacer(tmlText, context, filePath);
            }
            tmlText = replacer.replace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return tmlText;
    }

    /**
     * 动态生成部分tml
     *
     * @param tml
     * @return
     */
    public RcText getRcTextElement(String tml)
            throws Exception {
        Lexer lexer = new Lexer(tml);
        lexer.tokenize();
        TmlDomBuilder builder = new TmlDomBuilder(this);
        TmlParser tmlParser = new TmlParser(lexer.getTokens(), builder);
        tmlParser.parse();
        TmlDocument document = (TmlDocument) builder.getDocument();
        TmlElement element = (TmlElement) document.getDocumentElement();
        RcText rcText = new RcText(context, element);
        return rcText;
    }

    public boolean hasPermission(String... permissions) {
        return PermissionUtil.hasPermission(context, permissions);
    }

    /**
     * 调用该方法时，如果没有所需要权限，会弹出权限框供用户选择。
     *
     * @param grantAction  同意授权时回调。
     * @param rejectAction 拒绝授权时回调。
     * @param permissions  需请求权限。
     */
    public void requestPermission(final Action<List<String>> grantAction, final V8Function rejectAction, String... permissions) {
        // The reject callback is twinned because it may run later. When permission is granted, the
        // twin is released without being called.
        final V8Function callbackTwin = (rejectAction != null) ? rejectAction.twin() : null;
        PermissionUtil.requestPermission(context, new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                releaseTwin(callbackTwin);
                if (grantAction != null) {
                    grantAction.onAction(data);
                }
            }
        }, new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                onPermissionResult(data);
            }

            private void onPermissionResult(List<String> data) {
                // A permission denied for good first opens the settings dialog, and failure is
                // reported only after it closes; an ordinary denial is reported at once.
                if (AndPermission.hasAlwaysDeniedPermission(context, data)) {
                    PermissionUtil.showSettingDialog(context, data, new Action<Void>() {
                        @Override
                        public void onAction(Void data) {
                            onSettingClosed(data);
                        }

                        private void onSettingClosed(Void data) {
                            failPermission(callbackTwin);
                        }
                    });
                } else {
                    failPermission(callbackTwin);
                }
            }
        }, permissions);
    }

    /**
     * 调用该方法时，如果没有所需要权限，会弹出权限框供用户选择。
     *
     * @param grantAction  同意授权时回调。
     * @param rejectAction 拒绝授权时回调。
     */
    public void requestOverlayPermission(final Action<Void> grantAction, final V8Function rejectAction) {
        // Same flow as requestPermission, for the overlay permission: grant releases the twin, and
        // denial reports to it through failPermission.
        final V8Function callbackTwin = (rejectAction != null) ? rejectAction.twin() : null;
        PermissionUtil.requestOverlayPermission(context, new Action<Void>() {
            @Override
            public void onAction(Void data) {
                releaseTwin(callbackTwin);
                if (grantAction != null) {
                    grantAction.onAction(data);
                }
            }
        }, new Action<Void>() {
            @Override
            public void onAction(Void data) {
                onOverlayResult(data);
            }

            private void onOverlayResult(Void data) {
                failPermission(callbackTwin);
            }
        });
    }

    /**
     * 调用该方法时，如果没有所需要权限，会弹出权限框供用户选择。
     *
     * @param grantAction  同意授权时回调。
     * @param rejectAction 拒绝授权时回调。
     */
    public void requestInstallPermission(final File file,
                                         final Action<File> grantAction,
                                         final V8Function rejectAction) {
        // Asks for the storage group first, then for package install permission. A storage denial
        // reaches the reject callback through requestPermission, and an install denial reaches it
        // here.
        final V8Function callbackTwin = (rejectAction != null) ? rejectAction.twin() : null;
        requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                onPermissionResult(data);
            }

            private void onPermissionResult(List<String> data) {
                PermissionUtil.requestInstallPackage(context, file, new Action<File>() {
                    @Override
                    public void onAction(File data) {
                        releaseTwin(callbackTwin);
                        if (grantAction != null) {
                            grantAction.onAction(data);
                        }
                    }
                }, new Action<File>() {
                    @Override
                    public void onAction(File data) {
                        onInstallResult(data);
                    }

                    private void onInstallResult(File data) {
                        failPermission(callbackTwin);
                    }
                });
            }
        }, callbackTwin, Permission.Group.STORAGE);
    }

    /**
     * Calls the script callback with one object whose status is "401" and whose statusMsg is
     * errorMsg, but only while a document and a live runtime exist. The twin is released in every
     * case. With no callback, a toast is shown instead.
     */
    private void failPermission(V8Function callbackTwin) {
        ScriptExecutor scriptExecutor;
        String errorMsg = "Please activate permissions";

        if (callbackTwin != null) {
            if (tiny != null && getCurDocument() != null) {
                V8 v8 = getCurDocument().getV8();
                // Building values in a released runtime would fail, so the call is skipped and
                // only the release below runs.
                if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
                    V8Array parms = new V8Array(v8);
                    V8Object result = new V8Object(v8);
                    result.add("status", "401");
                    result.add("statusMsg", errorMsg);
                    parms.push(result);
                    if ((scriptExecutor = getCurDocument().getScriptExecutor()) != null) {
                        scriptExecutor.call(callbackTwin, parms);
                    }
                    parms.release();
                    result.release();
                }
            }
            releaseTwin(callbackTwin);
        } else {
            toast(errorMsg);
        }
    }

    /**
     * Checks both the handle and its runtime, so a second release, or a release after the runtime
     * is gone, does nothing.
     */
    private void releaseTwin(V8Function twin) {
        if (twin != null && !twin.isReleased() && !twin.getRuntime().isReleased()) {
            twin.release();
        }
    }

    /**
     * Unlike info, the toast is shown directly without posting to the handler.
     */
    protected void toast(final String msg) {
        ToastUtil.showToast(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Uses the application context rather than this.context, so it still works after onDestroy has
     * nulled context.
     */
    public URI getResourceUrl(URI base, URI relative) {
        return ResUtils.getResourceUrl(BaseTinyApplication.getInstance().
                getApplicationContext(), base, relative);
    }
}
