/*
 * Handles 3xx responses inside an OkHttp interceptor chain in one of two ways. When encryption is
 * on and a 302 arrives more than a second after the last key retry, it fetches a new key,
 * re-encrypts and re-signs the original body, and retries through the chain. Otherwise it builds
 * follow-up requests itself and runs them on the given client until no follow-up applies or a hop
 * limit is hit. Redirect handling is serialized on the instance, whose counter and timestamp are
 * shared by every call through it.
 */
package cn.valbetor.tiny.net.http;

import android.text.TextUtils;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.JNICall;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.encryption.Base64;
import cn.valbetor.tiny.encryption.AesCipher;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.RequestTransforms;
import cn.valbetor.tiny.util.ByteUtil;
import cn.valbetor.tiny.util.DigestUtil;
import cn.valbetor.tiny.util.TinyUtil;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;
import okhttp3.internal.http.UnrepeatableRequestBody;

import okio.Buffer;

import org.json.JSONException;

/**
 * 重定向的拦截器
 */
public class RedirectInterceptor implements Interceptor {
    /**
     * Client for the key request and for followed redirects; those calls run through that client's
     * own interceptor chain.
     */
    private OkHttpClient httpClient;
    private int redirectCount = 0;
    /**
     * Time of the last successful key retry. It is reset to 0 after any exception so the next 302
     * can retry the key.
     */
    private long lastRedirectTime;
    private final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    RedirectInterceptor(OkHttpClient client) {
        this.httpClient = client;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            Response response = chain.proceed(request);
            int code = response.code();
            TinyLog.i("RequestManager", String.format("intercept code :%s  url:%s", code, response.request().url().toString()));
            // Only redirects take the lock, so other responses never wait for a redirect's calls.
            if (isRedirectCode(code)) synchronized (this) {
                // Example: with lastRedirectTime at 0, the difference is the whole clock value, so
                // the first 302 takes the key path. A second 302 arriving 500 ms after a
                // successful retry takes the normal branch instead. If the key call fails, the
                // original 302 is returned.
                if (code == 302 && TinyConfig.encrypt && (System.currentTimeMillis() - lastRedirectTime) > 1000) {
                    TinyLog.i("RequestManager", String.format("Redirects for key" + ""));
                    Response encrypted = encryptAndProceed(chain, request, httpClient);
                    if (encrypted != null) {
                        // The first response is closed before it is replaced, which releases its
                        // connection.
                        response.close();
                        response = encrypted;
                        lastRedirectTime = System.currentTimeMillis();
                    }
                } else {
                    redirectCount = 0;
                    TinyLog.i("RequestManager", String.format("Redirects for normal " + ""));
                    response = followRedirects(response);
                }
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            lastRedirectTime = 0;
            throw e;
        }
    }

    /**
     * 304, 305 and 306 pass here but fall to the default case of buildRedirectRequest, so they are
     * returned unchanged.
     */
    private boolean isRedirectCode(int code) {
        return code == 301 || code == 302 || code == 303 || code == 304 || code == 305 || code == 306 || code == 307;
    }

    /**
     * Writes the body into a buffer and reads it back as UTF-8; returns null for a null body or
     * when writing fails.
     */
    private String bodyToString(final RequestBody request) {
        String body = null;
        if (request != null) {
            final Buffer buffer = new okio.Buffer();
            try {
                request.writeTo(buffer);
                body = buffer.readUtf8();
            } catch (final Exception e) {
            }
        }
        return body;
    }

    /**
     * Makes one hop per call and recurses. Because the count is checked before each execute, at
     * most 22 follow-ups run and the next attempt throws. Returns the given response when no
     * follow-up request can be built.
     */
    private Response followRedirects(final Response response) throws IOException {
        final Request followup = buildRedirectRequest(response);
        if (followup != null) {
            if (redirectCount > 21) {
                throw new IOException("redirect time is max");
            }
            response.close();
            final Response followUpResponse = httpClient.newCall(followup).execute();
            redirectCount++;
            return isRedirectCode(response.code()) ? followRedirects(followUpResponse) : followUpResponse;
        }
        return response;
    }

