/*
 * Sends each request to HTTP, a sandbox or asset file reader, or a local file reader, chosen by
 * its protocol. Each path is built as an RxJava Flowable that works on the io scheduler and
 * delivers on the Android main thread. HTTP requests are recorded in a synchronized map keyed by
 * their URI string. This lets the one progress listener given to the lazily built Retrofit send
 * upload and download progress to the matching request; the subscriber removes the entry on a
 * result or an error. Every subscription joins one CompositeDisposable created on first use, and
 * the subscribers here remove themselves when they complete or fail. executeAll builds the same
 * flowables unsubscribed, merges them with errors delayed, and passes all collected results to one
 * listener.
 */
package cn.valbetor.tiny.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.R;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.http.ApiService;
import cn.valbetor.tiny.net.http.HttpClientMode.ProgressListener;
import cn.valbetor.tiny.net.http.RetrofitMode;
import cn.valbetor.tiny.util.ByteUtil;
import cn.valbetor.tiny.util.ImageUtil;
import cn.valbetor.tiny.util.UnicodeInputStream;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.ResourceSubscriber;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.conn.ConnectTimeoutException;

import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Holder-class singleton: the shared instance is built on the first getInstance call, under the
 * JVM's class-initialization locking.
 */
public class RequestManager3 {
    private final String logTag = "RequestManager";
    private static final class InstanceHolder {
        private static final RequestManager3 instance = new RequestManager3();
    }

    public static final RequestManager3 getInstance() {
        return RequestManager3.InstanceHolder.instance;
    }

    private ApiService api;
    private Retrofit retrofit;
    private boolean downloading;
    /**
     * Maps a request URI string to the HTTP request in flight. removePending locks on this map so
     * its check-then-remove is one step.
     */
    private Map<String, Request> pendingRequests;
    private ProgressListener transferListener;
    /**
     * Stays null until addDisposable first runs.
     */
    protected CompositeDisposable disposables;//所有监听集合

    public RequestManager3() {
        pendingRequests = Collections.synchronizedMap(new HashMap<String, Request>());
        downloading = false;
        // Shared by every HTTP call through the Retrofit built in getRetrofit. A total of -1 is
        // skipped, so listeners only get progress that has a known total size.
        transferListener = new ProgressListener() {
            @Override
            public void onUpload(String key, long progress, long totalSize) {
                if (totalSize == -1) return;
                // Progress for a key that is not pending is dropped. This covers local and file
                // requests and calls that have already finished.
                Request pending = pendingRequests.get(key);
                if (pending != null) {
                    pending.notifyTransferredListeners(totalSize, progress);
                }
            }

            @Override
            public void onDownload(String key, long progress, long totalSize) {
                if (totalSize == -1) return;
                Request pending = pendingRequests.get(key);
                if (pending != null) {
                    pending.notifyTransferredListeners(totalSize, progress);
                }
            }
        };
    }

