/*
 * Handler that holds its target through a WeakReference and passes messages to processMessage only
 * while that target has not been collected; messages arriving after that are dropped.
 */
package com.torsano.visitor.base;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 弱引用Handler, 防止内存不及时释放
 */
public abstract class WeakHandler<T> extends Handler {

    WeakReference<T> reference;

    public WeakHandler(T value) {
        reference = new WeakReference<>(value);
    }

    public T get() {
        return reference == null ? null : reference.get();
    }

    public abstract void processMessage(Message msg);

    public boolean isReferenceAlive() {
        return reference != null && reference.get() != null;
    }

    @Override
    public void handleMessage(Message msg) {
        if (isReferenceAlive()) {
            processMessage(msg);
        }
    }
}
