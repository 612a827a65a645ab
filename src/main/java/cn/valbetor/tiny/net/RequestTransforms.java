/*
 * Static RxJava mapping functions that turn Retrofit responses into RequestEntity and RequestData,
 * decrypt marked payloads, and install or save downloaded data; further static methods sign
 * requests and build PUT and POST bodies. RequestManager3 chains responseToEntity, decryptEntity
 * and prepareRequestData for GET, POST and PUT. DELETE and local reads use decryptEntity or
 * toRequestData directly. buildRequestBody calls signRequest first; that call adds signing headers
 * to the request and decides between a raw parameter body and a multipart form that carries files.
 */
package cn.valbetor.tiny.net;

import android.text.TextUtils;

import cn.valbetor.tiny.JNICall;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.encryption.AesCipher;
import cn.valbetor.tiny.encryption.Base64;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.progress.FormBodies;
import cn.valbetor.tiny.upgrade.ResourceDownloader;
import cn.valbetor.tiny.upgrade.ResourceUpdater;
import cn.valbetor.tiny.util.ByteUtil;
import cn.valbetor.tiny.util.DigestUtil;
import cn.valbetor.tiny.util.ImageUtil;
import cn.valbetor.tiny.util.SignRequestType;
import cn.valbetor.tiny.util.TinyUtil;
import cn.valbetor.tiny.util.UnicodeInputStream;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.io.BufferedInputStream;
import java.net.URI;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * 请求与响应的转换及签名工具
 */

public class RequestTransforms {
    private static String logTag = "RequestManager";
    /**
     * Public and mutable. The same value goes into both the signed string and the
     * x-tiny-signaturemethod header, so they always match.
     */
    public static String signatureMethod = "hmac-sha256";

    /**
     * 统一返回参数
     */
    public static Function<Response<ResponseBody>, RequestEntity> responseToEntity() {
        // Reads the whole body into one byte array through UnicodeInputStream and keeps the
        // response headers. For a non-2xx response, Retrofit's body() is null, so this throws and
        // the chain goes to onError.
        return new Function<Response<ResponseBody>, RequestEntity>() {
            @Override
            public RequestEntity apply(@NonNull Response<ResponseBody> response) {
                RequestEntity entity = new RequestEntity();
                UnicodeInputStream uis = new UnicodeInputStream(response.body().byteStream(), "UTF-8");
                uis.getEncoding();
                entity.setData(ByteUtil.bufferedInputStreamToBytes(new BufferedInputStream(uis))).setHeaders(response.headers());
                return entity;
            }
        };
    }


    /**
     * 根据需要解密报文
     */
    public static Function<RequestEntity, RequestEntity> decryptEntity(final Request request) {
        return new Function<RequestEntity, RequestEntity>() {
            @Override
            public RequestEntity apply(RequestEntity requestEntity) {
                // With no headers there is no marker, so the data passes through unchanged.
                if (requestEntity.getHeaders() == null) return requestEntity;
                for (int i = 0; i < requestEntity.getHeaders().size(); i++) {
                    TinyLog.w(logTag, String.format("header [:%s | :%s]", requestEntity.getHeaders().name(i), requestEntity.getHeaders().value(i)));
                }
                String encryType = requestEntity.getHeaders().get("encryp-type");
                // Decrypts only when all of these hold: encryption is on globally, the data is not
                // empty, the priority is DATA, the request is neither a download nor a resource
                // update, and the response header encryp-type equals 01-10, the marker that
                // buildRequestBody sends.
                boolean needDecrypt = TinyConfig.encrypt &&
                        ! ByteUtil.isEmpty(requestEntity.getData()) &&
                        request.getPriority() == Request.DATA &&
                        ! request.isDownload() &&!request.isUpdateResource()&&
                        !TextUtils.isEmpty(encryType)&&
                        encryType.equals("01-10");
                if (needDecrypt) {
                    // The ciphertext and the result both use the platform default charset.
                    String plain = AesCipher.decrypt(new String(requestEntity.getData()), AesCipher.getKey(), AesCipher.getIv());
                    // An empty decryption result keeps the original bytes.
                    if (! TextUtils.isEmpty(plain)) {
                        requestEntity.setData(plain.getBytes());
                    }
                }
                return requestEntity;
            }
        };
    }