    private Request buildRedirectRequest(Response response) {
        if (response == null) {
            throw new IllegalStateException();
        }
        String method = response.request().method();
        switch (response.code()) {
            case 307:
            case 308:
                // 307 and 308 keep the method, so only GET and HEAD continue into the Location
                // handling; any other method returns null.
                if(!"GET".equals(method) && !"HEAD".equals(method)) {
                    return null;
                }
            case 300:
            case 301:
            case 302:

            case 303:
                String location = response.header("Location");
                if(location != null) {
                    HttpUrl redirectUrl = response.request().url().resolve(location);
                    // Only redirects that keep the scheme are followed, so an http to https hop
                    // returns null.
                    if(redirectUrl != null && redirectUrl.scheme().equals(response.request().url().scheme())) {
                        Request.Builder builder = response.request().newBuilder();
                        if(HttpMethod.permitsRequestBody(method)) {
                            boolean redirectsWithBody = HttpMethod.redirectsWithBody(method);
                            // When the method redirects to GET, the follow-up is a bodyless GET.
                            // Otherwise the method is kept, and the body is carried only if
                            // redirectsWithBody allows it; without a body, the body headers are
                            // removed.
                            if(HttpMethod.redirectsToGet(method)) {
                                builder.method("GET", null);
                            } else {
                                builder.method(method, redirectsWithBody?response.request().body():null);
                            }

                            if(!redirectsWithBody) {
                                builder.removeHeader("Transfer-Encoding");
                                builder.removeHeader("Content-Length");
                                builder.removeHeader("Content-Type");
                            }
                        }

                        // Credentials are dropped whenever host, port or scheme changes.
                        if(!sameConnection(response, redirectUrl)) {
                            builder.removeHeader("Authorization");
                        }

                        return builder.url(redirectUrl).build();
                    }
                }
                break;
            // A 408 is resent unchanged only when all of these hold: the client retries on
            // failure, the body is repeatable, the prior response was not also a 408, and
            // Retry-After is absent or 0.
            case 408:

                if(!httpClient.retryOnConnectionFailure()) {
                    return null;
                }

                if(response.request().body() instanceof UnrepeatableRequestBody) {
                    return null;
                }

                if(response.priorResponse() != null && response.priorResponse().code() == 408) {
                    return null;
                }

                if(this.parseRetryAfter(response, 0) > 0) {
                    return null;
                }

                return response.request();

            case 503:

                if(response.priorResponse() != null && response.priorResponse().code() == 503) {
                    return null;
                }

                // A missing header defaults to Integer.MAX_VALUE here, so a 503 is resent only
                // when Retry-After is exactly 0.
                return this.parseRetryAfter(response, Integer.MAX_VALUE) == 0?response.request():null;
            default:
                return null;
        }
        return null;
    }

    private boolean sameConnection(Response response, HttpUrl followUp) {
        HttpUrl url = response.request().url();
        return url.host().equals(followUp.host()) && url.port() == followUp.port() && url.scheme().equals(followUp.scheme());
    }


