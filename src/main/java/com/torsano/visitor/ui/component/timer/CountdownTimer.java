/*
 * Counts down a duration in fixed steps by posting a tick to a View's message queue, so ticks run
 * on that view's thread and stop once the view is collected. Each tick subtracts the interval and
 * reports the wall-clock time at which the countdown ends. It then either reposts itself, or
 * reports completion and stops. The running flag blocks a second start until stop is called.
 */
package com.torsano.visitor.ui.component.timer;

import android.view.View;

import com.torsano.visitor.base.WeakHolder;
import com.torsano.visitor.utils.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class CountdownTimer {

    WeakReference<View> viewRef;
    CountdownListener listener;
    long remaining;
    AtomicBoolean paused = new AtomicBoolean(false);
    long interval;
    TickTask tickTask;
    AtomicBoolean running;

    public interface CountdownListener {
        void onTick(String remainingTime);
        void onFinished();
    }

    public CountdownTimer(View view, CountdownListener listener) {
        this.viewRef = new WeakReference<View>(view);
        this.listener = listener;
        running = new AtomicBoolean(false);
    }

    /**
     * Removing the pending tick before posting keeps at most one tick queued.
     */
    public void scheduleTick() {
        cancelTick();
        if (tickTask == null) {
            tickTask = new TickTask(this);
        }
        View view = viewRef.get();
        view.postDelayed(tickTask, interval);
    }

    public void start(long remainingTime) {
        startCountdown(remainingTime, 1000);
    }

    /**
     * Ignored while already running or once the view is gone; call stop first to restart with a
     * new duration.
     */
    public void startCountdown(long remainingTime, long interval) {
        if (viewRef != null && viewRef.get() != null && !running.get()) {
            running.set(true);
            this.remaining = remainingTime;
            this.interval = interval;
            paused.set(false);
            scheduleTick();
        }
    }

    public void stop() {
        paused.set(true);
        running.set(false);
        cancelTick();
    }

    public void cancelTick() {
        if (viewRef != null && viewRef.get() != null && tickTask != null) {
            View view = viewRef.get();
            view.removeCallbacks(tickTask);
        }
    }

    class TickTask<T> extends WeakHolder implements Runnable {

        public TickTask(T t) {
            super(t);
        }

        @Override
        public void run() {
            if (!isActive()
                    || viewRef == null || viewRef.get() == null
                    || paused == null || paused.get()) {
                return;
            }
            // With start(3000), the ticks at 1, 2 and 3 s leave 2000, 1000 and 0 ms; the last one
            // still calls onTick, then onFinished, then stop.
            remaining -= interval;
            // Without a listener the remaining time still drops, but nothing is reported and no
            // next tick is posted.
            if (listener != null) {
                // The reported string is the formatted end time, now plus remaining, not a
                // duration.
                String time = TimeUtils.formatTime(System.currentTimeMillis() + remaining);
                listener.onTick(time);
                if (remaining <= 0) {
                    listener.onFinished();
                    CountdownTimer.this.stop();
                } else {
                    scheduleTick();
                }
            }
        }
    }

}
