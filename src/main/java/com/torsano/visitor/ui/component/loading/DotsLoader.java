/*
 * Animates a TextView as base text followed by zero to three dots, adding one dot every 300 ms on
 * the view's message queue and wrapping from three back to none. DotsLoader only forwards to
 * DotsTicker, which owns the text, the dot count and the stopped flag and reposts itself each tick
 * until stopped.
 */
package com.torsano.visitor.ui.component.loading;

import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

public class DotsLoader {

    DotsTicker ticker;

    public DotsLoader(TextView textView, String text) {
        ticker = new DotsTicker(textView, text);
    }

    /**
     * Stopping first removes any pending tick and shows the bare text, so repeated start calls
     * never stack two posting loops; the first dot appears 300 ms later.
     */
    public void start() {
        reset();
        if (ticker != null) {
            ticker.start();
        }
    }

    /**
     * Passing false leaves the current dots on screen; passing true redraws the text without dots.
     */
    public void stop(boolean showBase) {
        if (ticker != null) {
            ticker.stop(showBase);
        }
    }

    public void reset() {
        stop(true);
    }

    public boolean isRunning() {
        return ticker != null && !ticker.isStopped();
    }

    static class DotsTicker implements Runnable {

        TextView textView;
        String baseText;
        AtomicBoolean stopped;
        int dotCount;

        public DotsTicker(TextView textView, String text) {
            baseText = text;
            this.textView = textView;
            // The ticker starts stopped, so isRunning is false until start; the constructor
            // already draws the base text.
            stopped = new AtomicBoolean(true);
            dotCount = 0;
            render();
        }

        private void render() {
            StringBuilder builder = new StringBuilder(baseText);
            for (int i = 0; i < dotCount; ++i) {
                builder.append(".");
            }
            if (textView != null) {
                textView.setText(builder.toString());
            }
        }

        public void start() {
            scheduleNext(300);
        }

        public void scheduleNext(int time) {
            if (textView != null) {
                textView.postDelayed(this, time);
            }
            stopped.set(false);
        }

        public void stop(boolean showBase) {
            stopped.set(true);
            dotCount = 0;
            if (textView != null) {
                textView.removeCallbacks(this);
            }
            if (showBase) {
                render();
            }
        }

        public boolean isStopped() {
            return stopped != null && stopped.get();
        }

        @Override
        public void run() {
            if (stopped != null && !stopped.get()) {
                // The count runs 1, 2, 3, then 4 wraps to 0, so "Loading" becomes "Loading.",
                // "Loading..", "Loading..." and "Loading" again, 300 ms apart.
                ++dotCount;
                int time = 300;
                if (dotCount > 3) {
                    dotCount = 0;
                }
                if (dotCount < 0) {
                    dotCount = 0;
                    time = 50;
                }
                render();
                scheduleNext(time);
            }
        }
    }

}
