/*
 * Wraps a ResponseBody so that reading it reports download progress. Length and type come from the
 * wrapped body, and source hands out one counting source that gives the listener the tag, bytes
 * read so far and the total after each read.
 */
package cn.valbetor.tiny.net.progress;

import java.io.IOException;

import cn.valbetor.tiny.net.progress.listener.ProgressListener;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {
    private ResponseBody body;
    private ProgressListener listener;
    private BufferedSource bufferedSource;
    private String tag;


    public ProgressResponseBody(ResponseBody body, String tag, ProgressListener listener ) {
        this.body = body;
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    public BufferedSource source() {

        // The wrapped source is built once and cached, so every caller shares the same running
        // byte count.
        if (null == bufferedSource) {
            bufferedSource = Okio.buffer(wrapSource(body.source()));
        }
        return bufferedSource;
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    // Wraps the source so that every read reports the download progress to the listener
    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {

            long bytesRead = 0;
            long totalLength = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long result = super.read(sink, byteCount);
                // End of stream returns -1, which adds nothing, yet the listener is still called,
                // e.g. reads of 4096 then -1 on a 4096-byte body report (4096, 4096) twice.
                bytesRead += result != -1 ? result : 0 ;
                if (0 == totalLength) {
                    totalLength = contentLength();
                }
                if (null != listener) {
                    listener.onResponseProgress(tag, bytesRead, totalLength);
                }
                return result;
            }
        };
    }
}
