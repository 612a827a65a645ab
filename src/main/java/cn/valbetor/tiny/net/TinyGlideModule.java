/*
 * Configures the app's Glide image loader: manifest module parsing is off, the memory cache is
 * sized for about two screens of images, the disk cache lives in the app cache directory, and URL
 * loads go through an OkHttp client built in NORMAL mode with the default SSL socket factory.
 */
package cn.valbetor.tiny.net;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

import javax.net.ssl.SSLSocketFactory;

import cn.valbetor.tiny.net.http.HttpClientMode;
import cn.valbetor.tiny.net.http.SslContextFactory;

public final class TinyGlideModule extends AppGlideModule {

    /**
     * Returning false stops Glide from scanning the manifest for other modules, leaving this class
     * as its configuration.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // Cache directory ".glide" under the app's cache dir; the disk cache below caps it at 100
        // * 1024 * 1024 = 104,857,600 bytes.
        String gildePath = context.getCacheDir().getAbsolutePath() + "/.glide";
        //设置内存缓存
        MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(context)
                .setMemoryCacheScreens(2)//大概两页的数据量
                .build();
        //设置磁盘缓存
        DiskLruCacheFactory factory = new DiskLruCacheFactory(gildePath, 100 * 1024 * 1024);
        // The memory cache takes the byte size the calculator derived from the two-screen setting.
        builder.setMemoryCache(new LruResourceCache(calculator.getMemoryCacheSize()));
        builder.setDiskCache(factory);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Replacing the GlideUrl loader sends every Glide URL fetch through this OkHttp client, so
        // its SSL setup applies to image downloads as well.
        SSLSocketFactory httpsFactory = SslContextFactory.createDefaultSocketFactory();
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(HttpClientMode.NORMAL.buildClient(httpsFactory)));
    }

}
