/*
 * Drives the loading and display of one frame page and owns its per-frame state: the current
 * FrameDocument, the root view and panel, the loading dialog and the load listener. navigate
 * fetches the page, and each stage starts the next from its network callback. _navigate parses the
 * markup into a new document, initCSS fetches and applies the linked stylesheets, initJS fetches
 * and runs the scripts, and initViews attaches the view tree and reports completion. The
 * constructor registers the context in Tiny.frameThreadLocal and onDestroy unregisters and tears
 * it down; after onDestroy the Android context is null, so the toast and dialog calls do nothing.
 */
package cn.valbetor.tiny.frame;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.JNICall;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.TinyDialog;
import cn.valbetor.tiny.database.manager.LangDBManager;
import cn.valbetor.tiny.database.table.LangEntity;
import cn.valbetor.tiny.encryption.ThreeDes;
import cn.valbetor.tiny.frame.css.Stylesheet;
import cn.valbetor.tiny.frame.css.syntax.CssParser;
import cn.valbetor.tiny.frame.css.syntax.StyleSheetBuilder;
import cn.valbetor.tiny.frame.parser.TokenDispatcher;
import cn.valbetor.tiny.frame.dom.Element2;
import cn.valbetor.tiny.frame.dom2.ContainerElement;
import cn.valbetor.tiny.frame.dom2.ElementTreeBuilder;
import cn.valbetor.tiny.frame.dom2.FrameDocument;
import cn.valbetor.tiny.frame.dom2.FrameRoot;
import cn.valbetor.tiny.frame.dom2.PlainElement;
import cn.valbetor.tiny.frame.script.ScriptExecutor;
import cn.valbetor.tiny.frame.lexer.MarkupTokenizer;
import cn.valbetor.tiny.frame.ui.AttachableFrameView;
import cn.valbetor.tiny.frame.ui.Navigator;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.NetClient;
import cn.valbetor.tiny.net.Request;
import cn.valbetor.tiny.net.RequestData;
import cn.valbetor.tiny.net.RequestListenerAdapter;
import cn.valbetor.tiny.net.RequestsListener;
import cn.valbetor.tiny.tml.parser.IncludeReplacer;
import cn.valbetor.tiny.util.DensityUtil;
import cn.valbetor.tiny.util.PerfSettings;
import cn.valbetor.tiny.util.ResUtils;
import cn.valbetor.tiny.util.ToastUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;

/**
 * 单个tinyFrame的上下文（解析逻辑&UI逻辑）
 */
public class TinyFrameContext {

    private static final String TAG = "TinyFrameContext";
    /**
     * Created lazily by addSubscribe; unSubscribe disposes it but keeps the reference.
     */
    protected CompositeDisposable mCompositeDisposable;
    private final TinyFrame tiny;
    private final TinyConfig tinyConfig;
    /**
     * Static, so it is shared by all contexts; each constructor overwrites it with the pixel size
     * of 1 dip for its own context.
     */
    public static float ratio = 1;
    /**
     * navigate sets this to the requested page URL before resolving it, and replaceInclude builds
     * the include base from it.
     */
    private URL baseURL;

    /**
     * 加载Dialog
     */
    private TinyDialog lockDialog;

    private LoadStateListener loadStateListener;

    private NetClient netClient;

    private final ViewGroup rootView;

    private Navigator navigator;

    private boolean locking;

    /**
     * 当前Context的View，即最外层的View
     */
    private AttachableFrameView rootPanel = null;
    /**
     * The document being built or shown. _navigate replaces it, and the CSS stage compares against
     * it to detect that a newer navigation has started.
     */
    private FrameDocument curDocument = null;

    public Context context = null;// 上下文对象,引用活动的Activity

    /**
     * tinyConfig must be assigned before initDialog, which reads it. Registration in
     * frameThreadLocal is undone only by onDestroy.
     */
    public TinyFrameContext(ViewGroup root, NetClient netClient, Context context, TinyFrame tiny) {
        rootView = root;
        this.netClient = netClient;
        this.context = context;

        locking = false;
        this.tiny = tiny;
        this.tinyConfig = tiny.getTinyConfig();
        ratio = DensityUtil.dip2px(context, 1.0F);

        Tiny.frameThreadLocal.push(this); // 放进线程管理中
        initDialog();
    }

