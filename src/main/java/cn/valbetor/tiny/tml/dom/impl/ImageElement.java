/*
 * Loads and shows a bitmap for an image element. Setting "src" resolves the URI against the
 * document base and hands it to the image loader on the main thread; the loaded bitmap then waits
 * until the element reports rendered, and applying it either resizes the box to the bitmap or
 * invalidates it. Every asynchronous step registers in one CompositeDisposable so release can
 * cancel them. getBase64Image reads the image back as Base64 from a local file, an asset or the
 * current bitmap.
 */
package cn.valbetor.tiny.tml.dom.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ViewGroup;

import cn.valbetor.tiny.css.render.CssLength;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.ui.Box;
import cn.valbetor.tiny.util.ByteUtil;
import cn.valbetor.tiny.util.ImageLoadUtil;
import cn.valbetor.tiny.util.ImageUtil;
import cn.valbetor.tiny.util.ResUtils;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.ResourceSubscriber;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

public class ImageElement extends TmlElement {

    /**
     * Used only as the log tag in getBase64Image.
     */
    private final String tagName = "ImageElement";
    private final String assetPrefix = "file:///android_asset/";
    /**
     * Last applied bitmap; applyBitmap compares its size with the next one to decide whether
     * layout must be redone.
     */
    private Bitmap bitmap;
    /**
     * Resolved source from the last non-empty src; null after a parse failure or when resolution
     * returned null.
     */
    private URI srcUri;
    /**
     * 用于保存和取消订阅图片加载流.
     */
    protected CompositeDisposable disposables;
    /**
     * Loader target for the decoded bitmap; it does not apply it directly but defers through
     * setBitmapWhenRendered, and failures are ignored so any earlier bitmap stays.
     */
    private SimpleTarget<Bitmap> bitmapTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            applyResource(resource, transition);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            // 加载失败
        }

        public void applyResource(@NonNull Bitmap resource,
                                  @Nullable Transition<? super Bitmap> transition) {
            setBitmapWhenRendered(resource);
        }
    };

    /**
     * 取消订阅图片加载流.
     */
    protected void disposeSubscriptions() {
        if (disposables != null) {
            disposables.dispose();
        }
    }

    /**
     * 添加订阅图片加载流.
     */
    protected void addDisposable(Disposable disposable) {
        // Created lazily on first use. After release the composite is disposed but kept, and
        // RxJava's CompositeDisposable disposes anything added later at once, so work started
        // after release is cancelled immediately.
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        disposables.add(disposable);
    }

    @Override
    public void setAttribute(String name, String value) {
        super.setAttribute(name, value);
        // Only a non-empty src starts a load; an empty one is stored but keeps the previous image
        // and srcUri.
        if (name.toLowerCase().equals("src") && !TextUtils.isEmpty(value)) {
            URI basePath = getOwnerDocument().getBaseURI();
            try {
                srcUri = new URI(value);
                // Relative values resolve against the owner document's base URI; a null result
                // means nothing loadable and ends the method.
                srcUri = ResUtils.getResourceUrl(getContext().context, basePath, srcUri);

                if (srcUri == null) {
                    return;
                }
                // The single-item Flowable only moves the loader call onto the main thread; it
                // emits once and completes.
                addDisposable(Flowable.just(srcUri)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new ResourceSubscriber() {
                            @Override
                            public void onNext(Object o) {
                                loadUri((URI) o);
                            }

                            /**
                             * 加载图片.
                             */
                            public void loadUri(URI o) {
                                // The context is read when the item arrives, so a context cleared
                                // in the meantime skips the load.
                                if (getContext() != null) {
                                    ImageLoadUtil.loadImgURI(getContext().context, o, bitmapTarget);
                                }
                            }

                            @Override
                            public void onError(Throwable t) {
                                //do nothing
                            }

                            @Override
                            public void onComplete() {
                                //do nothing
                            }
                        }));
            } catch (URISyntaxException e) {
                // A malformed src leaves srcUri null, so getBase64Image skips its URI branch.
                srcUri = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * 通过base64加载图片.
     */
    public void loadBase64(String base64) {
        // Without a renderable the string is not decoded at all; bytes BitmapFactory cannot read
        // give null and are dropped silently.
        if (getRenderable() != null) {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (decoded != null) {
                applyBitmap(decoded);
            }
        }
    }

    /**
     * 渲染完成后将位图应用到图片.
     */
    private void setBitmapWhenRendered(final Bitmap bitmap) {
        //轮询rendered属性，渲染完成后结束
        addDisposable(Flowable.interval(50, TimeUnit.MILLISECONDS)
                .takeWhile(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) throws Exception {
                        return isNotRendered(aLong);
                    }

                    /**
                     * 判断rendered属性值.
                     */
                    public boolean isNotRendered(Long aLong) throws Exception {
                        // Ticks continue while this holds; the first 50 ms tick that finds
                        // rendered set completes the stream, so even an already rendered element
                        // waits one tick before onComplete.
                        return !rendered.get();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new ResourceSubscriber() {
                    @Override
                    public void onNext(Object o) {
                        onTick((Long) o);
                    }

                    public void onTick(Long aLong) {

                    }

                    @Override
                    public void onError(Throwable t) {
                        //do nothing
                    }

                    @Override
                    public void onComplete() {
                        // Runs on the main thread after rendered turned true; a renderable dropped
                        // in the meantime skips the bitmap.
                        if (getRenderable() != null) {
                            applyBitmap(bitmap);
                        }
                    }
                }));
    }

    /**
     * 应用位图.
     */
    @UiThread
    private void applyBitmap(Bitmap bitmap) {
        // Null width and height mean the style set neither dimension, which lets resizeToBitmap
        // size the box to the bitmap.
        CssLength w = null;
        CssLength h = null;
        if (renderState != null) {
            w = renderState.getWidth();
        }
        if (renderState != null) {
            h = renderState.getHeight();
        }
        // 尺寸没变就不要请求layout了
        if (this.bitmap != null
                && bitmap.getWidth() == this.bitmap.getWidth()
                && this.bitmap.getHeight() == bitmap.getHeight()) {
            // Same pixel size as before, e.g. one 200x100 bitmap swapped for another: unless the
            // box was resized, a redraw without layout is enough.
            this.bitmap = bitmap;
            boolean b = resizeToBitmap(w, h);
            if (!b) {
                super.invalidateWithoutLayout();
            }
        } else {
            // A first bitmap or a new size needs a full invalidate so layout picks up the new
            // dimensions, unless resizeToBitmap already requested layout.
            this.bitmap = bitmap;
            boolean b = resizeToBitmap(w, h);
            if (!b) {
                super.invalidate();
            }
        }
    }

    /**
     * 宽度和高度都未设置时，调整成bitmap的大小.
     *
     * @return 返回true:已调整。
     */
    public boolean resizeToBitmap(CssLength width, CssLength height) {
        boolean ret = false;
        Box rByte = getRenderable();
        // Only when the style sets neither dimension; with just one set, layout params stay and
        // the caller invalidates instead. A 200x100 bitmap gives layout params 200 wide and 100
        // high, in pixels.
        if (width == null && height == null && rByte != null) {
            ViewGroup.LayoutParams lp = rByte.getLayoutParams();
            lp.height = bitmap.getHeight();
            lp.width = bitmap.getWidth();
            rByte.requestLayout();
            ret = true;
        }
        return ret;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getBase64Image(int quality) {
        String src = getAttribute("src");
        byte[] bytes = null;
        if (!TextUtils.isEmpty(src) && src.startsWith("local://")) {
            bytes = ByteUtil.fileToBytes(src.substring(8));
            if (!ByteUtil.isEmpty(bytes)) {
                return Base64.encodeToString(ImageUtil.compressByte(bytes, quality), Base64.NO_WRAP);
            }
        }
        // The "http" prefix also covers https, so remote images fall through to the loaded bitmap
        // instead of being read from disk.
        if (srcUri != null && !TextUtils.isEmpty(src) && !src.startsWith("http")) {

            String path = ImageLoadUtil.getUrl(srcUri);
            TinyLog.i(tagName, String.format("path:%s", path));
            if (path.startsWith(assetPrefix)) {
                bytes = ByteUtil.assetToBytes(path.replace(assetPrefix, ""));
            } else {
                bytes = ByteUtil.fileToBytes(path);
            }

            if (!ByteUtil.isEmpty(bytes)) {
                return Base64.encodeToString(ImageUtil.compressByte(bytes, quality), Base64.NO_WRAP);
            }
        }
        if (bitmap != null) {
            bytes = ImageUtil.bitmapToBytes(bitmap);
            return Base64.encodeToString(ImageUtil.compressByte(bytes, quality), Base64.NO_WRAP);
        }
        return null;
    }

    /**
     * 清空图片和订阅.
     */
    @Override
    public void release() {
        // Disposing cancels pending subscriptions; a loader result arriving later still calls
        // setBitmapWhenRendered, whose poll is disposed on add, so it is never applied.
        super.release();
        disposeSubscriptions();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap = null;
        }
    }
}
