/*
 * Builds Retrofit instances from one shared template that holds a fixed base URL and the RxJava2
 * call adapter. Each call copies the template and plugs in the OkHttp client that
 * HttpClientMode.NORMAL makes for the given context and listener, so every call yields a new
 * Retrofit.
 */
package cn.valbetor.tiny.net.http;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * retrofit 枚举类
 * 类方法描述 : 构造 retrofit 框架
 */
public enum RetrofitMode {
    NORMAL {
        @Override
        public Retrofit createRetrofit(Context context, HttpClientMode.ProgressListener listener) {
            return buildRetrofit(context, listener);
        }
    };
    private static Retrofit sharedRetrofit = new Retrofit.Builder()
            .baseUrl("http://www.api.example/")
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build();

    public abstract Retrofit createRetrofit(Context context, HttpClientMode.ProgressListener listener);

    public Retrofit.Builder newBuilder() {
        return sharedRetrofit.newBuilder();
    }

    Retrofit buildRetrofit(Context context, HttpClientMode.ProgressListener listener) {
        return newBuilder().client(HttpClientMode.NORMAL.createRetrofit(context, listener)).build();
    }

}
