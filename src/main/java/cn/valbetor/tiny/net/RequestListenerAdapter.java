/*
 * Implements every RequestListener callback as a no-op, so callers subclass it and override only
 * the callbacks they need.
 */
package cn.valbetor.tiny.net;

import org.apache.http.Header;

public class RequestListenerAdapter implements RequestListener {
    @Override
    public void onData(Object obj) {

    }

    @Override
    public void onData(byte[] data, Header[] options) {

    }

    @Override
    public void onProgress(long progress) {
    }

    @Override
    public void onTransferred(long total, long transferred) {
    }

    @Override
    public void onError(Object msg, Object... type) {

    }
}
