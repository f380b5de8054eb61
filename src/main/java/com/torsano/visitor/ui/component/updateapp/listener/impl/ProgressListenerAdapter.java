/*
 * Turns onProgress calls into start, progress and finish callbacks delivered through a handler
 * bound to the main looper. Each call posts messages carrying a fresh ProgressModel snapshot: a
 * start message the first time only, a progress message every time, and a finish message when
 * isFinish is true. ListenerHandler decodes them and calls back into this adapter. Subclasses must
 * implement onProgressChanged and may override the empty onStart and onFinish.
 */
package com.torsano.visitor.ui.component.updateapp.listener.impl;

import android.os.Handler;
import android.os.Message;

import com.torsano.visitor.ui.component.updateapp.listener.ProgressListener;
import com.torsano.visitor.ui.component.updateapp.listener.impl.handler.ProgressHandler;
import com.torsano.visitor.ui.component.updateapp.listener.impl.model.ProgressModel;

public abstract class ProgressListenerAdapter implements ProgressListener {

    private final Handler handler;
    /**
     * Set on the first report and never cleared, so one adapter instance sends onStart once even
     * across several downloads.
     */
    private boolean start = false;

    public ProgressListenerAdapter() {
        handler = new ListenerHandler(this);
    }

    public abstract void onProgressChanged(long current, long total, boolean done);

    public void onStart(long current, long total, boolean done) {
    }

    public void onFinish(long current, long total, boolean done) {
    }

    @Override
    public void onProgress(long bytesRead, long totalSize, boolean isFinish) {
        if (!start) {
            start = true;
            Message startMsg = Message.obtain();
            startMsg.obj = new ProgressModel(bytesRead, totalSize, isFinish);
            startMsg.what = 2;
            // Start is queued ahead of the progress message from the same call, and the handler
            // processes them in that order.
            handler.sendMessage(startMsg);
        }
        Message msg = Message.obtain();
        msg.obj = new ProgressModel(bytesRead, totalSize, isFinish);
        msg.what = 1;
        handler.sendMessage(msg);
        if (isFinish) {
            Message finishMsg = Message.obtain();
            finishMsg.obj = new ProgressModel(bytesRead, totalSize, isFinish);
            finishMsg.what = 3;
            handler.sendMessage(finishMsg);
        }
    }

    /**
     * Static, so it has no implicit reference to the adapter; it reaches the adapter only through
     * ProgressHandler's weak reference.
     */
    private static class ListenerHandler extends ProgressHandler {

        public ListenerHandler(ProgressListenerAdapter l) {
            super(l);
        }

        @Override
        public void dispatchStart(ProgressListenerAdapter listener, long current, long total, boolean done) {
            if (listener != null) {
                listener.onStart(current, total, done);
            }
        }

        @Override
        public void dispatchProgress(ProgressListenerAdapter listener, long current, long total, boolean done) {
            if (listener != null) {
                listener.onProgressChanged(current, total, done);
            }
        }

        @Override
        public void dispatchFinish(ProgressListenerAdapter listener, long current, long total, boolean done) {
            if (listener != null) {
                listener.onFinish(current, total, done);
            }
        }
    }
}
