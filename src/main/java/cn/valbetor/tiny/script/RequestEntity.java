/*
 * Holds one request's settings as built by Request and handed to TinyContext.asyncRequest. Every
 * setter returns this so calls can be chained. Fields start as null, except timeout at -1,
 * replaceCookies true and upLoadMaxSize 0, and they keep those values when the script omits the
 * key. This class does not release the V8 handles stored in it: options, the callbacks and file.
 */
package cn.valbetor.tiny.script;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

public class RequestEntity {

    private V8Object options;
    private V8Function success;
    private V8Function error;
    private V8Function transferred;
    private String method;
    private String url;
    /**
     * Request body text, either a string as given or JSON text built from a script array or
     * object.
     */
    private String data;
    /**
     * Either the script's own array or a one-element array that Request built from a single path
     * string.
     */
    private V8Array file;
    /**
     * Stays -1 when the script passes no timeout, since Request sets it only when the key is
     * present.
     */
    private int timeout = -1;
    /**
     * Stays true unless the script passes replaceCookies.
     */
    private boolean replaceCookies = true;
    private String ssl;
    private int upLoadMaxSize; // 上传文件最大容量

    public V8Object getOptions() {
        return options;
    }

    public RequestEntity setOptions(V8Object options) {
        this.options = options;
        return this;
    }

    public V8Function getSuccess() {
        return success;
    }

    public RequestEntity setSuccess(V8Function success) {
        this.success = success;
        return this;
    }

    public V8Function getError() {
        return error;
    }

    public RequestEntity setError(V8Function error) {
        this.error = error;
        return this;
    }

    public V8Function getTransferred() {
        return transferred;
    }

    public RequestEntity setTransferred(V8Function transferred) {
        this.transferred = transferred;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public RequestEntity setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public RequestEntity setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getData() {
        return data;
    }

    public RequestEntity setData(String data) {
        this.data = data;
        return this;
    }

    public V8Array getFile() {
        return file;
    }

    public RequestEntity setFile(V8Array file) {
        this.file = file;
        return this;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public RequestEntity setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public boolean isReplaceCookies() {
        return replaceCookies;
    }

    public RequestEntity setReplaceCookies(boolean replaceCookies) {
        this.replaceCookies = replaceCookies;
        return this;
    }

    public String getSSL() {
        return this.ssl;
    }

    public RequestEntity setSSL(String ssl) {
        this.ssl = ssl;
        return this;
    }

    public int getUpLoadMaxSize() {
        return upLoadMaxSize;
    }

    public RequestEntity setUpLoadMaxSize(int upLoadMaxSize) {
        this.upLoadMaxSize = upLoadMaxSize;
        return this;
    }
}
