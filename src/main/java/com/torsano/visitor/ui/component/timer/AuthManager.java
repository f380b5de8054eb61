/*
 * Tracks one access authorization and, once a second on a java.util.Timer thread, broadcasts its
 * formatted expiry time until it expires, then broadcasts a timeout. The process-wide instance is
 * created lazily with double-checked locking on the volatile field. updateAuth replaces the
 * authorization and restarts the timer only when something relevant changed; requestStop ends
 * ticking until the next accepted updateAuth. Ticks read the shared auth, timerTask and stop flag,
 * and stop themselves once the weakly held application context is gone.
 */
package com.torsano.visitor.ui.component.timer;

import android.content.Context;
import android.content.Intent;

import com.torsano.visitor.App;
import com.torsano.visitor.model.bean.Auth;
import com.torsano.visitor.utils.ReceiverUtils;
import com.torsano.visitor.utils.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class AuthManager {
    static volatile AuthManager instance;
    Timer timer;
    TimerTask timerTask;
    Auth auth;
    AtomicBoolean stopRequested = new AtomicBoolean(false);
    WeakReference<Context> contextRef;

    private AuthManager() {
        contextRef = new WeakReference<Context>(App.getInstance());
    }

    public static AuthManager getInstance() {
        if (instance == null) {
            synchronized (AuthManager.class) {
                if (instance == null) {
                    instance = new AuthManager();
                }
            }
        }
        return instance;
    }

    /**
     * Restarts only for a first auth, after a stop, or when the device id or expire time differs;
     * sending an unchanged auth again leaves the running timer and its schedule untouched. A null
     * auth is ignored.
     */
    public synchronized void updateAuth(Auth auth) {
        if (auth != null) {
            if (this.auth == null
                    || stopRequested.get()
                    || !this.auth.getDeviceId().equals(auth.getDeviceId())
                    || this.auth.getExpireTime() != auth.getExpireTime()) {
                cancelTimer();
                this.auth = auth;
                stopRequested.set(false);
                startTimer();
            }
        }
    }

    /**
     * Each start creates a new Timer, because a cancelled Timer cannot be scheduled again. The
     * first tick runs immediately, then one runs every 1000 ms.
     */
    public void startTimer() {
        cancelTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (instance == null) {
                    return;
                }
                if (stopRequested.get()) {
                    cancelTimer();
                    return;
                }
                if (contextRef == null || contextRef.get() == null) {
                    cancelTimer();
                    return;
                }
                if (auth == null) {
                    cancelTimer();
                    return;
                }
                // With an expire time 2500 ms ahead, the ticks at 0, 1 and 2 s broadcast the time,
                // and the tick at 3 s, 500 ms past expiry, sends the timeout.
                long expire = auth.getExpireTime() - System.currentTimeMillis();
                if (expire <= 0) {
                    // Stopping before the broadcast means no further tick runs, so each expired
                    // auth sends one timeout broadcast. A tick of a timer that updateAuth has
                    // already replaced stops nothing.
                    synchronized (AuthManager.this) {
                        if (timerTask != this) {
                            return;
                        }
                        requestStop();
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.torsano.visitor.auth.timeout");
                    intent.putExtra("extra_auth_obj", auth);
                    ReceiverUtils.sendBroadcast(intent);

                    return;
                }

                Intent intent = new Intent();
                intent.setAction("com.torsano.visitor.compute.auth.time");
                // formatTime receives the absolute expire time, not the remaining milliseconds.
                intent.putExtra("extra_compute_auth_time", TimeUtils.formatTime(auth.getExpireTime()));
                intent.putExtra("extra_auth_obj", auth);
                ReceiverUtils.sendBroadcast(intent);
            }
        };
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * The flag makes any later tick exit, and it lets updateAuth restart even with an unchanged
     * auth.
     */
    public void requestStop() {
        stopRequested.set(true);
        cancelTimer();
    }

    public void cancelTimer() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }
}
