/*
 * Loads images into Glide bitmap targets from URIs and supplies bitmap transformations for Glide.
 * loadImgURI turns the URI into a URL with getUrl, then picks cache settings: http and https
 * images use both the memory cache and the disk cache. Other images skip the memory cache, and
 * when the device density in NetClientConfig differs from the resource density they are scaled by
 * MatrixBitmapTransformation with disk caching turned off. MatrixBitmapTransformation bases
 * equals, hashCode and its disk cache key on its ratio, so Glide tells different scales apart.
 */
package cn.valbetor.tiny.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.NonNull;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.net.GlideApp;
import cn.valbetor.tiny.net.NetClientConfig;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class ImageLoadUtil {


    private static final String TAG = "ImageLoadUtil";

    /**
     * Does nothing when context is null.
     */
    public static void loadImgURI(Context context , URI imageUri, SimpleTarget<Bitmap> t){
        if(context!=null){
            String imgUrl = getUrl(imageUri);

            BitmapTransformation bitmapTransformation = null;
            boolean skipMemoryCache = true;
            DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.AUTOMATIC;
            if(imgUrl.startsWith("http://")||imgUrl.startsWith("https://")){
                skipMemoryCache = false;
            }else {
                // Example: a density of 480 against a resource density of 320 gives r = 1.5, so a
                // 100x100 bitmap comes out 150x150.
                if(NetClientConfig.getInstance().getDensityDpi()!=NetClientConfig.getInstance().getResDensityDpi()){
                    //自定义bitmap修改类，这里用最简单的Matrix修改，新建其他类继承BitmapTransformation
                    float r = (float)NetClientConfig.getInstance().getDensityDpi()/(float)NetClientConfig.getInstance().getResDensityDpi();
                    bitmapTransformation = new MatrixBitmapTransformation(r);
                    diskCacheStrategy = DiskCacheStrategy.NONE;
                }
            }
            if( bitmapTransformation != null){
                GlideApp.with(context)
                        .asBitmap()
                        .load(imgUrl)
                        .diskCacheStrategy(diskCacheStrategy)
                        .skipMemoryCache(skipMemoryCache)
                        .transform(bitmapTransformation)
                        .into(t);
            }else {
                GlideApp.with(context)
                        .asBitmap()
                        .load(imgUrl)
                        .diskCacheStrategy(diskCacheStrategy)
                        .skipMemoryCache(skipMemoryCache)
                        .into(t);
            }

        }
    }

    public  static String getUrl(URI uri ){
        String url = uri.toString();
        if (url.contains(BaseTinyApplication.getInstance().getPackageName())&&!url.startsWith("local:")) {

        }else {
            if(url.startsWith("local:")){
                url = url.replace("local://","");
            }else if(url.startsWith("file:")){
                String path = "";
                if(uri.getAuthority()!=null){
                    path = uri.getAuthority()+uri.getRawPath();
                }else {
                    path =  uri.getRawPath();
                }
                if (path.startsWith("/"))
                    path = path.substring(1, path.length());

                url =  ( "file:///android_asset/" + path).replaceFirst("\\.", NetClientConfig.getInstance().getResStuff() + ".");
            }
        }
        return url;
    }

    public static class MatrixBitmapTransformation extends BitmapTransformation {

        private float ratio ;
        /**
         * Mixed into the hash and the disk cache key, so the cache entries of this transformation
         * differ from those of other transformations.
         */
        private static final String ID = "cn.valbetor.tiny.util.ImageLoadUtil.MatrixBitmapTransformation";

        public MatrixBitmapTransformation(float ratio){
            this.ratio =  ratio;
        }

        /**
         * Scales both axes by ratio and ignores outWidth, outHeight and the pool; the true flag
         * filters the scaled pixels.
         */
        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            if (toTransform == null) {
                return null;
            }else {
                Matrix matrix=new Matrix();
                matrix.postScale(ratio, ratio); //长和宽放大缩小的比例
                return Bitmap.createBitmap(toTransform,0,0,toTransform.getWidth(),toTransform.getHeight(),matrix,true);
            }
        }

        /**
         * Feeds the ID bytes, then the ratio written as a float into an eight-byte buffer, so
         * instances with an equal ratio produce the same key.
         */
        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            byte[] data = new byte[0];
            try {
                data = ID.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            messageDigest.update(data);
            messageDigest.update(ByteBuffer.allocate(8).putFloat(ratio).array());

        }

        @Override
        public int hashCode() {
            return Util.hashCode(ID.hashCode(), Util.hashCode(ratio));
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof MatrixBitmapTransformation) {
                MatrixBitmapTransformation other = (MatrixBitmapTransformation) o;
                // Only ratio is compared, which matches hashCode and the cache key.
                return (ratio == other.ratio);
            }
            return false;
        }
    }


    //bitmap修改工具类
    public static final class  BlurTransformation extends BitmapTransformation {
        /**
         * Passed unchanged to DrawUtils.FastBlur for every bitmap.
         */
        private  int blurRadius;
        private  Context context;

        public BlurTransformation(Context context, int blurRadius) {
            this.context = context;
            this.blurRadius = blurRadius;
        }

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            // Ignores the pool and the requested output size; the result is whatever FastBlur
            // returns for the incoming bitmap.
            return DrawUtils.FastBlur(toTransform, blurRadius);
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

        }
    }


}
