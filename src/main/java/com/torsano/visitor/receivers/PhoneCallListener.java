/*
 * Translates telephony call-state changes into callbacks on a single StateListener that is held
 * weakly. Android calls onCallStateChanged once this object is registered with TelephonyManager.
 * Each known state is logged and passed on through a small notify method, which does nothing if no
 * listener is set or it has been collected.
 */
package com.torsano.visitor.receivers;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.torsano.visitor.callback.StateListener;
import com.torsano.visitor.utils.LogUtils;

import java.lang.ref.WeakReference;

public class PhoneCallListener extends PhoneStateListener {
    /**
     * Each setListener call replaces this whole reference, so only the most recently set listener
     * is notified.
     */
    private WeakReference<StateListener> listener;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Ringing calls onError, off-hook calls onFinishRequested, and idle calls onStopped. Any other state
        // is ignored.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                LogUtils.debug("notifyRinging");
                notifyRinging();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                LogUtils.debug("notifyOffHold");
                notifyOffHold();
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                LogUtils.debug("notifyHangup");
                notifyHangup();
                break;
        }
    }

    /**
     * 通知挂断
     */
    private void notifyHangup() {
        if (listener != null && listener.get() != null) {
            listener.get().onStopped();
        }
    }

    /**
     * 通知来电
     */
    private void notifyRinging() {
        if (listener != null && listener.get() != null) {
            // An incoming call is reported to the listener as an error.
            listener.get().onError();
        }
    }

    /**
     * 通知摘机
     */
    private void notifyOffHold() {
        if (listener != null && listener.get() != null) {
            listener.get().onFinishRequested();
        }
    }

    public void setListener(StateListener listener) {
        // Only a weak reference is kept, so the caller must hold the listener strongly or the
        // callbacks stop silently.
        this.listener = new WeakReference<>(listener);
    }
}
