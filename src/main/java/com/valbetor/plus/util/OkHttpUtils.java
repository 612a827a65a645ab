/*
 * Runs GET requests asynchronously on one lazily created OkHttpClient. OkHttp calls back on its
 * own thread; the body is read and parsed there, and then onSuccess or onFailure is posted to the
 * main looper. The type argument that the ResultCallback subclass declares decides the result:
 * JSONObject makes the body be parsed, and anything else delivers the body as text.
 */
package com.valbetor.plus.util;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous GET whose result is handed to the callback on the main thread, as text or, for a
 * ResultCallback&lt;JSONObject&gt;, as a parsed JSON object.
 */
public class OkHttpUtils {
    /**
     * Created on first use, inside the synchronized client(), so all requests share a single
     * client.
     */
    private static OkHttpClient client;
    /**
     * Every callback is posted through this handler, so callers always receive results on the main
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static synchronized OkHttpClient client() {
        if (client == null) client = new OkHttpClient();
        return client;
    }

    public static <T> void get(String url, final ResultCallback<T> callback) {
        // The builder throws IllegalArgumentException on the calling thread if the URL is
        // malformed.
        Request request = new Request.Builder().url(url).build();
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status becomes an IOException such as "HTTP 404", which is passed
                    // to onFailure.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    String body = response.body().string();
                    @SuppressWarnings("unchecked")
                    final T value = (T) (callback.type == JSONObject.class ? new JSONObject(body) : body);
                    // Parsing has already happened off the main thread; only the delivery is
                    // posted.
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(value);
                        }
                    });
                } catch (Exception e) {
                    fail(callback, e);
                } finally {
                    // Runs on every path; the body has already been read into a string before this
                    // point.
                    response.close();
                }
            }
        });
    }

    private static void fail(final ResultCallback<?> callback, final Exception e) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(e);
            }
        });
    }

    public static abstract class ResultCallback<T> {
        final Type type;

        public ResultCallback() {
            // For a subclass such as new ResultCallback<JSONObject>() {...}, the generic
            // superclass is ResultCallback<JSONObject>. If the superclass is not parameterized,
            // String is assumed.
            Type superclass = getClass().getGenericSuperclass();
            type = superclass instanceof ParameterizedType
                    ? ((ParameterizedType) superclass).getActualTypeArguments()[0] : String.class;
        }

        public abstract void onSuccess(T response);

        public abstract void onFailure(Exception e);
    }
}
