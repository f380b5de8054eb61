/*
 * Immutable snapshot of a download's progress: bytes so far, total length and a done flag, all
 * fixed in the constructor.
 */
package com.torsano.visitor.ui.component.updateapp.listener.impl.model;

/**
 * 下载进度
 */
public class ProgressModel {

    private long currentBytes;
    private long contentLength;
    private boolean done;

    public ProgressModel(long currentBytes, long contentLength, boolean done) {
        this.currentBytes = currentBytes;
        this.contentLength = contentLength;
        this.done = done;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public long getContentLength() {
        return contentLength;
    }

    public boolean isDone() {
        return done;
    }
}
