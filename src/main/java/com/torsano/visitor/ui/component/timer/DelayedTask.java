/*
 * Runnable base whose run calls the overridable onRun only while WeakHolder's isActive() is true,
 * printing and swallowing any Exception onRun throws.
 */
package com.torsano.visitor.ui.component.timer;

import com.torsano.visitor.base.WeakHolder;

public class DelayedTask<T> extends WeakHolder implements Runnable {

    public DelayedTask(T t) {
        super(t);
    }

    public void onRun() {

    }

    @Override
    public void run() {
        if (!isActive()) {
            return;
        } else {
            try {
                onRun();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