    /**
     * 返回数据包装原始请求大key 和  返回数据
     */
    public static Function<RequestEntity, RequestData> toRequestData(final String key) {
        return new Function<RequestEntity, RequestData>() {
            @Override
            public RequestData apply(RequestEntity requestEntity) {
                RequestData data = new RequestData();
                data.setKey(key).setEntity(requestEntity);
                return data;
            }
        };
    }


    /**
     * 提取返回中的实体对象
     */
    public static Function<RequestData, RequestEntity> extractEntity() {
        return new Function<RequestData, RequestEntity>() {
            @Override
            public RequestEntity apply(@NonNull RequestData data) {
                return data.getEntity();
            }
        };
    }


    /**
     * 如果 资请求的时候是 需要更新资源 或者是 下载文件 ， 针对数据进行特殊处理
     */

    public static Function<RequestEntity, RequestData> prepareRequestData(final Request request) {
        return new Function<RequestEntity, RequestData>() {
            @Override
            public RequestData apply(@NonNull RequestEntity requestEntity) throws Exception {
                RequestData data = new RequestData();
                data.setKey(request.getRequri());
                if (request.isUpdateResource() && !TextUtils.isEmpty(request.getRequri())) {
                    String localPath = ResourceUpdater.getInstance().installResource(request, requestEntity.getData());
                    requestEntity.setData(localPath.getBytes());
                } else if (request.isDownload()) {
                    String filePath = "local://" + ResourceDownloader.getInstance().saveFile(request.getDownloadPath(), requestEntity.getData());
                    requestEntity.setData(filePath.getBytes());
                }
                data.setEntity(requestEntity);
                return data;
            }
        };
    }


    /**
     * 根据规则对请求进行签名
     * 返回是否需要构建类似表单提交
     */
    public static boolean signRequest(Request request) {
        // True when the request has no files. buildRequestBody uses this to choose a raw parameter
        // body over a multipart form.
        boolean representScalar = request.getFile().isEmpty();
        if ((TinyConfig.signRequest != SignRequestType.NULL)) {
            // Requests to the key URL path skip signing and return only the body choice.
            if (request.getRequri().contains(JNICall.getKeyUrlPath())) {
                return representScalar;
            }
            String method = request.getMethodString();
            TinyLog.e(logTag, String.format("method:%s", method));
            String content = "";
            // Only file-free requests get their parameters hashed. With files, content stays
            // empty, so no content headers are added.
            if (representScalar) {
                content = request.getParamsString();
                if (TinyConfig.signRequest == SignRequestType.MD5) {
                    content = DigestUtil.MD5(content);
                    TinyLog.e(logTag, String.format("content-md5:%s", content));
                } else if (TinyConfig.signRequest == SignRequestType.SHA256) {
                    content = DigestUtil.SHA256(content);
                    TinyLog.e(logTag, String.format("content-sha256:%s", content));
                }
            }

            Date date1 = new Date();
            String gmtTime = TinyUtil.getGMTTime(date1);
            TinyLog.e(logTag, String.format("date:%s", gmtTime));

            String nonce = UUID.randomUUID().toString();
            TinyLog.e(logTag, String.format("uuid:%s", nonce));

            StringBuffer buffer = new StringBuffer();
            // Builds newline-separated lines: method, trimmed content digest, GMT date, signature
            // method and nonce. For example: POST, then the digest, then the date, then
            // x-tiny-signaturemethod:hmac-sha256, then x-tiny-nonce: followed by the UUID.
            buffer.append(method).append("\n").append(content.trim()).append("\n").append(gmtTime).append
                    ("\n").append("x-tiny-signaturemethod:").append(signatureMethod).append("\n").append
                    ("x-tiny-nonce:").append(nonce);
            // HMAC-SHA256 keyed with the AES key. An empty result adds no signing headers at all.
            byte[] signBuffer = DigestUtil.SHA256HMAC(buffer.toString(), AesCipher.getKey());
            if (! ByteUtil.isEmpty(signBuffer)) {
                String signature = Base64.encode(signBuffer);

                //构建请求头
                request.addHeader("x-tiny-date", gmtTime);
                request.addHeader("x-tiny-nonce", nonce);
                request.addHeader("x-tiny-signaturemethod", signatureMethod);
                // With a sign type other than MD5 or SHA256, content is the raw parameter string,
                // so x-tiny-content is set but no digest header is added.
                if (! TextUtils.isEmpty(content)) {
                    request.addHeader("x-tiny-content", "1");
                    if (TinyConfig.signRequest == SignRequestType.MD5) {
                        request.addHeader("Content-MD5", content);
                    } else if (TinyConfig.signRequest == SignRequestType.SHA256) {
                        request.addHeader("Content-SHA256", content);
                    }
                }
                request.addHeader("Authorization", "Signature " + signature);
            }
        }
        return representScalar;
    }


