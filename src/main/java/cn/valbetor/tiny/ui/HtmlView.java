/*
 * Embeds a WebView in a Box so a markup element can show a web page or an HTML string. The
 * constructor posts all setup to the handler. That setup picks a scrolling or non-scrolling
 * WebView from the "noscroll" attribute, applies attribute-driven settings, installs the "Tiny"
 * JavaScript bridge and the clients, loads the "url" attribute and sets a result listener. File
 * uploads go through chromeClient: the callback is stored, camera permission is requested, a
 * chooser is started for a result, and the listener hands the chosen or captured image back to
 * that callback. SSL errors go ahead only when the server key matches an application certificate
 * resource, and scrolls to the top or bottom are reported to the element as "scrollCallBack"
 * events.
 */
package cn.valbetor.tiny.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.R;
import cn.valbetor.tiny.ResultListener;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.NetClientConfig;
import cn.valbetor.tiny.net.http.MemoryCookieJar;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.AndroidUtils;
import cn.valbetor.tiny.util.ByteUtil;
import cn.valbetor.tiny.util.FileUtil;
import cn.valbetor.tiny.util.ImageFilePath;
import cn.valbetor.tiny.util.ImageUtil;
import cn.valbetor.tiny.util.ParseUtil;
import cn.valbetor.tiny.util.PermissionUtil;
import cn.valbetor.tiny.util.ResUtils;
import cn.valbetor.tiny.util.ToastUtil;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

/**
 * HtmlView,用来展示html内容
 */
public class HtmlView extends Box {
    /**
     * Stays null until the runnable posted by the constructor has run, and again after onDestroy.
     * setWebOption, resumeWebView and pause check for this, but canGoBack, goBack, setData and
     * evaluateJavascript expect it to be set.
     */
    private WebView webView;

    /**
     * Callback for the single-Uri request code. It is set to null once it receives a value, so it
     * is answered at most once.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending callback from onShowFileChooser. Only one is held at a time, and it is cleared after
     * each answer so the page is never answered twice.
     */
    private ValueCallback<Uri[]> uploadMessageArray;
    /**
     * Set by openImageChooser to "file:" plus the absolute path the camera writes to. It is read
     * when the chooser returns RESULT_OK with no intent.
     */
    private String cameraPhotoPath;

