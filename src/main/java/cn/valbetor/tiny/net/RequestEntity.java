/*
 * Holds a response body as bytes together with its OkHttp headers, both set through chainable
 * setters.
 */
package cn.valbetor.tiny.net;

import okhttp3.Headers;

public class RequestEntity{
    private byte[] data;
    private Headers headers;

    public Headers getHeaders() {
        return headers;
    }

    public RequestEntity setHeaders(Headers headers) {
        this.headers = headers;
        return this;
    }

    public byte[] getData() {
        return data;
    }

    public RequestEntity setData(byte[] data) {
        this.data = data;
        return this;
    }
}
