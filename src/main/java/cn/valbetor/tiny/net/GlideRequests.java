/*
 * Extends Glide's RequestManager so that the builders it hands out are GlideRequestBuilder
 * instances and stored default options are GlideRequestOptions. Each standard entry point (as,
 * asBitmap, load, download and so on) is overridden to call a named typed method, and that typed
 * method calls the superclass version and casts the result. The superclass builds its builders
 * through as(), which dispatches back to asType here, so the casts hold. Calling super rather than
 * the overrides keeps the two layers from recursing into each other.
 */
package cn.valbetor.tiny.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * 对{@link com.bumptech.glide.RequestManager}进行封装，方便拓展
 */
public class GlideRequests extends RequestManager {

    /**
     * Pure pass-through; the lifecycle and tree node let Glide pause, resume and clear this
     * manager's requests along with the owning component.
     */
    public GlideRequests(
        @NonNull Glide glide,
        @NonNull Lifecycle lifecycle,
        @NonNull RequestManagerTreeNode treeNode,
        @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @SuppressWarnings("unchecked")
        @NonNull
    @CheckResult
    public <ResourceType> GlideRequestBuilder<ResourceType> asType(
        @NonNull Class<ResourceType> resourceClass) {
        // Constructing the builder directly, instead of asking the superclass, is the one place
        // the subclass builder type enters; other builder paths reach it through as().
        return new GlideRequestBuilder<>(
            glide, this, resourceClass, context);
    }


    
    @NonNull
    public GlideRequests applyDefaults(@NonNull RequestOptions toApply) {
        // The superclass returns this manager itself, so the cast is valid; calling super here
        // keeps the applyDefaultRequestOptions override below from looping back.
        return (GlideRequests) super.applyDefaultRequestOptions(toApply);
    }

    @NonNull
    public GlideRequests setDefaults(@NonNull RequestOptions toSet) {
        return (GlideRequests) super.setDefaultRequestOptions(toSet);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        // Options that are already GlideRequestOptions are stored as given; any other
        // RequestOptions are applied onto a fresh GlideRequestOptions first, so whatever reaches
        // this method is stored as the subclass.
        if (toSet instanceof GlideRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideRequestOptions().apply(toSet));
        }
    }

    @SuppressWarnings("unchecked")
        @NonNull
    @CheckResult
    public GlideRequestBuilder<Bitmap> asBitmapRequest() {
        // Trace: super.asBitmap() calls as(Bitmap.class), which resolves to the override below and
        // then asType, producing a GlideRequestBuilder<Bitmap> that the superclass returns, so the
        // unchecked cast succeeds.
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @SuppressWarnings("unchecked")
        @NonNull
    @CheckResult
    public GlideRequestBuilder<GifDrawable> asGifRequest() {
        // Same route as asBitmapRequest, with GifDrawable as the resource class.
        return (GlideRequestBuilder<GifDrawable>) super.asGif();
    }

    @SuppressWarnings("unchecked")
        @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> asDrawableRequest() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @SuppressWarnings("unchecked")
        @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> loadBitmap(@Nullable Bitmap bitmap) {
        // Each typed wrapper calls super.load so it never re-enters its own override.
        return (GlideRequestBuilder<Drawable>) super.load(bitmap);
    }

    @SuppressWarnings("unchecked")
        @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> loadDrawable(@Nullable Drawable drawable) {
        // Like every load wrapper, the superclass starts from asDrawable(), which lands in
        // asDrawableRequest and asType, hence the Drawable builder type whatever the model.
        return (GlideRequestBuilder<Drawable>) super.load(drawable);
    }

    @SuppressWarnings("unchecked")
        @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> loadString(@Nullable String string) {
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

    @SuppressWarnings("unchecked")
        @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> loadUri(@Nullable Uri uri) {
        return (GlideRequestBuilder<Drawable>) super.load(uri);
    }

    @SuppressWarnings("unchecked")
        @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> loadFile(@Nullable File file) {
        return (GlideRequestBuilder<Drawable>) super.load(file);
    }

    @SuppressWarnings("unchecked")
        @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> loadResId(@RawRes @DrawableRes @Nullable Integer resId) {
        // A null Integer is passed on unchanged; the annotations allow raw or drawable resource
        // ids.
        return (GlideRequestBuilder<Drawable>) super.load(resId);
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    @Deprecated
    @CheckResult
    public GlideRequestBuilder<Drawable> loadUrl(@Nullable URL url) {
        return (GlideRequestBuilder<Drawable>) super.load(url);
    }

    @SuppressWarnings("unchecked")
        @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> loadBytes(@Nullable byte[] model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> loadObject(@Nullable Object model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<File> downloadOnlyRequest() {
        // These File builders likewise rely on the superclass creating its builder through as().
        return (GlideRequestBuilder<File>) super.downloadOnly();
    }

    @SuppressWarnings("unchecked")
    @CheckResult
    @NonNull
    public GlideRequestBuilder<File> downloadRequest(@Nullable Object model) {
        return (GlideRequestBuilder<File>) super.download(model);
    }

    @SuppressWarnings("unchecked")
        @NonNull
    @CheckResult
    public GlideRequestBuilder<File> asFileRequest() {
        return (GlideRequestBuilder<File>) super.asFile();
    }

    // The RequestManager entry points below route to the typed methods above,
    // so every builder created through this manager is a GlideRequestBuilder.

    @Override
    @NonNull
    public RequestManager applyDefaultRequestOptions(@NonNull RequestOptions toApply) {
        // Delegates to applyDefaults, which calls super, so the pair does not recurse; callers get
        // the same manager back.
        return applyDefaults(toApply);
    }

    @Override
    @NonNull
    public RequestManager setDefaultRequestOptions(@NonNull RequestOptions toSet) {
        return setDefaults(toSet);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    @CheckResult
    @NonNull
    public <ResourceType> GlideRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // The type parameter carries through unchanged: as(String.class) yields a
        // GlideRequestBuilder<String>.
        return asType(resourceClass);
    }

    @SuppressWarnings("rawtypes")
    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return asBitmapRequest();
    }

    @SuppressWarnings("rawtypes")
    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> asDrawable() {
        return asDrawableRequest();
    }

    @SuppressWarnings("rawtypes")
    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<File> asFile() {
        return asFileRequest();
    }

    @SuppressWarnings("rawtypes")
    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<GifDrawable> asGif() {
        return asGifRequest();
    }

    @SuppressWarnings("rawtypes")
    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<File> download(@Nullable Object model) {
        return downloadRequest(model);
    }

    @SuppressWarnings("rawtypes")
    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<File> downloadOnly() {
        return downloadOnlyRequest();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
        // Goes through loadBitmap and super.load, so the result is a Drawable builder even though
        // the model is a Bitmap.
        return loadBitmap(bitmap);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Drawable drawable) {
        return loadDrawable(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Uri uri) {
        return loadUri(uri);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable File file) {
        return loadFile(file);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@DrawableRes @Nullable @RawRes Integer resId) {
        return loadResId(resId);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable Object model) {
        // Java picks the most specific overload from the static type, so a String held in an
        // Object variable arrives here and goes through loadObject, not loadString.
        return loadObject(model);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable String string) {
        return loadString(string);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable URL url) {
        return loadUrl(url);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<Drawable> load(@Nullable byte[] model) {
        return loadBytes(model);
    }
}