    private WebChromeClient chromeClient = new WebChromeClient() {

        // An older callback still pending is answered with null before being replaced, so the
        // page's earlier chooser completes. Returning true means this view will answer
        // filePathCallback later, either from the result listener or from the permission-denied
        // path.
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if (uploadMessageArray != null) {
                uploadMessageArray.onReceiveValue(null);
            }

            uploadMessageArray = filePathCallback;
            // 申请权限
            requestCameraPermission(getContext());
            return true;

        }

    };
    private WebViewClient webViewClient = new WebViewClient() {

        // Adds the "Tiny" bridge again after every page load. Here this is done without the
        // NetClientConfig check that configureJsBridge applies.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (element != null) {
                webView.addJavascriptInterface(new WebAppInterface(element), "Tiny");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isHandle = false;
            if ((url.startsWith("http:") || url.startsWith("https:")) && !url.endsWith(".apk")) {
                view.loadUrl(url);
                isHandle = true;
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    ToastUtil.showToast(view.getContext(), TinyConfig.ActivityNotFound_MSG, Toast.LENGTH_SHORT);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The url counts as handled even when the launch failed, so the WebView does not
                // try to show a scheme it cannot load.
                isHandle = true;
            }
            return isHandle;
        }

        // 处理https请求，当访问https页面时会回调该方法
        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            // Without an element no certificate list is consulted, and the load is cancelled.
            if (element != null) {
                List<Integer> certificates = BaseTinyApplication.getInstance()
                        .getCertificates();
                boolean isTrusted = false;
                // Tries each application certificate resource id in turn and stops at the first
                // match. An empty list leaves isTrusted false, which cancels the load.
                for (Integer certificate : certificates) {
                    isTrusted = isCertificateTrusted(certificate, error);
                    if (isTrusted) {
                        break;
                    }
                }
                if (isTrusted) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }

            } else {
                handler.cancel();
            }
        }
    };
    private ScrollWebView.ScrollCallback scrollCallback = new ScrollWebView.ScrollCallback() {
        @Override
        public void onScroll(WebView webView, int l, int t, int oldl, int oldt) {
            // Content height is scaled to pixels and compared with the visible bottom edge plus
            // one. Example: content 1000 at scale 1.0, view height 600 and scrollY 400 give 1000 -
            // 1001 = -1, which counts as bottom. scrollY 398 gives 1, which does not.
            if (webView.getContentHeight() * webView.getScale() - (webView.getHeight() + webView.getScrollY() + 1) <= 0) {
                TinyLog.w("HtmlView", "WebView is bottom");
                if (element != null) {
                    element.onEmbedEvent("scrollCallBack", new Object[]{"bottom"});
                }
            } else {
                // Top is only checked when the bottom test failed. A page shorter than the view
                // therefore reports only "bottom".
                if (webView.getScrollY() < 1) {
                    if (element != null) {
                        element.onEmbedEvent("scrollCallBack", new Object[]{"top"});
                    }
                }
            }

        }
    };

    public HtmlView(final Context context, final TmlElement element) {
        super(context, element);
        // All setup runs later on the handler, so webView and its clients do not exist yet when
        // the constructor returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                HtmlView.this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                // Only the exact string "true" picks NoScrollWebView, which onMeasure handles
                // specially. Any other value, or no attribute, gives a ScrollWebView with the
                // scroll callback.
                if (element.getAttribute("noscroll") != null && element.getAttribute("noscroll").equals("true")) {
                    webView = new NoScrollWebView(context);
                } else {
                    webView = new ScrollWebView(context);
                }
                AndroidUtils.setSoftInputAdjustResize(context);
                // A colour of 0 is fully transparent, so the Box's own background shows through.
                webView.setBackgroundColor(0);
                applyWebSettings(webView, element);
                configureJsBridge(webView, element);
                bindWebClients(webView);
                // An empty or missing url leaves the WebView blank until setData or loadResource
                // is called.
                String resUrl = HtmlView.this.element.getAttribute("url");
                if (!TextUtils.isEmpty(resUrl)) {
                    loadResource(resUrl);
                }
                // Detaches the WebView from any earlier parent, because ViewGroup.addView throws
                // if the child already has one.
                if (webView.getParent() != null && webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                HtmlView.this.addView(webView);
                webView.setOnTouchListener(new SwipeTouchListener());
                // 注册回调
                registerResultListener();

                // Only ScrollWebView reports scrolls; NoScrollWebView gets no callback.
                if (webView instanceof ScrollWebView) {
                    ((ScrollWebView) webView).setScrollCallback(scrollCallback);
                }
            }
        });

    }

    /**
     * For each touch event, decides whether the WebView or its ancestors get the gesture. By
     * default the WebView keeps it. A drag of more than 50 px that starts within 50 px of an edge
     * and moves inward is released to the parent.
     */
    private class SwipeTouchListener implements android.view.View.OnTouchListener {

        /**
         * The down position is kept across events, so each MOVE is compared with where the gesture
         * started.
         */
        private float downX;
        private float downY;
        private float moveX;
        private float moveY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A scrollEnabled value of "false" lets ancestors intercept from the start. Otherwise
            // the WebView claims the gesture, and only the edge checks below can release it.
            if (element != null && element.getAttribute("scrollEnabled") != null && element.getAttribute("scrollEnabled").equals("false")) {
                ((WebView) v).requestDisallowInterceptTouchEvent(false);
            } else {
                ((WebView) v).requestDisallowInterceptTouchEvent(true);
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                downX = event.getX();
                downY = event.getY();

            }

            int width = HtmlView.this.getWidth();
            int height = HtmlView.this.getHeight();

            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                moveX = event.getX();
                moveY = event.getY();

                // swipe up
                if ((downY - moveY) > 50) {
                    // Example: with height 800, a press at y 770 (30 px from the bottom) dragged
                    // above y 720 hands the gesture to the parent.
                    if (downY < height && height - downY < 50) {
                        ((WebView) v).requestDisallowInterceptTouchEvent(false);
                    }
                } else if ((moveY - downY) > 50) {
                    // A downward drag releases the gesture only when it began in the top 50 px,
                    // between 0 and 50 exclusive.
                    if (downY > 0 && downY < 50)
                        ((WebView) v).requestDisallowInterceptTouchEvent(false);
                }

                if ((downX - moveX) > 50) {
                    if (downX < width && width - downX < 50) {
                        ((WebView) v).requestDisallowInterceptTouchEvent(false);
                    }
                } else if ((moveX - downX) > 50) {
                    if (downX > 0 && downX < 50)
                        ((WebView) v).requestDisallowInterceptTouchEvent(false);
                }

            }
            // Returning false lets the WebView's own touch handling still run for every event.
            return false;
        }
    }

    /**
     * Opens a chooser for taking a photo or picking an image.
     */
    private void openImageChooser() {
        // The camera intent is offered only when some activity can handle it and a target file
        // could be created. Otherwise the chooser shows only the GET_CONTENT image picker.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(element.getContext().getTiny().getContext().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = ImageFilePath.createImageFile();

            if (photoFile != null) {
                // The extra gets the plain path. cameraPhotoPath then gets a "file:" prefix
                // because the result listener hands it to the page as a Uri, and strips the prefix
                // again to read the file.
                cameraPhotoPath = photoFile.getAbsolutePath();
                takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
                cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                // On API 24 and up, the camera app is also granted read access to the output Uri
                // taken from AndPermission.getFileUri.
                if (Build.VERSION.SDK_INT >= 24) {// Android 7.0 及以上
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, AndPermission.getFileUri(context, photoFile));
            } else {
                takePictureIntent = null;
            }
        }

        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");

        Intent[] intentArray;
        if (takePictureIntent != null) {
            intentArray = new Intent[]{takePictureIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        // The result comes back through the listener set in registerResultListener, under
        // REQUEST_CODE_INPUT_FILE_REQUEST_CODE.
        element.getContext().getTiny().startActivityForResult(chooserIntent, Tiny.REQUEST_CODE_INPUT_FILE_REQUEST_CODE);

    }

    /**
     * A grant opens the chooser. A denial still opens it unless the user chose to always deny; in
     * that case the pending upload callback gets null so the page is not left waiting. The failure
     * toast shows on every denial.
     */
    private void requestCameraPermission(final Context mContext) {
        PermissionUtil.requestPermission(mContext, new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                openImageChooser();
            }
        }, new Action<List<String>>() {
            @Override
            public void onAction(@NonNull List<String> data) {
                if (!PermissionUtil.hasAlwaysDeniedPermission(mContext, data)) {
                    openImageChooser();
                } else {
                    uploadMessageArray.onReceiveValue(null);
                    uploadMessageArray = null;
                }
                ToastUtil.showToast(mContext, R.string.permission_failure, Toast.LENGTH_SHORT);
            }
        }, Manifest.permission.CAMERA);
    }


    /**
     * Compares only public keys. The server certificate is serialized through
     * SslCertificate.saveState and its X.509 bytes are parsed back, while the raw resource
     * certResID is parsed as X.509 too. It returns false for an id of -1, a null bundle, or a
     * parse failure.
     */
    private boolean isCertificateTrusted(int certResID, SslError error) {
        Bundle bundle = SslCertificate.saveState(error.getCertificate());
        if (bundle != null) {
            byte[] bytes = bundle.getByteArray("x509-certificate");
            if (certResID != -1) {
                InputStream ip = null;
                try {
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    ip = getContext().getResources().openRawResource(certResID);
                    Certificate ca = cf.generateCertificate(new ByteArrayInputStream(bytes));
                    Certificate c = cf.generateCertificate(ip);

                    if (ca.getPublicKey().equals(c.getPublicKey())) {
                        return true;
                    } else {
                        return false;
                    }

                } catch (CertificateException e) {
                    e.printStackTrace();
                } finally {
                    // The raw resource stream is closed whether parsing succeeded or threw.
                    if (ip != null) {
                        try {
                            ip.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return false;
    }

    private void applyWebSettings(WebView webView, TmlElement tmlElement) {
        if (webView == null || tmlElement == null) {
            return;
        }
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        // JavaScript follows the global NetClientConfig flag, not any element attribute.
        webView.getSettings().setJavaScriptEnabled(NetClientConfig.getInstance().isWebViewAcceptJS());
        //开启DOM storage API 功能
        webView.getSettings().setDomStorageEnabled(true);
        //开启database storage API功能
        webView.getSettings().setDatabaseEnabled(true);
        //database缓存路径
        webView.getSettings().setDatabasePath(context.getApplicationContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setSavePassword(false);
        //不使用缓存
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The cache is turned off and cleared here, so every load fetches from the network.
        webView.clearCache(true);

        // Only the exact value "true" turns these on. Turning them off at runtime goes through
        // setWebOption.
        String viewPort = tmlElement.getAttribute("viewport");
        if (viewPort != null) {
            if (viewPort.equals("true")) {
                webView.getSettings().setUseWideViewPort(true);
                webView.getSettings().setLoadWithOverviewMode(true);
            }
        }

        String supportZoom = tmlElement.getAttribute("supportzoom");
        if (supportZoom != null) {
            if (supportZoom.equals("true")) {
                webView.getSettings().setSupportZoom(true);
                webView.getSettings().setBuiltInZoomControls(true);
                //画面自适应屏幕
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            }
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private void configureJsBridge(WebView webView, TmlElement tmlElement) {
        if (webView == null || tmlElement == null) {
            return;
        }
        // Removes interfaces that older platform WebViews register by themselves, leaving "Tiny"
        // as the page's bridge.
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        if (NetClientConfig.getInstance().isWebViewAcceptJS()) {
            webView.addJavascriptInterface(new WebAppInterface(tmlElement), "Tiny");
        }
        // The WebView cannot take focus by key navigation but can by touch, so tapping a form
        // field still focuses it.
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(true);
    }

    private void bindWebClients(WebView webView) {
        if (webView != null) {
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(chromeClient);
        }
    }

    /**
     * 注册监听
     */
    private void registerResultListener() {
        if (element != null) {
            element.getContext().getTiny().setResultListener(new ResultListener() {
                @Override
                public void onResult(int requestCode, int resultCode, Object data) {
                    // results stays null on cancel or when no data came back, and that null is
                    // what the page's callback receives.
                    Uri[] results = null;
                    Intent intent = (Intent) data;


                    if (requestCode == Tiny.REQUEST_CODE_FILECHOOSER_RESULTCODE) {
                        if (uploadMessage == null) {
                            return;
                        }
                        Uri result = null;
                        if (intent != null && resultCode == Activity.RESULT_OK) {
                            result = intent.getData();
                        }

                        if (result != null) {
                            String path = ImageFilePath.getPath(element.getContext().getTiny()
                                    .getContext(), result);
                            if (!path.isEmpty()) {
                                result = Uri.parse("file:///" + path);
                            }
                        }

                        uploadMessage.onReceiveValue(result);
                        uploadMessage = null;

                    } else if (requestCode == Tiny.REQUEST_CODE_INPUT_FILE_REQUEST_CODE) {
                        if (uploadMessageArray == null) {
                            return;
                        }
                        if (resultCode == Activity.RESULT_OK) {
                            // A camera capture returns no intent, because its output went to
                            // EXTRA_OUTPUT. The saved file is therefore compressed in place with a
                            // target of 3072 passed to ImageUtil.compressByte, and its Uri is
                            // returned.
                            if (intent == null) {
                                //If there is not data, then we may have taken a photo
                                if (cameraPhotoPath != null) {
                                    TinyLog.d("camera_photo_path",cameraPhotoPath);
                                    // Removing the "file:" prefix gives back the filesystem path,
                                    // so "file:/x/y.jpg" becomes "/x/y.jpg".
                                    String path = cameraPhotoPath.replace("file:", "");
                                    byte[] imageBt = ByteUtil.fileToBytes(path);
                                    if (!ByteUtil.isEmpty(imageBt)) {
                                        imageBt = ImageUtil.compressByte(imageBt, 3072);
                                        FileUtil.save2File(imageBt, path);
                                    }
                                    results = new Uri[]{Uri.parse(cameraPhotoPath)};
                                }
                            } else {
                                String dataString = intent.getDataString();
                                TinyLog.d("camera_dataString",dataString);
                                if (dataString != null) {
                                    results = new Uri[]{Uri.parse(dataString)};
                                }
                            }
                        }

                        uploadMessageArray.onReceiveValue(results);
                        uploadMessageArray = null;
                    }
                }
            });
        }

    }

    /**
     * Runtime counterpart of the viewport and supportzoom attributes. Unlike applyWebSettings it
     * can also turn them off; unknown names are ignored.
     */
    public void setWebOption(String typeName, boolean enabled) {
        if (typeName == null || webView == null) {
            return;
        }
        if (typeName.equals("supportzoom")) {
            webView.getSettings().setSupportZoom(enabled);
            webView.getSettings().setBuiltInZoomControls(enabled);
            webView.getSettings().setLayoutAlgorithm(enabled ? WebSettings.LayoutAlgorithm.SINGLE_COLUMN : WebSettings.LayoutAlgorithm.NORMAL);
        } else if (typeName.equals("viewport")) {
            webView.getSettings().setUseWideViewPort(enabled);
            webView.getSettings().setLoadWithOverviewMode(enabled);
        }
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void setData(String data) {
        if (data.startsWith("https://") || data.startsWith("http://")) {
            webView.loadUrl(data);
        } else {
            webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
        }
    }

    public void loadResource(String url) {
        url = url.replace(" ", "");
        try {
            URI resourceUri = ResUtils.getResourceUrl(context, element.getOwnerDocument().getBaseURI(), new URI(url));
            String resolvedUrl = resourceUri.toString();
            if (resolvedUrl.startsWith("file:")) {
                String path;
                if (resourceUri.getAuthority() != null) {
                    path = resourceUri.getAuthority() + resourceUri.getRawPath();
                } else {
                    path = resourceUri.getRawPath();
                }
                // The leading slash is dropped so the prefixes below add exactly one.
                if (path.startsWith("/")) {
                    path = path.substring(1);
                }

                if (path.startsWith("storage") || path.contains("mnt/sdcard")) {
                    resolvedUrl = "file:///" + path;
                } else {
                    resolvedUrl = "file:///android_asset/" + path;
                }

            }
            loadUrlWithCookies(resolvedUrl);

        } catch (URISyntaxException e) {
            e.printStackTrace();
            loadUrlWithCookies(url);
        } catch (Exception e) {
            e.printStackTrace();
            loadUrlWithCookies(url);
        }
    }

    /**
     * Runs the script through a javascript: url, so no return value comes back to the caller.
     */
    public void evaluateJavascript(String script) {
        System.out.println("javascript:"+script);
        webView.loadUrl("javascript:" + script);
    }

    public void resumeWebView() {
        if (webView == null) {
            return;
        }
        // Only views whose useVoice attribute is exactly "true" resume. resumeTimers acts on every
        // WebView in the process, not just this one.
        if (element.getAttribute("useVoice") != null && element.getAttribute("useVoice").equals("true")) {
            webView.resumeTimers();
            webView.onResume();
        }
    }


    @Override
    public void pause() {
        if (webView == null) {
            return;
        }
        // Mirrors resumeWebView. pauseTimers stops JavaScript timers for all WebViews in the
        // process until they are resumed.
        if (element.getAttribute("useVoice") != null && element.getAttribute("useVoice").equals("true")) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    /**
     * CookieManager is process-wide, so this wipes every WebView cookie along with this view's
     * history, form data and cache. It then deletes the two WebView database files from app
     * storage.
     */
    public void clearCookiesAndCache() {
        // CookieSyncManager.getInstance requires createInstance to have been called first.
        CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);// 允许cookies
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        // 清除数据库缓存(clear localstorage)
        getContext().deleteDatabase("webview.db");
        getContext().deleteDatabase("webviewCache.db");
    }

    /**
     * When loadCookie is "true", the JSESSIONID for the url's host is taken from MemoryCookieJar.
     * If several cookies carry that name, the last one in the list wins. Without the attribute, or
     * with no non-empty value, the url loads plainly.
     */
    public void loadUrlWithCookies(String url) {
        if (element != null) {
            String loadCookie = element.getAttribute("loadCookie");
            if (loadCookie != null && loadCookie.equals("true")) {
                String host = MemoryCookieJar.getInstance().extractHost(url);
                List<Cookie> cookieList = MemoryCookieJar.getInstance().getCookiesForHost(host);
                String value = null;
                if (cookieList != null && !cookieList.isEmpty()) {
                    for (Cookie cookie : cookieList) {
                        value = cookie.name().equals("JSESSIONID") ? cookie.value() : value;
                    }
                }
                if (!TextUtils.isEmpty(value)) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", "JSESSIONID=" + value);
                    // Stored WebView cookies, cache and history are wiped before this load, so the
                    // header's session id is the only cookie sent.
                    clearCookiesAndCache();
                    webView.loadUrl(url, headers);
                    return;
                }
            }
        }
        webView.loadUrl(url);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores adjustPan, which the constructor switched to adjustResize.
        AndroidUtils.setSoftInputAdjustPan(getContext());
        if (webView != null) {
            // Timers are resumed before destroying, so a pause() still in effect does not carry
            // over to other WebViews in the process.
            webView.resumeTimers();
            clearCookiesAndCache();
            webView.destroy();
            // After this, methods that check webView return early.
            webView = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For NoScrollWebView, each measure pass after the WebView has a non-zero height asks the
        // element to invalidate, so it lays out again around the WebView's current height. A zero
        // height means the page has not laid out yet and is skipped.
        if (webView instanceof NoScrollWebView) {
            if (webView.getHeight() == 0) {
                return;
            }
            if (element != null) {
                element.invalidate();
            }
            TinyLog.w("NoScrollWebView", String.format("webView :%s", webView.getHeight()));
            TinyLog.w("NoScrollWebView", String.format("webView parent:%s", HtmlView.this.getHeight()));
        }
    }
}