    /**
     * Digits give the delay in seconds; any other text yields Integer.MAX_VALUE, and a missing
     * header yields defaultDelay.
     */
    private int parseRetryAfter(Response response, int defaultDelay) {
        String retryAfter = response.header("Retry-After");
        if(retryAfter == null) {
            return defaultDelay;
        } else if(retryAfter.matches("\\d+")) {
            return Integer.valueOf(retryAfter).intValue();
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Posts a JSON object whose "data" field comes from TinyUtil.getKeyInfo over a fresh
     * 16-character random string. It goes to APP_BASE_URL plus the path returned by JNICall, and
     * the reply text is passed to TinyUtil.resetKeyInfo. The body is decrypted before that reset
     * and encrypted after it. If the key call is unsuccessful, its response is closed and null is
     * returned.
     */
    private Response encryptAndProceed(Chain chain, Request request, OkHttpClient httpClient) throws IOException {
        String random = TinyUtil.getRandomString(16);
        String selectCertificateIndex = TinyUtil.getKeyInfo(random, BaseTinyApplication.getInstance().getAPPType());
        org.json.JSONObject jobject = new org.json.JSONObject();
        try {
            jobject.put("data", selectCertificateIndex);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new IOException(e.getMessage());
        }
        String baseUrl = TinyConfig.APP_BASE_URL;
        String urlPath = JNICall.getKeyUrlPath();
        RequestBody keyRequestBody = RequestBody.create(JSON_MEDIA_TYPE, jobject.toString());
        Request keyRequest = new Request.Builder()
                .url(baseUrl + urlPath)
                .addHeader("Content-Type", "application/json")
                .post(keyRequestBody)
                .build();
        Response keyResponse = httpClient.newCall(keyRequest).execute();
        if (keyResponse.isSuccessful()) {
            MediaType mediaType = null;
            String bodyString = null;
            if (request.body() != null) {
                mediaType = request.body().contentType();
                bodyString = bodyToString(request.body());
                if (bodyString != null) {
                    // A body that fails to decrypt keeps its raw text, and that text is still
                    // encrypted and sent below.
                    try {
                        bodyString = AesCipher.decrypt(bodyString, AesCipher.getKey(), AesCipher.getIv());
                    } catch (Exception e) {
                    }
                }
            }
            String keyStream = new String(keyResponse.body().bytes());
            TinyUtil.resetKeyInfo(random, keyStream);
            RequestBody body = null;
            if (bodyString != null) {
                body = RequestBody.create(mediaType, AesCipher.encrypt(bodyString, AesCipher.getKey(), AesCipher.getIv()));
            }
            Headers headers = chain.request().headers();
            Request.Builder builder = chain.request().newBuilder();
            // A request without a body is resent unchanged and unsigned. With a body, the
            // signature covers the plain text, not the encrypted body.
            if (body != null) {
                String method = chain.request().method().toUpperCase();
                signRequest(method, bodyString, chain.request().headers(), builder);
                builder.method(chain.request().method(), body);
            }
            return chain.proceed(builder.build());
        }
        keyResponse.close();
        return null;
    }

    /**
     * Signs only requests that already carry an Authorization header. The string to sign joins
     * these with newlines: the method, the MD5 of the body, the x-tiny-date header, the signature
     * method and the x-tiny-nonce header; a missing header is appended as the text null. Its
     * HMAC-SHA256 under the AES key is Base64-encoded and replaces Authorization as "Signature
     * <value>". An empty HMAC leaves the header as it was.
     */
    private void signRequest(String method, String bodyEnc, Headers headers, Request.Builder builder) {
        boolean isSign = !TextUtils.isEmpty(headers.get("Authorization"));
        if (isSign) {
            String httpVerb = method;
            TinyLog.e("RequestManager", String.format("method:%s", httpVerb));
            String contentMD5 = DigestUtil.MD5(bodyEnc);
            TinyLog.e("RequestManager", String.format("content-md5:%s", contentMD5));
            String date = headers.get("x-tiny-date");
            TinyLog.e("RequestManager", String.format("date:%s", date));
            String uuid = headers.get("x-tiny-nonce");
            TinyLog.e("RequestManager", String.format("uuid:%s", uuid));
            StringBuffer sb = new StringBuffer();
            sb.append(httpVerb).append("\n").append(contentMD5).append("\n")
                    .append(date).append("\n")
                    .append("x-tiny-signaturemethod:").append(RequestTransforms.signatureMethod).append("\n")
                    .append("x-tiny-nonce:").append(uuid);
            byte[] signBytes = DigestUtil.SHA256HMAC(sb.toString(), AesCipher.getKey());
            if (!ByteUtil.isEmpty(signBytes)) {
                String sign = Base64.encode(signBytes);
                TinyLog.e("RequestManager", String.format("sha 256 sign:%s", sign));
                builder.removeHeader("Authorization");
                builder.addHeader("Authorization", "Signature " + sign);
            }
        }
    }

}
