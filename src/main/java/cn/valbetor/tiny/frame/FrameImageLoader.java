/*
 * Fetches images for frame elements through the context's network client and hands the decoded
 * bitmaps to the element. Each of the three loaders resolves the URL against the owner document's
 * base URI with ctx.getResourceUrl and sends a prioritized GET request. All decoding happens in
 * the asynchronous onData callback, so the element changes later, not when the method returns.
 * loadBitmap sets a foreground image, loadScaledBitmap sets a density-scaled background image, and
 * loadZipBitmaps sets a list of background images taken from a zip archive. Failures are only
 * printed; nothing is reported back to the caller.
 */
package cn.valbetor.tiny.frame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.frame.dom2.FrameElement;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.NetClientConfig;
import cn.valbetor.tiny.net.Request;
import cn.valbetor.tiny.net.RequestListenerAdapter;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;

/**
 * Holds only static loaders, so no state is kept between calls.
 */
public class FrameImageLoader {

    /**
     * Decodes the whole response body as one bitmap and sets it unscaled as the element's
     * foreground image. When the resolved URI is null, no request is sent.
     */
    public static void loadBitmap(TinyFrameContext ctx,URI url,final FrameElement element){
        try {

            URI baseURI =  element.getOwnerDocument().getBaseUri();
            URI resourceURI = ctx.getResourceUrl(baseURI,url);
            if(resourceURI != null) {
                Request request = new Request(resourceURI.toURL().toString()).isGetMethod().isResPriority()
                        .addRequestListener(new RequestListenerAdapter(){
                            @Override
                            public void onData(byte[] data,
                                               Header[] headers) {
                                try {
                                    // decodeByteArray returns null for bytes it cannot decode, and
                                    // that null is still passed to setForegroundImage.
                                    Bitmap bitmap =  BitmapFactory.decodeByteArray(data, 0, data.length);
                                    if (element != null) {
                                        element.setForegroundImage(bitmap);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                // This only queues the request; the element is updated once onData runs.
                ctx.getNetClient().sendPacket(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Works like loadBitmap but sets the background image, and it may rescale the bitmap by the
     * ratio of device density to resource density.
     */
    public static void loadScaledBitmap(final TinyFrameContext ctx, URI url,final FrameElement e){

        try {

            URI baseURI = e.getOwnerDocument().getBaseUri();
            URI resourceURI = ctx.getResourceUrl(baseURI,url);
            if(resourceURI != null) {
                Request request = new Request(resourceURI.toURL().toString()).isResPriority().isGetMethod();
                request.addListener(new RequestListenerAdapter(){

                    @Override
                    public void onData(byte[] data,
                                       Header[] headers) {
                        try {
                            Bitmap bitmap =  BitmapFactory.decodeByteArray(data, 0, data.length);
                            // Rescaling happens only in IDE debug mode or when the resolved
                            // request URI starts with "file"; other responses keep their decoded
                            // size.
                            if(TinyConfig.DEBUG_WITH_IDE || request.getURI().toString().startsWith("file")){
                                if(NetClientConfig.getInstance().getDensityDpi() != NetClientConfig.getInstance().getResDensityDpi()){
                                    int width = bitmap.getWidth();
                                    int height = bitmap.getHeight();
                                    // Both axes use the same factor, device dpi divided by
                                    // resource dpi; for example 480 / 320 = 1.5 turns a 100x60
                                    // bitmap into 150x90.
                                    float scaleWidth = ((float) NetClientConfig.getInstance().getDensityDpi()) / NetClientConfig.getInstance().getResDensityDpi();
                                    float scaleHeight = ((float) NetClientConfig.getInstance().getDensityDpi()) / NetClientConfig.getInstance().getResDensityDpi();
                                    Matrix matrix = new Matrix();
                                    matrix.postScale(scaleWidth, scaleHeight);
                                    // filter=true smooths the pixels while scaling.
                                    Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                                    // 只有生成了不同的图片时才替换原图
                                    if (scaledBitmap != null && !scaledBitmap.sameAs(bitmap)) {
                                        // The original is recycled only after the sameAs
                                        // comparison, because that comparison reads both bitmaps.
                                        bitmap.recycle();
                                        bitmap = scaledBitmap;
                                    }
                                }
                            }
                            // When there is no element, the bitmap is recycled rather than left to
                            // the garbage collector.
                            if(e != null){
                                e.setBackgroundImage(bitmap);
                            }else{
                                if(bitmap != null && !bitmap.isRecycled()){
                                    bitmap.recycle();
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
                ctx.getNetClient().sendPacket(request);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Treats the response as a zip archive and decodes each entry, in entry order, into one list
     * that becomes the element's background images.
     */
    public static void loadZipBitmaps(TinyFrameContext ctx,URI url,final FrameElement e){


        try {

            URI baseUR =  e.getOwnerDocument().getBaseUri();
            URI resourceURI = ctx.getResourceUrl(baseUR,url);
            if(resourceURI != null) {
                Request request = new Request(resourceURI.toURL().toString()).isResPriority().isGetMethod()
                        .addRequestListener(new RequestListenerAdapter(){
                            @Override
                            public void onData(byte[] data,
                                               Header[] headers) {
                                try {
                                    ArrayList<Bitmap> lists = new ArrayList<Bitmap>();
                                    ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data, 0, data.length));
                                    ZipEntry ze = zis.getNextEntry();

                                    while(ze != null){

                                        // decodeStream reads the current entry. Entries that do
                                        // not decode give null and are skipped, so the list can be
                                        // shorter than the entry count, or empty.
                                        Bitmap bitmap =  BitmapFactory.decodeStream(zis);
                                        if(bitmap != null && NetClientConfig.getInstance().getDensityDpi() != NetClientConfig.getInstance().getResDensityDpi()){
                                            int width = bitmap.getWidth();
                                            int height = bitmap.getHeight();
                                            // Uses the same factor as loadScaledBitmap, but here
                                            // it applies to every download, not only to local
                                            // files.
                                            float scaleWidth = ((float) NetClientConfig.getInstance().getDensityDpi()) / NetClientConfig.getInstance().getResDensityDpi();
                                            float scaleHeight = ((float) NetClientConfig.getInstance().getDensityDpi()) / NetClientConfig.getInstance().getResDensityDpi();
                                            Matrix matrix = new Matrix();
                                            matrix.postScale(scaleWidth, scaleHeight);
                                            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                                            // createBitmap can return the source itself when no
                                            // new bitmap is needed, so the source is recycled only
                                            // when a separate object came back.
                                            if (scaledBitmap != bitmap) {
                                                bitmap.recycle();
                                            }
                                            lists.add(scaledBitmap);
                                        }else if(bitmap != null){
                                            lists.add(bitmap);
                                        }
                                        ze = zis.getNextEntry();
                                    }

                                    // The list is passed even when it is empty because no entry
                                    // decoded.
                                    if(e != null){
                                        TinyLog.i("FrameAsyncManager", "zip:"+lists);
                                        e.setBackgroundImages(lists);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                ctx.getNetClient().sendPacket(request);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
