package cn.valbetor.tiny.net.progress.listener;

/**
 * Byte progress of a request body being written or a response body being read; tag names the
 * request.
 */
public interface ProgressListener {

    void onRequestProgress(String tag, long bytesWritten, long contentLength);

    void onResponseProgress(String tag, long bytesRead, long contentLength);
}
