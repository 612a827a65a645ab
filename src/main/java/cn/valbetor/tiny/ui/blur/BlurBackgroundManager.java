/*
 * Grabs the decor view's drawing cache, crops its top band, blurs it with DrawUtils and may adjust
 * its lightness, then adds the result over the window. startBlur and updateBlur each cancel
 * pending work through clearDisposables. They then queue a single-item Flowable whose map and
 * subscriber both run on the main thread. The blur function stores the decor view in a shared
 * field that showBlur, updateAlpha and removeBlurView read later, so those do nothing until a blur
 * has run. The callback fires after the overlay step, whether or not it worked, or when the blur
 * fails.
 */
package cn.valbetor.tiny.ui.blur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.util.DrawUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.ResourceSubscriber;

/**
 * Blurs the top bottomHeight pixels of an activity's window on the main thread. It then lays the
 * result over the decor view as an ImageView tagged "BlurBackground". Every caller of getInstance
 * shares decorView, the radius, the lightness and the pending work.
 */
public class BlurBackgroundManager {


    public BlurBackgroundManager() {
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and the JVM's class
     * initialization creates it only once.
     */
    private static class SingletonHolder {
        private static final BlurBackgroundManager INSTANCE = new BlurBackgroundManager();
    }

    public static final BlurBackgroundManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Created on the first addDisposable; clear() cancels the held work but leaves the container
     * usable for later adds.
     */
    protected CompositeDisposable disposables;
    /**
     * Set by the blur function on each run and read by showBlur, updateAlpha and removeBlurView;
     * it stays null until the first blur runs.
     */
    private View decorView;
    private int blurRadius = 25;
    private int lightness = 127;
    /**
     * Marks the overlay so findViewWithTag can find it for replacement, fading and removal.
     */
    private final String tag = "BlurBackground";

    protected void clearDisposables() {
        if (disposables != null)
            disposables.clear();
    }

    protected void addDisposable(Disposable disposable) {
        if (disposables == null)
            disposables = new CompositeDisposable();
        disposables.add(disposable);
    }


    /**
     * Builds the map step; it ignores the emitted integer and captures the window afresh each time
     * it runs.
     */
    private Function<Integer, Bitmap> createBlurFunction(final Activity activity, final int bottomHeight) {
        return new Function<Integer, Bitmap>() {
            @Override
            public Bitmap apply(Integer integer) throws Exception {
                return blur(integer);
            }

            public Bitmap blur(Integer integer) {
                Bitmap bitmap = null;
                try {
                    decorView = activity.getWindow().getDecorView();
                    decorView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
                    decorView.setDrawingCacheEnabled(true);
                    // The cache is enabled and rebuilt so getDrawingCache returns the window as it
                    // looks now.
                    decorView.buildDrawingCache();
                    Bitmap drawingCache = decorView.getDrawingCache();
                    // Keeps the top bottomHeight rows at full width; a bottomHeight that is not
                    // positive or is taller than the cache makes createBitmap throw, and the catch
                    // below takes that.
                    bitmap = Bitmap.createBitmap(drawingCache, 0, 0, drawingCache.getWidth(), bottomHeight);
                    Bitmap blurredBitmap = DrawUtils.FastBlur(bitmap, blurRadius);
                    // A value of 127 means leave the lightness unchanged; any other value sends
                    // the blurred bitmap through DrawUtils.Lightness.
                    if (lightness != 127) {
                        blurredBitmap = DrawUtils.Lightness(blurredBitmap, lightness);
                    }
                    drawingCache.recycle();
                    bitmap.recycle();
                    decorView.destroyDrawingCache();
                    decorView.setDrawingCacheEnabled(false);
                    return blurredBitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                } finally {
                    // Runs on success too, after the return value is fixed; the isRecycled check
                    // stops bitmap being recycled twice, and the cache is torn down here on
                    // failure paths.
                    if (bitmap != null && !bitmap.isRecycled())
                        bitmap.recycle();
                    if (decorView != null) {
                        decorView.destroyDrawingCache();
                        decorView.setDrawingCacheEnabled(false);
                    }
                }
                // Reached only after a catch ran; this exception reaches the subscriber's onError,
                // so the callback still fires.
                throw new RuntimeException("blurredBitmap created failed");
            }
        };
    }

    /**
     * Receives the blurred bitmap on the main thread; bottomHeight sizes the overlay to match the
     * cropped band.
     */
    private ResourceSubscriber<Bitmap> createBlurSubscriber(final Activity activity, final int bottomHeight, final BlurCallback callback) {
        return new ResourceSubscriber<Bitmap>() {
            @Override
            public void onNext(Bitmap blurredBitmap) {
                showBlur(blurredBitmap);
            }

            public void showBlur(Bitmap blurredBitmap) {
                try {
                    // Drops any earlier overlay first so at most one tagged view sits in the decor
                    // view.
                    removeBlurView();
                    ImageView backgroundView = new ImageView(activity);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    // Overrides the MATCH_PARENT height so the ImageView covers only the blurred
                    // band, e.g. 300 px tall for a bottomHeight of 300.
                    layoutParams.height = bottomHeight;
                    backgroundView.setLayoutParams(layoutParams);
                    backgroundView.setImageDrawable(new BitmapDrawable(activity.getResources(), blurredBitmap));
                    backgroundView.setTag(tag);
                    ((ViewGroup) decorView).addView(backgroundView);

                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
                // Placed after the try, so a failed add still reports completion.
                if (callback != null)
                    callback.onFinished();
            }

            @Override
            public void onError(Throwable t) {
                // A blur failure also ends in onFinished, so the caller hears back unless the work
                // was cleared before it ran.
                if (callback != null)
                    callback.onFinished();
            }

            @Override
            public void onComplete() {
            }
        };
    }

    /**
     * Stores the radius and lightness for this call and for later updateBlur calls, then cancels
     * any queued blur before scheduling a new one.
     */
    public void startBlur(Activity activity, int bottomHeight, int blurRadius, int lightness, BlurCallback callback) {
        this.blurRadius = blurRadius;
        this.lightness = lightness;
        clearDisposables();
        TinyLog.i("BlurBackgroundManager", String.format("execute :%s", activity.toString()));
        // subscribeOn the main thread makes the drawing-cache capture run on the UI thread, where
        // View work must happen; observeOn keeps showBlur there too.
        addDisposable(Flowable.just(1)
                .map(createBlurFunction(activity, bottomHeight))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(createBlurSubscriber(activity, bottomHeight, callback)));
    }

    /**
     * Repeats the blur with the radius and lightness last given to startBlur, or 25 and 127 if
     * startBlur never ran.
     */
    public void updateBlur(Activity activity, int bottomHeight, BlurCallback callback) {
        clearDisposables();
        TinyLog.w("BlurBackgroundManager", String.format("executeUpdate :%s", activity.toString()));
        addDisposable(Flowable.just(1)
                .map(createBlurFunction(activity, bottomHeight))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(createBlurSubscriber(activity, bottomHeight, callback)));
    }

    /**
     * Treats alpha as a distance in pixels: for a 200 px overlay and alpha 50 the opacity is (200
     * - 50) / 200 = 0.75, alpha 0 gives full opacity and alpha 200 gives 0.
     */
    public void updateAlpha(float alpha) {
        if (decorView != null) {
            ImageView view = (ImageView) decorView.findViewWithTag(tag);
            if (view != null) {
                int layoutHeight = view.getHeight();
                view.setAlpha((layoutHeight - alpha) * 1.0f / layoutHeight);
            }
        }
    }

    /**
     * Acts only when decorView is a ViewGroup holding a tagged view; otherwise nothing happens.
     */
    private void removeBlurView() {
        if (decorView instanceof ViewGroup) {
            View view = decorView.findViewWithTag(tag);
            if (view != null) {
                TinyLog.e("BlurBackgroundManager", String.format("clearImage :%s", view.toString()));
                ((ViewGroup) decorView).removeView(view);
            }
        }
    }

    /**
     * Removes only the overlay; decorView and any pending work stay as they are.
     */
    public void clearBlur() {
        removeBlurView();
    }

}
