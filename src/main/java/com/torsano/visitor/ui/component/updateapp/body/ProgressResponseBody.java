/*
 * Wraps an OkHttp response body so that reading it reports download progress to a
 * ProgressListener. Length and media type are passed straight through to the wrapped body.
 * source() builds one buffered source over a counting ForwardingSource, and each read updates the
 * running totals and decides whether to call onProgress. Each call passes the bytes read so far,
 * the declared length and whether the stream has ended.
 */
package com.torsano.visitor.ui.component.updateapp.body;

import com.torsano.visitor.ui.component.updateapp.listener.ProgressListener;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody body;
    private final ProgressListener listener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }


    @Override public MediaType contentType() {
        return body.contentType();
    }

    @Override public BufferedSource source() throws IOException {
        // Built once and cached, so every caller reads the same counting stream and the byte
        // totals are not restarted by a second call.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(body.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;
            long bytesSinceNotify = 0L;
            @Override public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // Fires while nothing has been counted yet, which includes the first read; an
                // empty body, whose first read returns -1, gets a single call here with isFinish
                // true.
                if (listener != null && totalBytesRead == 0L) {
                    listener.onProgress(totalBytesRead, body.contentLength(), bytesRead == -1);
                }
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                // Unlike the total, this counter also takes the -1 end marker.
                bytesSinceNotify += bytesRead;
                if (listener != null) {
                    // Reports at most once per read, after 50 * 1024 = 51200 bytes have built up;
                    // with 8192-byte reads, the 7th read (57344 bytes) triggers it.
                    if (bytesSinceNotify >= 50 * 1024) {
                        listener.onProgress(totalBytesRead, body.contentLength(), bytesRead == -1);
                        bytesSinceNotify = 0L;
                    }
                    // Once the count reaches a known positive length, every later read also
                    // reports, including the final -1 read that passes isFinish true; an unknown
                    // length of -1 never matches a positive total.
                    if (body.contentLength() == totalBytesRead && totalBytesRead > 0) {
                        listener.onProgress(totalBytesRead, body.contentLength(), bytesRead == -1);
                    }
                }
                return bytesRead;
            }
        };
    }
}