    /**
     * 构建PUT 或者 POST 请求体
     */
    public static RequestBody buildRequestBody(Request request) {
        RequestBody body;
        if (signRequest(request)) {
            // Uses the request's own Content-Type when it is set, and form-urlencoded otherwise.
            String contentType = request.getHeaders().get("Content-Type");
            if (TextUtils.isEmpty(contentType)) {
                contentType = "application/x-www-form-urlencoded";
            }
            String params;
            // Only DATA-priority requests are encrypted. The encryp-type header marks them in the
            // same way decryptEntity expects on responses.
            boolean needEncrypt = TinyConfig.encrypt && request.getPriority() == Request.DATA;
            if (needEncrypt) {
                request.addHeader("encryp-type", "01-10");
                params = AesCipher.encrypt(request.getParamsString(), AesCipher.getKey(), AesCipher.getIv());
                TinyLog.e(logTag, String.format("encrypt content:%s ", params));
            } else {
                params = request.getParamsString();
            }
            body = RequestBody.create(MediaType.get(contentType), params.getBytes());
        } else {
            // Every parameter becomes a text part. A parameter named name sets the base upload
            // file name, which is picfile by default.
            FormBodies.FormBuilder formBuilder = new FormBodies.FormBuilder();
            String picFileName  ;
            Map<String, String> map = request.getParams();
            String fileName = "picfile";
            Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                TinyLog.e(logTag, String.format("set post/put data:%s", entry.getKey()));
                formBuilder.addTextPart(entry.getKey(), entry.getValue());
                fileName = "name".equals(entry.getKey()) ? entry.getValue() : fileName;
            }

            // Splitting on dots keeps only the first two pieces. photo.jpg gives photo and jpg,
            // and a.b.c gives a and b. With no dot, there is no suffix.
            String[] namePath = fileName.split("\\.");
            String name = namePath[0];
            String suffix = namePath.length >= 2 ? namePath[1] : null;
            if (!request.getFile().isEmpty()) {
                int index = 0;
                for (URI uri : request.getFile()) {
                    String uploadFilePath;
                    if (uri.getAuthority() != null) {
                        uploadFilePath = uri.getAuthority() + uri.getPath();
                    } else {
                        uploadFilePath = uri.getPath();
                    }
                    if (uploadFilePath.startsWith("/")) {
                        uploadFilePath = uploadFilePath.substring(1);
                    }
                    // The first file keeps the base name, and later ones get _index: photo.jpg,
                    // photo_1.jpg, photo_2.jpg.
                    picFileName = (index==0)?name:name+"_"+index;

                    String mixFileName = (!TextUtils.isEmpty(suffix)) ? picFileName + "." + suffix : picFileName;
                    // Every file goes under the part name file. It is passed to
                    // ImageUtil.compressImgFile with its leading slash restored and the request's
                    // upload size limit.
                    formBuilder.addFilePart("file", mixFileName, ImageUtil.compressImgFile("/" + uploadFilePath,request.getUpLoadMaxSize()));
                    index++;
                }
            }
            body = formBuilder.build();
        }
        return body;
    }


}