    /**
     * Tears down in a fixed order: unregister, release the document, close and free the dialog,
     * remove the root view's children, then drop the listener and the Android context.
     */
    public void onDestroy() {
        Tiny.frameThreadLocal.remove(this);
        if (curDocument != null) {
            curDocument.release(); // 内存回收
            curDocument = null;
        }
        if (lockDialog != null) {
            lockDialog.setScnt(1);
            lockDialog.dismiss();
            lockDialog.onDestroy(); // 回收对象
            lockDialog = null;
        }
        if (rootView != null) {
            rootView.removeAllViews(); // 释放View
        }
        loadStateListener = null;
        context = null;// null回收
    }

    /**
     * The dialog is created only when dialogs are not disabled and lockable is set; otherwise
     * lockDialog stays null and lockProgress and unlockProgress do nothing.
     */
    private void initDialog() {
        // 判断是否禁止加载Dialog
        if (!tinyConfig.disableDialog) {
            // 判断与加载相关的dialog是否都不屏蔽
            if (tinyConfig.lockable && lockDialog == null) {
                this.lockDialog = new TinyDialog(context, false);
            }
        }
    }

    public void lockProgress() {
        TinyLog.i(TAG, "lock:" + this.lockDialog);
        if (this.lockDialog != null) {
            this.lockDialog.show(); // 显示加载框
        }
    }

    public void unlockProgress() {
        TinyLog.i(TAG, "unlock:" + this.lockDialog);
        // Skipped after onDestroy has cleared the context.
        if (this.lockDialog != null && context != null) {
            this.lockDialog.dismiss();
        }
    }


