package cn.valbetor.tiny.net;

import org.apache.http.Header;

/**
 * Callbacks of one Request: its data (with the response headers), progress and errors.
 */
public interface RequestListener {

    void onData(Object obj);

    void onData(byte[] data, Header[] headers);

    void onProgress(long progress);

    /** Bytes transferred so far of total (-1 when unknown). */
    void onTransferred(long total, long transferred);

    /** type[0]: 1 timeout, 2 not found or unknown host, 0 anything else. */
    void onError(Object msg, Object... type);
}
