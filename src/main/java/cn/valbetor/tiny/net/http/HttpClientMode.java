/*
 * Builds OkHttp clients from one shared builder: timeouts from NetClientConfig, with the write
 * timeout reusing the read timeout, the shared MemoryCookieJar, and OkHttp's own redirect
 * following turned off. createRetrofit and createClient build that base client, then wrap it in a
 * RedirectInterceptor given the base client. buildClient turns OkHttp's redirect following back on
 * instead. createRetrofit also adds a network interceptor that wraps bodies so their bytes are
 * reported to a ProgressListener by key.
 */
package cn.valbetor.tiny.net.http;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import cn.valbetor.tiny.net.NetClientConfig;
import cn.valbetor.tiny.net.progress.ProgressRequestBody;
import cn.valbetor.tiny.net.progress.ProgressResponseBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Invocation;

/**
 * Builds the OkHttp clients: timeouts from NetClientConfig, in-memory cookies, https by the
 * configured certificates (or trust-all), redirects through RedirectInterceptor and transfer
 * progress reported by request key.
 */
public enum HttpClientMode {
    NORMAL;

    /** Transfer progress of the request whose key (its URI text) is given. */
    public interface ProgressListener {
        void onUpload(String key, long progress, long totalSize);

        void onDownload(String key, long progress, long totalSize);
    }

    /** The client behind Retrofit: progress by key, redirects followed by RedirectInterceptor. */
    public OkHttpClient createRetrofit(Context context, ProgressListener listener) {
        // As a network interceptor, it runs for each request actually sent on the wire rather than
        // once per call.
        OkHttpClient base = builder(SslContextFactory.createSocketFactory(context))
                .addNetworkInterceptor(progressInterceptor(listener))
                .build();
        // newBuilder keeps the base client's settings and interceptors; RedirectInterceptor is
        // added as an application interceptor and gets base, the client without it.
        return base.newBuilder().addInterceptor(new RedirectInterceptor(base)).build();
    }

    /** A client with redirects followed by RedirectInterceptor, without progress. */
    public OkHttpClient createClient(SSLSocketFactory sslSocketFactory) {
        OkHttpClient base = builder(sslSocketFactory).build();
        return base.newBuilder().addInterceptor(new RedirectInterceptor(base)).build();
    }

    /** A plain client (used by Glide), OkHttp following redirects itself. */
    public OkHttpClient buildClient(SSLSocketFactory sslSocketFactory) {
        return builder(sslSocketFactory).followRedirects(true).followSslRedirects(true).build();
    }

    private OkHttpClient.Builder builder(SSLSocketFactory sslSocketFactory) {
        NetClientConfig config = NetClientConfig.getInstance();
        // Both redirect flags start false; only buildClient sets them back to true.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(config.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS)
                .cookieJar(MemoryCookieJar.getInstance())
                .followRedirects(false)
                .followSslRedirects(false);
        // When no trust manager is found for the factory, the socket factory is not set and OkHttp
        // keeps its platform default TLS setup.
        X509TrustManager trustManager = SslContextFactory.getTrustManager(sslSocketFactory);
        if (trustManager != null) {
            builder.sslSocketFactory(sslSocketFactory, trustManager);
            if (SslContextFactory.isTrustAll(sslSocketFactory)) {
                builder.hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            }
        }
        return builder;
    }

    /**
     * Wraps request and response bodies so their bytes are reported; the key is the URL text
     * that Retrofit was given (the Request's URI), else the call's URL.
     */
    private static Interceptor progressInterceptor(final ProgressListener listener) {
        // Adapts the package's body listener to the caller's listener. With a null listener both
        // callbacks do nothing, but the bodies are still wrapped.
        final cn.valbetor.tiny.net.progress.listener.ProgressListener progress =
                new cn.valbetor.tiny.net.progress.listener.ProgressListener() {
                    @Override
                    public void onRequestProgress(String tag, long bytesWritten, long contentLength) {
                        if (listener != null) listener.onUpload(tag, bytesWritten, contentLength);
                    }

                    @Override
                    public void onResponseProgress(String tag, long bytesRead, long contentLength) {
                        if (listener != null) listener.onDownload(tag, bytesRead, contentLength);
                    }
                };
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Invocation invocation = request.tag(Invocation.class);
                // The key is the first Retrofit call argument when it is a String, otherwise the
                // full request URL; so a call given a relative path reports under that path, not
                // the resolved URL.
                String key = invocation != null && !invocation.arguments().isEmpty()
                        && invocation.arguments().get(0) instanceof String
                        ? (String) invocation.arguments().get(0) : request.url().toString();
                // Only requests that carry a body get the wrapped upload body; the method is kept
                // unchanged.
                if (request.body() != null) {
                    request = request.newBuilder().method(request.method(),
                            new ProgressRequestBody(request.body(), key, progress)).build();
                }
                Response response = chain.proceed(request);
                // A response without a body has nothing to count, so it passes through unwrapped.
                if (response.body() == null) return response;
                return response.newBuilder().body(new ProgressResponseBody(response.body(), key, progress)).build();
            }
        };
    }
}