    /**
     * Takes effect only when the root view's parent is a DrawerLayout tagged "yes". Any other
     * parent makes the cast throw, and that exception is caught and printed.
     */
    public void enableDrawer(boolean enable) {
        try {
            DrawerLayout drawerLayout = (DrawerLayout) rootView.getParent();
            if ("yes".equals(drawerLayout.getTag())) {
                // Enabling unlocks only the start drawer, while disabling locks every drawer
                // closed.
                if (enable) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                } else {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts loading a page: it resolves the URL, sends a GET and continues with _navigate on
     * success. On a network error it calls onLoadError and posts a not-found error to the handler.
     */
    public void navigate(final Element2 e, final URL url, String target) {
        final long start = System.currentTimeMillis();
        final URL furl = url;
        TinyLog.i(TAG, "加载frame->" + url + "时间1:" + (System.currentTimeMillis() - start));

        URI uriResource = null;
        baseURL = url;

        String urlStr = url.toString();
        try {
            // A null resolved URI ends the navigation with no callback at all. A resolution
            // exception instead falls back to the raw URL string.
            uriResource = this.getResourceUrl(null, url.toURI());
            if (uriResource == null) {
                return;
            }
            urlStr = uriResource.toURL().toString();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        Request request = new Request(urlStr).isResPriority().isGetMethod()
                .addRequestListener(new RequestListenerAdapter() {

                    @Override
                    public void onData(byte[] data, Header[] headers) {
                        TinyLog.i(TAG, "加载frame->" + furl + "时间2:" + (System.currentTimeMillis() - start));
                        try {
                            // Any exception while parsing gets the same handling as a network
                            // error: onLoadError plus the posted not-found error.
                            _navigate(furl, data);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (loadStateListener != null) {
                                loadStateListener.onLoadError();
                            }
                            getHandler().post(new Runnable() {

                                @Override
                                public void run() {
                                    ScriptExecutor.showError(new Exception("frame:" + furl.toString() + ",not found"), context);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Object response, Object... errArgs) {
                        if (loadStateListener != null) {
                            loadStateListener.onLoadError();
                        }
                        getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                ScriptExecutor.showError(new Exception("frame:" + furl.toString() + ",not found"), context);
                            }
                        });
                    }
                });
        netClient.sendPacket(request); //发送请求

    }

    /**
     * The old document is released and the navigator cleared before parsing starts, so if parsing
     * fails there is no current document.
     */
    private void _navigate(URL url, byte[] cdata) throws Exception {
        if (getCurDocument() != null) {
            getHandler().removeCallbacksAndMessages(null); // none of the old build's posts may run after its release
            getCurDocument().release();
            clearCurDocument();
            setNavigator(null);
        }
        FrameDocument nextDocument = initMultiLanguage(cdata);
        // setCurDocument must come before initCSS, because the later stages read the document
        // through getCurDocument.
        if (nextDocument != null) {
            nextDocument.setUri(url.toURI());
            setCurDocument(nextDocument);

            initCSS(nextDocument);
        }
    }

    /**
     * 加载文档引用的样式表，完成后加载脚本
     *
     * @param document
     * @throws Exception
     */
    private void initCSS(final FrameDocument document) throws Exception {

        // Only link entries that are ContainerElement become requests. An href that is not a valid
        // URI throws here and ends the stage before anything is sent.
        List<Request> requests = new ArrayList<Request>();
        List<Element2> elements = document.getLinkElements();
        for (Element2 element : elements) {
            if (element instanceof ContainerElement) {
                String url = element.getAttribute("href");
                Request request = this.getLoadStyleSheet(new URI(url), element);
                requests.add(request);
            }
        }
        document.getLinkElements().clear();//清空采集

        this.netClient.sendPackets(requests, new RequestsListener() {

            @Override
            public void onComplete(List<RequestData> datas) {
                // Drops the stylesheets when a newer navigation has replaced the document in the
                // meantime.
                if (getCurDocument() != document) {
                    return;
                }
                for (RequestData rd : datas) {
                    doCssStyle(rd.getData());
                }

                // Styles are applied and the children pre-laid out only after every sheet has been
                // added; only then do the scripts load.
                getCurDocument().applyAll();

                ((FrameRoot) getCurDocument().getHtmlElement()).getLayoutView().preLayoutChildren();

                try {
                    TinyFrameContext.this.initJS(document);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (loadStateListener != null) {
                        loadStateListener.onLoadError();
                    }
                }
            }
        });

    }

    /**
     * 处理css内容
     *
     * @param data
     */
    private void doCssStyle(byte[] data) {
        // If decryption returns null, the raw text is parsed instead. Any parse error is printed
        // and that sheet is skipped.
        try {
            String css = new String(data);
            if (TinyConfig.ResourceEncrypted) {
                String key = JNICall.get3DES();
                byte[] plainBytes = ThreeDes.decryptMode(key.getBytes(), data);
                if (plainBytes != null) {
                    css = new String(plainBytes);
                }
            }
            cn.valbetor.tiny.frame.css.parser.CssTokenizer tk = new cn.valbetor.tiny.frame.css.parser.CssTokenizer(css);
            tk.tokenize();
            StyleSheetBuilder sb = new StyleSheetBuilder();
            CssParser cr = new CssParser(tk.getTokens(), sb);
            cr.parse();
            Stylesheet sheet = sb.getStylesheet();
            getCurDocument().addLoader(sheet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载文档引用的脚本，完成后创建视图
     *
     * @param document
     * @throws Exception
     */
    private void initJS(final FrameDocument document) throws Exception {

        // Only PlainElement script entries are fetched, using their src attribute.
        List<Request> requests = new ArrayList<Request>();
        List<Element2> elements = document.getScriptElements();
        for (Element2 element : elements) {
            if (element instanceof PlainElement) {
                String url = element.getAttribute("src");
                Request request = this.getLoadScript(new URI(url), (PlainElement) element);
                requests.add(request);
            }
        }
        document.getScriptElements().clear();//清空采集

        this.netClient.sendPackets(requests, new RequestsListener() {

            @Override
            public void onComplete(List<RequestData> datas) {

                // V8 is initialized before any script runs, and the scripts run one after another
                // in the order of the returned list. initViews runs even if the document was
                // cleared.
                if (getCurDocument() != null) {
                    getCurDocument().initV8();

                    for (RequestData rd : datas) {
                        doJS(rd.getData());
                    }
                }
                initViews();
            }
        });

    }

    /**
     * 处理js内容
     *
     * @param data
     */
    private void doJS(byte[] data) {
        // Any decryption failure, including a null result, leaves the raw text to be executed.
        String js = new String(data);
        if (TinyConfig.ResourceEncrypted) {
            try {
                String key = JNICall.get3DES();
                byte[] plainBytes = ThreeDes.decryptMode(key.getBytes(), data);
                js = new String(plainBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (getCurDocument() != null)
            getCurDocument().executeScripts(js);
    }

    /**
     * Replaces the panel with a new AttachableFrameView at index 0 of the root view and attaches
     * the document at the root's current measured size. It then fires onload and reports
     * completion.
     */
    private void initViews() {

        if (getCurDocument() != null) {
            rootView.removeView(rootPanel);
            rootPanel = new AttachableFrameView(context,
                    getCurDocument().getHtmlElement());
            rootView.addView(rootPanel, 0);
            if (getCurDocument() != null) {
                rootPanel.attachDocument(getCurDocument(), rootView.getMeasuredWidth(),
                        rootView.getMeasuredHeight());
                getCurDocument().getHtmlElement().onload();

                if (loadStateListener != null) {
                    loadStateListener.onLoadComplete();
                }
            }
        }

    }

    /**
     * Resolves the href against the owner document's base URI. URLs starting with file:/storage or
     * containing mnt/sdcard are used as they are; all others go through ResUtils.getHackCSS.
     */
    private Request getLoadStyleSheet(URI href, Element2 e) throws MalformedURLException {
        URI resourcesUri = e.getOwnerDocument().getBaseUri();
        URI resourceURI = ResUtils.getResourceUrl(context.getApplicationContext(), resourcesUri, href);

        String url = resourceURI.toURL().toString();
        if (!url.startsWith("file:/storage") && !url.contains("mnt/sdcard")) {
            url = ResUtils.getHackCSS(context, url);
        }
        Request request = new Request(url).isGetMethod().isResPriority();
        return request;
    }

    private Request getLoadScript(URI scriptURL, PlainElement e) throws MalformedURLException {

        URI resourcesUri = e.getOwnerDocument().getBaseUri();
        URI resourceURI = ResUtils.getResourceUrl(context.getApplicationContext(), resourcesUri, scriptURL);

        Request request = new Request(resourceURI.toURL().toString()).isResPriority().isGetMethod();
        return request;
    }

    /**
     * Uses the application's context, so this still works after onDestroy has cleared the context
     * field.
     */
    public URI getResourceUrl(URI baseURI, URI url) {
        return ResUtils.getResourceUrl(BaseTinyApplication.getInstance().getApplicationContext(), baseURI, url);
    }

    private String replaceInclude(String cdata) {
        // 替换include标签
        try {
            if (baseURL != null && baseURL.getAuthority() != null) {
                String base = baseURL.getAuthority();
                if (baseURL.getProtocol().startsWith("http")) {
                    base = baseURL.getProtocol() + "://" + base;
                }
                cdata = new IncludeReplacer(cdata, context, base).replace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cdata;
    }

    /**
     * Turns the raw page bytes into a document: it decrypts when resources are encrypted, expands
     * includes, substitutes ${key} language entries, then tokenizes and builds the element tree,
     * handing this context to the builder.
     */
    private FrameDocument initMultiLanguage(byte[] cdata) throws Exception {

        String string = null;
        if (TinyConfig.ResourceEncrypted) {
            String key = JNICall.get3DES();
            // A null decryption result is not caught here; the exception reaches navigate's error
            // handling instead.
            byte[] plainBytes = ThreeDes.decryptMode(key.getBytes(), cdata);
            string = new String(plainBytes);
        } else {
            string = new String(cdata);
        }
        String html = replaceInclude(string);

        //进行多语言的替换
        if (TinyConfig.multiLanguage) {
            // Matches ${word} placeholders. Each one is looked up for the system language, and
            // every occurrence of it is replaced at once.
            Pattern pattern = Pattern.compile("\\$\\{\\w+\\}");
            Matcher matcher = pattern.matcher(html);
            String key = PerfSettings.getSystemLanguage();
            if (!TextUtils.isEmpty(key)) {
                String group;
                while (matcher.find()) {
                    group = matcher.group();
                    // Strips "${" and "}", so "${title}" looks up "title".
                    String value = group.substring(2, group.length() - 1);
                    LangEntity langEntity = LangDBManager.INSTANCE.getLang(key, value);
                    if (langEntity != null) {
                        String lang = langEntity.getValue();
                        if (lang != null) {
                            // quoteReplacement keeps any $ and \ in the translation literal. The
                            // matcher still scans the original text, so a repeated key is looked
                            // up again, but its replaceAll finds nothing left to replace.
                            html = html.replaceAll("\\$\\{" + value + "\\}", Matcher.quoteReplacement(lang));
                        }
                    } else {
                        // A missing translation leaves the placeholder in the page and is only
                        // logged.
                        TinyLog.logToSD("multiLanguage", String.format("%s the key is %s", key, value));
                    }
                }
            } else {
                TinyLog.logToSD("multiLanguage", String.format("%s is not found", key));
            }
        }

        TinyLog.i(TAG, "data:" + html);

        MarkupTokenizer tk = new MarkupTokenizer(html); // 标记解析器
        tk.tokenize(); // 开始解析内容
        ElementTreeBuilder ttb = new ElementTreeBuilder(this); // 处理逻辑类
        TokenDispatcher dispatcher = new TokenDispatcher(tk.getTokens(), ttb); // 分发获取内容
        dispatcher.dispatch();
        FrameDocument framedoc = (FrameDocument) ttb.getDocument();
        return framedoc;
    }

    public TinyConfig getTinyConfig() {
        return tinyConfig;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * Does nothing until a navigator with a top fragment has been set.
     */
    public void reload() {
        if (navigator != null) {
            if (navigator.topFragment != null) {
                navigator.topFragment.reload();
            }
        }
    }

    public AttachableFrameView getRootPanel() {
        return rootPanel;
    }

    public FrameDocument getCurDocument() {
        return curDocument;
    }

    public void setCurDocument(FrameDocument doc) {
        this.curDocument = doc;
    }

    public void clearCurDocument() {
        this.curDocument = null;
    }

    public NetClient getNetClient() {
        return netClient;
    }

    public void setLoadStateListener(LoadStateListener listener) {
        this.loadStateListener = listener;
    }

    public LoadStateListener getLoadStateListener() {
        return this.loadStateListener;
    }

    public Navigator getNavigator() {
        return navigator;
    }

    public void setNavigator(Navigator navigator) {
        this.navigator = navigator;
    }

    public URL getBaseURL() {
        return this.baseURL;
    }

    /**
     * The toast is posted to the frame's handler and skipped if onDestroy has already cleared the
     * context.
     */
    public void info(final String message) {
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (context != null) {
                    ToastUtil.showToast(context, message, Toast.LENGTH_SHORT);
                }
            }

        });
    }

    public TinyFrame getTiny() {
        return tiny;
    }

    public Handler getHandler() {
        return tiny.getHandler();
    }


    /**
     * After unSubscribe the disposed composite is kept, so anything added later is disposed at
     * once.
     */
    protected void addSubscribe(Disposable subscription) {
        if (mCompositeDisposable == null) {
            mCompositeDisposable = new CompositeDisposable();
        }
        mCompositeDisposable.add(subscription);

    }

    protected void unSubscribe() {
        if (mCompositeDisposable != null) {
            mCompositeDisposable.dispose();
        }
    }
}
