/*
 * Callback taking bytes read so far, total size and end-of-stream flag.
 */
package com.torsano.visitor.ui.component.updateapp.listener;

public interface ProgressListener {

    void onProgress(long bytesRead, long totalSize, boolean isFinish);
}
