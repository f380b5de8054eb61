/*
 * Weak holder whose isActive reports false once the value is collected, false for an Activity that
 * is finishing, and true otherwise.
 */
package com.torsano.visitor.base;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class WeakHolder<T> {

    private WeakReference<T> reference;

    public WeakHolder(T value) {
        reference = new WeakReference<>(value);
    }

    public T get() {
        return reference == null ? null : reference.get();
    }

    public boolean isActive() {
        boolean active = true;
        T data = get();
        if (data != null) {
            try {
                if (data instanceof Activity || data instanceof BaseActivity) {
                    // If this check throws, active stays true.
                    active = !((Activity) data).isFinishing();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            active = false;
        }
        return active;
    }
}
