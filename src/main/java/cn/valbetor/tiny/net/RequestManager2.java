/*
 * Builds Request objects from script or document input and hands them to the context's NetClient.
 * asyncRequest maps script request options onto a Request and wires a listener that passes
 * results, progress and errors back into the document's V8 script callbacks. The three image
 * loaders resolve a resource URL against the element's document, fetch it at RES priority and set
 * the decoded bitmap or bitmaps on the element, scaling by the ratio of device density to resource
 * density where the loader applies it.
 */
package cn.valbetor.tiny.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;

import cn.valbetor.tiny.LocalStorage;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;

public class RequestManager2 {

    /**
     * AMRequest 请求
     *
     * @param options
     */
    public static void asyncRequest(final TinyContext context, final TmlDocument document, HashMap extraHeaders, final cn.valbetor.tiny.script.RequestEntity options) {
        // Any failure while building or sending the request is printed and swallowed, so no script
        // callback runs in that case.
        try {
            URI baseURI = document.getBaseURI();
            TinyLog.i("RequestManager", "asyncRequest:" + options.getMethod() + " " + options.getUrl() + " " + options.getData());
            // Relative URLs are resolved against the document's base URI; an absolute URL passes
            // through unchanged.
            URI uri = baseURI.resolve(options.getUrl());
            final Request request = new Request(uri.toString());
            // Only the exact lowercase strings are matched; "GET", "patch" or any other value
            // leaves the Request default of GET.
            if (options.getMethod() != null) {
                if (options.getMethod().equals("get")) {
                    request.isGetMethod();
                } else if (options.getMethod().equals("post")) {
                    request.isPostMethod();
                } else if (options.getMethod().equals("put")) {
                    request.isPutMethod();
                } else if (options.getMethod().equals("delete")) {
                    request.isDelMethod();
                }
            }
            // Data is parsed into params by Request.setParams, either as a JSON object or as
            // key=value pairs.
            if (!TextUtils.isEmpty(options.getData())) {
                request.setParams(options.getData());
            }
            // Merged before the Content-Type removal below, so a Content-Type passed in here is
            // dropped for file uploads.
            if (extraHeaders != null) {
                request.addHeaders(extraHeaders);
            }
            // An empty SSL name keeps the TinyConfig default set on the Request.
            if (!TextUtils.isEmpty(options.getSSL())) {
                request.setSSL(options.getSSL());
            }
            // Script requests always use DATA priority, unlike the image loaders, which use RES.
            request.setUpLoadMaxSize(options.getUpLoadMaxSize())
                    .setTimeout(options.getTimeout())
                    .setReplaceCookies(options.isReplaceCookies())
                    .setPriority(Request.DATA);
            if (options.getOptions() != null) {
                if (options.getOptions().contains("file-md5")) {
                    request.setFileMd5(options.getOptions().getString("file-md5"));
                }
                // A zip content-type takes precedence: when it is present, the download option is
                // not read at all.
                if (options.getOptions().contains("content-type") && "zip".equals(options.getOptions().getString("content-type"))) {
                    request.setUpdateResource(true);
                } else if (options.getOptions().contains("download") && "true".equals(options.getOptions().get("download").toString())) {
                    request.setDownload(true);
                    if (options.getOptions().contains("savePath")) {
                        request.setDownloadPath(options.getOptions().getString("savePath"));
                    }
                }
            }
            // Replaces any files already on the request with the script's list, each entry turned
            // into a URI from its string form.
            if (options.getFile() != null) {
                request.getFile().clear();
                for (int i = 0; i < options.getFile().length(); i++) {
                    request.addFile(new URI(options.getFile().get(i).toString()));
                }
                request.removeHeader("Content-Type");
            }
            // One listener carries all script callbacks for this request; its fields persist
            // across the progress calls it receives.
            request.addRequestListener(new RequestListenerAdapter() {
                // Set when the listener is created, so the logged time covers building and sending
                // as well as the transfer.
                long startTime = System.currentTimeMillis();
                // Highest percentage already sent to the script, used to skip repeated or smaller
                // values.
                int maxProgress;

                @Override
                public void onData(byte[] data, final Header[] headers) {
                    if (context != null && context != null) {
                        TinyLog.i("RequestManager", "TIME asyncRequest:" + (System.currentTimeMillis() - startTime) + " " + options.getUrl());
                        TinyLog.logToSD("request", "TIME asyncRequest cost:" + (System.currentTimeMillis() - startTime) + " ms, url:" + options.getUrl());
                        try {
                            String src;
                            // The stored encoding picks the charset: "gbk" in either case decodes
                            // as GBK, anything else, including a missing value, as UTF-8.
                            String coder = LocalStorage.getInstance().loadString("file_encoding", true);
                            if ("gbk".equals(coder) || "GBK".equals(coder)) {
                                src = new String(data, "GBK");
                            } else {
                                src = new String(data, "utf-8");
                            }
                            TinyLog.i("RequestManager", "asyncRequest data:" + src);
                            TinyLog.i("RequestManager", "asyncRequest options:" + headers);
                            V8 v8 = context.getCurDocument().getV8();
                            // The callback is skipped when the current document's V8 runtime has
                            // been released.
                            if (!v8.isReleased() && !v8.isUndefined()) {
                                V8Object opt = null;
                                // Builds a script object mapping each header name to an array of
                                // its values; a header repeated in the response appends to the
                                // same array.
                                if (headers != null) {
                                    opt = new V8Object(v8);
                                    for (int i = 0; i < headers.length; i++) {
                                        Header header = headers[i];
                                        if (opt.contains(header.getName())) {
                                            V8Array array = (V8Array) opt.get(header.getName());
                                            array.push(header.getValue());
                                            // Releases only this Java handle; the array stays
                                            // reachable through opt.
                                            array.release();
                                        } else {
                                            V8Array array = new V8Array(v8);
                                            array.push(header.getValue());
                                            opt.add(header.getName(), array);
                                            array.release();
                                        }
                                    }
                                }
                                // The success callback receives the decoded body text and the
                                // header object, or null for the second argument when no headers
                                // came back.
                                V8Array params = new V8Array(v8);
                                params.push(src);
                                params.push(opt);
                                document.getScriptExecutor().call(options.getSuccess(), params);
                                // Each header array is fetched again and released, then opt and
                                // params, so no V8 handles created here stay open after the
                                // callback.
                                if (opt != null) {
                                    if (headers != null) {
                                        for (int i = 0; i < headers.length; i++) {
                                            Header header = headers[i];
                                            if (opt.contains(header.getName())) {
                                                V8Array array = (V8Array) opt.get(header.getName());
                                                array.release();
                                            }
                                        }
                                    }
                                    opt.release();
                                }
                                params.release();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        TinyLog.i("RequestManager", "onData");
                    }
                }

                @Override
                public void onData(Object obj) {
                    TinyLog.i("RequestManager", "onData");
                }

                @Override
                public void onTransferred(long total, final long transferred) {
                    try {
                        if (options.getTransferred() != null) {
                            // Floor of the percentage: total 2000 and transferred 500 give 25.
                            // With total 0 and some bytes sent, the division gives infinity, which
                            // casts to Integer.MAX_VALUE and is reported as 100.
                            final int progress = (int) Math.floor(transferred * 1.0 / total * 100.0);
                            // Only rising values are posted, so the script sees a non-decreasing
                            // sequence even when transfer reports come more often than whole
                            // percents change.
                            if (progress > maxProgress) {
                                maxProgress = progress;
                                // The script call is posted to the context's handler rather than
                                // made on the thread that reports the transfer.
                                context.getTiny().getHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            V8Array params = new V8Array(context.getCurDocument().getV8());
                                            // Caps the value at 100 and resets maxProgress, so a
                                            // later transfer reported to this listener starts
                                            // counting from zero again.
                                            if (progress >= 100) {
                                                params.push(100);
                                                maxProgress = 0;
                                            } else
                                                params.push(progress);
                                            document.getScriptExecutor().call(options.getTransferred(), params);
                                            params.release();
                                        } catch (Exception | Error e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Object obj, Object... type) {
                    TinyLog.i("RequestManager", "onError:" + obj);
                    // The message starts as "error", is replaced by the error object's text when
                    // given, and TinyConfig.requestErrorMsg overrides both when set.
                    String msg = "error";
                    if (obj != null) {
                        msg = obj.toString();
                    }
                    if (TinyConfig.requestErrorMsg != null) {
                        msg = TinyConfig.requestErrorMsg;
                    }
                    TmlDocument curDocument = context.getCurDocument();
                    if (curDocument != null) {
                        try {
                            V8Array params = new V8Array(curDocument.getV8());
                            params.push(msg);
                            // Only the first type value is forwarded, as a string second argument
                            // to the error callback.
                            if (type != null && type.length > 0) {
                                TinyLog.i("RequestManager", "type:" + type[0]);
                                params.push(type[0].toString());
                            }

                            document.getScriptExecutor().call(options.getError(), params);
                            params.release();
                        } catch (Exception | Error e) {
                            e.printStackTrace();
                        }
                    }
                    // Reset so progress reporting starts from zero if this listener is used again.
                    maxProgress = 0;
                }
            });
            // The listener is attached before sending, so even an immediate response reaches it.
            context.getNetClient().sendPacket(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载背景(可拉伸图片)图片
     *
     * @param context context
     * @param uri   URI
     * @param element TmlElement
     */
    public static void loadBackground9Image(TinyContext context, URI uri, final TmlElement element) {
        // Resolves the resource URL with the context, fetches it as a RES-priority GET and sets
        // the decoded bitmap as the element's stretchable background.
        try {
            URI u = context.getResourceUrl(element.getOwnerDocument().getBaseURI(), uri);
            Request request = new Request(u.toURL().toString()).isGetMethod().isResPriority().addRequestListener(new RequestListenerAdapter() {
                @Override
                public void onData(byte[] data, Header[] option) {
                    try {
                        // Null data throws inside the try and is printed; undecodable bytes give a
                        // null bitmap, which is passed on as is.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (element != null) {
                            element.setBackground9Image(bitmap);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            context.getNetClient().sendPacket(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载背景图片
     *
     * @param context context
     * @param uri   URI
     * @param element TmlElement
     */
    public static void loadBackgroundImage(TinyContext context, URI uri, final TmlElement element) {
        try {
            // Same fetch as the stretchable loader, but file-based images are scaled to the device
            // density before being set.
            URI u = context.getResourceUrl(element.getOwnerDocument().getBaseURI(), uri);
            final Request request = new Request(u.toURL().toString()).isGetMethod().isResPriority();
            request.addRequestListener(new RequestListenerAdapter() {
                @Override
                public void onData(byte[] data, Header[] option) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        // Scaling applies only to URIs starting with "file" and only when the two
                        // densities differ.
                        if (request.getURI().toString().startsWith("file") && NetClientConfig.getInstance().getDensityDpi() != NetClientConfig.getInstance().getResDensityDpi()) {
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            // Device over resource density: with 480 and 320, the scale is 1.5 and
                            // a 100x100 image becomes 150x150.
                            float scale = NetClientConfig.getInstance().getDensityDpi() * 1.0f / NetClientConfig.getInstance().getResDensityDpi();
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                            // createBitmap can hand back the same image when nothing changes; the
                            // original is recycled only when a distinct scaled copy was made.
                            if (bitmap1 != null && !bitmap1.sameAs(bitmap)) {
                                bitmap.recycle();
                                bitmap = bitmap1;
                            }
                        }
                        if (element != null) {
                            element.setBackgroundImage(bitmap);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            context.getNetClient().sendPacket(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 加载zip包中的背景图片
     *
     * @param context context
     * @param uri   URI
     * @param element TmlElement
     */
    public static void loadZipBackgroundImages(TinyContext context, URI uri, final TmlElement element) {
        try {
            URI u;
            URI r = element.getOwnerDocument().getBaseURI();
            // For an http base, the zip path is joined to the base's directory, the text before
            // its last '/'.
            if (r.toString().contains("http://")) {

                int index = r.toString().lastIndexOf("/");
                String base = r.toString().substring(0, index);
                String zipUrl = uri.toString().replace("file:///", "").replace("file:/", "");
                u = new URI(base + "/" + zipUrl);

            } else {
                u = context.getResourceUrl(r, uri);
            }
            final Request request = new Request(u.toURL().toString()).isGetMethod().isResPriority();
            request.addRequestListener(new RequestListenerAdapter() {
                @Override
                public void onData(byte[] data, Header[] option) {
                    try {
                        ArrayList<Bitmap> list = new ArrayList<>();
                        // Reads the zip from memory entry by entry, decoding each entry as an
                        // image in archive order.
                        ZipInputStream inZip = new ZipInputStream(new ByteArrayInputStream(data, 0, data.length));
                        ZipEntry zipEntry = inZip.getNextEntry();
                        Bitmap bitmap;
                        // Entries that do not decode to a bitmap are skipped, so the list can be
                        // shorter than the archive or empty.
                        while (zipEntry != null) {
                            bitmap = BitmapFactory.decodeStream(inZip);
                            if (bitmap != null) {
                                // Unlike loadBackgroundImage, every decoded image here is scaled
                                // whenever the densities differ, whatever the URL scheme.
                                if (NetClientConfig.getInstance().getDensityDpi() != NetClientConfig.getInstance().getResDensityDpi()) {
                                    float scale = NetClientConfig.getInstance().getDensityDpi() * 1.0f / NetClientConfig.getInstance().getResDensityDpi();
                                    Matrix matrix = new Matrix();
                                    matrix.postScale(scale, scale);
                                    list.add(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
                                } else
                                    list.add(bitmap);
                            }
                            // Moves to the next entry; decodeStream reads from the current entry
                            // only.
                            zipEntry = inZip.getNextEntry();
                        }
                        if (element != null) {
                            TinyLog.i("RequestManager", "zip:" + list);
                            element.setAmBackgroundImage(list);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            context.getNetClient().sendPacket(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
