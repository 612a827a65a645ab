/*
 * Wraps another RequestBody so that uploading it reports progress. Length and type are passed
 * through from the wrapped body, and writeTo streams it through a counting sink that gives the
 * listener the tag, bytes written so far and the total after each write.
 */
package cn.valbetor.tiny.net.progress;

import java.io.IOException;

import cn.valbetor.tiny.net.progress.listener.ProgressListener;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    private RequestBody body;
    private ProgressListener listener;
    private BufferedSink bufferedSink;
    private String tag;

    public ProgressRequestBody(RequestBody body, String tag, ProgressListener listener ) {
        this.body = body;
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new counting sink is made on each call, so counts restart at zero if the body is
        // written again.
        bufferedSink = Okio.buffer(wrapSink(sink));
        body.writeTo(bufferedSink);
        // Flushing pushes bytes still held in the buffer through the counting sink, so the last
        // progress call is made.
        bufferedSink.flush();
    }

    // Wraps the sink so that every write reports the upload progress to the listener
    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            long bytesWritten = 0L;
            long totalLength = 0L;
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The total is read on the first write and re-read while it is 0, e.g. an
                // 8192-byte body written as two 4096-byte chunks reports (4096, 8192) then (8192,
                // 8192).
                if (0 == totalLength) {
                    totalLength = contentLength();
                }
                bytesWritten += byteCount;
                if (null != listener) {
                    listener.onRequestProgress(tag, bytesWritten, totalLength);
                }
            }
        };
    }
}