    public Context getContext() {
        return BaseTinyApplication.getInstance().getApplicationContext();
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * Built once from the shared Retrofit and reused for all later calls.
     */
    private ApiService getApi() {
        if (api == null) {
            api = getRetrofit().create(ApiService.class);
        }
        return api;
    }

    /**
     * Built with transferListener, so transfer progress from every call goes back through
     * pendingRequests.
     */
    private Retrofit getRetrofit() {
        if (retrofit == null) {
            retrofit = RetrofitMode.NORMAL.createRetrofit(getContext(), transferListener);
        }
        return retrofit;
    }

    /**
     * Maps the failure type to a localized message and a code. Timeouts (socket or connect) give
     * 1. A missing file or unknown host gives 2. Anything else gives 0, with the exception's own
     * message or a generic string when that is null. For example, a SocketTimeoutException reaches
     * listeners as request_socketTimeout with code 1.
     */
    private void handleError(Request request, Throwable throwable) {
        TinyLog.e(logTag, String.format("%s error: %s", logTag, throwable.getMessage()));
        if (throwable instanceof FileNotFoundException) {
            request.notifyErrorListeners(getContext().getString(R.string.request_fileNotFound), 2);
        } else if (throwable instanceof SocketTimeoutException) {
            request.notifyErrorListeners(getContext().getString(R.string.request_socketTimeout), 1);
        } else if (throwable instanceof UnknownHostException) {
            request.notifyErrorListeners(getContext().getString(R.string.request_UnknownHost), 2);
        } else if (throwable instanceof ConnectTimeoutException) {
            request.notifyErrorListeners(getContext().getString(R.string.request_connectTimeout), 1);
        } else {
            if (throwable.getMessage() != null) {
                request.notifyErrorListeners(throwable.getMessage(), 0);
            } else {
                request.notifyErrorListeners(getContext().getString(R.string.request_exception), 0);
            }
        }
    }

    /**
     * 设置不同请求的超时时间
     */
    private void applyTimeout(Request request) {
        // A request timeout of -1 means the NetClientConfig connection timeout. The chosen value
        // is then used for the connect, read and write timeouts alike.
        int connectTimeout = (request.getTimeout() == - 1) ? (int) NetClientConfig.getInstance().getConnectionTimeout() : request.getTimeout();
        try {
            // Uses reflection to reach the OkHttpClient behind the shared Retrofit and write its
            // timeout fields. The values stay on that client for later requests until another
            // request writes new ones. If a field is missing or cannot be accessed, the stack
            // trace is printed and the old timeouts remain.
            Field factory = getRetrofit().getClass().getDeclaredField("callFactory");
            factory.setAccessible(true);
            OkHttpClient client = (OkHttpClient) factory.get(getRetrofit());
            Field connect = client.getClass().getDeclaredField("connectTimeout");
            connect.setAccessible(true);
            connect.setInt(client, connectTimeout);

            Field readTimeout = client.getClass().getDeclaredField("readTimeout");
            readTimeout.setAccessible(true);
            readTimeout.setInt(client, connectTimeout);

            Field writeTimeout = client.getClass().getDeclaredField("writeTimeout");
            writeTimeout.setAccessible(true);
            writeTimeout.setInt(client, connectTimeout);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    private void removePending(String key, Request request) {
        // Local and file requests use a null key and are never pending. Only this request's own
        // entry goes, so a newer request under the same key stays pending.
        if (! TextUtils.isEmpty(key)) {
            synchronized (pendingRequests) {
                if (pendingRequests.get(key) == request) {
                    pendingRequests.remove(key);
                }
            }
        }
    }

    /**
     * Creates the composite on the first add.
     */
    protected void addDisposable(Disposable disposable) {
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }

    /**
     * 创建订阅
     */
    private ResourceSubscriber<RequestEntity> createSubscriber(final String key, final Request request) {
        // Pending cleanup happens in onNext and onError; onComplete and onError drop this subscriber
        // from the composite.
        return new ResourceSubscriber<RequestEntity>() {
            @Override
            public void onNext(RequestEntity entity) {
                deliver(entity);
            }

            // Copies the OkHttp headers into Apache Header objects by index, so order and repeated
            // names are kept. A response with no headers reaches listeners with a null array.
            public void deliver(RequestEntity entity) {
                if (entity.getHeaders() != null) {
                    Headers headers = entity.getHeaders();
                    int count = headers.size();
                    Header[] headers1 = new Header[count];
                    for (int at = 0; at < count; at++) {
                        Header header = new BasicHeader(headers.name(at), headers.value(at));
                        headers1[at] = header;
                    }
                    request.notifyListeners(entity.getData(), headers1);
                } else {
                    request.notifyListeners(entity.getData(), null);
                }
                // The pending entry is removed only after the listeners have run.
                removePending(key, request);
            }

            @Override
            public void onError(Throwable t) {
                handleError(request, t);
                removePending(key, request);
                if (disposables != null) disposables.remove(this);
            }

            @Override
            public void onComplete() {
                if (disposables != null) disposables.remove(this);
            }
        };
    }

    /**
     * Gives the API calls an empty map in place of null, so they always get a map for headers and
     * params.
     */
    private Map<String, String> nonNullMap(Map<String, String> map) {
        return map == null ? new HashMap<String, String>() : map;
    }


    /**
     * 网络获取单个
     */
    private void executeGet(final Request request) {
        // The same URI string that dispatchHttp used to register the request, so removePending
        // finds the entry.
        final String key = request.getURI().toString();
        Flowable<RequestData> flowable = createGetFlowable(request);
        ResourceSubscriber<RequestEntity> subscriber = createSubscriber(key, request);
        // extractEntity drops the RequestData wrapper, so subscribers get only the entity.
        addDisposable(flowable.map(RequestTransforms.extractEntity()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(subscriber));
    }

    /**
     * 构建GET 请求
     */
    private Flowable<RequestData> createGetFlowable(final Request request) {
        String key = request.getURI().toString();
        // The response goes to bytes, is decrypted when the response marks it, and then passes
        // through prepareRequestData, which may install it as a resource or save it as a download.
        Flowable observable = getApi().getResource(key, nonNullMap(request.getHeaders()), nonNullMap(request.getParams()));
        Flowable<RequestData> flowable = observable.map(RequestTransforms.responseToEntity())
                .map(RequestTransforms.decryptEntity(request))
                .map(RequestTransforms.prepareRequestData(request));
        // Timeouts are written while the flowable is built, before it is subscribed.
        applyTimeout(request);
        return flowable;
    }

    /**
     * 提交表单
     */
    private void executeWithFormBody(final Request request) {
        final String key = request.getURI().toString();
        Flowable<RequestData> flowable = createFormBodyFlowable(request);
        ResourceSubscriber<RequestEntity> subscriber = createSubscriber(key, request);
        addDisposable(flowable.map(RequestTransforms.extractEntity()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(subscriber));
    }

    /**
     * 构建表单请求流
     */
    private Flowable<RequestData> createFormBodyFlowable(final Request request) {
        String key = request.getURI().toString();
        // buildRequestBody signs the request and may add headers to it. It has to run before
        // request.getHeaders() is read for postResource, or the signing headers would not be sent.
        RequestBody body = RequestTransforms.buildRequestBody(request);
        Flowable<RequestData> flowable = getApi().postResource(key, nonNullMap(request.getHeaders()), body).map(RequestTransforms.responseToEntity()).map(RequestTransforms.decryptEntity(request)).map
                (RequestTransforms.prepareRequestData(request));
        applyTimeout(request);
        return flowable;
    }


    /**
     * 携带body
     */
    private void executeWithBody(final Request request) {
        final String key = request.getURI().toString();
        Flowable<RequestData> flowable = createBodyFlowable(request);
        ResourceSubscriber<RequestEntity> subscriber = createSubscriber(key, request);
        addDisposable(flowable.map(RequestTransforms.extractEntity()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(subscriber));
    }

    /**
     * 构建带有body的请求流
     */
    private Flowable<RequestData> createBodyFlowable(final Request request) {
        String key = request.getURI().toString();
        // As with POST, the body is built first so that signing and encryption headers are already
        // in the header map passed to putResource.
        RequestBody body = RequestTransforms.buildRequestBody(request);
        Flowable<RequestData> flowable = getApi().putResource(key, nonNullMap(request.getHeaders()), body).map(RequestTransforms.responseToEntity()).map(RequestTransforms.decryptEntity(request)).map
                (RequestTransforms.prepareRequestData(request));
        applyTimeout(request);
        return flowable;
    }


    private void executeWithoutBody(final Request request) {
        final String key = request.getURI().toString();
        Flowable<RequestData> observable = createBodylessFlowable(request);
        ResourceSubscriber<RequestEntity> subscriber = createSubscriber(key, request);
        addDisposable(observable.map(RequestTransforms.extractEntity()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(subscriber));
    }

    /**
     * DELETE sends headers only and has its own response mapping in place of responseToEntity.
     */
    private Flowable<RequestData> createBodylessFlowable(final Request request) {
        final String key = request.getURI().toString();
        Flowable<RequestData> flowable = getApi().deleteResource(key, nonNullMap(request.getHeaders())).map(new Function<Response<ResponseBody>, RequestEntity>() {
            @Override
            public RequestEntity apply(@NonNull Response<ResponseBody> response) {
                RequestEntity entity = new RequestEntity();
                entity.setHeaders(response.headers());
                // A non-2xx response goes to onError with its status; a 2xx one without a body
                // (204, 205) is an empty result.
                if (!response.isSuccessful()) {
                    throw new HttpException(response);
                }
                ResponseBody body = response.body();
                // The whole body is read into memory.
                entity.setData(body != null ? ByteUtil.bufferedInputStreamToBytes(new BufferedInputStream(body.byteStream())) : new byte[0]);
                return entity;
            }
        }).map(RequestTransforms.decryptEntity(request)).map(RequestTransforms.toRequestData(request.getRequri()));
        applyTimeout(request);
        return flowable;
    }

    /**
     * 直接加载本地图片或者文件
     */
    private void dispatchLocal(final Request request) {
        final String path = getPath(request);
        executeLocal(path, request);
    }

    private void executeLocal(final String path, final Request request) {
        // A null key means the request is never pending, so removePending does nothing for it.
        final String key = null;
        final Flowable<RequestData> observable = createLocalFlowable(path);
        ResourceSubscriber<RequestEntity> subscriber = createSubscriber(key, request);
        addDisposable(observable.map(RequestTransforms.extractEntity()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(subscriber));
    }

    private Flowable<RequestData> createLocalFlowable(final String path) {
        Flowable<String> flowable = Flowable.just(path);
        return flowable.map(new Function<String, byte[]>() {
            @Override
            public byte[] apply(@NonNull String p) {
                return ByteUtil.fileToBytes(p.startsWith("/") ? p : "/" + p);
            }
        }).map(new Function<byte[], RequestEntity>() {
            @Override
            public RequestEntity apply(@NonNull byte[] bytes) {
                RequestEntity entity = new RequestEntity();
                // The suffix test ignores case and has no dot, so any path ending in jpg, png or
                // jpeg is decoded as an image. Empty data and other files pass through as raw
                // bytes.
                if (! ByteUtil.isEmpty(bytes) && (path.toLowerCase().endsWith("jpg") || (path.toLowerCase().endsWith("png")) || (path.toLowerCase().endsWith("jpeg")))) {
                    int scale = 1;
                    // Picks the smallest integer scale at which length / scale is no more than 1
                    // MiB. For 2,621,440 bytes: scale 1 gives 2,621,440 and scale 2 gives
                    // 1,310,720, both too large, so the loop stops at scale 3 with 873,813.
                    while (bytes.length / scale > 1024 * 1024) {
                        scale++;
                    }
                    Bitmap bitmap = ImageUtil.bytesToBitmap(bytes, scale);
                    byte[] bits = ImageUtil.bitmapToBytes(bitmap);
                    // The bitmap is freed once it has been encoded back into bits.
                    bitmap.recycle();
                    entity.setData(bits);
                } else {
                    entity.setData(bytes);
                }
                return entity;
            }
        }).map(RequestTransforms.toRequestData(path));
    }


    /**
     * 读取本地文件
     */
    private void dispatchFile(final Request request) {
        final String path = getPath(request);
        executeFile(path, request);
    }


    private void executeFile(final String path, final Request request) {
        final String key = null;
        Flowable<RequestData> flowable = createFileFlowable(path);
        addDisposable(flowable.map(RequestTransforms.extractEntity()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(createSubscriber(key, request)));
    }

    /**
     * 读取沙盒文件或 assets 资源
     */
    private Flowable<RequestData> createFileFlowable(final String page) {
        Flowable<String> flowable = Flowable.just(page);
        return flowable.map(new Function<String, BufferedInputStream>() {
            @Override
            public BufferedInputStream apply(@NonNull String path) throws Exception {
                BufferedInputStream bufferedInputStream;
                // A path that contains the app's package name is read as a file from the app
                // sandbox. Any other path is opened from the APK assets.
                if (path.contains(BaseTinyApplication.getInstance().getPackageName())) {//项目沙盒里面的文件
                    File file = new File(path.startsWith("/") ? path : "/" + path);
                    FileInputStream stream = new FileInputStream(file);
                    bufferedInputStream = new BufferedInputStream(stream);
                } else {
                    String resPath = path;
                    // For png and jpg assets, the configured resource suffix goes in before the
                    // extension: img/a.png with suffix S opens img/aS.png. A path with no dot
                    // makes substring throw, and the error reaches onError.
                    String rootPath = resPath.substring(0, resPath.lastIndexOf("."));
                    String type = resPath.substring(resPath.lastIndexOf(".") + 1);
                    if (type.equals("png") || type.equals("jpg")) {
                        resPath = rootPath + NetClientConfig.getInstance().getResStuff() + "." + type;
                    }
                    bufferedInputStream = new BufferedInputStream(getContext().getAssets().open(resPath));
                }
                return bufferedInputStream;
            }
        }).map(new Function<BufferedInputStream, BufferedInputStream>() {
            @Override
            public BufferedInputStream apply(BufferedInputStream bufferedInputStream) {
                // Every file stream is read through UnicodeInputStream with UTF-8 as the default,
                // and getEncoding is called before any bytes are read.
                UnicodeInputStream stream = new UnicodeInputStream(bufferedInputStream, "UTF-8");
                stream.getEncoding();
                return new BufferedInputStream(stream);
            }
        }).map(new Function<BufferedInputStream, RequestEntity>() {
            @Override
            public RequestEntity apply(@NonNull BufferedInputStream bufferedInputStream) {
                RequestEntity entity = new RequestEntity();
                // The whole file is loaded into memory as one byte array.
                entity.setData(ByteUtil.bufferedInputStreamToBytes(bufferedInputStream));
                return entity;
            }
        }).map(RequestTransforms.toRequestData(page));
    }


    public void execute(final Request request) {
        if (request.getPriority() == Request.MAJOR) {
        }
        // Any protocol other than http, https or file is treated as a local file.
        switch (request.getProtocol()) {
            case "http":
            case "https":
                dispatchHttp(request);
                break;
            case "file":
                dispatchFile(request);
                break;
            case "local":
                dispatchLocal(request);
                break;
            default:
                dispatchLocal(request);
        }
    }

    private void dispatchHttp(final Request request) {
        // Registers the request before building the call, so progress callbacks find it. A second
        // request to the same URI replaces the first entry.
        setDownloading(request.isDownload());
        final String key = request.getURI().toString();
        pendingRequests.put(key, request);

        // Method values other than the four listed start no call.
        switch (request.getMethod()) {
            case Request.GET:
                executeGet(request);
                break;
            case Request.DELETE:
                executeWithoutBody(request);
                break;
            case Request.POST://直接把表单提交
                executeWithFormBody(request);
                break;
            case Request.PUT:
                executeWithBody(request);
                break;
            default:
                break;
        }

    }


    /**
     * Registers the request in the same way as dispatchHttp but returns the flowable unsubscribed,
     * for executeAll to merge. Unlike dispatchHttp, an unknown method falls back to GET.
     */
    private Flowable<RequestData> createFlowable(final Request request) {
        setDownloading(request.isDownload());
        final String key = request.getURI().toString();
        pendingRequests.put(key, request);
        final Flowable<RequestData> flowable;
        switch (request.getMethod()) {
            case Request.GET:
               flowable = createGetFlowable(request);
                break;
            case Request.DELETE:
                flowable = createBodylessFlowable(request);
                break;
            case Request.POST://直接把表单提交
                 flowable = createFormBodyFlowable(request);
                break;
            case Request.PUT:
                flowable = createBodyFlowable(request);
                break;
            default:
                flowable = createGetFlowable(request);
                break;
        }
        return flowable;
    }

    private String getPath(Request request) {
        String path;
        if (request.getURI().getAuthority() != null) {
            path = request.getURI().getAuthority() + request.getURI().getRawPath();
        } else {
            path = request.getURI().getRawPath();
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }



    /**
     * 集合请求，合并网络请求
     */
    public  void executeAll(final List<Request> requests, final RequestsListener listener) {
        // An empty list completes at once with an empty result list.
        if (requests.size() == 0) {
            if (listener != null)
                listener.onComplete(new ArrayList<RequestData>());
        } else {
            Flowable<RequestData>[] flowables = new Flowable[requests.size()];
            for (int i = 0; i < requests.size(); i++) {
                Request request = requests.get(i);
                switch (request.getProtocol()) {
                    case "http":
                    case "https":
                        // The encryption marker header is added before createFlowable reads the
                        // headers, so it is sent with the call.
                        if(TinyConfig.encrypt){
                            request.addHeader("encryp-type", "01-10");
                        }
                        flowables[i] = createFlowable(request);
                        break;
                    case "file":
                        flowables[i] = createFileFlowable(getPath(request));
                        break;
                    case "local":
                        flowables[i] = createLocalFlowable(getPath(request));
                        break;
                    default:
                        flowables[i] = createLocalFlowable(getPath(request));
                        break;
                }
            }
            // Results are added in the order they arrive, not in request order; each RequestData
            // key tells which source it came from.
            final List<RequestData> datas = new ArrayList<RequestData>();
            // mergeArrayDelayError lets every source finish before it reports an error. observeOn
            // with delayError true delivers all collected items on the main thread before the
            // error.
            addDisposable(Flowable.mergeArrayDelayError(flowables).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread(), true).subscribeWith(new ResourceSubscriber<RequestData>() {

                @Override
                public void onNext(RequestData data) {
                    collect(data);
                }

                public void collect(RequestData data) {
                    datas.add(data);
                }

                // Clears the pending entry for every request in the list. Non-HTTP requests were
                // never registered, so for them removePending finds nothing to remove.
                private void release() {
                    for (Request r : requests) {
                        removePending(r.getURI().toString(), r);
                    }
                    if (disposables != null) disposables.remove(this);
                }

                @Override
                public void onError(Throwable t) {
                    // A failure still reports the results collected so far through onComplete. The
                    // failed request's data is missing, and the error itself is not passed on.
                    release();
                    if (listener != null) {
                        listener.onComplete(datas);
                    }
                }

                @Override
                public void onComplete() {
                    release();
                    if (listener != null) {
                        listener.onComplete(datas);
                    }
                }
            }));
        }
    }
}
